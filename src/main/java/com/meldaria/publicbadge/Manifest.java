package com.meldaria.publicbadge;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * The permission name carries the publicbadgeapp prefix, not this class's publicbadge package.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE="com.meldaria.publicbadgeapp.permission.MAPS_RECEIVE";
    }
}
