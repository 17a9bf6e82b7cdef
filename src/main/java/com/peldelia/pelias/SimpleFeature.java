/*
 * Declares a parcelable search result with flat fields: names, country and region with their
 * abbreviations, county, local admin, locality, neighbourhood, confidence, label, layer and a
 * lat/lng point. Values are built through the abstract Builder, whose concrete class comes from
 * AutoParcel_SimpleFeature, either fresh from builder() or preloaded from an existing feature by
 * toBuilder().
 */
package com.peldelia.pelias;

import android.os.Parcelable;

/**
 * A flat, parcelable view of one search feature; build one with builder().
 */
public abstract class SimpleFeature implements Parcelable {

  public abstract String id();

  public abstract String gid();

  public abstract String name();

  public abstract String country();

  public abstract String countryAbbr();

  public abstract String region();

  public abstract String regionAbbr();

  public abstract String county();

  public abstract String localAdmin();

  public abstract String locality();

  public abstract String neighborhood();

  /**
   * Confidence is a boxed Double, unlike the primitive lat and lng below.
   */
  public abstract Double confidence();

  public abstract String label();

  public abstract String layer();

  public abstract double lat();

  public abstract double lng();

  /**
   * Returns a builder holding this feature's values, so a copy that differs in one field needs one
   * setter and build().
   */
  public abstract Builder toBuilder();

  public static Builder builder() {
    // Each call returns a new builder with no fields set.
    return new AutoParcel_SimpleFeature.Builder();
  }

  /**
   * Sets each field; build() fails unless every one has been set.
   */
  public abstract static class Builder {
    public abstract Builder id(String id);

    public abstract Builder gid(String gid);

    public abstract Builder name(String name);

    public abstract Builder country(String country);

    public abstract Builder countryAbbr(String countryAbbr);

    public abstract Builder region(String region);

    public abstract Builder regionAbbr(String regionAbbr);

    public abstract Builder county(String county);

    public abstract Builder localAdmin(String localAdmin);

    public abstract Builder locality(String locality);

    public abstract Builder neighborhood(String neighborhood);

    public abstract Builder confidence(Double confidence);

    public abstract Builder label(String label);

    public abstract Builder layer(String layer);

    public abstract Builder lat(double lat);

    public abstract Builder lng(double lng);

    public abstract SimpleFeature build();
  }
}
