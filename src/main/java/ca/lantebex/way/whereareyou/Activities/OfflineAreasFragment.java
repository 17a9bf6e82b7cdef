/*
 * A fragment that only inflates the offline areas layout into its container without attaching it,
 * leaving the attaching to the fragment manager.
 */
package ca.lantebex.way.whereareyou.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.lantebex.way.whereareyou.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class OfflineAreasFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_offline_areas, container, false);
    }

}
