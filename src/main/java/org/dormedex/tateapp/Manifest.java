/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package org.dormedex.tateapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.tategallery.tateapp.permission.C2D_MESSAGE";
    }
}
