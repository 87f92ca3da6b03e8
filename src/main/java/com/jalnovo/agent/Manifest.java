/*
 * Holds one custom permission name as a string constant.
 */
package com.jalnovo.agent;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.jalnovo.agent.permission.JPUSH_MESSAGE";
    }
}
