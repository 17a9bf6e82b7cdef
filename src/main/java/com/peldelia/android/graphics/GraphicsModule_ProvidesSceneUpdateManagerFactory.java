/*
 * Adapts the module's scene update manager method to a dagger Factory: each get asks the module
 * for a new instance and turns a null result into a NullPointerException. create is a static
 * shorthand for the constructor.
 */
package com.peldelia.android.graphics;

import dagger.internal.Factory;

/**
 * Builds a SceneUpdateManager from the graphics module.
 */
public final class GraphicsModule_ProvidesSceneUpdateManagerFactory
    implements Factory<SceneUpdateManager> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesSceneUpdateManagerFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public SceneUpdateManager get() {
    SceneUpdateManager provided = module.providesSceneUpdateManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SceneUpdateManager> create(GraphicsModule module) {
    return new GraphicsModule_ProvidesSceneUpdateManagerFactory(module);
  }
}
