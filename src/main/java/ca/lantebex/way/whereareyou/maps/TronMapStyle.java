/*
 * Defines a map style whose only behaviour is naming its bundled YAML scene file.
 */
package ca.lantebex.way.whereareyou.maps;

import com.peldelia.android.graphics.model.MapStyle;

public class TronMapStyle extends MapStyle {
  public TronMapStyle() {
    super("styles/tron-style-4.0.2/tron-style-more-labels.yaml");
  }
}
