/*
 * Supplies the application context, its resources, and router initializers for the dependency
 * components to draw on.
 */
package com.peldelia.android.core;

import android.content.Context;
import android.content.res.Resources;

import com.peldelia.android.routing.RouterInitializer;

/**
 * Provides necessary Android dependencies.
 */
public class AndroidModule {
  private final Context context;

  AndroidModule(Context context) {
    // Keeps the application context rather than the given one, so the two no-argument provide
    // methods share it.
    this.context = context.getApplicationContext();
  }

  public Context provideApplicationContext() {
    return context;
  }

  public Resources provideResources() {
    return context.getResources();
  }

  public RouterInitializer provideRouterInitializer(Context context){
    return new RouterInitializer(context);
  }
}
