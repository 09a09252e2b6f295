/*
 * Holds one constant: the default gateway address string.
 */
package com.talrenia.mirrorbear;

public final class GatewayDefaults {
    private GatewayDefaults() {}

    public static final String URL = "https://gateway.example";
}
