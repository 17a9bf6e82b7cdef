package ca.lantebex.way.whereareyou.util;

import android.graphics.Point;

public class TileUtils {

    /**
     * The Web Mercator tile index of a point, kept inside the 2^zoom by 2^zoom grid.
     */
    public static Point toTilePoint(double latitude, double longitude, int zoom) {
        int tiles = 1 << zoom;
        double latRad = Math.toRadians(latitude);
        int x = (int) Math.floor((longitude + 180) / 360 * tiles);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * tiles);
        return new Point(Math.max(0, Math.min(tiles - 1, x)), Math.max(0, Math.min(tiles - 1, y)));
    }
}
