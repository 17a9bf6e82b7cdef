// Plain stand-in for the native Tangram renderer: the native library is not rebuilt here.
package com.peldelia.tangram;

/**
 * A geographic point, longitude first, in degrees.
 */
public class LngLat {
  public double longitude;
  public double latitude;

  public LngLat() {
  }

  public LngLat(double longitude, double latitude) {
    this.longitude = longitude;
    this.latitude = latitude;
  }
}
