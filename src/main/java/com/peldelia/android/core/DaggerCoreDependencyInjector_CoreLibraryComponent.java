/*
 * Assembles the core library's object graph: the builder collects CoreAndroidModule and
 * GraphicsModule, initialize chains their factories into providers, and the inject methods hand
 * those providers' results to MapView and PeldeliaSearch. Most providers are wrapped in
 * ScopedProvider, which keeps the first object produced and returns it on later calls, so one
 * application context, tile handler and set of graphics managers are shared across injections from
 * this component. MapView injection draws MapInitializer from the one unscoped provider, while the
 * scoped providers beneath it keep its dependencies shared.
 */
package com.peldelia.android.core;

import dagger.internal.ScopedProvider;
import dagger.internal.MembersInjectors;
import dagger.MembersInjector;

import android.content.Context;

import com.peldelia.android.graphics.DaggerCoreDependencyInjector_CoreLibraryComponent_PackageProxy;
import com.peldelia.android.graphics.GraphicsModule;
import com.peldelia.android.graphics.GraphicsModule_ProvidesBitmapMarkerFactoryFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesBitmapMarkerManagerFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesImportYamlGeneratorFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesMapDataManagerFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesMapStateManagerFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesSceneUpdateManagerFactory;
import com.peldelia.android.graphics.GraphicsModule_ProvidesStyleStringGeneratorFactory;
import com.peldelia.android.graphics.MapInitializer;
import com.peldelia.android.graphics.MapInitializer_Factory;
import com.peldelia.android.graphics.MapView;
import com.peldelia.android.graphics.MapView_MembersInjector;
import com.peldelia.android.graphics.PeldeliaMapHttpHandler;
import com.peldelia.android.graphics.internal.StyleStringGenerator;
import com.peldelia.android.graphics.model.BitmapMarkerFactory;
import com.peldelia.android.graphics.model.BitmapMarkerManager;
import com.peldelia.android.search.PeldeliaSearch;
import com.peldelia.android.search.PeldeliaSearch_MembersInjector;
import com.peldelia.android.search.SearchInitializer;

import javax.inject.Provider;

/**
 * Wires the core and graphics providers and injects MapView, MapInitializer and PeldeliaSearch.
 */
public final class DaggerCoreDependencyInjector_CoreLibraryComponent
    implements CoreDependencyInjector.CoreLibraryComponent {
  private Provider<Context> provideApplicationContextProvider;
  private Provider<SearchInitializer> provideSearchInitializerProvider;
  private Provider<PeldeliaMapHttpHandler> provideTileHttpHandlerProvider;
  private Provider<BitmapMarkerFactory> providesBitmapMarkerFactoryProvider;
  private Provider<StyleStringGenerator> providesStyleStringGeneratorProvider;
  private Provider<BitmapMarkerManager> providesBitmapMarkerManagerProvider;
  private MembersInjector<MapView> mapViewMembersInjector;
  private Provider<MapInitializer> mapInitializerProvider;
  private MembersInjector<PeldeliaSearch> peldeliaSearchMembersInjector;
  /**
   * Holds provider fields for graphics-package types; initialize fills them, which must happen
   * before the MapInitializer factory reads them.
   */
  private final DaggerCoreDependencyInjector_CoreLibraryComponent_PackageProxy
      graphicsPackageProxy = new DaggerCoreDependencyInjector_CoreLibraryComponent_PackageProxy();

  private DaggerCoreDependencyInjector_CoreLibraryComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider passed into another factory is read from its field when that call
   * runs, so it must be assigned first, or a null would be captured and fail only when a value is
   * later requested.
   */
  private void initialize(final Builder builder) {

    // Scoped, so the module is asked for the context once and every dependent provider shares that
    // first context.
    this.provideApplicationContextProvider = ScopedProvider.create(
        CoreAndroidModule_ProvideApplicationContextFactory.create(builder.coreAndroidModule));
    this.provideTileHttpHandlerProvider = ScopedProvider.create(
        CoreAndroidModule_ProvideTileHttpHandlerFactory.create(builder.coreAndroidModule));
    this.graphicsPackageProxy.providesMapDataManagerProvider = ScopedProvider.create(
        GraphicsModule_ProvidesMapDataManagerFactory.create(builder.graphicsModule));
    this.graphicsPackageProxy.providesMapStateManagerProvider = ScopedProvider.create(
        GraphicsModule_ProvidesMapStateManagerFactory.create(builder.graphicsModule));
    this.graphicsPackageProxy.providesSceneUpdateManagerProvider = ScopedProvider.create(
        GraphicsModule_ProvidesSceneUpdateManagerFactory.create(builder.graphicsModule));
    this.providesBitmapMarkerFactoryProvider = ScopedProvider.create(
        GraphicsModule_ProvidesBitmapMarkerFactoryFactory.create(builder.graphicsModule));
    this.providesStyleStringGeneratorProvider = ScopedProvider.create(
        GraphicsModule_ProvidesStyleStringGeneratorFactory.create(builder.graphicsModule));
    // Built after the two providers it depends on, and since those are scoped it receives the
    // single marker factory and style generator they hold.
    this.providesBitmapMarkerManagerProvider = ScopedProvider.create(
        GraphicsModule_ProvidesBitmapMarkerManagerFactory
        .create(builder.graphicsModule, 
            providesBitmapMarkerFactoryProvider, 
            providesStyleStringGeneratorProvider));
    this.graphicsPackageProxy.providesImportYamlGeneratorProvider = ScopedProvider.create(
        GraphicsModule_ProvidesImportYamlGeneratorFactory.create(builder.graphicsModule));
    // Unlike the providers above, this one is not wrapped in ScopedProvider; each request goes
    // straight to MapInitializer_Factory.
    this.mapInitializerProvider =
        MapInitializer_Factory.create(
            provideApplicationContextProvider,
            provideTileHttpHandlerProvider,
            graphicsPackageProxy.providesMapDataManagerProvider,
            graphicsPackageProxy.providesMapStateManagerProvider,
            graphicsPackageProxy.providesSceneUpdateManagerProvider,
            providesBitmapMarkerManagerProvider,
            graphicsPackageProxy.providesImportYamlGeneratorProvider);
    // The first argument is a MembersInjectors.noOp injector, which does nothing to its target;
    // the real work rests on the MapInitializer provider.
    this.mapViewMembersInjector =
        MapView_MembersInjector.create(
            MembersInjectors.noOp(), mapInitializerProvider);
    // Assigned late but before the search injector that reads it; it reuses the scoped application
    // context provider.
    this.provideSearchInitializerProvider = ScopedProvider.create(
        CoreAndroidModule_ProvideSearchInitializerFactory.create(
            builder.coreAndroidModule, provideApplicationContextProvider));
    this.peldeliaSearchMembersInjector =
            PeldeliaSearch_MembersInjector.create(provideSearchInitializerProvider
    );
  }

  @Override
  public void inject(MapView mapView) {
    // Delegates to the injector built in initialize, so the component must be fully constructed
    // before injection.
    mapViewMembersInjector.injectMembers(mapView);
  }

  @Override
  public void inject(MapInitializer mapInitializer) {
    // Uses a no-op injector, so this call returns without changing the MapInitializer.
    MembersInjectors.<MapInitializer>noOp().injectMembers(mapInitializer);
  }

  @Override
  public void inject(PeldeliaSearch search) {
    peldeliaSearchMembersInjector.injectMembers(search);
  }

  /**
   * Collects the modules; coreAndroidModule is required while a missing graphicsModule is replaced
   * by a default instance at build time.
   */
  public static final class Builder {
    private CoreAndroidModule coreAndroidModule;
    private GraphicsModule graphicsModule;

    private Builder() {
    }

    public CoreDependencyInjector.CoreLibraryComponent build() {
      // Without a core module there is no context to feed the providers, so build fails here
      // rather than later.
      if (coreAndroidModule == null) {
        throw new IllegalStateException("coreAndroidModule must be set");
      }
      // A GraphicsModule set explicitly wins over this default; only an unset one is created here.
      if (graphicsModule == null) {
        this.graphicsModule = new GraphicsModule();
      }
      return new DaggerCoreDependencyInjector_CoreLibraryComponent(this);
    }

    public Builder coreAndroidModule(CoreAndroidModule coreAndroidModule) {
      // Null is rejected at set time, so build's own check only catches a setter that was never
      // called.
      if (coreAndroidModule == null) {
        throw new NullPointerException("coreAndroidModule");
      }
      this.coreAndroidModule = coreAndroidModule;
      return this;
    }
    
    /**
     * Passing null throws NullPointerException at once rather than letting build fall back to the
     * default module.
     */
    public Builder graphicsModule(GraphicsModule graphicsModule) {
      if (graphicsModule == null) {
        throw new NullPointerException("graphicsModule");
      }
      this.graphicsModule = graphicsModule;
      return this;
    }
  }
}
