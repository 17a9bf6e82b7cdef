/*
 * Fills in a PeldeliaRouter's routerInitializer when the routing component injects it from the
 * router's constructor. Unlike MapView's injector there is no supertype step, since PeldeliaRouter
 * extends only Object.
 */
package com.peldelia.android.routing;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills PeldeliaRouter's routerInitializer field from the provider.
 */
public final class PeldeliaRouter_MembersInjector implements MembersInjector<PeldeliaRouter> {

  private final Provider<RouterInitializer> routerInitializerProvider;

  public PeldeliaRouter_MembersInjector(Provider<RouterInitializer> routerInitializerProvider) {
    this.routerInitializerProvider = routerInitializerProvider;
  }

  @Override
  public void injectMembers(PeldeliaRouter instance) {
    // A null router fails before the provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.routerInitializer = routerInitializerProvider.get();
  }

  public static MembersInjector<PeldeliaRouter> create(
      Provider<RouterInitializer> routerInitializerProvider) {
    return new PeldeliaRouter_MembersInjector(routerInitializerProvider);
  }
}
