/*
 * Collects the outcomes reported by the license-checking thread. Non-heartbeat results, successful
 * or failed, are put in an LruCache keyed by request ID and handed out through
 * getResponseByRequestId. Successful license responses either create the single LicInfoV2 or are
 * merged into it. Heartbeat results only drive the failure counters and the latest heartbeat
 * timestamp. The consecutive failure count is reset by any success, heartbeat or not, while the
 * total is never reset.
 */
package tls.operation;

import dnw.srvlic.info.v2.LicInfoV2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.FailedMessage;
import tls.api.LicenseResponse;
import tls.api.LicenseResponseWrapper;
import tls.api.adaptor.LicenseResponseToLicInfo;
import tls.utils.LruCache;

public class DnwTLSObserver implements TLSObserver {
    private static final Log logger = LogFactory.getLog("org.apache.hadoop.util.StringUtils");
    /**
     * Null until the first successful non-heartbeat response arrives.
     */
    private LicInfoV2 licInfo;
    private long latestHeartBeatTimestamp;
    /**
     * Failures since the last success, reset to 0 by either success callback.
     */
    private int curHBFailedTimes;
    /**
     * Counts every heartbeat failure and is never reset.
     */
    private int totalHBFailedTimes;
    private LruCache<String, LicenseResponseWrapper> responseCache = new LruCache<String, LicenseResponseWrapper>(1000);

    /**
     * Failures are only cached for the caller; they neither log nor change the heartbeat counters.
     */
    public void notifyCheckTLSFailed(String requestId, FailedMessage failedMsg, String appendMsg, Exception e){
        responseCache.put(requestId, new LicenseResponseWrapper(requestId, failedMsg, appendMsg, e));
    }

    public void notifyCheckTLSHeartBeatFailed(FailedMessage failedMsg, String appendMsg, Exception e){
        logger.warn("WARNING: Check heartbeat Failed. " +failedMsg.getMessage() + appendMsg + (e == null ? "" : e.getMessage()));
        totalHBFailedTimes++;
        curHBFailedTimes++;
        // Example: after the first failure this reads "1 time", after the second "2 times".
        logger.warn("WARNING: The heartbeat with TLS has failed for " + curHBFailedTimes + " time" +
            (curHBFailedTimes > 1 ? "s":"") + " for current duration. The total fail times is " + totalHBFailedTimes
            + ". ");
    }

    public void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response){
        notifyCheckTLSSuccessfully(requestId, response, true);
    }

    /**
     * The first success creates licInfo from the response; later ones are merged into it, with
     * replaceCompSize passed through.
     */
    public void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response, boolean replaceCompSize){
        LicenseResponseWrapper lrw = new LicenseResponseWrapper(requestId, response);
        responseCache.put(requestId, lrw);
        if(licInfo == null){
            licInfo = LicenseResponseToLicInfo.licenseResponseToLicInfo(response);
        }else{
            LicenseResponseToLicInfo.updateLicInfo(licInfo, response, replaceCompSize);
        }
        // 只要有任意一次获取授权版本信息成功，就置为0
        curHBFailedTimes = 0;
    }

    /**
     * Records the server's timestamp, not the local clock.
     */
    public void notifyCheckTLSHeartBeatSuccessfully(LicenseResponse response){
        latestHeartBeatTimestamp = response.Timestamp;
        curHBFailedTimes = 0;
    }

    public LicInfoV2 getLicInfo(){
        return licInfo;
    }

    public long getLatestHeartBeatTimestamp(){
        return latestHeartBeatTimestamp;
    }

    public int getCurHBFailedTimes(){
        return curHBFailedTimes;
    }

    public int getTotalHBFailedTimes(){
        return totalHBFailedTimes;
    }

    /**
     * Fetches through remove rather than a plain lookup, so the result is taken out of the cache
     * as it is handed back.
     */
    public LicenseResponseWrapper getResponseByRequestId(String requestId){
        return responseCache.remove(requestId);
    }
}
