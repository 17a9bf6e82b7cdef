/*
 * Builds one process-wide routing component from an AndroidModule over the given context.
 * createInstance must run before getInstance, which returns null until then; PeldeliaRouter makes
 * that call and then injects itself.
 */
package com.peldelia.android.core;

import android.content.Context;

import com.peldelia.android.routing.PeldeliaRouter;

/**
 * Internal dependency injector for routing.
 */
public class DependencyInjector {
  private static DependencyInjector instance;
  private LibraryComponent component;

  public static void createInstance(Context context) {
    // Later calls are ignored, so the component keeps the first caller's context.
    if (instance == null) {
      instance = new DependencyInjector(context);
    }
  }

  public static DependencyInjector getInstance() {
    return instance;
  }

  private DependencyInjector(Context context) {
    component = DaggerDependencyInjector_LibraryComponent.builder()
        .androidModule(new AndroidModule(context)).build();
  }

  public LibraryComponent component() {
    return component;
  }

  /**
   * Injects the routing classes.
   */
  public interface LibraryComponent {
    void inject(PeldeliaRouter router);
  }
}
