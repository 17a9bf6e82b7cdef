package com.peldelia.android.graphics;

/**
 * Map data manager handed to the map initializer; the stand-in renderer needs no state in it.
 */
public class MapDataManager {
}
