/*
 * Holds the custom permission name used for JPush messages, scoped to the app id.
 */
package com.bravonor.app;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.bravonor.app.pet.permission.JPUSH_MESSAGE";
  }
}
