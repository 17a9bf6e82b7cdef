/*
 * Produces a SearchInitializer by handing CoreAndroidModule a context drawn from the context
 * provider each time get runs; the factory itself keeps no result.
 */
package com.peldelia.android.core;

import dagger.internal.Factory;

import android.content.Context;

import com.peldelia.android.search.SearchInitializer;

import javax.inject.Provider;

public final class CoreAndroidModule_ProvideSearchInitializerFactory
    implements Factory<SearchInitializer> {
  private final CoreAndroidModule module;
  /**
   * In the core component this is the scoped application-context provider, so each call is handed
   * the same context.
   */
  private final Provider<Context> contextProvider;

  public CoreAndroidModule_ProvideSearchInitializerFactory(
      CoreAndroidModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SearchInitializer get() {
    SearchInitializer provided = module.provideSearchInitializer(contextProvider.get());
    // A null from the module throws NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SearchInitializer> create(
      CoreAndroidModule module, Provider<Context> contextProvider) {
    return new CoreAndroidModule_ProvideSearchInitializerFactory(module, contextProvider);
  }
}
