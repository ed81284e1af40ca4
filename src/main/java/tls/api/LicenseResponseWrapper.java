/*
 * Each constructor fills one side only: a success leaves failedMsg null, and that is the only
 * thing isLicenseValid tests.
 */
package tls.api;

import tls.FailedMessage;

/**
 * The outcome of one request: the response, or why there is none.
 */
public class LicenseResponseWrapper {
    private String requestId;
    private LicenseResponse response;
    private FailedMessage failedMsg;
    private String appendMsg;
    private Exception exception;

    public LicenseResponseWrapper(String requestId, LicenseResponse response) {
        this.requestId = requestId;
        this.response = response;
    }

    public LicenseResponseWrapper(String requestId, FailedMessage failedMsg, String appendMsg,
            Exception exception) {
        this.requestId = requestId;
        this.failedMsg = failedMsg;
        this.appendMsg = appendMsg;
        this.exception = exception;
    }

    public boolean isLicenseValid() {
        return failedMsg == null;
    }

    public String getFailedMsg() {
        // The fixed text and the detail are joined with nothing between them, and a null detail
        // appears as the word null, so RESPONSE_INVALID with a null detail ends in "request.null".
        return failedMsg == null ? null : failedMsg.getMessage() + appendMsg;
    }
}
