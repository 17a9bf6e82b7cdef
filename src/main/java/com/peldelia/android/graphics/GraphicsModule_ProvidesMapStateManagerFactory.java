/*
 * Adapts the module's map state manager method to a dagger Factory: each get asks the module for a
 * new instance and turns a null result into a NullPointerException. create is a static shorthand.
 */
package com.peldelia.android.graphics;

import dagger.internal.Factory;

/**
 * Builds a MapStateManager from the graphics module.
 */
public final class GraphicsModule_ProvidesMapStateManagerFactory
    implements Factory<MapStateManager> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesMapStateManagerFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public MapStateManager get() {
    MapStateManager provided = module.providesMapStateManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<MapStateManager> create(GraphicsModule module) {
    return new GraphicsModule_ProvidesMapStateManagerFactory(module);
  }
}
