package tls.api;

public class SignedLicenseResponse {
    public LicenseResponse Response;
    // Base64 signature of the response's JSON
    public String Sig;
}
