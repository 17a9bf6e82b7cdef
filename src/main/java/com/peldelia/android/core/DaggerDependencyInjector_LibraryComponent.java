/*
 * Wires the router path: the builder requires an AndroidModule, initialize chains a scoped
 * application-context provider into a scoped RouterInitializer provider, and inject passes that
 * provider's result to PeldeliaRouter through its members injector.
 */
package com.peldelia.android.core;

import dagger.internal.ScopedProvider;
import dagger.MembersInjector;

import android.content.Context;

import com.peldelia.android.routing.PeldeliaRouter;
import com.peldelia.android.routing.PeldeliaRouter_MembersInjector;
import com.peldelia.android.routing.RouterInitializer;

import javax.inject.Provider;

/**
 * Injects PeldeliaRouter with a RouterInitializer built from the android module and its application
 * context.
 */
public final class DaggerDependencyInjector_LibraryComponent
    implements DependencyInjector.LibraryComponent {
  private MembersInjector<PeldeliaRouter> peldeliaRouterMembersInjector;
  private Provider<Context> provideApplicationContextProvider;
  private Provider<RouterInitializer> provideRouterInitializerProvider;

  private DaggerDependencyInjector_LibraryComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // Must be assigned before the next statement reads it; scoping means the module's context is
    // fetched once and shared.
    this.provideApplicationContextProvider = ScopedProvider.create(
        AndroidModule_ProvideApplicationContextFactory.create(builder.androidModule));
    // Scoped, so repeated requests return the same RouterInitializer.
    this.provideRouterInitializerProvider = ScopedProvider.create(
        AndroidModule_ProvideRouterInitializerFactory.create(
            builder.androidModule, provideApplicationContextProvider));
    this.peldeliaRouterMembersInjector =
        PeldeliaRouter_MembersInjector.create(provideRouterInitializerProvider);
  }

  @Override
  public void inject(PeldeliaRouter peldeliaRouter) {
    peldeliaRouterMembersInjector.injectMembers(peldeliaRouter);
  }

  /**
   * Collects the modules; androidModule is mandatory, and commonModule falls back to a default
   * instance when unset.
   */
  public static final class Builder {
    private CommonModule commonModule;
    private AndroidModule androidModule;

    private Builder() {
    }

    public DependencyInjector.LibraryComponent build() {
      // build fails fast with IllegalStateException when no AndroidModule was set, before any
      // provider is created.
      if (androidModule == null) {
        throw new IllegalStateException("androidModule must be set");
      }
      if (commonModule == null) {
        this.commonModule = new CommonModule();
      }
      return new DaggerDependencyInjector_LibraryComponent(this);
    }

    public Builder commonModule(CommonModule commonModule) {
      if (commonModule == null) {
        throw new NullPointerException("commonModule");
      }
      this.commonModule = commonModule;
      return this;
    }

    public Builder androidModule(AndroidModule androidModule) {
      // Null is refused immediately, so build's check fires only when the setter was never called.
      if (androidModule == null) {
        throw new NullPointerException("androidModule");
      }
      this.androidModule = androidModule;
      return this;
    }
  }
}
