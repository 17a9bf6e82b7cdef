package com.peldelia.android.core;

/**
 * Module with no providers of its own; the routing component's builder creates one by default.
 */
public class CommonModule {
}
