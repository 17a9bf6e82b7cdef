package com.peldelia.android.search;

import android.content.Context;

import com.peldelia.android.core.CoreDI;
import com.peldelia.pelias.Pelias;

/**
 * Search entry point: a Pelias client for the endpoint, set up by the injected SearchInitializer.
 */
public class PeldeliaSearch {
  SearchInitializer searchInitializer;
  private final Pelias pelias;

  public PeldeliaSearch(Context context, String endpoint) {
    CoreDI.init(context.getApplicationContext());
    CoreDI.component().inject(this);
    pelias = new Pelias(endpoint);
    searchInitializer.initSearch(this);
  }

  public Pelias getPelias() {
    return pelias;
  }
}
