package com.facebook.react.bridge;

/** Stand-in: React Native keeps this array in its Android-only native library; here JavaOnlyArray holds it. */
public class WritableNativeArray extends ReadableNativeArray {
}
