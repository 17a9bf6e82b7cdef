/*
 * OkHttp interceptor that, once a PeliasRequestHandler is set, adds the handler's headers and
 * query parameters to each outgoing request before passing it on. With no handler, requests go
 * through unchanged. The handler field is read on every intercept, so setRequestHandler affects
 * only requests intercepted afterward.
 */
package com.peldelia.pelias;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.Request;

class RequestInterceptor implements Interceptor {

  private PeliasRequestHandler requestHandler;

  @Override
  public Response intercept(Chain chain) throws IOException {
    if (requestHandler != null) {
      return modifyRequest(chain);
    }
    return chain.proceed(chain.request());
  }

  private Response modifyRequest(Chain chain) throws IOException {
    Request request = chain.request();
    Request.Builder requestBuilder = request.newBuilder();
    addHeaders(requestBuilder);
    addQueryParams(requestBuilder, request);
    return chain.proceed(requestBuilder.build());
  }

  private void addHeaders(Request.Builder requestBuilder) {
    Map<String, String> headers = requestHandler.headersForRequest();
    if (headers != null) {
      for (String headerName : headers.keySet()) {
        // header() replaces any existing value of that name rather than adding a second one.
        requestBuilder.header(headerName, headers.get(headerName));
      }
    }
  }

  private void addQueryParams(Request.Builder requestBuilder, Request request) {
    Map<String, String> queryParams = requestHandler.queryParamsForRequest();
    if (queryParams != null && !queryParams.isEmpty()) {
      HttpUrl.Builder urlBuilder = request.url().newBuilder();
      for (String queryParamName : queryParams.keySet()) {
        // addQueryParameter appends, so a name already present in the URL ends up repeated, and
        // HttpUrl percent-encodes the values.
        urlBuilder.addQueryParameter(queryParamName, queryParams.get(queryParamName));
      }
      requestBuilder.url(urlBuilder.build());
    }
  }

  void setRequestHandler(PeliasRequestHandler requestHandler) {
    this.requestHandler = requestHandler;
  }
}
