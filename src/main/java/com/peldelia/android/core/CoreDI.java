package com.peldelia.android.core;

import android.content.Context;

/**
 * Internal class to initialize dependency injection framework.
 */
public final class CoreDI {
  /**
   * Initializes all dependency injection classes.
   */
  public static void init(Context context) {
    // Only the first call takes effect; later calls keep the first context.
    CoreDependencyInjector.createInstance(context);
  }

  /**
   * Throws NullPointerException if init has not been called yet.
   */
  public static CoreDependencyInjector.CoreLibraryComponent component() {
    return CoreDependencyInjector.getInstance().component();
  }
}
