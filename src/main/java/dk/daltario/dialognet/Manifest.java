/*
 * Holds two permission name strings as constants inside a nested permission class.
 */
package dk.daltario.dialognet;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "dk.daltario.dialognet.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "dk.daltario.dialognet.permission.MAPS_RECEIVE";
  }
}
