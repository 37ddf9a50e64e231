/*
 * Permission name constants, grouped in a nested class the same way Android generates them.
 */
package pt.beware.mysight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mobilityado.turibus.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.mobilityado.turibus.permission.MAPS_RECEIVE";
    }
}
