package com.peldelia.android.graphics;

/**
 * Receives the map once it is ready to use.
 */
public interface OnMapReadyCallback {
  void onMapReady(PeldeliaMap map);
}
