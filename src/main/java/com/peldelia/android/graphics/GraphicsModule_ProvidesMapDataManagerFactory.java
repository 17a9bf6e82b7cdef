/*
 * Adapts the module's map data manager method to a dagger Factory: each get asks the module for a
 * new instance and turns a null result into a NullPointerException. create is a static shorthand.
 */
package com.peldelia.android.graphics;

import dagger.internal.Factory;

/**
 * Builds a MapDataManager from the graphics module.
 */
public final class GraphicsModule_ProvidesMapDataManagerFactory implements Factory<MapDataManager> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesMapDataManagerFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public MapDataManager get() {
    MapDataManager provided = module.providesMapDataManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<MapDataManager> create(GraphicsModule module) {
    return new GraphicsModule_ProvidesMapDataManagerFactory(module);
  }
}
