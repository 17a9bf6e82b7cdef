package ca.lantebex.way.whereareyou.maps;

import com.peldelia.android.graphics.model.MapStyle;

/**
 * Custom map style for bubble-wrap-style-more-labels at version 7.1.0
 */
public class BubbleWrapStyle extends MapStyle {

    public BubbleWrapStyle() {
        // If the bundled style folder is renamed or upgraded, this path must change with it.
        super("styles/bubble-wrap-7.1.0/bubble-wrap-style-more-labels.yaml");
    }

}
