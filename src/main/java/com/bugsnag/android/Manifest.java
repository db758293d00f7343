/*
 * Exposes one permission name string as a constant, grouped under a nested permission class.
 */
package com.bugsnag.android;

public final class Manifest {

    public static final class permission {
        /**
         * A compile-time constant, so code that reads it gets the value copied in.
         */
        public static final String C2D_MESSAGE = "com.example.game.permission.C2D_MESSAGE";
    }
}
