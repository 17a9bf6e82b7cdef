package com.peldelia.android.graphics;

/**
 * Scene update manager handed to the map initializer; the stand-in renderer needs no state in it.
 */
public class SceneUpdateManager {
}
