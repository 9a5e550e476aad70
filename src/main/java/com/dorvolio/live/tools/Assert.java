/*
 * Provides static precondition checks that throw an unchecked RuntimeException when they fail, so
 * callers do not need to declare or catch anything. Each check comes in two forms: one throws the
 * caller's message and the other throws a fixed default message.
 */
package com.dorvolio.live.tools;

public final class Assert {

    /**
     * The private constructor prevents instances, since the class exposes only static methods.
     */
    private Assert() {
    }

    /*------------------------------------
    *
    * 'Assert.assertTrue' section.
    * 
    *------------------------------------*/

    public static void assertTrue(boolean expression, String msg) {
        if (!expression)
            throw new RuntimeException(msg);
    }

    public static void assertTrue(boolean expression) {
        if (!expression) {
            throw new RuntimeException("Assertion failed.");
        }
    }

    /*------------------------------------
    *
    * 'Assert.assertFalse' section.
    * 
    *------------------------------------*/

    public static void assertFalse(boolean expression, String msg) {
        if (expression)
            throw new RuntimeException(msg);
    }

    public static void assertFalse(boolean expression) {
        if (expression) {
            throw new RuntimeException("Assertion failed.");
        }
    }

    /*------------------------------------

    * 'Assert.assertNull' section.
    *
    *------------------------------------*/

    public static void assertNull(Object object, String msg) {
        if (object != null)
            throw new RuntimeException(msg);
    }

    public static void assertNull(Object object) {
        if (object != null) {
            // The default message embeds the object's toString output, so that call runs on every
            // failure.
            throw new RuntimeException("Assertion failed (" + object + " is not null).");
        }
    }

    /*------------------------------------
    *
    * 'Assert.assertNotNull' section.
    * 
    *------------------------------------*/

    public static void assertNotNull(Object object, String msg) {
        if (object == null)
            throw new RuntimeException(msg);
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            throw new RuntimeException("Assertion failed (object is null).");
        }
    }

    /*------------------------------------
    *
    * 'Assert.fail' section.
    * 
    *------------------------------------*/

    public static void fail(String msg) {
        // This method always throws, so code placed after a call to it is reached only if the
        // exception is caught.
        throw new RuntimeException(msg);
    }

    public static void fail() {
        throw new RuntimeException("Assertion failed.");
    }
}
