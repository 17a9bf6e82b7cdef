package com.peldelia.android.graphics.internal;

/**
 * Style string generator handed to the bitmap marker manager.
 */
public class StyleStringGenerator {
}
