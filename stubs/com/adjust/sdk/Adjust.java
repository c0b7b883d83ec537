/*
 * Stand-in for the Adjust SDK (com.adjust.sdk.Adjust): there is no attribution here, so no adid.
 */
package com.adjust.sdk;

public final class Adjust {
    public static String getAdid() {
        return null;
    }
}
