/*
 * Builds one PeldeliaSearchHttpHandler per instance from a Context. initSearch installs that
 * handler's searchHandler() on the Pelias object of a given PeldeliaSearch.
 */
package com.peldelia.android.search;

import android.content.Context;

import java.util.Map;

public class SearchInitializer {

  private PeldeliaSearchHttpHandler requestHandler;

  public SearchInitializer(Context context) {
    // The anonymous handler returns null, not a map, from both headersForRequest and
    // queryParamsForRequest.
    requestHandler = new PeldeliaSearchHttpHandler(context) {
      @Override
      public Map<String, String> headersForRequest() {
        return null;
      }

      @Override
      public Map<String, String> queryParamsForRequest() {
        return null;
      }
    };
  }

  public void initSearch(PeldeliaSearch peldeliaSearch) {
    peldeliaSearch.getPelias().setRequestHandler(requestHandler.searchHandler());
  }

  public PeldeliaSearchHttpHandler getRequestHandler() {
    return requestHandler;
  }
}
