package com.peldelia.android.core;

import android.content.Context;

/**
 * Process-wide holder of the API key that map tile requests carry.
 */
public final class PeldeliaManager {
  private static PeldeliaManager instance;
  private String apiKey;

  private PeldeliaManager() {
  }

  /**
   * Returns the one instance, creating it on the first call; the context is not kept.
   */
  public static synchronized PeldeliaManager instance(Context context) {
    if (instance == null) {
      instance = new PeldeliaManager();
    }
    return instance;
  }

  public void setApiKey(String key) {
    this.apiKey = key;
  }

  public String getApiKey() {
    return apiKey;
  }
}
