/*
 * Holds the name string of this package's C2D_MESSAGE permission.
 */
package apps.jimdavislabs.battlepal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="apps.jimdavislabs.battlepal.permission.C2D_MESSAGE";
    }
}
