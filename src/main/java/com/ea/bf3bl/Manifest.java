/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.ea.bf3bl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ea.bf3bl.incnull.permission.C2D_MESSAGE";
    }
}
