/*
 * Connects the TLS library's heartbeat callbacks to the configured MSL hooks. Before each
 * heartbeat it passes a new PreTLSHeartbeatHookContext to every hook in list order. After each
 * heartbeat it passes a PostTLSHeartbeatHookContext. Neither context carries data. Exceptions from
 * a hook are not caught here, so one throwing hook stops the rest for that event.
 */
package io.zennenex.msl.hooks;

import io.zennenex.msl.hooks.contexts.PostTLSHeartbeatHookContext;
import io.zennenex.msl.hooks.contexts.PreTLSHeartbeatHookContext;

import org.apache.log4j.Logger;

import tls.operation.TLSHeartbeatHook;

public class MSLTLSHeartbeatHook implements TLSHeartbeatHook {
    private static Logger logger = Logger.getLogger(MSLTLSHeartbeatHook.class);

    @Override
    public void heartbeatPreHook() {
        // When no hooks are configured, no context object is allocated.
        if (!MSLHooks.mslHooks.isEmpty()) {
            PreTLSHeartbeatHookContext hookContext = new PreTLSHeartbeatHookContext();
            for (MSLHook mslHook: MSLHooks.mslHooks) {
                mslHook.run(hookContext);
            }
        }
    }

    @Override
    public void heartbeatPostHook() {
        if (!MSLHooks.mslHooks.isEmpty()) {
            PostTLSHeartbeatHookContext hookContext = new PostTLSHeartbeatHookContext();
            for (MSLHook mslHook: MSLHooks.mslHooks) {
                mslHook.run(hookContext);
            }
        }
    }
}
