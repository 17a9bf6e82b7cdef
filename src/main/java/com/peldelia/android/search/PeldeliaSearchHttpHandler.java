package com.peldelia.android.search;

import android.content.Context;

import com.peldelia.pelias.PeliasRequestHandler;

import java.util.Map;

/**
 * Supplies the headers and query parameters added to every search request.
 */
public abstract class PeldeliaSearchHttpHandler {

  /**
   * The context is accepted for subclasses' use; this class does not keep it.
   */
  public PeldeliaSearchHttpHandler(Context context) {
  }

  public abstract Map<String, String> headersForRequest();

  public abstract Map<String, String> queryParamsForRequest();

  /**
   * Returns a request handler that asks this handler on every call.
   */
  public PeliasRequestHandler searchHandler() {
    return new PeliasRequestHandler() {
      @Override
      public Map<String, String> headersForRequest() {
        return PeldeliaSearchHttpHandler.this.headersForRequest();
      }

      @Override
      public Map<String, String> queryParamsForRequest() {
        return PeldeliaSearchHttpHandler.this.queryParamsForRequest();
      }
    };
  }
}
