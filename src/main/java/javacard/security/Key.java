package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * What every card key can tell about itself: its type, as a
 * <code>KeyBuilder.TYPE_*</code> code and as a name, and its length in bits.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface Key {

    /**
     * Tells which kind of key this is.
     *
     * @return one of the <code>KeyBuilder.TYPE_*</code> codes
     */
    byte getType();

    /**
     * Returns the key type name: the name of its <code>KeyBuilder</code>
     * type code without the <code>TYPE_</code> prefix, such as
     * "RSA_PUBLIC" or "EC_FP_PRIVATE".
     *
     * @return the key type name
     */
    String getTypeName();

    /**
     * Tells how long the key is.
     *
     * @return the length in bits, such as 1024 for an RSA key or 256 for an EC key
     */
    short getSize();
}
