/*
 * Publishes the permission name as a constant within this package's namespace.
 */
package net.ixsafen.plugins.playgameservices;

public final class Manifest {

    public static final class permission {
        /**
         * Code in this package can reference the permission name without importing elsewhere.
         */
        public static final String C2D_MESSAGE = "com.example.game.permission.C2D_MESSAGE";
    }
}
