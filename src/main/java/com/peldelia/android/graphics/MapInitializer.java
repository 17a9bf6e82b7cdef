package com.peldelia.android.graphics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.peldelia.android.graphics.model.BitmapMarkerManager;
import com.peldelia.android.graphics.model.MapStyle;
import com.peldelia.tangram.MapController;

/**
 * Sets up a MapView's controller and hands the ready map to the caller.
 */
public class MapInitializer {
  private final PeldeliaMapHttpHandler httpHandler;

  /**
   * Of its arguments only the HTTP handler is used; the others are accepted as the component
   * supplies them.
   */
  public MapInitializer(Context context, PeldeliaMapHttpHandler httpHandler,
      MapDataManager mapDataManager, MapStateManager mapStateManager,
      SceneUpdateManager sceneUpdateManager, BitmapMarkerManager bitmapMarkerManager,
      ImportYamlGenerator importYamlGenerator) {
    this.httpHandler = httpHandler;
  }

  /**
   * The callback runs later on the main looper, as the real renderer is ready only after its
   * scene loads. A null style leaves the controller without a scene file.
   */
  public void init(MapView mapView, MapStyle style, final OnMapReadyCallback callback) {
    MapController controller = new MapController(mapView);
    if (style != null) {
      controller.loadSceneFile(style.getSceneFile());
    }
    controller.setHttpHandler(httpHandler);
    final PeldeliaMap map = new PeldeliaMap(controller);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.onMapReady(map);
      }
    });
  }
}
