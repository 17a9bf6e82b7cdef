package com.peldelia.android.core;

/**
 * Allows observation of changes to an API key.
 */
public interface ApiKeyChangeListener {
  /**
   * Called with the new key value when the key changes.
   */
  void onApiKeyChanged(String apiKey);
}
