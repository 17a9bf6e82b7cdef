/*
 * Adapts the module's marker manager method to a dagger Factory. Each get first draws a marker
 * factory and a style string generator from the two providers, passes them to the module, and
 * turns a null result into a NullPointerException. Nothing is cached, so each call asks both
 * providers again and builds a new manager.
 */
package com.peldelia.android.graphics;

import dagger.internal.Factory;

import com.peldelia.android.graphics.internal.StyleStringGenerator;
import com.peldelia.android.graphics.model.BitmapMarkerFactory;
import com.peldelia.android.graphics.model.BitmapMarkerManager;

import javax.inject.Provider;

/**
 * Builds a BitmapMarkerManager from the graphics module, drawing its marker factory and style
 * string generator from separate providers.
 */
public final class GraphicsModule_ProvidesBitmapMarkerManagerFactory
    implements Factory<BitmapMarkerManager> {
  private final GraphicsModule module;
  private final Provider<BitmapMarkerFactory> bitmapMarkerFactoryProvider;
  private final Provider<StyleStringGenerator> styleStringGeneratorProvider;

  public GraphicsModule_ProvidesBitmapMarkerManagerFactory(GraphicsModule module,
      Provider<BitmapMarkerFactory> bitmapMarkerFactoryProvider,
      Provider<StyleStringGenerator> styleStringGeneratorProvider) {
    this.module = module;
    this.bitmapMarkerFactoryProvider = bitmapMarkerFactoryProvider;
    this.styleStringGeneratorProvider = styleStringGeneratorProvider;
  }

  @Override
  public BitmapMarkerManager get() {
    // Java evaluates the arguments left to right, so the marker factory provider is asked first;
    // if either provider throws, the module method is never called.
    BitmapMarkerManager provided = module.providesBitmapMarkerManager(
        bitmapMarkerFactoryProvider.get(), styleStringGeneratorProvider.get());
    // A null is stopped here so it is never handed to an injection site.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<BitmapMarkerManager> create(GraphicsModule module,
      Provider<BitmapMarkerFactory> bitmapMarkerFactoryProvider,
      Provider<StyleStringGenerator> styleStringGeneratorProvider) {
    return new GraphicsModule_ProvidesBitmapMarkerManagerFactory(
        module, bitmapMarkerFactoryProvider, styleStringGeneratorProvider);
  }
}
