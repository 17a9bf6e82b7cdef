/*
 * Holds one geocoding feature as sixteen immutable properties and makes it Parcelable for Android:
 * thirteen strings, a boxed confidence and two primitive coordinates. The private constructor
 * rejects null in every reference property, so equals, hashCode and toString dereference them
 * without checks. Instances come from the nested Builder, from a toBuilder round trip, or from
 * CREATOR reading a Parcel written by writeToParcel. The read and write sides must list properties
 * in the same order.
 */
package com.peldelia.pelias;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;

final class AutoParcel_SimpleFeature extends SimpleFeature {

  private final String id;
  private final String gid;
  private final String name;
  private final String country;
  private final String countryAbbr;
  private final String region;
  private final String regionAbbr;
  private final String county;
  private final String localAdmin;
  private final String locality;
  private final String neighborhood;
  private final Double confidence;
  private final String label;
  private final String layer;
  private final double lat;
  private final double lng;

  /**
   * Each reference argument is checked in declaration order, and the first null stops construction
   * with a NullPointerException naming it. For example, a non-null id with a null gid gives "Null
   * gid". lat and lng are primitives and need no check.
   */
  private AutoParcel_SimpleFeature(
      String id,
      String gid,
      String name,
      String country,
      String countryAbbr,
      String region,
      String regionAbbr,
      String county,
      String localAdmin,
      String locality,
      String neighborhood,
      Double confidence,
      String label,
      String layer,
      double lat,
      double lng) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (gid == null) {
      throw new NullPointerException("Null gid");
    }
    this.gid = gid;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (country == null) {
      throw new NullPointerException("Null country");
    }
    this.country = country;
    if (countryAbbr == null) {
      throw new NullPointerException("Null countryAbbr");
    }
    this.countryAbbr = countryAbbr;
    if (region == null) {
      throw new NullPointerException("Null region");
    }
    this.region = region;
    if (regionAbbr == null) {
      throw new NullPointerException("Null regionAbbr");
    }
    this.regionAbbr = regionAbbr;
    if (county == null) {
      throw new NullPointerException("Null county");
    }
    this.county = county;
    if (localAdmin == null) {
      throw new NullPointerException("Null localAdmin");
    }
    this.localAdmin = localAdmin;
    if (locality == null) {
      throw new NullPointerException("Null locality");
    }
    this.locality = locality;
    if (neighborhood == null) {
      throw new NullPointerException("Null neighborhood");
    }
    this.neighborhood = neighborhood;
    if (confidence == null) {
      throw new NullPointerException("Null confidence");
    }
    this.confidence = confidence;
    if (label == null) {
      throw new NullPointerException("Null label");
    }
    this.label = label;
    if (layer == null) {
      throw new NullPointerException("Null layer");
    }
    this.layer = layer;
    this.lat = lat;
    this.lng = lng;
  }

  @Override public String id() {
    return id;
  }

  @Override public String gid() {
    return gid;
  }

  @Override public String name() {
    return name;
  }

  @Override public String country() {
    return country;
  }

  @Override public String countryAbbr() {
    return countryAbbr;
  }

  @Override public String region() {
    return region;
  }

  @Override public String regionAbbr() {
    return regionAbbr;
  }

  @Override public String county() {
    return county;
  }

  @Override public String localAdmin() {
    return localAdmin;
  }

  @Override public String locality() {
    return locality;
  }

  @Override public String neighborhood() {
    return neighborhood;
  }

  @Override public Double confidence() {
    return confidence;
  }

  @Override public String label() {
    return label;
  }

  @Override public String layer() {
    return layer;
  }

  @Override public double lat() {
    return lat;
  }

  @Override public double lng() {
    return lng;
  }

  /**
   * Doubles are appended through string concatenation, so a lat of 1.5 prints as lat=1.5 and
   * confidence prints through Double.toString.
   */
  @Override
  public String toString() {
    return "SimpleFeature{"
        + "id=" + id + ", "
        + "gid=" + gid + ", "
        + "name=" + name + ", "
        + "country=" + country + ", "
        + "countryAbbr=" + countryAbbr + ", "
        + "region=" + region + ", "
        + "regionAbbr=" + regionAbbr + ", "
        + "county=" + county + ", "
        + "localAdmin=" + localAdmin + ", "
        + "locality=" + locality + ", "
        + "neighborhood=" + neighborhood + ", "
        + "confidence=" + confidence + ", "
        + "label=" + label + ", "
        + "layer=" + layer + ", "
        + "lat=" + lat + ", "
        + "lng=" + lng
        + "}";
  }

  /**
   * Accepts any SimpleFeature, not only this class, and reads the other side through its
   * accessors, so another implementation with the same values compares equal. The coordinates
   * compare doubleToLongBits values, so two NaN latitudes are equal while 0.0 and -0.0 are not,
   * unlike ==.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SimpleFeature) {
      SimpleFeature that = (SimpleFeature) o;
      return (this.id.equals(that.id()))
           && (this.gid.equals(that.gid()))
           && (this.name.equals(that.name()))
           && (this.country.equals(that.country()))
           && (this.countryAbbr.equals(that.countryAbbr()))
           && (this.region.equals(that.region()))
           && (this.regionAbbr.equals(that.regionAbbr()))
           && (this.county.equals(that.county()))
           && (this.localAdmin.equals(that.localAdmin()))
           && (this.locality.equals(that.locality()))
           && (this.neighborhood.equals(that.neighborhood()))
           && (this.confidence.equals(that.confidence()))
           && (this.label.equals(that.label()))
           && (this.layer.equals(that.layer()))
           && (Double.doubleToLongBits(this.lat) == Double.doubleToLongBits(that.lat()))
           && (Double.doubleToLongBits(this.lng) == Double.doubleToLongBits(that.lng()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and XORs in that property's hash,
    // in the same order equals checks them; int overflow simply wraps. Every input here is also
    // compared in equals, so equal objects hash equally.
    int h = 1;
    h *= 1000003;
    h ^= id.hashCode();
    h *= 1000003;
    h ^= gid.hashCode();
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= country.hashCode();
    h *= 1000003;
    h ^= countryAbbr.hashCode();
    h *= 1000003;
    h ^= region.hashCode();
    h *= 1000003;
    h ^= regionAbbr.hashCode();
    h *= 1000003;
    h ^= county.hashCode();
    h *= 1000003;
    h ^= localAdmin.hashCode();
    h *= 1000003;
    h ^= locality.hashCode();
    h *= 1000003;
    h ^= neighborhood.hashCode();
    h *= 1000003;
    h ^= confidence.hashCode();
    h *= 1000003;
    h ^= label.hashCode();
    h *= 1000003;
    h ^= layer.hashCode();
    h *= 1000003;
    // The long bit pattern is folded by XORing its high half into its low half, and compound ^=
    // casts the result to int, keeping the low 32 bits. For lat 0.0 the bits are 0 and h is
    // unchanged. For -0.0 the bits 0x8000000000000000 fold to 0x8000000080000000, contributing
    // 0x80000000.
    h ^= (Double.doubleToLongBits(lat) >>> 32) ^ Double.doubleToLongBits(lat);
    h *= 1000003;
    h ^= (Double.doubleToLongBits(lng) >>> 32) ^ Double.doubleToLongBits(lng);
    return h;
  }

  /**
   * Reads the sixteen values back in exactly the order writeToParcel wrote them; any mismatch
   * would shift every later property. lat and lng come back as boxed Doubles and are unboxed into
   * the double parameters. All values then pass the same null checks as any other construction.
   */
  private AutoParcel_SimpleFeature(Parcel in) {
    this(
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (Double)  in.readValue(CL),
        (String) in.readValue(CL),
        (String) in.readValue(CL),
        (Double)  in.readValue(CL),
        (Double)  in.readValue(CL));
  }

  /**
   * writeValue records a type tag with each value so readValue can restore it. lat and lng are
   * autoboxed to Double here, which is why the reading side casts them to Double. flags is not
   * consulted.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.id);
    dest.writeValue(this.gid);
    dest.writeValue(this.name);
    dest.writeValue(this.country);
    dest.writeValue(this.countryAbbr);
    dest.writeValue(this.region);
    dest.writeValue(this.regionAbbr);
    dest.writeValue(this.county);
    dest.writeValue(this.localAdmin);
    dest.writeValue(this.locality);
    dest.writeValue(this.neighborhood);
    dest.writeValue(this.confidence);
    dest.writeValue(this.label);
    dest.writeValue(this.layer);
    dest.writeValue(this.lat);
    dest.writeValue(this.lng);
  }

  /**
   * Returns 0 because none of the written values is a file descriptor or another object
   * describeContents must flag.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Class loader passed to every readValue call when rebuilding from a Parcel.
   */
  private static final ClassLoader CL = AutoParcel_SimpleFeature.class.getClassLoader();

  /**
   * Android's Parcelable contract locates this public static field by name to unmarshal instances.
   * createFromParcel delegates to the Parcel constructor, and newArray returns a typed array of
   * nulls.
   */
  @SuppressWarnings("unused")
  public static final Parcelable.Creator<AutoParcel_SimpleFeature> CREATOR
      = new Parcelable.Creator<AutoParcel_SimpleFeature>() {
          @Override
          public AutoParcel_SimpleFeature createFromParcel(Parcel in) {
            return new AutoParcel_SimpleFeature(in);
          }

          @Override
          public AutoParcel_SimpleFeature[] newArray(int size) {
            return new AutoParcel_SimpleFeature[size];
          }
      };

  /**
   * The Builder is preloaded through its setters with all sixteen current values, so every bit is
   * set and build() succeeds at once. Changing one property and building yields a modified copy
   * while this instance stays unchanged.
   */
  @Override
  public SimpleFeature.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Tracks assignment in setFields rather than by inspecting values, so a property set to 0.0 or
   * even null still counts as set.
   */
  static final class Builder extends SimpleFeature.Builder {
    private String id;
    private String gid;
    private String name;
    private String country;
    private String countryAbbr;
    private String region;
    private String regionAbbr;
    private String county;
    private String localAdmin;
    private String locality;
    private String neighborhood;
    private Double confidence;
    private String label;
    private String layer;
    private double lat;
    private double lng;
    /**
     * Bit i is set once property i is assigned, with indices 0 to 15 following declaration order
     * from id through lng. The names array in build() uses the same order.
     */
    private final BitSet setFields = new BitSet();
    /**
     * Starts with every bit clear, so all sixteen properties must be supplied before build().
     */
    Builder() {}
    /**
     * Copies from any SimpleFeature through the setters, which also mark every bit.
     */
    Builder(SimpleFeature source) {
      this.id(source.id());
      this.gid(source.gid());
      this.name(source.name());
      this.country(source.country());
      this.countryAbbr(source.countryAbbr());
      this.region(source.region());
      this.regionAbbr(source.regionAbbr());
      this.county(source.county());
      this.localAdmin(source.localAdmin());
      this.locality(source.locality());
      this.neighborhood(source.neighborhood());
      this.confidence(source.confidence());
      this.label(source.label());
      this.layer(source.layer());
      this.lat(source.lat());
      this.lng(source.lng());
    }
    /**
     * Each setter stores its value, marks its own bit and returns this for chaining. Calling a
     * setter again overwrites the value and leaves the bit set. No setter checks for null.
     */
    @Override
    public SimpleFeature.Builder id(String id) {
      this.id = id;
      setFields.set(0);
      return this;
    }
    @Override
    public SimpleFeature.Builder gid(String gid) {
      this.gid = gid;
      setFields.set(1);
      return this;
    }
    @Override
    public SimpleFeature.Builder name(String name) {
      this.name = name;
      setFields.set(2);
      return this;
    }
    @Override
    public SimpleFeature.Builder country(String country) {
      this.country = country;
      setFields.set(3);
      return this;
    }
    @Override
    public SimpleFeature.Builder countryAbbr(String countryAbbr) {
      this.countryAbbr = countryAbbr;
      setFields.set(4);
      return this;
    }
    @Override
    public SimpleFeature.Builder region(String region) {
      this.region = region;
      setFields.set(5);
      return this;
    }
    @Override
    public SimpleFeature.Builder regionAbbr(String regionAbbr) {
      this.regionAbbr = regionAbbr;
      setFields.set(6);
      return this;
    }
    @Override
    public SimpleFeature.Builder county(String county) {
      this.county = county;
      setFields.set(7);
      return this;
    }
    @Override
    public SimpleFeature.Builder localAdmin(String localAdmin) {
      this.localAdmin = localAdmin;
      setFields.set(8);
      return this;
    }
    @Override
    public SimpleFeature.Builder locality(String locality) {
      this.locality = locality;
      setFields.set(9);
      return this;
    }
    @Override
    public SimpleFeature.Builder neighborhood(String neighborhood) {
      this.neighborhood = neighborhood;
      setFields.set(10);
      return this;
    }
    @Override
    public SimpleFeature.Builder confidence(Double confidence) {
      this.confidence = confidence;
      setFields.set(11);
      return this;
    }
    @Override
    public SimpleFeature.Builder label(String label) {
      this.label = label;
      setFields.set(12);
      return this;
    }
    @Override
    public SimpleFeature.Builder layer(String layer) {
      this.layer = layer;
      setFields.set(13);
      return this;
    }
    @Override
    public SimpleFeature.Builder lat(double lat) {
      this.lat = lat;
      setFields.set(14);
      return this;
    }
    @Override
    public SimpleFeature.Builder lng(double lng) {
      this.lng = lng;
      setFields.set(15);
      return this;
    }
    /**
     * Fails if any bit is clear, naming every missing property, then hands the values to the
     * private constructor. That constructor still throws NullPointerException for a property
     * explicitly set to null.
     */
    @Override
    public SimpleFeature build() {
      if (setFields.cardinality() < 16) {
        // If only lat and lng were never set, bits 14 and 15 are clear and the loop appends " lat"
        // and " lng". The message then reads "Missing required properties: lat lng".
        String[] fields = {"id", "gid", "name", "country", "countryAbbr", "region", "regionAbbr", "county", "localAdmin", "locality", "neighborhood", "confidence", "label", "layer", "lat", "lng",};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
          if (!setFields.get(i)) {
            builder.append(' ').append(fields[i]);
          }
        }
        throw new IllegalStateException("Missing required properties:" + builder);
      }
      return new AutoParcel_SimpleFeature(
          this.id,
          this.gid,
          this.name,
          this.country,
          this.countryAbbr,
          this.region,
          this.regionAbbr,
          this.county,
          this.localAdmin,
          this.locality,
          this.neighborhood,
          this.confidence,
          this.label,
          this.layer,
          this.lat,
          this.lng);
    }
  }

}
