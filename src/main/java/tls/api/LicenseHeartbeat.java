/*
 * A LicenseRequest used as a heartbeat that can be refreshed in place.
 */
package tls.api;

public class LicenseHeartbeat extends LicenseRequest {

    /**
     * Copies the other heartbeat's fields, so a holder of this object sends the new values.
     */
    public void setLicenseHeartbeat(LicenseHeartbeat licenseHeartbeat) {
        MacAddr = licenseHeartbeat.MacAddr;
        UUID = licenseHeartbeat.UUID;
        Component = licenseHeartbeat.Component;
        // The Resource map is shared, not copied, so later changes to the other heartbeat's map
        // show up here too.
        Resource = licenseHeartbeat.Resource;
        Timestamp = licenseHeartbeat.Timestamp;
    }
}
