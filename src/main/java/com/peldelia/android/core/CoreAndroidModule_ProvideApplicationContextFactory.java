/*
 * Exposes CoreAndroidModule's application context as a Dagger factory; each get calls the module
 * again and passes its result through unchanged.
 */
package com.peldelia.android.core;

import dagger.internal.Factory;

import android.content.Context;

public final class CoreAndroidModule_ProvideApplicationContextFactory
    implements Factory<Context> {
  private final CoreAndroidModule module;

  public CoreAndroidModule_ProvideApplicationContextFactory(CoreAndroidModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    Context provided = module.provideApplicationContext();
    // A null context from the module is turned into a NullPointerException at this point.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Context> create(CoreAndroidModule module) {
    return new CoreAndroidModule_ProvideApplicationContextFactory(module);
  }
}
