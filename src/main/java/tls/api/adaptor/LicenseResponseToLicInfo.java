/*
 * Turns a server reply into LicInfoV2, either as a new license or merged into one already held.
 * Each ComponentLicense goes through ComponentLicenseToCompLicInfo, and one it cannot convert
 * comes back null and is skipped.
 */
package tls.api.adaptor;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.utils.LicUtils;

import java.util.HashMap;
import java.util.Map;

import tls.api.ComponentLicense;
import tls.api.LicenseResponse;

/**
 * Turns a TLS LicenseResponse into DNW license info.
 */
public class LicenseResponseToLicInfo {

    public static LicInfoV2 licenseResponseToLicInfo(LicenseResponse response) {
        Map<CompLicInfoV2.CompTypeV2, CompLicInfoV2> compMap = new HashMap<>();
        // A null Components list throws NullPointerException here; an empty list gives a license
        // with no entries, so every component reads as expired.
        for (ComponentLicense componentLicense : response.Components) {
            CompLicInfoV2 compLicInfo = ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(componentLicense);
            if (compLicInfo != null) {
                // A later entry of the same type replaces the earlier one.
                compMap.put(compLicInfo.getCompType(), compLicInfo);
            }
        }
        // The serial number and server key stay null, and the reply's timestamp becomes the
        // support start day from which each component's period runs.
        return new LicInfoV2(null, null, LicUtils.timestampToString(response.Timestamp), false, compMap);
    }

    /**
     * Merges each component into the entry of its type, or adds it when the type is new.
     */
    public static void updateLicInfo(LicInfoV2 licInfo, LicenseResponse response, boolean replaceCompSize) {
        for (ComponentLicense componentLicense : response.Components) {
            CompLicInfoV2 compLicInfo = ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(componentLicense);
            if (compLicInfo == null) {
                continue;
            }
            CompLicInfoV2 current = licInfo.getCompMap().get(compLicInfo.getCompType());
            if (current == null) {
                licInfo.getCompMap().put(compLicInfo.getCompType(), compLicInfo);
            } else {
                ComponentLicenseToCompLicInfo.updateCompLicInfo(current, componentLicense, replaceCompSize);
            }
        }
    }
}
