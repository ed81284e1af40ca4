/*
 * Receives license server outcomes: failures come with a FailedMessage, a detail and a cause, and
 * successes come with the reply and a replaceCompSize flag, which updateLicInfo also takes.
 */
package tls.operation;

import tls.FailedMessage;
import tls.api.LicenseResponse;

/**
 * Receives every outcome of CheckTLSThread: normal requests by request id, heartbeats without.
 */
public interface TLSObserver {
    void notifyCheckTLSFailed(String requestId, FailedMessage failedMsg, String appendMsg, Exception e);

    void notifyCheckTLSHeartBeatFailed(FailedMessage failedMsg, String appendMsg, Exception e);

    void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response, boolean replaceCompSize);

    void notifyCheckTLSHeartBeatSuccessfully(LicenseResponse response);
}
