package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * ISO7816 holds the ISO 7816-3 and 7816-4 offsets into an APDU buffer and
 * the status words that the framework uses.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface ISO7816 {

    /** Offset of P1 in the APDU command buffer. */
    public static final byte OFFSET_P1 = 2;

    /** Offset of P2 in the APDU command buffer. */
    public static final byte OFFSET_P2 = 3;

    /** Offset of Lc in the APDU command buffer. */
    public static final byte OFFSET_LC = 4;

    /** Offset of the command data in the APDU command buffer. */
    public static final byte OFFSET_CDATA = 5;

    /** Response status: incorrect parameters P1, P2. */
    public static final short SW_INCORRECT_P1P2 = 0x6A86;

    /** Response status: function not supported. */
    public static final short SW_FUNC_NOT_SUPPORTED = 0x6A81;
}
