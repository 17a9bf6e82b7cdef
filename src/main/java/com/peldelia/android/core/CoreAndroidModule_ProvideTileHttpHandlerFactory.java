/*
 * Turns CoreAndroidModule's tile HTTP handler method into a Dagger factory; each get asks the
 * module again, so any sharing of one handler comes from the wrapping provider.
 */
package com.peldelia.android.core;

import dagger.internal.Factory;

import com.peldelia.android.graphics.PeldeliaMapHttpHandler;

public final class CoreAndroidModule_ProvideTileHttpHandlerFactory implements 
    Factory<PeldeliaMapHttpHandler> {
  private final CoreAndroidModule module;

  public CoreAndroidModule_ProvideTileHttpHandlerFactory(CoreAndroidModule module) {
    this.module = module;
  }

  @Override
  public PeldeliaMapHttpHandler get() {
    PeldeliaMapHttpHandler provided = module.provideTileHttpHandler();
    // A null handler raises NullPointerException instead of being injected.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<PeldeliaMapHttpHandler> create(CoreAndroidModule module) {
    return new CoreAndroidModule_ProvideTileHttpHandlerFactory(module);
  }
}
