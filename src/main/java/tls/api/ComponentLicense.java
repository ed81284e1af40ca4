/*
 * One component's grant as it arrives in the server's JSON, with field names unchanged.
 */
package tls.api;

import java.util.Map;

public class ComponentLicense {
    public String Name;
    // "nodes"
    public Map<String, Integer> Resource;
    // "LicenseType", "LicenseEdition", "SupportPeriod"
    public Map<String, String> Annotation;
}
