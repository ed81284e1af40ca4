/*
 * Empty context passed to hooks after a TLS heartbeat; it carries no data.
 */
package io.zennenex.msl.hooks.contexts;

public class PostTLSHeartbeatHookContext implements HookContext {
}
