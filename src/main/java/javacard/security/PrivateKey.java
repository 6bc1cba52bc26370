package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The PrivateKey interface is the base interface for private keys used in
 * asymmetric algorithms.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface PrivateKey extends Key {
}
