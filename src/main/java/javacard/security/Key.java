package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Key interface is the base interface for all keys. A key tells its type,
 * both as one of the <code>KeyBuilder.TYPE_*</code> codes and as a name, and
 * its size in bits.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface Key {

    /**
     * Returns the key interface type.
     *
     * @return the key type, one of the <code>KeyBuilder.TYPE_*</code> codes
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
     * Returns the key size in number of bits.
     *
     * @return the key size in number of bits
     */
    short getSize();
}
