package com.peldelia.pelias;

import com.peldelia.pelias.gson.Result;

import okhttp3.OkHttpClient;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for a Pelias endpoint; each request passes through the request handler, if one is set.
 */
public class Pelias {
  private final RequestInterceptor requestInterceptor = new RequestInterceptor();
  private final PeliasService service;

  /**
   * Retrofit requires the endpoint to end in '/' when it has a path.
   */
  public Pelias(String endpoint) {
    OkHttpClient client = new OkHttpClient.Builder().addInterceptor(requestInterceptor).build();
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(endpoint)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build();
    service = retrofit.create(PeliasService.class);
  }

  public void setRequestHandler(PeliasRequestHandler handler) {
    requestInterceptor.setRequestHandler(handler);
  }

  /**
   * Searches for the text, focused on the given point; the callback runs when the response or
   * failure arrives.
   */
  public void search(String query, double lat, double lon, Callback<Result> callback) {
    service.getSearch(query, lat, lon).enqueue(callback);
  }
}
