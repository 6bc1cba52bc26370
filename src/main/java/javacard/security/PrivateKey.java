package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The half of a key pair that its owner keeps to itself.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface PrivateKey extends Key {
}
