/*
 * Holds two permission name strings as constants in a nested permission class.
 */
package com.project.clgl;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.project.clgl.permission.JPUSH_MESSAGE";
        public static final String clgl="getui.permission.GetuiService.com.project.clgl";
    }
}
