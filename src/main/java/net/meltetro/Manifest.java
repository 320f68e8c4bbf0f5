/*
 * Holds permission name strings as constants inside a nested permission class.
 */
package net.meltetro;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
  }
}
