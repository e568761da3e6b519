/*
 * Holds the app's custom C2D_MESSAGE permission name as a nested compile-time string constant.
 */
package com.ObreVik.starchef_2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ObreVik.starchef_2.permission.C2D_MESSAGE";
    }
}
