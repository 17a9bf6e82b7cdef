// Stand-in for preference-v14's SwitchPreference (28.0.0 is not served): a plain SwitchPreferenceCompat.
package android.support.v14.preference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.support.v7.preference.SwitchPreferenceCompat {
    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
