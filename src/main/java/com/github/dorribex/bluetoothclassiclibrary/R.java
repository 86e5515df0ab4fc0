package com.github.dorribex.bluetoothclassiclibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
}
