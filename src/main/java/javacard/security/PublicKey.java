package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The half of a key pair that may be shown to others.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface PublicKey extends Key {
}
