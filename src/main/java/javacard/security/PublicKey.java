package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The PublicKey interface is the base interface for public keys used in
 * asymmetric algorithms.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface PublicKey extends Key {
}
