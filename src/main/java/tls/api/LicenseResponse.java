/*
 * The license server's reply as Gson parses it; it is the part the signature covers.
 */
package tls.api;

import java.util.List;

public class LicenseResponse {
    // "ok" when the license is granted
    public String Status;
    public String Message;
    // ms
    public long Timestamp;
    public List<ComponentLicense> Components;
}
