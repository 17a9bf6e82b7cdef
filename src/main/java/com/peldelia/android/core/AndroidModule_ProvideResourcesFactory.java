/*
 * Adapts AndroidModule's resources method to a Dagger factory, calling the module anew on every
 * get.
 */
package com.peldelia.android.core;

import dagger.internal.Factory;

import android.content.res.Resources;

public final class AndroidModule_ProvideResourcesFactory implements Factory<Resources> {
  private final AndroidModule module;

  public AndroidModule_ProvideResourcesFactory(AndroidModule module) {
    this.module = module;
  }

  @Override
  public Resources get() {
    Resources provided = module.provideResources();
    // Refuses a null Resources from the module by throwing NullPointerException, so get never
    // returns null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Resources> create(AndroidModule module) {
    return new AndroidModule_ProvideResourcesFactory(module);
  }
}
