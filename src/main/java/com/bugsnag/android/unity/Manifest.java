/*
 * Exposes the same permission name string as a constant for this package.
 */
package com.bugsnag.android.unity;

public final class Manifest {

    public static final class permission {
        /**
         * The value is identical to the other packages' copies of this constant.
         */
        public static final String C2D_MESSAGE = "com.example.game.permission.C2D_MESSAGE";
    }
}
