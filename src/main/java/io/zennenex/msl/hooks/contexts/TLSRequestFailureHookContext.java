/*
 * Empty context passed to hooks when a license request to TLS fails.
 */
package io.zennenex.msl.hooks.contexts;

public class TLSRequestFailureHookContext implements HookContext {
}
