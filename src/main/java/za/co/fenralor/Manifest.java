/*
 * Holds the permission name for cloud-to-device message delivery.
 */
package za.co.fenralor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fenralor.fenralor.permission.C2D_MESSAGE";
    }
}
