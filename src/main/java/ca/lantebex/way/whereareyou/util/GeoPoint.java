package ca.lantebex.way.whereareyou.util;

import android.graphics.Point;

import com.peldelia.tangram.LngLat;

/**
 * A map position, longitude first, that the map library takes as a LngLat.
 */
public class GeoPoint extends LngLat {
    private static final double EARTH_RADIUS_METRES = 6378137;

    public GeoPoint(double longitude, double latitude) {
        super(longitude, latitude);
    }

    public GeoPoint(int longitudeE6, int latitudeE6) {
        this(longitudeE6 / 1E6, latitudeE6 / 1E6);
    }

    public GeoPoint(LngLat lngLat) {
        this(lngLat.longitude, lngLat.latitude);
    }

    public int getLatitudeE6() {
        return (int) Math.round(latitude * 1E6);
    }

    public int getLongitudeE6() {
        return (int) Math.round(longitude * 1E6);
    }

    /**
     * The point the given distances east and north of this one.
     */
    public LngLat offset(double metresEast, double metresNorth) {
        double latitudeOffset = Math.toDegrees(metresNorth / EARTH_RADIUS_METRES);
        double longitudeOffset = Math.toDegrees(metresEast / (EARTH_RADIUS_METRES * Math.cos(Math.toRadians(latitude))));
        return new LngLat(longitude + longitudeOffset, latitude + latitudeOffset);
    }

    /**
     * The x/y index of the map tile holding this point at the given zoom.
     */
    public Point toPoint(int zoom) {
        return TileUtils.toTilePoint(latitude, longitude, zoom);
    }
}
