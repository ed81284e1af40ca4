/*
 * Carries the License built from a successful license response to each hook, stored as given.
 */
package io.zennenex.msl.hooks.contexts;

import io.zennenex.msl.License;

public class TLSRequestSuccessHookContext implements HookContext {
    License license;

    public TLSRequestSuccessHookContext(License license) {
        this.license = license;
    }
    public License getLicense() {
        return this.license;
    }
}
