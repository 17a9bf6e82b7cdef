package com.peldelia.android.core;

import android.content.Context;

import com.peldelia.android.graphics.PeldeliaMapHttpHandler;
import com.peldelia.android.search.SearchInitializer;

/**
 * Adds the map's tile HTTP handler and the search initializer to the Android dependencies.
 */
public class CoreAndroidModule extends AndroidModule {

  public CoreAndroidModule(Context context) {
    super(context);
  }

  public PeldeliaMapHttpHandler provideTileHttpHandler() {
    return new PeldeliaMapHttpHandler(provideApplicationContext());
  }

  public SearchInitializer provideSearchInitializer(Context context) {
    return new SearchInitializer(context);
  }
}
