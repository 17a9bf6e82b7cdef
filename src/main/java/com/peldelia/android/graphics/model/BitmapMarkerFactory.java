package com.peldelia.android.graphics.model;

/**
 * Bitmap marker factory handed to the bitmap marker manager.
 */
public class BitmapMarkerFactory {
}
