package io.zennenex.msl.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.zennenex.msl.RecordingHook;
import io.zennenex.msl.hooks.MSLHooks;

import org.junit.Test;

public class MSLConfTest {

  @Test
  public void readsTheSiteFileFromTheClasspath() {
    assertEquals(5000L, MSLConf.getLongVar(MSLConf.ConfVars.TLS_CHECK_INTERVAL));
    assertEquals("io.zennenex.msl.RecordingHook,io.zennenex.msl.NoSuchHook",
        MSLConf.getStringVar(MSLConf.ConfVars.MSL_HOOK_CLASSNAME));
    assertNull(MSLConf.getVar("unknown.name"));
    // the class that does not exist is skipped, the other loaded
    assertEquals(1, MSLHooks.mslHooks.size());
    assertTrue(MSLHooks.mslHooks.get(0) instanceof RecordingHook);
  }

  @Test
  public void typeCheckRefusesANonNumberForALongVar() {
    assertFalse(MSLConf.ConfVars.TLS_CHECK_INTERVAL.getValType().isType("5s"));
    assertTrue(MSLConf.ConfVars.TLS_CHECK_INTERVAL.getValType().isType("5000"));
  }
}
