/*
 * Holds the permission name constant under a nested class named permission.
 */
package com.kochava.base;

public final class Manifest {

    public static final class permission {
        /**
         * Being static final with a literal, it is inlined wherever it is referenced.
         */
        public static final String C2D_MESSAGE = "com.example.game.permission.C2D_MESSAGE";
    }
}
