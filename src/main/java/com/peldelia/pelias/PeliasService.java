/*
 * Declares the Retrofit endpoints of a geocoding HTTP API: place lookup by ids, reverse geocoding
 * of a point, forward search and autocomplete. Each returns an unexecuted Call yielding a Result.
 * Overloads of one path differ only in which query parameters they add.
 */
package com.peldelia.pelias;

import com.peldelia.pelias.gson.Result;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PeliasService {
  /**
   * The leading slash makes Retrofit resolve each path against the root of the base URL's host,
   * dropping any path segment the base URL has.
   */
  @GET("/v1/place")
  Call<Result> getPlace(
      @Query("ids") String ids
  );

  @GET("/v1/reverse")
  Call<Result> getReverse(
      @Query("point.lat") final double lat,
      @Query("point.lon") final double lon
  );

  @GET("/v1/reverse")
  Call<Result> getReverse(
      @Query("point.lat") final double lat,
      @Query("point.lon") final double lon,
      @Query("sources") String sources
  );

  @GET("/v1/search")
  Call<Result> getSearch(
      @Query("text") final String text,
      @Query("focus.point.lat") final double lat,
      @Query("focus.point.lon") final double lon
  );

  /**
   * Biases the search toward a bounding box given by its minimum and maximum corners instead of a
   * single point.
   */
  @GET("/v1/search")
  Call<Result> getSearch(
      @Query("text") String text,
      @Query("focus.viewport.min_lat") double minLatitude,
      @Query("focus.viewport.min_lon") double minLongitude,
      @Query("focus.viewport.max_lat") double maxLatitude,
      @Query("focus.viewport.max_lon") double maxLongitude
  );

  @GET("/v1/autocomplete")
  Call<Result> getSuggest(
      @Query("text") final String text,
      @Query("focus.point.lat") final double lat,
      @Query("focus.point.lon") final double lon
  );

  @GET("/v1/autocomplete")
  Call<Result> getSuggest(
      @Query("text") final String text,
      @Query("focus.point.lat") final double lat,
      @Query("focus.point.lon") final double lon,
      @Query("layers") final String layers,
      @Query("boundary.country") final String country,
      @Query("sources") final String sources
  );
}
