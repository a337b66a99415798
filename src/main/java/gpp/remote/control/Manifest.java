/*
 * Holds a permission name as a compile-time string constant for use elsewhere.
 */
package gpp.remote.control;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="gpp.remote.control.permission.C2D_MESSAGE";
    }
}
