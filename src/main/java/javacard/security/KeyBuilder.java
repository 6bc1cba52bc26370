package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The KeyBuilder class holds the key type codes that keys report through
 * <code>Key.getType()</code>.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class KeyBuilder {

    /** Key object which implements interface type RSAPublicKey. */
    public static final byte TYPE_RSA_PUBLIC = 4;

    /** Key object which implements interface type RSAPrivateKey. */
    public static final byte TYPE_RSA_PRIVATE = 5;

    /** Key object which implements interface type RSAPrivateCrtKey. */
    public static final byte TYPE_RSA_CRT_PRIVATE = 6;

    /** Key object which implements the interface type ECPublicKey for EC operations over fields of characteristic p. */
    public static final byte TYPE_EC_FP_PUBLIC = 11;

    /** Key object which implements the interface type ECPrivateKey for EC operations over fields of characteristic p. */
    public static final byte TYPE_EC_FP_PRIVATE = 12;

    /**
     * The constructor is private, so the class exists only for its constants.
     */
    private KeyBuilder() {
    }
}
