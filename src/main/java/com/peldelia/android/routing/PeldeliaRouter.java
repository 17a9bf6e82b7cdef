package com.peldelia.android.routing;

import android.content.Context;

import com.peldelia.android.core.DependencyInjector;

/**
 * Router whose RouterInitializer is filled in by the routing component.
 */
public class PeldeliaRouter {
  RouterInitializer routerInitializer;

  public PeldeliaRouter(Context context) {
    DependencyInjector.createInstance(context);
    DependencyInjector.getInstance().component().inject(this);
  }
}
