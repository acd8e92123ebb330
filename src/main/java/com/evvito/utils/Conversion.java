package com.evvito.utils;

/**
 * Byte helpers for the firmware (OAD) image header and blocks.
 */
public class Conversion {

    public static short buildUint16(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    public static byte loUint16(short v) {
        return (byte) (v & 0xFF);
    }

    public static byte hiUint16(short v) {
        return (byte) ((v >> 8) & 0xFF);
    }
}
