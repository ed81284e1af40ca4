/*
 * Builds the request objects sent to the license server and the host identity they carry: a random
 * UUID and the MAC address of the first non-loopback interface. Both request kinds go through one
 * generic helper, which also stamps the current time.
 */
package tls.api.factory;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.utils.LicUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.api.LicenseHeartbeat;
import tls.api.LicenseRequest;

public class LicenseRequestFactory {
    private static final Log LOG = LogFactory.getLog(LicenseRequestFactory.class);

    public static String getUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return the first non-loopback interface's hardware address, as "0A:1B:...", or "" when
     *         there is none
     */
    public static String getMacAddr() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Only loopback interfaces and those without a hardware address are skipped, so an
                // interface that is down or virtual can still be picked if it is listed first.
                if (!ni.isLoopback() && mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two upper-case hex digits with a colon before every
                        // byte but the first, so bytes 0x0a and 0xff give "0A:FF".
                        sb.append(sb.length() == 0 ? "" : ":").append(LicUtils.byteToHexUpper(b));
                    }
                    return sb.toString();
                }
            }
        } catch (SocketException e) {
            LOG.warn("Can not read the network interfaces: " + e.getMessage());
        }
        // Also reached when listing the interfaces fails, so apart from the log a caller cannot
        // tell an error from having no interface.
        return "";
    }

    public static LicenseRequest getLicenseRequest(String macAddr, String uuid,
            CompLicInfoV2.CompTypeV2 compType, Map<String, Integer> resource) {
        return fill(new LicenseRequest(), macAddr, uuid, compType, resource);
    }

    public static LicenseHeartbeat getLicenseHeartbeat(String macAddr, String uuid,
            CompLicInfoV2.CompTypeV2 compType, Map<String, Integer> resource) {
        return fill(new LicenseHeartbeat(), macAddr, uuid, compType, resource);
    }

    private static <T extends LicenseRequest> T fill(T request, String macAddr, String uuid,
            CompLicInfoV2.CompTypeV2 compType, Map<String, Integer> resource) {
        request.MacAddr = macAddr;
        request.UUID = uuid;
        // The server receives the enum name, such as HADOOP; a null compType throws
        // NullPointerException.
        request.Component = compType.name();
        request.Resource = resource;
        // Stamped when the object is built, so a request reused later keeps its old time unless
        // setTimestamp is called.
        request.Timestamp = System.currentTimeMillis();
        return request;
    }
}
