/*
 * Builds an OkHttp client that presents a client certificate and trusts only the given CA, then
 * posts license requests as JSON and parses the signed reply. createHttpClient reads three PEM
 * files once, and the client it returns is passed to each verifyWithLicenseServer call. Checking
 * the reply's signature is left to the caller, for example through LicenseVerifyUtil.
 */
package tls;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import tls.api.LicenseRequest;
import tls.api.SignedLicenseResponse;

/**
 * Talks to the license server over mutual TLS.
 */
public class LicenseClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();

    /**
     * @param caPath PEM certificate of the CA that signed the server's certificate
     * @param certPath PEM client certificate
     * @param keyPath PKCS#8 PEM key of the client certificate
     */
    public static OkHttpClient createHttpClient(String caPath, String certPath, String keyPath)
            throws IOException, GeneralSecurityException {
        X509Certificate ca = readCertificate(caPath);
        X509Certificate cert = readCertificate(certPath);
        String keyPem = new String(Files.readAllBytes(Paths.get(keyPath)), StandardCharsets.US_ASCII);
        // Removes every BEGIN/END armour line and lets the MIME decoder skip line breaks, which
        // leaves the DER bytes; an encrypted or PKCS#1 key then fails in generatePrivate.
        byte[] key = Base64.getMimeDecoder().decode(keyPem.replaceAll("-----[A-Z ]+-----", ""));
        // The key algorithm comes from the certificate's public key, so an RSA certificate needs
        // an RSA private key; the public half of the pair is also taken from the certificate.
        KeyPair keyPair = new KeyPair(cert.getPublicKey(), KeyFactory.getInstance(
                cert.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(key)));
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(ca)
                .heldCertificate(new HeldCertificate(keyPair, cert))
                .build();
        // Only the TLS setup is changed, so OkHttp's default timeouts apply to every call.
        return new OkHttpClient.Builder()
                .sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager())
                .build();
    }

    private static X509Certificate readCertificate(String path)
            throws IOException, GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Files.readAllBytes(Paths.get(path))));
    }

    /**
     * @return the signed response of a 2xx answer, null for any other HTTP status
     */
    public static SignedLicenseResponse verifyWithLicenseServer(OkHttpClient client, URL url,
            LicenseRequest request) throws IOException {
        Request httpRequest = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(request)))
                .build();
        // try-with-resources closes the response and releases its connection on every path,
        // including the early null return.
        try (Response httpResponse = client.newCall(httpRequest).execute()) {
            if (!httpResponse.isSuccessful()) {
                return null;
            }
            // The body is read in full; a 2xx body that is not valid JSON makes Gson throw the
            // unchecked JsonSyntaxException rather than an IOException, and an empty body gives
            // null.
            return GSON.fromJson(httpResponse.body().string(), SignedLicenseResponse.class);
        }
    }
}
