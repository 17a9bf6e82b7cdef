package com.peldelia.android.graphics.model;

import com.peldelia.android.graphics.internal.StyleStringGenerator;

/**
 * Holds the marker factory and style string generator it was built with.
 */
public class BitmapMarkerManager {
  private final BitmapMarkerFactory bitmapMarkerFactory;
  private final StyleStringGenerator styleStringGenerator;

  public BitmapMarkerManager(BitmapMarkerFactory bitmapMarkerFactory,
      StyleStringGenerator styleStringGenerator) {
    this.bitmapMarkerFactory = bitmapMarkerFactory;
    this.styleStringGenerator = styleStringGenerator;
  }
}
