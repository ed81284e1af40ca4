/*
 * Builds an HTTP client from CA, certificate and key files and checks the license with a license
 * server on a timer. Construction validates the paths and the observer, then builds the client
 * with bounded retries. On success it registers a JVM shutdown hook that sends a resource-free
 * heartbeat. Once started, the thread sends the shared LicenseHeartbeat every checkInterval
 * milliseconds, wrapped by optional pre and post hooks. Each response, whether from a heartbeat or
 * an on-demand request, is checked in turn for presence, a signature valid under the public key,
 * an "ok" status and a timestamp newer than the last accepted one of its kind, and the outcomes
 * are passed to the TLSObserver.
 */
package tls.operation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.FailedMessage;
import tls.LicenseClient;
import tls.LicenseVerifyUtil;
import tls.api.LicenseHeartbeat;
import tls.api.LicenseRequest;
import tls.api.SignedLicenseResponse;
import tls.api.factory.LicenseRequestFactory;

public class CheckTLSThread extends Thread{
    public static final Log LOG = LogFactory.getLog(CheckTLSThread.class);
    /**
     * Milliseconds slept after each failed attempt to create the HTTP client.
     */
    public static final long DEFAULT_INIT_INTERVAL = 10000;
    /**
     * Milliseconds between heartbeats in run().
     */
    public static final long DEFAULT_CHECK_INTERVAL = 60000;
    /**
     * Retry bound for client creation. The loop continues while the retry count is at most this
     * value, so 3 allows 4 attempts.
     */
    public static final int DEFAULT_INIT_RETRY_MAX_TIMES = 3;
    private String caFilePath; // path of the CA file
    private String certFilePath; // path of the client certificate file
    private String keyFilePath; // path of the client key file
    private String publicKeyPath; // path of the public key used to verify responses
    private String tlsURLStr; // license server url
    /**
     * Shared request object: run() and the shutdown hook both stamp and send it, so replacing it
     * through setLicenseHeartbeat changes what both of them send.
     */
    private LicenseHeartbeat licenseHeartbeat;
    /**
     * True only after the last init attempt created a client; read by run() and
     * isInitedSuccesfully().
     */
    private boolean hasInited = false;
    private OkHttpClient client;
    private TLSObserver tlsObserver;
    private TLSHeartbeatHook tlsHeartbeatHook;
    private long initInterval = DEFAULT_INIT_INTERVAL;
    private long checkInterval = DEFAULT_CHECK_INTERVAL;
    private int initRetryMaxTimes = DEFAULT_INIT_RETRY_MAX_TIMES;
    /**
     * Timestamp of the last accepted on-demand response; a later response must be strictly newer,
     * so an older or repeated signed response is rejected.
     */
    private long lastResponseTimestamp;
    /**
     * Kept separately for heartbeats, so heartbeat and on-demand responses never reject each
     * other's timestamps.
     */
    private long lastHBResponseTimestamp;


    /**
     * Uses the default intervals and retry bound.
     */
    public CheckTLSThread(String caFilePath, String certFilePath, String keyFilePath,
                          String publicKeyPath, String tlsURLStr, LicenseHeartbeat licenseHeartbeat, TLSObserver tlsObserver) throws IOException {
        this(caFilePath, certFilePath, keyFilePath, publicKeyPath, tlsURLStr, licenseHeartbeat, tlsObserver,
            DEFAULT_INIT_INTERVAL, DEFAULT_CHECK_INTERVAL, DEFAULT_INIT_RETRY_MAX_TIMES);
    }

    /**
     * Throws only when all four paths are null or empty, or when no observer is given; one usable
     * path is enough to proceed. init() runs inside the constructor. With the defaults, a client
     * that never comes up blocks the caller for four sleeps of 10 seconds each before the
     * constructor returns.
     */
    public CheckTLSThread(String caFilePath, String certFilePath, String keyFilePath,
                          String publicKeyPath, String tlsURLStr, LicenseHeartbeat licenseHeartbeat, TLSObserver tlsObserver,
                          long initInterval, long checkInterval, int initRetryMaxTimes) throws IOException {
        if((caFilePath == null||caFilePath.isEmpty()) && (certFilePath == null||certFilePath.isEmpty()) &&
            (keyFilePath == null||keyFilePath.isEmpty())  && (publicKeyPath == null||publicKeyPath.isEmpty())){
            throw new IOException("Can not start the thread to check the TLS because the related file path is invalid. CaFilePath:[" + caFilePath
                + "] " + "&& CertFilePath:[" + certFilePath + "] && KeyFilePath:[" + keyFilePath + "] && PublicKeyPath:[" + publicKeyPath + "]");
        }
        if(tlsObserver == null){
            throw new IOException("Please register the observer for the thread to check the TLS.");
        }
        this.caFilePath = caFilePath;
        this.certFilePath = certFilePath;
        this.keyFilePath = keyFilePath;
        this.publicKeyPath = publicKeyPath;
        this.tlsURLStr = tlsURLStr;
        this.licenseHeartbeat = licenseHeartbeat;
        this.tlsObserver = tlsObserver;
        this.initInterval = initInterval;
        this.checkInterval = checkInterval;
        this.initRetryMaxTimes = initRetryMaxTimes;
        init();
    }

    /**
     * Tries to create the client until it succeeds, a sleep is interrupted or the retry bound is
     * passed. Afterwards it either reports the failure to the observer and calls close(), or
     * registers the release hook.
     */
    private void init() {
        int currentRetryTimes = 0;
        boolean isInterrupted = false;
        boolean exceptionHappened = false;
        do{
            // Both flags are reset on each pass, so after the loop they describe only the last
            // attempt: a success that follows failures takes the success branch.
            hasInited = false;
            exceptionHappened = false;
            try{
                client = LicenseClient.createHttpClient(caFilePath, certFilePath, keyFilePath);
                hasInited = true;
            } catch (Exception e){
                LOG.warn("Can not create the http client for tls. Has retired " + currentRetryTimes + " times.");
                currentRetryTimes++;
                exceptionHappened = true;
                try {
                    // The sleep also follows the final failed attempt, before the loop condition
                    // ends the loop.
                    sleep(initInterval);
                } catch (InterruptedException e1) {
                    LOG.warn("Catch the Interrupted Exception and quit.");
                    e1.printStackTrace();
                    // An interrupt stops further attempts, and the failure is then reported below
                    // in the same way as exhausted retries.
                    isInterrupted = true;
                }
            }
        }while(!hasInited && !isInterrupted && (currentRetryTimes <= initRetryMaxTimes));
        if(exceptionHappened){
            String appendMsg =  " Client related file: " +"CaFilePath:[" + caFilePath + "] "
                + "&& CertFilePath:[" + certFilePath + "] && KeyFilePath:[" + keyFilePath +"].";
            LOG.warn(FailedMessage.CREATE_CLIENT_FAILED.getMessage() + appendMsg);
            tlsObserver.notifyCheckTLSFailed("InitRequestId", FailedMessage.CREATE_CLIENT_FAILED, appendMsg, null);
            close();
        }else {
            // Sends a heartbeat without resources on shutdown to release the license
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    licenseHeartbeat.setResource(null);
                    licenseHeartbeat.setTimestamp(System.currentTimeMillis());
                    // Goes through the same verification path as any heartbeat, so its outcome
                    // also reaches the observer as a heartbeat result.
                    getResponseFromTLSHeartbeat(licenseHeartbeat);
                    LOG.info("Execute the shutdown hook to send the RELEASE request");
                }
            });
        }
    }

    /**
     * Loops forever: an interrupt during the sleep is printed and the loop carries on, so
     * interrupting does not stop this thread.
     */
    @Override
    public void run() {
        while(true){
            // Calls init again only when no client has ever been assigned.
            if(!hasInited && client == null) {
                init();
            }
            if(hasInited){
                // The heartbeat is stamped before the pre hook runs and is sent after it.
                licenseHeartbeat.setTimestamp(System.currentTimeMillis());
                if(tlsHeartbeatHook != null){
                    tlsHeartbeatHook.heartbeatPreHook();
                }
                getResponseFromTLSHeartbeat(licenseHeartbeat);
                if(tlsHeartbeatHook != null){
                    tlsHeartbeatHook.heartbeatPostHook();
                }
            }
            try {
                sleep(checkInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On-demand request whose license, on success, replaces the stored node count.
     */
    public String getResponseFromTLS(LicenseRequest licenseRequest){
        return getResponseFromTLS(licenseRequest, true);
    }

    /**
     * Treated as a heartbeat because the instanceof check below picks the heartbeat branches; the
     * true flag has no effect on those branches.
     */
    public String getResponseFromTLSHeartbeat(LicenseHeartbeat licenseHeartbeat){
        return getResponseFromTLS(licenseHeartbeat, true);
    }

    /**
     * Sends licenseRequest synchronously and returns a fresh request ID. Non-heartbeat outcomes go
     * to notifyCheckTLSFailed or notifyCheckTLSSuccessfully with that ID. Heartbeat outcomes go to
     * the heartbeat callbacks, which take no ID. replaceCompSize is passed on only for a
     * successful non-heartbeat response.
     */
    public String getResponseFromTLS(LicenseRequest licenseRequest, boolean replaceCompSize){
        String requestId =LicenseRequestFactory.getUuid();
        // A null request is reported under the new ID as a non-heartbeat failure, and nothing is
        // sent.
        if(licenseRequest == null){
            tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.LICENSE_PARAM_NOT_INITIALIZED, "", null);
            return requestId;
        }

        boolean isHeartbeat = licenseRequest instanceof LicenseHeartbeat;
        try
        {
            // Parsed on every call, outside the inner try, so a bad URL is handled by the
            // MalformedURLException catch below and not by the IOException one.
            URL tlsServer = new URL(tlsURLStr);
            try
            {
                // A missing client is reported here, and the request is still passed on to the
                // send below.
                if (client == null) {
                    tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.CREATE_CLIENT_FAILED, " The client is still by empty.", null);
                }
                LOG.info("Send the " + (isHeartbeat? "HEARTBEAT":"NORMAL") + " request: " + licenseRequest);
                SignedLicenseResponse response = LicenseClient.verifyWithLicenseServer(client, tlsServer, licenseRequest);
                if(response != null){
                    String token = response.Sig;
                    // The signature over response.Response is checked before its status or
                    // timestamp is relied on.
                    if(LicenseVerifyUtil.isTokenValid(token, publicKeyPath, response.Response)){
                        // The status must equal "ok" exactly, including case.
                        if(response.Response.Status.equals("ok")){
                            if(isHeartbeat) {
                                // Timestamps must strictly increase: with a stored 1000, a
                                // response stamped 1000 is rejected, while 1001 is accepted and
                                // becomes the new mark.
                                if(response.Response.Timestamp <= lastHBResponseTimestamp) {
                                    tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.RESPONSE_TIMESTAMP_INVALID, "", null);
                                }else{
                                    tlsObserver.notifyCheckTLSHeartBeatSuccessfully(response.Response);
                                    // Stored only when accepted, so a rejected response never
                                    // lowers the bar.
                                    lastHBResponseTimestamp = response.Response.Timestamp;
                                }
                            }else{
                                if(response.Response.Timestamp <= lastResponseTimestamp) {
                                    tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.RESPONSE_TIMESTAMP_INVALID, "", null);
                                }else{
                                    tlsObserver.notifyCheckTLSSuccessfully(requestId, response.Response,  replaceCompSize);
                                    lastResponseTimestamp = response.Response.Timestamp;
                                }
                            }
                        }else{
                            String appendMsg = " Status: " + response.Response.Status
                                + " Message: " + response.Response.Message;
                            LOG.warn(FailedMessage.RESPONSE_INVALID.getMessage() + appendMsg);
                            if(isHeartbeat){
                                tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.RESPONSE_INVALID, appendMsg, null);
                                // A signed heartbeat response whose status is not ok still sets
                                // the mark to its timestamp, so later heartbeat responses must be
                                // newer than it.
                                lastHBResponseTimestamp = response.Response.Timestamp;
                            }else{
                                tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.RESPONSE_INVALID, appendMsg, null);
                                // The same rule applies to on-demand responses.
                                lastResponseTimestamp = response.Response.Timestamp;
                            }
                        }
                    }else{
                        // A failed signature check leaves both timestamp marks unchanged.
                        String appendMsg = " Public key file path:[" + publicKeyPath + "].";
                        LOG.warn(FailedMessage.RESPONSE_SIGN_CHECK_INVALID.getMessage() + appendMsg);
                        if(isHeartbeat){
                            tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.RESPONSE_SIGN_CHECK_INVALID, appendMsg, null);
                        }else{
                            tlsObserver.notifyCheckTLSFailed(requestId,FailedMessage.RESPONSE_SIGN_CHECK_INVALID, appendMsg, null);
                        }
                    }
                }else{
                    // Reached only when the server call returned null, so the appended text is
                    // empty.
                    LOG.warn(FailedMessage.RESPONSE_STATUS_FAILED.getMessage()+ " Response: " + (response == null ? "" : response.toString()));
                    if(isHeartbeat){
                        tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.RESPONSE_STATUS_FAILED, response == null ? "" : response.toString(), null);
                    }else{
                        tlsObserver.notifyCheckTLSFailed(requestId,FailedMessage.RESPONSE_STATUS_FAILED, response == null ? "" : response.toString(), null);
                    }
                }
            }catch (IOException e) {
                // An I/O failure during the exchange; the URL and client file paths are attached
                // to the message to help locate it.
                String appendMsg = " License Server Url: [" + tlsURLStr +"]."
                    + " Client related file: " +"CaFilePath:[" + caFilePath + "] "
                    + "&& CertFilePath:[" + certFilePath + "] && KeyFilePath:[" + keyFilePath +"].";
                LOG.warn(FailedMessage.GET_RESPONSE_FAILED.getMessage() + appendMsg);
                if(isHeartbeat){
                    tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.GET_RESPONSE_FAILED, appendMsg, e);
                }else{
                    tlsObserver.notifyCheckTLSFailed(requestId,FailedMessage.GET_RESPONSE_FAILED, appendMsg, e);
                }
            }
        }
        catch (MalformedURLException e) {
            String appendMsg = " Url: [" + tlsURLStr +"].";
            LOG.warn(FailedMessage.MALFORMED_URL.getMessage() + appendMsg);
            // A heartbeat returns here; any other request gets a failure under its ID and falls
            // through to the shared return.
            if(isHeartbeat){
                tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.MALFORMED_URL, appendMsg, e);
                return requestId;
            }
            tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.MALFORMED_URL,appendMsg,e);
        }
        catch (Throwable e) {
        }
        // The ID returned is the one the observer received for a non-heartbeat outcome.
        return requestId;
    }

    /**
     * A null hook is ignored, so calling this method cannot remove a hook that is already
     * registered.
     */
    public void registerHeartbeatHook(TLSHeartbeatHook tlsHeartbeatHook){
        if(tlsHeartbeatHook != null) {
            this.tlsHeartbeatHook = tlsHeartbeatHook;
        }
    }

    public void setLicenseHeartbeat(LicenseHeartbeat licenseHeartbeat){
        this.licenseHeartbeat = licenseHeartbeat;
    }

    public boolean isInitedSuccesfully(){
        return hasInited;
    }

    /**
     * Releases the http client's threads and connections.
     */
    public void close(){
        // Shuts down the dispatcher's executor and empties the connection pool. The client field
        // stays set, so run() does not rebuild the client.
        if(client != null){
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

}
