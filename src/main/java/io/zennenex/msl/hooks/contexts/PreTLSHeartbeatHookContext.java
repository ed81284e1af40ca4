/*
 * Empty context passed to hooks before a TLS heartbeat; it carries no data.
 */
package io.zennenex.msl.hooks.contexts;

public class PreTLSHeartbeatHookContext implements HookContext {
}
