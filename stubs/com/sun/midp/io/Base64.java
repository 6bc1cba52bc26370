package com.sun.midp.io;

import java.io.IOException;

/**
 * Stand-in for the platform's Base64 decoder: hands the work on to the JDK's MIME decoder, which
 * skips line breaks and other characters outside the alphabet.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes Base64 text.
     *
     * @param encoded the Base64 text
     * @return the decoded bytes
     * @exception IOException if the text is not valid Base64
     */
    public static byte[] decode(String encoded) throws IOException {
        if (encoded == null) {
            throw new IOException("No Base64 data");
        }
        try {
            return java.util.Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data: " + e.getMessage());
        }
    }
}
