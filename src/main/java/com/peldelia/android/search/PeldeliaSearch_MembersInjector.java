/*
 * Injects a PeldeliaSearch by assigning its searchInitializer field from the provider given at
 * construction. create is a static factory that builds the same injector.
 */
package com.peldelia.android.search;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills PeldeliaSearch's searchInitializer field from the provider.
 */
public final class PeldeliaSearch_MembersInjector implements MembersInjector<PeldeliaSearch> {

  private final Provider<SearchInitializer> searchInitializerProvider;

  public PeldeliaSearch_MembersInjector(Provider<SearchInitializer> searchInitializerProvider) {
    this.searchInitializerProvider = searchInitializerProvider;
  }

  @Override
  public void injectMembers(PeldeliaSearch instance) {
    // A null target is rejected with NullPointerException before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is queried on every injectMembers call, so whether instances share one
    // SearchInitializer depends on the provider's scope.
    instance.searchInitializer = searchInitializerProvider.get();
  }

  public static MembersInjector<PeldeliaSearch> create(Provider<SearchInitializer> searchInitializerProvider) {
    return new PeldeliaSearch_MembersInjector(searchInitializerProvider);
  }
}
