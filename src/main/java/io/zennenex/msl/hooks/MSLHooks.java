/*
 * Builds the shared list of hook instances that every event dispatcher in the program loops over.
 * The list is built once, when the class is first used. The class names come from one
 * comma-separated configuration value. Each name is loaded by reflection and created with its
 * no-argument constructor. A name that fails to load or instantiate is logged and skipped, so the
 * other hooks are still built.
 */
package io.zennenex.msl.hooks;

import io.zennenex.msl.conf.MSLConf;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MSLHooks {

    private static Logger logger = Logger.getLogger(MSLHooks.class);

    /**
     * The configuration is read only here, so later changes to the hook setting are not picked up.
     */
    public static final List<MSLHook> mslHooks = getMSLHooks(MSLConf.ConfVars.MSL_HOOK_CLASSNAME, MSLHook.class);

    // Instantiates each class named in the comma-separated configuration value.
    private static <T extends MSLHook> List<T> getMSLHooks(MSLConf.ConfVars hookConfVar, Class<T> clz) {

        String csHooks = MSLConf.getStringVar(hookConfVar);
        List<T> hooks = new ArrayList<T>();
        if (csHooks == null) {
            return hooks;
        }

        csHooks = csHooks.trim();
        // A missing, blank or whitespace-only value gives an empty list; callers test isEmpty to
        // avoid building contexts.
        if (csHooks.equals("")) {
            return hooks;
        }

        String[] hookClasses = csHooks.split(",");
        for (String hookClass : hookClasses) {
            try {
                Class clazz = Class.forName(hookClass);
                T hook = (T) clazz.newInstance();
                hooks.add(hook);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        return hooks;
    }
}
