/*
 * Holds static path strings for reader ports 0 and 1.
 */
package com.example.android.softkeyboard;

/**
 * Reader port paths.
 */
public final class Definitions {
    private Definitions() {}

    public static String MBDC_READER_PORT0 = "/com0";
    public static String MBDC_READER_PORT1 = "/com1";

}
