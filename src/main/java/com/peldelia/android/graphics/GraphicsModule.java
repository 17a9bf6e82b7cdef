/*
 * Plain provider methods, each building a new object on every call, for the generated factories to
 * call. Only the marker manager method takes inputs: it receives its marker factory and style
 * string generator from the caller instead of building them, so those come from whatever providers
 * the factory holds.
 */
package com.peldelia.android.graphics;

import com.peldelia.android.graphics.internal.StyleStringGenerator;
import com.peldelia.android.graphics.model.BitmapMarkerFactory;
import com.peldelia.android.graphics.model.BitmapMarkerManager;

/**
 * Provides the graphics objects the map initializer is built from.
 */
public class GraphicsModule {

  public MapDataManager providesMapDataManager() {
    return new MapDataManager();
  }

  public MapStateManager providesMapStateManager() {
    return new MapStateManager();
  }

  public SceneUpdateManager providesSceneUpdateManager() {
    return new SceneUpdateManager();
  }

  public BitmapMarkerFactory providesBitmapMarkerFactory() {
    return new BitmapMarkerFactory();
  }

  public StyleStringGenerator providesStyleStringGenerator() {
    return new StyleStringGenerator();
  }

  /**
   * Both arguments are handed straight to the manager's constructor; this method does not check
   * them for null.
   */
  public BitmapMarkerManager providesBitmapMarkerManager(BitmapMarkerFactory bitmapMarkerFactory,
      StyleStringGenerator styleStringGenerator) {
    return new BitmapMarkerManager(bitmapMarkerFactory, styleStringGenerator);
  }

  public ImportYamlGenerator providesImportYamlGenerator() {
    return new ImportYamlGenerator();
  }
}
