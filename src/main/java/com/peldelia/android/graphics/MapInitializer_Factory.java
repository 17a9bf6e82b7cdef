/*
 * Adapts MapInitializer's seven-argument constructor to a dagger Factory. It holds one provider
 * per constructor parameter, set once in the constructor, and on each get draws one value from
 * each and builds a new MapInitializer. Nothing is cached, so two get calls build two initializers
 * and ask every provider twice. Unlike the module factories, no null check is made: whatever a
 * provider returns goes straight into the constructor.
 */
package com.peldelia.android.graphics;

import dagger.internal.Factory;

import android.content.Context;

import com.peldelia.android.graphics.model.BitmapMarkerManager;

import javax.inject.Provider;

/**
 * Builds a new MapInitializer on every get call, from one value of each provider.
 */
public final class MapInitializer_Factory implements Factory<MapInitializer> {
  /**
   * Each field matches the constructor parameter of the same name, in the same order.
   */
  private final Provider<Context> contextProvider;
  private final Provider<PeldeliaMapHttpHandler> httpHandlerProvider;
  private final Provider<MapDataManager> mapDataManagerProvider;
  private final Provider<MapStateManager> mapStateManagerProvider;
  private final Provider<SceneUpdateManager> sceneUpdateManagerProvider;
  private final Provider<BitmapMarkerManager> bitmapMarkerManagerProvider;
  private final Provider<ImportYamlGenerator> importYamlGeneratorProvider;

  public MapInitializer_Factory(Provider<Context> contextProvider,
      Provider<PeldeliaMapHttpHandler> httpHandlerProvider,
      Provider<MapDataManager> mapDataManagerProvider,
      Provider<MapStateManager> mapStateManagerProvider,
      Provider<SceneUpdateManager> sceneUpdateManagerProvider,
      Provider<BitmapMarkerManager> bitmapMarkerManagerProvider,
      Provider<ImportYamlGenerator> importYamlGeneratorProvider) {
    this.contextProvider = contextProvider;
    this.httpHandlerProvider = httpHandlerProvider;
    this.mapDataManagerProvider = mapDataManagerProvider;
    this.mapStateManagerProvider = mapStateManagerProvider;
    this.sceneUpdateManagerProvider = sceneUpdateManagerProvider;
    this.bitmapMarkerManagerProvider = bitmapMarkerManagerProvider;
    this.importYamlGeneratorProvider = importYamlGeneratorProvider;
  }

  @Override
  public MapInitializer get() {
    // Arguments are evaluated left to right, so the providers are asked in declaration order; if
    // one throws, the later ones are not asked and no initializer is built. Every provider is
    // called even though MapInitializer keeps only the HTTP handler.
    return new MapInitializer(
        contextProvider.get(),
        httpHandlerProvider.get(),
        mapDataManagerProvider.get(),
        mapStateManagerProvider.get(),
        sceneUpdateManagerProvider.get(),
        bitmapMarkerManagerProvider.get(),
        importYamlGeneratorProvider.get());
  }

  /**
   * Builds the factory exactly as the constructor does; the provider order must match the
   * constructor's parameters.
   */
  public static Factory<MapInitializer> create(Provider<Context> contextProvider,
      Provider<PeldeliaMapHttpHandler> httpHandlerProvider,
      Provider<MapDataManager> mapDataManagerProvider,
      Provider<MapStateManager> mapStateManagerProvider,
      Provider<SceneUpdateManager> sceneUpdateManagerProvider,
      Provider<BitmapMarkerManager> bitmapMarkerManagerProvider,
      Provider<ImportYamlGenerator> importYamlGeneratorProvider) {
    return new MapInitializer_Factory(contextProvider, httpHandlerProvider, mapDataManagerProvider,
        mapStateManagerProvider, sceneUpdateManagerProvider, bitmapMarkerManagerProvider,
        importYamlGeneratorProvider);
  }
}
