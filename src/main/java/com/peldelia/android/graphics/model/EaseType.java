package com.peldelia.android.graphics.model;

/**
 * Easing of an animated camera move.
 */
public enum EaseType {
  CUBIC
}
