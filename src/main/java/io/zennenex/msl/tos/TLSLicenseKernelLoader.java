/*
 * Loads license information from a TLS license server by starting a background CheckTLSThread and
 * sending one license request through it. The constructor reads the server URL, certificate and
 * key paths, intervals and retry limit from configuration. It also gets this host's UUID and MAC
 * address. loadLicenseKernel first makes sure the observer and check thread exist, then sends a
 * request whose outcome MSLTLSObserver caches by request id. It applies license info to the kernel
 * only when that cached response is valid. close sends a request with a null resource map and
 * stops the thread; the IOException path of loadLicenseKernel also calls close.
 */
package io.zennenex.msl.tos;

import io.zennenex.msl.LicenseKernel;
import io.zennenex.msl.LicenseKernelLoader;
import io.zennenex.msl.conf.MSLConf;
import io.zennenex.msl.hooks.MSLTLSHeartbeatHook;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import tls.api.LicenseHeartbeat;
import tls.api.LicenseRequest;
import tls.api.LicenseResponseWrapper;
import tls.api.factory.LicenseRequestFactory;
import tls.operation.CheckTLSThread;
import tls.operation.TLSHeartbeatHook;

public class TLSLicenseKernelLoader implements LicenseKernelLoader {
    private static Logger logger = Logger.getLogger(TLSLicenseKernelLoader.class);
    String tlsCaFilePath;

    String tlsCertFilePath;

    String tlsKeyFilePath;

    String tlsPublicKeyFilePath;

    String tlsServerUrl;

    long tlsInitInterval;

    long tlsCheckInterval;

    int tlsInitRetryMaxTimes;

    /**
     * Null until a successful init and set back to null on init failure or close, so the next
     * createTLSCheckService builds a new thread.
     */
    CheckTLSThread checkTLSThread = null;

    /**
     * Created once and never reset, so its counters and cache carry over across thread restarts.
     */
    MSLTLSObserver tlsObserver = null;

    /**
     * Heartbeat payload shared with the thread; createTLSCheckService refreshes its content on
     * every call.
     */
    final LicenseHeartbeat tlsHeartbeat = new LicenseHeartbeat();

    TLSHeartbeatHook tlsHeartbeatHook;

    String tosUUID;

    String tosMacAddr;

    /**
     * Always null; passed as the active-resource map of both the heartbeat and the load requests.
     */
    final Map<String, Integer> tlsActiveResource = null;

    LicenseKernel licenseKernel;

    public TLSLicenseKernelLoader(LicenseKernel licenseKernel) {
        tlsServerUrl = MSLConf.getStringVar(MSLConf.ConfVars.TLS_SERVER_URL);

        tlsCaFilePath = MSLConf.getStringVar(MSLConf.ConfVars.TLS_CA_FILEPATH);

        tlsCertFilePath = MSLConf.getStringVar(MSLConf.ConfVars.TLS_CERT_FILEPATH);

        tlsKeyFilePath = MSLConf.getStringVar(MSLConf.ConfVars.TLS_KEY_FILEPATH);

        tlsPublicKeyFilePath = MSLConf.getStringVar(MSLConf.ConfVars.TLS_PUBLIC_FILEPATH);

        tlsInitInterval = MSLConf.getLongVar(MSLConf.ConfVars.TLS_INIT_INTERVAL);

        tlsCheckInterval = MSLConf.getLongVar(MSLConf.ConfVars.TLS_CHECK_INTERVAL);

        tlsInitRetryMaxTimes = MSLConf.getIntVar(MSLConf.ConfVars.TLS_INIT_RETRY_MAX_TIMES);

        tosUUID = LicenseRequestFactory.getUuid();

        tosMacAddr = LicenseRequestFactory.getMacAddr();

        this.licenseKernel = licenseKernel;

        tlsHeartbeatHook = new MSLTLSHeartbeatHook();
    }

    @Override
    public void loadLicenseKernel() throws Exception {
        try {
            createTLSCheckService();
            loadLicenseKernelInternal();
        } catch (IOException e) {
            logger.error("failed to load license because " + e.getMessage());
            logger.debug("tls server url:" + tlsServerUrl);
            logger.debug("tls ca filepath:" + tlsCaFilePath);
            close();
            throw e;
        }
    }

    private void createTLSCheckService() throws IOException {
        // Rebuilt on every call, even when a running thread already exists.
        tlsHeartbeat.setLicenseHeartbeat(LicenseRequestFactory.getLicenseHeartbeat(tosMacAddr,
                tosUUID, licenseKernel.getCompTypeV2(), tlsActiveResource));
        if (tlsObserver == null)
            tlsObserver = new MSLTLSObserver(licenseKernel);
        // An existing thread is kept, so repeated loads reuse it.
        if (checkTLSThread == null) {
            checkTLSThread = new CheckTLSThread(tlsCaFilePath, tlsCertFilePath, tlsKeyFilePath,
                    tlsPublicKeyFilePath, tlsServerUrl, tlsHeartbeat, tlsObserver, tlsInitInterval,
                    tlsCheckInterval, tlsInitRetryMaxTimes);
            // Dropping a thread that failed to initialize lets a later load try construction
            // again.
            if (!checkTLSThread.isInitedSuccesfully()) {
                checkTLSThread = null;
                throw new IOException(
                        "Can not init the connection with the TOS License server: " + tlsServerUrl);
            }
            // Registered before start, while the thread is not yet running.
            if (tlsHeartbeatHook != null)
                checkTLSThread.registerHeartbeatHook(tlsHeartbeatHook);
            // As a daemon thread, it does not keep the JVM alive on its own.
            checkTLSThread.setDaemon(true);
            checkTLSThread.start();
        }
    }

    private void loadLicenseKernelInternal() throws IOException {
        // Each of these throws IOException: no thread, no cached response for the id, or an
        // invalid response. Only a valid response updates the kernel here.
        if (checkTLSThread != null) {
            LicenseRequest loadRequest = LicenseRequestFactory.getLicenseRequest(tosMacAddr, tosUUID,
                    licenseKernel.getCompTypeV2(), tlsActiveResource);
            String requestId = checkTLSThread.getResponseFromTLS(loadRequest);
            LicenseResponseWrapper lrw = tlsObserver.getResponseByRequestId(requestId);
            if (lrw != null) {
                if (lrw.isLicenseValid()) {
                    // Applies the observer's most recent license info, which may come from this
                    // response or from a later heartbeat.
                    licenseKernel.updateLicInfo(tlsObserver.getLicInfo());
                } else {
                    throw new IOException("license info is invalid because: " + lrw.getFailedMsg());
                }
            } else {
                throw new IOException(
                        "License check failed because we can not get the response from TLS:" + tlsServerUrl);
            }
        } else {
            throw new IOException("can not connect with the TOS License Server:" + tlsServerUrl);
        }
    }

    private void stopTLSCheckService() {
        if (checkTLSThread != null) {
            // Built like the load request but with a null resource map.
            LicenseRequest releaseRequest = LicenseRequestFactory.getLicenseRequest(tosMacAddr, tosUUID,
                    licenseKernel.getCompTypeV2(), null);
            // The response to this request is not checked before the thread is closed.
            checkTLSThread.getResponseFromTLS(releaseRequest);
            checkTLSThread.close();
            // The thread is closed first, then stopped and dropped, so the next load creates a
            // new one.
            checkTLSThread.stop();
            checkTLSThread = null;
        }
    }

    @Override
    public void close() {
        stopTLSCheckService();
    }

}
