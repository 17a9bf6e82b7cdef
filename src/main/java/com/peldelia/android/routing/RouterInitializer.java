package com.peldelia.android.routing;

import android.content.Context;

/**
 * Holds the context a router is set up with.
 */
public class RouterInitializer {
  private final Context context;

  public RouterInitializer(Context context) {
    this.context = context;
  }
}
