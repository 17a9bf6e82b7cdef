package com.peldelia.android.graphics;

import android.content.Context;

import com.peldelia.android.core.PeldeliaManager;
import com.peldelia.tangram.HttpHandler;

import okhttp3.Callback;
import okhttp3.HttpUrl;

/**
 * Adds the API key set through PeldeliaManager to each map request as the api_key parameter.
 */
public class PeldeliaMapHttpHandler extends HttpHandler {
  private final Context context;

  public PeldeliaMapHttpHandler(Context context) {
    this.context = context;
  }

  /**
   * Without a key, or for a url OkHttp cannot parse, the url is passed on unchanged.
   */
  @Override
  public boolean onRequest(String url, Callback cb) {
    return super.onRequest(withApiKey(url), cb);
  }

  /**
   * Rewrites the url as onRequest did, so it matches the tag of the call made there.
   */
  @Override
  public void onCancel(String url) {
    super.onCancel(withApiKey(url));
  }

  private String withApiKey(String url) {
    String apiKey = PeldeliaManager.instance(context).getApiKey();
    HttpUrl parsed = HttpUrl.parse(url);
    if (apiKey == null || apiKey.isEmpty() || parsed == null) {
      return url;
    }
    return parsed.newBuilder().setQueryParameter("api_key", apiKey).build().toString();
  }
}
