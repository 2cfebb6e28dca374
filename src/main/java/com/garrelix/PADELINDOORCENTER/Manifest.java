package com.garrelix.PADELINDOORCENTER;

/**
 * Custom permission name; its prefix is com.garrelix.padelaplp, not this class's package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garrelix.padelaplp.permission.C2D_MESSAGE";
    }
}
