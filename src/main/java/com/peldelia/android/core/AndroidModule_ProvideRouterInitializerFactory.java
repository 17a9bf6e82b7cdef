/*
 * Builds a RouterInitializer through AndroidModule each time get is called, feeding it a context
 * pulled from the supplied context provider.
 */
package com.peldelia.android.core;

import dagger.internal.Factory;

import android.content.Context;

import com.peldelia.android.routing.RouterInitializer;

import javax.inject.Provider;

public final class AndroidModule_ProvideRouterInitializerFactory implements Factory<RouterInitializer> {
  private final AndroidModule module;
  /**
   * Read on every get rather than at construction, so the context comes from whatever the provider
   * yields at that moment.
   */
  private final Provider<Context> contextProvider;

  public AndroidModule_ProvideRouterInitializerFactory(
      AndroidModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RouterInitializer get() {
    RouterInitializer provided = module.provideRouterInitializer(contextProvider.get());
    // A null from the module ends in NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<RouterInitializer> create(
      AndroidModule module, Provider<Context> contextProvider) {
    return new AndroidModule_ProvideRouterInitializerFactory(module, contextProvider);
  }
}
