/*
 * Checks Util's byte array helpers. Each copy, fill and setShort returns the offset just past the
 * last byte written. arrayCompare returns -1, 0 or 1. Bad offsets, bad lengths or a null array
 * throw before any byte changes.
 */
package javacard.framework;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void copyFillAndCompareReturnTheNextOffsetOrTheOrder() {
        byte[] src = { 1, 2, 3, 4, 5 };
        byte[] dest = new byte[6];
        // The result is 2 + 3 = 5.
        assertEquals(5, Util.arrayCopy(src, (short) 1, dest, (short) 2, (short) 3));
        assertArrayEquals(new byte[] { 0, 0, 2, 3, 4, 0 }, dest);
        // The source is copied from offset 0 to offset 1 within the same array. The result
        // 1,1,2,3,5 shows the source bytes are read as they were before the copy, since a forward
        // byte-by-byte copy would give 1,1,1,1,5. The return value is 1 + 3 = 4.
        assertEquals(4, Util.arrayCopyNonAtomic(src, (short) 0, src, (short) 1, (short) 3));
        assertArrayEquals(new byte[] { 1, 1, 2, 3, 5 }, src);
        assertEquals(2, Util.arrayFillNonAtomic(dest, (short) 0, (short) 2, (byte) 9));
        assertArrayEquals(new byte[] { 9, 9, 2, 3, 4, 0 }, dest);
        // The low byte 0x80 has its top bit set, so this round trip also catches sign extension
        // into the high byte.
        assertEquals(6, Util.setShort(dest, (short) 4, (short) 0x1280));
        assertEquals((short) 0x1280, Util.getShort(dest, (short) 4));

        // src is now 1,1,2,3,5. Its {2,3} equals dest's {2,3}, its {1,1} is below {9,9}, and
        // dest's 9 is above src's 1.
        assertEquals(0, Util.arrayCompare(src, (short) 2, dest, (short) 2, (short) 2));
        assertEquals(-1, Util.arrayCompare(src, (short) 0, dest, (short) 0, (short) 2));
        assertEquals(1, Util.arrayCompare(dest, (short) 0, src, (short) 0, (short) 1));
        // Bytes compare as signed values.
        assertEquals(-1, Util.arrayCompare(new byte[] { -1 }, (short) 0, new byte[] { 1 }, (short) 0, (short) 1));
    }

    @Test
    void outOfBoundsArgumentsChangeNothing() {
        byte[] src = { 1, 2, 3 };
        byte[] dest = { 7, 7, 7 };
        // Each call reaches past a 3-byte array: 1 + 3 bytes, 1 + 3 bytes, a negative length, a
        // negative offset, and bytes 2 and 3 for setShort.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> Util.arrayCopy(src, (short) 1, dest, (short) 0, (short) 3));
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> Util.arrayCopyNonAtomic(src, (short) 0, dest, (short) 1, (short) 3));
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> Util.arrayFillNonAtomic(dest, (short) 0, (short) -1, (byte) 0));
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> Util.arrayCompare(src, (short) -1, dest, (short) 0, (short) 1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Util.setShort(dest, (short) 2, (short) 1));
        // dest still holds only 7s, so the bounds are checked before any byte is written.
        assertArrayEquals(new byte[] { 7, 7, 7 }, dest);
        assertThrows(NullPointerException.class, () -> Util.arrayCopy(null, (short) 0, dest, (short) 0, (short) 1));
        assertThrows(NullPointerException.class, () -> Util.arrayCompare(src, (short) 0, null, (short) 0, (short) 1));
    }
}
