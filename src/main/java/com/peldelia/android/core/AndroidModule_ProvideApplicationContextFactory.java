/*
 * Wraps AndroidModule as a Dagger factory whose get asks the module for the application context on
 * each call.
 */
package com.peldelia.android.core;

import dagger.internal.Factory;

import android.content.Context;

public final class AndroidModule_ProvideApplicationContextFactory implements Factory<Context> {
  private final AndroidModule module;

  public AndroidModule_ProvideApplicationContextFactory(AndroidModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    Context provided = module.provideApplicationContext();
    // A null from the module becomes a NullPointerException here instead of reaching an injection
    // target.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Context> create(AndroidModule module) {
    return new AndroidModule_ProvideApplicationContextFactory(module);
  }
}
