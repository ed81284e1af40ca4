/*
 * Stand-in for the TLS license server, which can't be had here. It always refuses.
 *
 * HTTPS on the loopback address that requires a client certificate signed by the CA. Each POSTed
 * JSON license request is answered with a JSON SignedLicenseResponse whose Status is "refused",
 * whose Message names the requested component, with the current Timestamp and an empty Sig: no
 * signing key exists here, so the library's sign check refuses every answer.
 *
 * Run: java stubs/LicenseServerStub.java PORT CA SERVER_CERT SERVER_KEY
 * (certificates and the PKCS#8 key from stubs/make-certs.sh). Prints "listening on PORT" once ready.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class LicenseServerStub {
    private static final Pattern COMPONENT = Pattern.compile("\"Component\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Certificate ca = readCertificate(args[1]);
        Certificate serverCert = readCertificate(args[2]);
        String keyPem = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.US_ASCII);
        PrivateKey serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(keyPem.replaceAll("-----[A-Z ]+-----", ""))));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", serverKey, new char[0], new Certificate[] {serverCert, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
        server.createContext("/", LicenseServerStub::refuse);
        server.start();
        System.out.println("listening on " + port);
    }

    private static void refuse(HttpExchange exchange) throws java.io.IOException {
        String request;
        try (InputStream in = exchange.getRequestBody()) {
            request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher matcher = COMPONENT.matcher(request);
        String component = matcher.find() ? matcher.group(1) : "";
        byte[] body = ("{\"Response\":{\"Status\":\"refused\",\"Message\":\"no license for component "
                + component + "\",\"Timestamp\":" + System.currentTimeMillis()
                + ",\"Components\":[]},\"Sig\":\"\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Certificate readCertificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
