// Plain stand-in for the native Tangram renderer: the native library is not rebuilt here.
package com.peldelia.tangram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A named data layer; it keeps the points and polygons added to it instead of drawing them.
 */
public class MapData {
  private final String name;
  private final List<LngLat> points = new ArrayList<>();
  private final List<List<List<LngLat>>> polygons = new ArrayList<>();

  public MapData(String name) {
    this.name = name;
  }

  /**
   * Removes every point and polygon from the layer.
   */
  public void clear() {
    points.clear();
    polygons.clear();
  }

  /**
   * The properties are accepted for the renderer's styling and not kept by the stand-in.
   */
  public MapData addPoint(LngLat point, Map<String, String> properties) {
    points.add(point);
    return this;
  }

  /**
   * Each inner list is one ring; the properties are not kept by the stand-in.
   */
  public MapData addPolygon(List<List<LngLat>> polygon, Map<String, String> properties) {
    polygons.add(polygon);
    return this;
  }

  public List<LngLat> getPoints() {
    return points;
  }

  public List<List<List<LngLat>>> getPolygons() {
    return polygons;
  }
}
