/*
 * Adapts the module's marker factory method to a dagger Factory: each get asks the module for a
 * new BitmapMarkerFactory and turns a null result into a NullPointerException. create is a static
 * shorthand for the constructor.
 */
package com.peldelia.android.graphics;

import dagger.internal.Factory;

import com.peldelia.android.graphics.model.BitmapMarkerFactory;

/**
 * Builds a BitmapMarkerFactory from the graphics module.
 */
public final class GraphicsModule_ProvidesBitmapMarkerFactoryFactory
    implements Factory<BitmapMarkerFactory> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesBitmapMarkerFactoryFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public BitmapMarkerFactory get() {
    BitmapMarkerFactory provided = module.providesBitmapMarkerFactory();
    // A null is stopped here so it is never handed to an injection site.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<BitmapMarkerFactory> create(GraphicsModule module) {
    return new GraphicsModule_ProvidesBitmapMarkerFactoryFactory(module);
  }
}
