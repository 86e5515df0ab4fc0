package com.facebook.react.bridge;

/** Stand-in: React Native keeps this map in its Android-only native library; here JavaOnlyMap holds it. */
public class ReadableNativeMap extends JavaOnlyMap {
}
