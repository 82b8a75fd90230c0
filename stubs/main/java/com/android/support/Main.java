package com.android.support;

/** Stand-in for the class that TouchFixActivity loads by name before native preparation. */
public final class Main {
}
