/*
 * Holds permission name strings, one from the platform and one scoped to this app's package.
 */
package com.tt.inovanex;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
        public static final java.lang.String C2D_MESSAGE = "deferrosi.radio.permission.C2D_MESSAGE";
    }
}
