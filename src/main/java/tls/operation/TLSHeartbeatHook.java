/*
 * Two callbacks a host implements to run its own code around every heartbeat.
 */
package tls.operation;

/**
 * Run by CheckTLSThread before and after each heartbeat.
 */
public interface TLSHeartbeatHook {
    void heartbeatPreHook();

    void heartbeatPostHook();
}
