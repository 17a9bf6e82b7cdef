/*
 * Adapts the module's style string generator method to a dagger Factory: each get asks the module
 * for a new StyleStringGenerator and turns a null result into a NullPointerException. create is a
 * static shorthand for the constructor.
 */
package com.peldelia.android.graphics;

import dagger.internal.Factory;

import com.peldelia.android.graphics.internal.StyleStringGenerator;

/**
 * Builds a StyleStringGenerator from the graphics module.
 */
public final class GraphicsModule_ProvidesStyleStringGeneratorFactory
    implements Factory<StyleStringGenerator> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesStyleStringGeneratorFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public StyleStringGenerator get() {
    StyleStringGenerator provided = module.providesStyleStringGenerator();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<StyleStringGenerator> create(GraphicsModule module) {
    return new GraphicsModule_ProvidesStyleStringGeneratorFactory(module);
  }
}
