package com.dradera.worldofbeer;

/**
 * Permission name constants for the com.dradera.worldofbeer package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dradera.worldofbeer.permission.C2D_MESSAGE";
    }
}
