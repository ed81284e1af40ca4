/*
 * Failure kinds of a license server call, each with fixed text, covering every step from building
 * the request and client, through the HTTP exchange, to checking the reply's signature, verdict
 * and timestamp.
 */
package tls;

/**
 * Why a license request or heartbeat failed; the detail text is appended to the message.
 */
public enum FailedMessage {
    LICENSE_PARAM_NOT_INITIALIZED("The license request is not initialized."),
    CREATE_CLIENT_FAILED("Can not create the http client for tls."),
    MALFORMED_URL("The license server url is malformed."),
    GET_RESPONSE_FAILED("Can not get the response from the license server."),
    RESPONSE_STATUS_FAILED("The license server answered with a failed http status."),
    RESPONSE_SIGN_CHECK_INVALID("The sign check of the response is invalid."),
    RESPONSE_INVALID("The license server refused the request."),
    RESPONSE_TIMESTAMP_INVALID("The timestamp of the response is not newer than the last one.");

    private final String message;

    FailedMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
