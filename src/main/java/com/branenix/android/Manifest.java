/*
 * Holds the app's custom permission names as string constants under a nested permission class.
 */
package com.branenix.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.branenix.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.branenix.android.permission.MAPS_RECEIVE";
    }
}
