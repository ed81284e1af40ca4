/*
 * Holds the heartbeat failure counters passed to hooks when a heartbeat fails. One counter is the
 * lifetime total. The other is the current run of failures since the last successful request or
 * heartbeat.
 */
package io.zennenex.msl.hooks.contexts;

public class TLSHeartbeatFailureHookContext implements HookContext {
    int totalHBFailedTimes;
    int curHBFailedTimes;

    public TLSHeartbeatFailureHookContext(int totalHBFailedTimes, int curHBFailedTimes) {
        this.totalHBFailedTimes = totalHBFailedTimes;
        this.curHBFailedTimes = curHBFailedTimes;
    }

    public int getTotalHBFailedTimes() {
        return this.totalHBFailedTimes;
    }

    public int getCurHBFailedTimes() {
        return this.curHBFailedTimes;
    }
}
