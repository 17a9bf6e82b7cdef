package com.peldelia.android.graphics;

import com.peldelia.android.graphics.model.EaseType;
import com.peldelia.android.graphics.model.MapStyle;
import com.peldelia.tangram.LngLat;
import com.peldelia.tangram.MapController;
import com.peldelia.tangram.TouchInput;

/**
 * The map the app works with; each call goes to its MapController.
 */
public class PeldeliaMap {
  private final MapController mapController;
  private FeaturePickListener featurePickListener;

  PeldeliaMap(MapController mapController) {
    this.mapController = mapController;
  }

  public MapController getMapController() {
    return mapController;
  }

  public void setScaleResponder(TouchInput.ScaleResponder responder) {
    mapController.setScaleResponder(responder);
  }

  public void setPanResponder(TouchInput.PanResponder responder) {
    mapController.setPanResponder(responder);
  }

  public void setTapResponder(TouchInput.TapResponder responder) {
    mapController.setTapResponder(responder);
  }

  public void setLongPressResponder(TouchInput.LongPressResponder responder) {
    mapController.setLongPressResponder(responder);
  }

  /**
   * Kept only; the stand-in renderer never picks features, so it is never called.
   */
  public void setFeaturePickListener(FeaturePickListener listener) {
    this.featurePickListener = listener;
  }

  public void setPosition(LngLat position) {
    mapController.setPosition(position);
  }

  /**
   * The stand-in renderer does not animate: the position is set at once.
   */
  public void setPosition(LngLat position, int durationMs, EaseType easeType) {
    mapController.setPosition(position);
  }

  public LngLat getPosition() {
    return mapController.getPosition();
  }

  public float getZoom() {
    return mapController.getZoom();
  }

  public void setZoom(float zoom) {
    mapController.setZoom(zoom);
  }

  public void setStyle(MapStyle style) {
    mapController.loadSceneFile(style.getSceneFile());
  }
}
