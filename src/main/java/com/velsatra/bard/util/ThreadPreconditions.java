/*
 * Declares one static method, checkOnMainThread, whose body is empty, so calling it has no effect.
 */
package com.velsatra.bard.util;

public class ThreadPreconditions {

    public static void checkOnMainThread() {
    }

}
