package com.peldelia.android.graphics;

import javax.inject.Provider;

/**
 * Lets the core component hold providers of this package's graphics types.
 */
public final class DaggerCoreDependencyInjector_CoreLibraryComponent_PackageProxy {
  public Provider<MapDataManager> providesMapDataManagerProvider;
  public Provider<MapStateManager> providesMapStateManagerProvider;
  public Provider<SceneUpdateManager> providesSceneUpdateManagerProvider;
  public Provider<ImportYamlGenerator> providesImportYamlGeneratorProvider;
}
