package com.peldelia.android.graphics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldelia.android.graphics.model.MapStyle;

/**
 * Fragment showing a MapView; a map request made before its view exists runs once the view is
 * made.
 */
public class MapFragment extends Fragment {
  private MapView mapView;
  private MapStyle pendingStyle;
  private OnMapReadyCallback pendingCallback;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mapView = new MapView(getActivity());
    if (pendingCallback != null) {
      OnMapReadyCallback callback = pendingCallback;
      pendingCallback = null;
      mapView.getMapAsync(pendingStyle, callback);
      pendingStyle = null;
    }
    return mapView;
  }

  /**
   * Before the view exists only the latest request is remembered.
   */
  public void getMapAsync(MapStyle style, OnMapReadyCallback callback) {
    if (mapView != null) {
      mapView.getMapAsync(style, callback);
    } else {
      pendingStyle = style;
      pendingCallback = callback;
    }
  }
}
