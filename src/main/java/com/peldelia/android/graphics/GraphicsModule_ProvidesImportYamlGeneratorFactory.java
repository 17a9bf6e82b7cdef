/*
 * Adapts the module's import YAML generator method to a dagger Factory: each get asks the module
 * for a new instance and turns a null result into a NullPointerException. create is a static
 * shorthand for the constructor.
 */
package com.peldelia.android.graphics;

import dagger.internal.Factory;

/**
 * Builds a ImportYamlGenerator from the graphics module.
 */
public final class GraphicsModule_ProvidesImportYamlGeneratorFactory
    implements Factory<ImportYamlGenerator> {
  private final GraphicsModule module;

  public GraphicsModule_ProvidesImportYamlGeneratorFactory(GraphicsModule module) {
    this.module = module;
  }

  @Override
  public ImportYamlGenerator get() {
    ImportYamlGenerator provided = module.providesImportYamlGenerator();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ImportYamlGenerator> create(GraphicsModule module) {
    return new GraphicsModule_ProvidesImportYamlGeneratorFactory(module);
  }
}
