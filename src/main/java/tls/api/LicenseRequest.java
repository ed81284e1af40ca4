/*
 * Gson writes the public fields under their exact names, so renaming a field changes the wire
 * format; toString prints that same JSON.
 */
package tls.api;

import com.google.gson.Gson;

import java.util.Map;

/**
 * A license request as the server reads it. A request without resources releases the license.
 */
public class LicenseRequest {
    public String MacAddr;
    public String UUID;
    public String Component;
    /**
     * When Resource is null, Gson leaves it out of the JSON by default.
     */
    public Map<String, Integer> Resource;
    // ms
    public long Timestamp;

    public void setResource(Map<String, Integer> resource) {
        Resource = resource;
    }

    public void setTimestamp(long timestamp) {
        Timestamp = timestamp;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
