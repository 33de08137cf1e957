/*
 * Holds the custom C2D_MESSAGE permission name as a constant, nested under a permission class.
 */
package renrizo.the.android.mania;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "me.wolfsistemas.wolfmobileoldd.permission.C2D_MESSAGE";
    }
}
