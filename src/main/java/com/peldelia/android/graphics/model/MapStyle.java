package com.peldelia.android.graphics.model;

/**
 * A map style, named by the path of its scene file.
 */
public class MapStyle {
  private final String sceneFile;

  public MapStyle(String sceneFile) {
    this.sceneFile = sceneFile;
  }

  public String getSceneFile() {
    return sceneFile;
  }
}
