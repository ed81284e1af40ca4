/*
 * Data passed to hooks after a successful heartbeat: a License built from the response and that
 * response's timestamp, both stored as given.
 */
package io.zennenex.msl.hooks.contexts;

import io.zennenex.msl.License;

public class TLSHeartbeatSuccessHookContext implements HookContext {
    License license;
    long latestHeartBeatTimestamp;

    public TLSHeartbeatSuccessHookContext(License license, long latestHeartBeatTimestamp) {
        this.license = license;
        this.latestHeartBeatTimestamp = latestHeartBeatTimestamp;
    }
    public License getLicense() {
        return this.license;
    }
    public long getLatestHeartBeatTimestamp() {
        return this.latestHeartBeatTimestamp;
    }
}
