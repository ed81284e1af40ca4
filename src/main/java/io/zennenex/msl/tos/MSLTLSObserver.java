/*
 * Receives request and heartbeat outcomes from the TLS check thread and keeps the latest license
 * info and failure counters. Each request outcome, success or failure, is cached by request id so
 * the loader can look it up after sending a request. Successful requests and heartbeats convert
 * the response to license info, push it into the shared LicenseKernel and reset the current
 * heartbeat failure count. Failed heartbeats raise both counters. Hooks receive a second
 * conversion of the response wrapped in a new LicenseKernel, not the shared kernel.
 */
package io.zennenex.msl.tos;

import dnw.srvlic.info.v2.LicInfoV2;

import io.zennenex.msl.License;
import io.zennenex.msl.LicenseKernel;
import io.zennenex.msl.hooks.MSLHook;
import io.zennenex.msl.hooks.MSLHooks;
import io.zennenex.msl.hooks.contexts.TLSHeartbeatFailureHookContext;
import io.zennenex.msl.hooks.contexts.TLSHeartbeatSuccessHookContext;
import io.zennenex.msl.hooks.contexts.TLSRequestFailureHookContext;
import io.zennenex.msl.hooks.contexts.TLSRequestSuccessHookContext;

import org.apache.log4j.Logger;

import tls.FailedMessage;
import tls.api.LicenseResponse;
import tls.api.LicenseResponseWrapper;
import tls.api.adaptor.LicenseResponseToLicInfo;
import tls.operation.TLSObserver;
import tls.utils.LruCache;

public class MSLTLSObserver implements TLSObserver {

    private static final Logger logger = Logger.getLogger(MSLTLSObserver.class);

    /**
     * Last license info converted from a successful request or heartbeat; null until the first
     * success.
     */
    private LicInfoV2 licInfo;

    private LicenseKernel licenseKernel;

    /**
     * Timestamp field of the latest successful heartbeat response; zero before any.
     */
    private long latestHeartBeatTimestamp;

    /**
     * Heartbeat failures since the last successful request or heartbeat; both reset it to zero.
     */
    private int curHBFailedTimes;

    /**
     * Heartbeat failures over this observer's lifetime; nothing resets it.
     */
    private int totalHBFailedTimes;

    /**
     * Responses keyed by request id; TLSLicenseKernelLoader reads the entry for the request it
     * sent through getResponseByRequestId.
     */
    private LruCache<String, LicenseResponseWrapper> responseCache = new LruCache<>(1000);

    public MSLTLSObserver(LicenseKernel licenseKernel){
        this.licenseKernel = licenseKernel;
    }

    @Override
    public void notifyCheckTLSFailed(String requestId, FailedMessage failedMsg, String appendMsg,
            Exception e) {
        // When e is null, nothing is appended for it.
        logger.error("ERROR: Get response failed. " + failedMsg.getMessage() + appendMsg
                + (e == null ? "" : e.getMessage()));
        // Failures are cached too, so the loader finds a wrapper for this id and can report its
        // failed message instead of treating the request as unanswered.
        responseCache.put(requestId, new LicenseResponseWrapper(requestId, failedMsg, appendMsg, e));
        if (!MSLHooks.mslHooks.isEmpty()) {
            TLSRequestFailureHookContext hookContext = new TLSRequestFailureHookContext();
            for (MSLHook mslHook: MSLHooks.mslHooks) {
                mslHook.run(hookContext);
            }
        }
    }

    @Override
    public void notifyCheckTLSHeartBeatFailed(FailedMessage failedMsg, String appendMsg,
            Exception e) {
        logger.warn("WARNING: Check heartbeat Failed. " + failedMsg.getMessage() + appendMsg
                + (e == null ? "" : e.getMessage()));
        // Example: two failures, then a success, then one failure leave the total at 3 and the
        // current count at 1.
        this.totalHBFailedTimes++;
        this.curHBFailedTimes++;
        // Example: a current count of 1 prints "1 time" and a count of 2 prints "2 times".
        logger.warn("WARNING: The heartbeat with TLS has failed for " + this.curHBFailedTimes
                + " time" + (this.curHBFailedTimes > 1 ? "s" : "") + " for "
                + "current duration. The total fail times is " + this.totalHBFailedTimes
                + ". ");
        if (!MSLHooks.mslHooks.isEmpty()) {
            TLSHeartbeatFailureHookContext hookContext = new TLSHeartbeatFailureHookContext(
                    totalHBFailedTimes, curHBFailedTimes);
            for (MSLHook mslHook: MSLHooks.mslHooks) {
                mslHook.run(hookContext);
            }
        }
    }

    /**
     * Overload that passes replaceCompSize as true.
     */
    public void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response) {
        notifyCheckTLSSuccessfully(requestId, response, true);
    }

    @Override
    public void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response,
            boolean replaceCompSize) {
        LicenseResponseWrapper lrw = new LicenseResponseWrapper(requestId, response);
        responseCache.put(requestId, lrw);
        // Kept in licInfo as well, so the loader can fetch it through getLicInfo after finding the
        // cached response.
        this.licInfo = LicenseResponseToLicInfo.licenseResponseToLicInfo(response);
        licenseKernel.updateLicInfo(this.licInfo);
        // A successful request also ends a run of heartbeat failures.
        this.curHBFailedTimes = 0;
        if (!MSLHooks.mslHooks.isEmpty()) {
            // The component type comes from the shared kernel, but the LicenseKernel given to
            // hooks is a new one, so hooks do not hold the shared kernel.
            TLSRequestSuccessHookContext hookContext = new TLSRequestSuccessHookContext(new License<>(new LicenseKernel(LicenseResponseToLicInfo.licenseResponseToLicInfo(response), this.licenseKernel.getCompTypeV2())));
            for (MSLHook mslHook: MSLHooks.mslHooks) {
                mslHook.run(hookContext);
            }
        }
    }

    @Override
    public void notifyCheckTLSHeartBeatSuccessfully(LicenseResponse response) {
        // Recorded before the hooks run, so the context and getLatestHeartBeatTimestamp report the
        // same value.
        latestHeartBeatTimestamp = response.Timestamp;
        this.curHBFailedTimes = 0;
        this.licInfo = LicenseResponseToLicInfo.licenseResponseToLicInfo(response);
        licenseKernel.updateLicInfo(this.licInfo);
        if (!MSLHooks.mslHooks.isEmpty()) {
            TLSHeartbeatSuccessHookContext hookContext = new TLSHeartbeatSuccessHookContext(
                    new License<>(new LicenseKernel(
                            LicenseResponseToLicInfo.licenseResponseToLicInfo(response),
                            this.licenseKernel.getCompTypeV2())), latestHeartBeatTimestamp);
            for (MSLHook mslHook: MSLHooks.mslHooks) {
                mslHook.run(hookContext);
            }
        }
    }

    public LicInfoV2 getLicInfo() {
        return licInfo;
    }

    public long getLatestHeartBeatTimestamp() {
        return latestHeartBeatTimestamp;
    }

    public int getCurHBFailedTimes() {
        return curHBFailedTimes;
    }

    public int getTotalHBFailedTimes() {
        return totalHBFailedTimes;
    }

    /**
     * Returns null when no outcome is cached for the id.
     */
    public LicenseResponseWrapper getResponseByRequestId(String requestId) {
        return responseCache.get(requestId);
    }
}
