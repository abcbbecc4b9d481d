/*
 * Declares this package's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.tw.teltavel.three.android;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.tw.teltavel.three.android.permission.C2D_MESSAGE";
    }
}
