/*
 * Stand-in for the Facebook SDK's com.facebook.HttpMethod (there is no Facebook sign-in here).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
