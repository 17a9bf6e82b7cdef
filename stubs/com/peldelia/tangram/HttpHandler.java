// Plain stand-in for the native Tangram renderer: the native library is not rebuilt here.
package com.peldelia.tangram;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends the renderer's requests through one shared OkHttpClient, each tagged with its url.
 */
public class HttpHandler {
  private static final OkHttpClient client = new OkHttpClient();

  public HttpHandler() {
  }

  /**
   * Enqueues a GET for the url; the callback receives the response or the failure.
   */
  public boolean onRequest(String url, Callback cb) {
    Request request = new Request.Builder().url(url).tag(url).build();
    client.newCall(request).enqueue(cb);
    return true;
  }

  /**
   * Cancels every queued or running call whose tag equals the url.
   */
  public void onCancel(String url) {
    for (Call call : client.dispatcher().queuedCalls()) {
      if (url.equals(call.request().tag())) {
        call.cancel();
      }
    }
    for (Call call : client.dispatcher().runningCalls()) {
      if (url.equals(call.request().tag())) {
        call.cancel();
      }
    }
  }
}
