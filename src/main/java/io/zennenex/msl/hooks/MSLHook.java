/*
 * Callback interface that configured hooks implement; each call passes one event context.
 */
package io.zennenex.msl.hooks;

import io.zennenex.msl.hooks.contexts.HookContext;

public interface MSLHook {
    void run(HookContext context);
}
