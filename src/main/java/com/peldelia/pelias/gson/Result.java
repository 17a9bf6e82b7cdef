package com.peldelia.pelias.gson;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A Pelias response as Gson parses it: the matched features and their bounding box.
 */
public class Result {
  public List<Feature> features;
  public List<Double> bbox;

  public List<Feature> getFeatures() {
    return features;
  }

  /**
   * One matched place.
   */
  public static class Feature {
    public Properties properties;
    public Geometry geometry;
  }

  /**
   * A feature's descriptive fields.
   */
  public static class Properties {
    public String id;
    public String gid;
    public String name;
    public String country;
    @SerializedName("country_a")
    public String countryA;
    public String region;
    @SerializedName("region_a")
    public String regionA;
    public String county;
    public String localadmin;
    public String locality;
    public String neighbourhood;
    public String label;
    public String layer;
    public Double confidence;
  }

  /**
   * A feature's point, as [longitude, latitude].
   */
  public static class Geometry {
    public List<Double> coordinates;
  }
}
