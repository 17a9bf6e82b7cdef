/*
 * Exposes CoreAndroidModule's resources as a Dagger factory, delegating to the module on every get
 * with no caching of its own.
 */
package com.peldelia.android.core;

import dagger.internal.Factory;

import android.content.res.Resources;

public final class CoreAndroidModule_ProvideResourcesFactory implements Factory<Resources> {
  private final CoreAndroidModule module;

  public CoreAndroidModule_ProvideResourcesFactory(CoreAndroidModule module) {
    this.module = module;
  }

  @Override
  public Resources get() {
    Resources provided = module.provideResources();
    // Null is rejected with NullPointerException rather than returned.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Resources> create(CoreAndroidModule module) {
    return new CoreAndroidModule_ProvideResourcesFactory(module);
  }
}
