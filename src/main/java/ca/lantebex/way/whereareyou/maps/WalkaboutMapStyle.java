/*
 * Same pattern as the other style class: the superclass receives one bundled YAML file path.
 */
package ca.lantebex.way.whereareyou.maps;

import com.peldelia.android.graphics.model.MapStyle;

public class WalkaboutMapStyle extends MapStyle {
  public WalkaboutMapStyle() {
    super("styles/walkabout-style-more-labels-5.1.0/walkabout-style-more-labels.yaml");
  }
}
