package com.sun.midp.io;

/**
 * Stand-in for the platform's I/O helper: turns strings into the byte strings that the native
 * layer takes.
 */
public final class Util {

    private Util() {
    }

    /**
     * Converts a string to a zero-terminated byte string, one byte a character (ISO-8859-1).
     *
     * @param string the string to convert
     * @return the bytes of the string followed by a zero byte
     */
    public static byte[] toCString(String string) {
        int length = string.length();
        byte[] result = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) string.charAt(i);
        }
        return result;
    }
}
