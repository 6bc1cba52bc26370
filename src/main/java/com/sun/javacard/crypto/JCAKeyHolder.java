package com.sun.javacard.crypto;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A card key whose value is held by a JDK key. The provider's signatures and
 * key agreements take such keys: its own, and those of other parts of the
 * platform that implement this interface.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface JCAKeyHolder {

    /**
     * @return the JDK key holding the value, or null while the key has none
     */
    java.security.Key getJcaKey();
}
