package com.peldelia.android.graphics;

/**
 * Import YAML generator handed to the map initializer; the stand-in renderer needs no state in it.
 */
public class ImportYamlGenerator {
}
