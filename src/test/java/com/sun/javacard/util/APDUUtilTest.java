/*
 * Converts "//aid/RID/PIX" URIs, where a 5-byte RID and the PIX are in hex and "-" means no PIX,
 * into AID bytes, AID objects and back. Also checks the hex helpers and that AIDs compare by their
 * bytes.
 */
package com.sun.javacard.util;

import static org.junit.jupiter.api.Assertions.*;

import javacard.framework.AID;
import javacard.framework.SystemException;

import org.junit.jupiter.api.Test;

class APDUUtilTest {

    @Test
    void aidUriBecomesRidAndPixBytes() {
        assertTrue(APDUUtil.isValidAID("//aid/A000000001/0102"));
        // RID "A000000001" gives A0 00 00 00 01 and PIX "0102" gives 01 02, seven bytes in all;
        // with "-" only the five RID bytes remain.
        assertArrayEquals(new byte[] {(byte) 0xA0, 0, 0, 0, 1, 1, 2},
                APDUUtil.getAIDAsByteArray("//aid/A000000001/0102"));
        assertTrue(APDUUtil.isValidAID("//aid/A000000001/-"));
        assertArrayEquals(new byte[] {(byte) 0xA0, 0, 0, 0, 1},
                APDUUtil.getAIDAsByteArray("//aid/A000000001/-"));
        byte[] out = new byte[3];
        // "FF0a" is written from offset 1 as FF 0A, and the return value 3 is the offset after the
        // last byte written; hex input accepts either case, and output is lowercase.
        assertEquals(3, APDUUtil.getByteArrayForString("FF0a", out, 1));
        assertArrayEquals(new byte[] {0, -1, 10}, out);
        assertEquals("00ff0a", APDUUtil.getStringForByteArray(out));
        // Three digits cannot form whole bytes, so NumberFormatException is thrown.
        assertThrows(NumberFormatException.class,
                () -> APDUUtil.getByteArrayForString("ABC", out, 0));
        AID aid = APDUUtil.getAIDForURI("//aid/A000000001/0A02");
        assertEquals("//aid/A000000001/0A02", APDUUtil.getURIForAID(aid));
        assertEquals("//aid/A000000001/-",
                APDUUtil.getURIForAID(APDUUtil.getAIDForURI("//aid/A000000001/-")));
        // An empty PIX, an extra segment, a 4-byte RID and a non-hex digit are each rejected.
        assertFalse(APDUUtil.isValidAID("//aid/A000000001/"));
        assertFalse(APDUUtil.isValidAID("//aid/A000000001/01/02"));
        assertFalse(APDUUtil.isValidAID("//aid/A0000000/0102"));
        assertFalse(APDUUtil.isValidAID("//aid/A000000001/0G"));
    }

    @Test
    void aidComparesByItsBytes() {
        byte[] bytes = {0, (byte) 0xA0, 0, 0, 0, 1, 1, 2};
        // The AID takes 7 bytes from offset 1, and getBytes copies them to offset 2 and returns
        // the count 7.
        AID aid = new AID(bytes, (short) 1, (byte) 7);
        byte[] copy = new byte[16];
        assertEquals(7, aid.getBytes(copy, (short) 2));
        // Equality and hash code follow the bytes alone, so a copy at another offset is equal
        // while a 6-byte prefix is not.
        assertEquals(aid, new AID(copy, (short) 2, (byte) 7));
        assertEquals(aid.hashCode(), new AID(copy, (short) 2, (byte) 7).hashCode());
        assertNotEquals(aid, new AID(bytes, (short) 1, (byte) 6));
        assertTrue(aid.equals(bytes, (short) 1, (byte) 7));
        assertFalse(aid.equals(bytes, (short) 1, (byte) 6));
        SystemException e = assertThrows(SystemException.class,
                () -> new AID(bytes, (short) 0, (byte) 4));
        assertEquals(SystemException.ILLEGAL_VALUE, e.getReason());
    }
}
