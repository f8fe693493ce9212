/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralnevan.ww.a1683.WorldOfMonster_Android.permission.C2D_MESSAGE";
    }
}
