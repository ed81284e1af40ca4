package io.zennenex.msl;

import io.zennenex.msl.hooks.MSLHook;
import io.zennenex.msl.hooks.contexts.HookContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The hook that the test msl-site.xml names: it records every context it is given.
 */
public class RecordingHook implements MSLHook {
  public static final BlockingQueue<HookContext> CONTEXTS = new LinkedBlockingQueue<>();

  @Override
  public void run(HookContext context) {
    CONTEXTS.add(context);
  }
}
