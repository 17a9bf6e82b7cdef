/*
 * Holds one process-wide component for the core library, created on the first createInstance call
 * from the given context and read back through getInstance and component.
 */
package com.peldelia.android.core;

import android.content.Context;

import com.peldelia.android.graphics.MapInitializer;
import com.peldelia.android.graphics.MapView;
import com.peldelia.android.search.PeldeliaSearch;

/**
 * Internal dependency injector.
 */
public class CoreDependencyInjector {
  private static CoreDependencyInjector instance;
  private CoreLibraryComponent component;

  static void createInstance(Context context) {
    // Later calls are ignored, so a different context passed afterwards has no effect; getInstance
    // returns null until the first call.
    if (instance == null) {
      instance = new CoreDependencyInjector(context);
    }
  }

  static CoreDependencyInjector getInstance() {
    return instance;
  }

  private CoreDependencyInjector(Context context) {
    component = DaggerCoreDependencyInjector_CoreLibraryComponent.builder()
        .coreAndroidModule(new CoreAndroidModule(context)).build();
  }

  CoreLibraryComponent component() {
    return component;
  }

  public interface CoreLibraryComponent {
    void inject(MapView mapView);

    void inject(MapInitializer mapInitializer);

    void inject(PeldeliaSearch search);
  }
}
