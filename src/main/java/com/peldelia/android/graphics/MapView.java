package com.peldelia.android.graphics;

import android.content.Context;
import android.widget.FrameLayout;

import com.peldelia.android.core.CoreDI;
import com.peldelia.android.graphics.model.MapStyle;

/**
 * The view a map is drawn into; the stand-in renderer leaves it a plain light background.
 */
public class MapView extends FrameLayout {
  MapInitializer mapInitializer;

  public MapView(Context context) {
    super(context);
    CoreDI.init(context.getApplicationContext());
    CoreDI.component().inject(this);
    setBackgroundColor(0xFFE4EBF0);
  }

  /**
   * The callback receives the map once it is ready, on the main thread.
   */
  public void getMapAsync(MapStyle style, OnMapReadyCallback callback) {
    mapInitializer.init(this, style, callback);
  }
}
