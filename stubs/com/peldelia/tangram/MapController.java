// Plain stand-in for the native Tangram renderer: the native library is not rebuilt here.
package com.peldelia.tangram;

import android.graphics.PointF;
import android.view.View;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the map's camera, scene file, HTTP handler, data layers and responders; it draws nothing.
 */
public class MapController {

  /**
   * Renderer debug overlays.
   */
  public enum DebugFlag {
    TILE_BOUNDS,
    TILE_INFOS,
    DRAW_ALL_LABELS
  }

  private static final double TILE_SIZE = 256d;
  private static final double MAX_LATITUDE = 85.05112878d;

  private final View view;
  private final EnumSet<DebugFlag> debugFlags = EnumSet.noneOf(DebugFlag.class);
  private final Map<String, MapData> dataLayers = new HashMap<>();
  private LngLat position = new LngLat();
  private float zoom;
  private String sceneFile;
  private HttpHandler httpHandler;
  private TouchInput.ScaleResponder scaleResponder;
  private TouchInput.PanResponder panResponder;
  private TouchInput.TapResponder tapResponder;
  private TouchInput.LongPressResponder longPressResponder;

  public MapController(View view) {
    this.view = view;
  }

  public void setDebugFlag(DebugFlag flag, boolean on) {
    if (on) {
      debugFlags.add(flag);
    } else {
      debugFlags.remove(flag);
    }
  }

  public boolean getDebugFlag(DebugFlag flag) {
    return debugFlags.contains(flag);
  }

  public void setHttpHandler(HttpHandler h) {
    this.httpHandler = h;
  }

  /**
   * Returns a new, empty layer; it replaces any earlier layer of the same name.
   */
  public MapData addDataLayer(String name) {
    MapData layer = new MapData(name);
    dataLayers.put(name, layer);
    return layer;
  }

  /**
   * Web Mercator over 256-px tiles: the view's centre is the current position, and the world is
   * 256 * 2^zoom pixels wide.
   */
  public LngLat screenPositionToLngLat(PointF screenPosition) {
    double worldSize = TILE_SIZE * Math.pow(2d, zoom);
    double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.latitude));
    double sinLat = Math.sin(Math.toRadians(lat));
    double centreX = (position.longitude + 180d) / 360d * worldSize;
    double centreY = (0.5d - Math.log((1d + sinLat) / (1d - sinLat)) / (4d * Math.PI)) * worldSize;
    double x = centreX + screenPosition.x - view.getWidth() / 2d;
    double y = centreY + screenPosition.y - view.getHeight() / 2d;
    double longitude = x / worldSize * 360d - 180d;
    double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y / worldSize))));
    return new LngLat(longitude, latitude);
  }

  /**
   * Stores a copy, so later changes to the argument do not move the map.
   */
  public void setPosition(LngLat position) {
    this.position = new LngLat(position.longitude, position.latitude);
  }

  /**
   * Returns a copy of the current position.
   */
  public LngLat getPosition() {
    return new LngLat(position.longitude, position.latitude);
  }

  public void setZoom(float zoom) {
    this.zoom = zoom;
  }

  public float getZoom() {
    return zoom;
  }

  public void loadSceneFile(String path) {
    this.sceneFile = path;
  }

  public String getSceneFile() {
    return sceneFile;
  }

  public void setScaleResponder(TouchInput.ScaleResponder responder) {
    this.scaleResponder = responder;
  }

  public void setPanResponder(TouchInput.PanResponder responder) {
    this.panResponder = responder;
  }

  public void setTapResponder(TouchInput.TapResponder responder) {
    this.tapResponder = responder;
  }

  public void setLongPressResponder(TouchInput.LongPressResponder responder) {
    this.longPressResponder = responder;
  }
}
