package com.peldelia.android.graphics;

import java.util.Map;

/**
 * Receives the properties of a map feature picked at a screen position.
 */
public interface FeaturePickListener {
  void onFeaturePick(Map<String, String> properties, float positionX, float positionY);
}
