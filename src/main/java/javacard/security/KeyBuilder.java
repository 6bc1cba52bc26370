package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The KeyBuilder class holds the key type codes that keys report through
 * <code>Key.getType()</code>.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class KeyBuilder {

    /** Code of an RSA public key. */
    public static final byte TYPE_RSA_PUBLIC = 4;

    /** Code of an RSA private key held as modulus and exponent. */
    public static final byte TYPE_RSA_PRIVATE = 5;

    /** Code of an RSA private key held in Chinese remainder form. */
    public static final byte TYPE_RSA_CRT_PRIVATE = 6;

    /** Code of a public key on an elliptic curve over a prime field. */
    public static final byte TYPE_EC_FP_PUBLIC = 11;

    /** Code of a private key on an elliptic curve over a prime field. */
    public static final byte TYPE_EC_FP_PRIVATE = 12;

    /**
     * The constructor is private, so the class exists only for its constants.
     */
    private KeyBuilder() {
    }
}
