/*
 * Holds the app's custom permission name as a string constant.
 */
package com.zennerex.check;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.zennerex.check.permission.JPUSH_MESSAGE";
    }
}
