/*
 * Marker type for the event objects handed to each MSLHook.run call.
 */
package io.zennenex.msl.hooks.contexts;

public interface HookContext {
}
