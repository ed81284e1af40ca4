/*
 * Checks that a license server reply carries the server's signature by turning the parsed
 * LicenseResponse back into JSON with Gson and verifying the signature over those bytes. Any
 * failure, including an unreadable key file or a bad token, is logged and reported as false.
 */
package tls;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.api.LicenseResponse;

public class LicenseVerifyUtil {
    private static final Log LOG = LogFactory.getLog(LicenseVerifyUtil.class);

    /**
     * @param token the Base64 SHA256withRSA signature of the response's JSON
     * @param publicKeyPath the license server's X.509 DER RSA public key
     * @return true only when the signature checks out; any failure gives false
     */
    public static boolean isTokenValid(String token, String publicKeyPath, LicenseResponse response) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Files.readAllBytes(Paths.get(publicKeyPath)))));
            // The signed bytes are Gson's rendering of the parsed object, so the check passes only
            // if the server signed JSON with the same field names, order and number format; a
            // field dropped during parsing also changes the bytes.
            signature.update(new Gson().toJson(response).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(token));
        } catch (Exception e) {
            LOG.warn("Check the sign of the response failed with " + e);
            return false;
        }
    }
}
