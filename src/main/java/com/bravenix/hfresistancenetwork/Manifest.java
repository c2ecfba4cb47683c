/*
 * Publishes the app's custom permission name as a constant for code that needs it.
 */
package com.bravenix.hfresistancenetwork;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.bravenix.hfresistancenetwork.permission.C2D_MESSAGE";
  }
}
