package com.sun.javacard.crypto;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;

import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.PrivateKey;
import javacard.security.PublicKey;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A key of the provider: its <code>KeyBuilder</code> type and size, and the
 * JDK key that holds its value once its key pair has been generated.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
abstract class JCAKey implements Key, JCAKeyHolder {

    private final byte type;
    private final short size;
    private java.security.Key value;

    JCAKey(byte type, short size) {
        this.type = type;
        this.size = size;
    }

    public byte getType() {
        return type;
    }

    public String getTypeName() {
        switch (type) {
        case KeyBuilder.TYPE_RSA_PUBLIC:
            return "RSA_PUBLIC";
        case KeyBuilder.TYPE_RSA_PRIVATE:
            return "RSA_PRIVATE";
        case KeyBuilder.TYPE_RSA_CRT_PRIVATE:
            return "RSA_CRT_PRIVATE";
        case KeyBuilder.TYPE_EC_FP_PUBLIC:
            return "EC_FP_PUBLIC";
        default:
            return "EC_FP_PRIVATE";
        }
    }

    public short getSize() {
        return size;
    }

    void setValue(java.security.Key value) {
        this.value = value;
    }

    public java.security.Key getJcaKey() {
        return value;
    }

    /**
     * Returns the JDK key holding the value of a key.
     *
     * @param key the key
     * @return the JDK key
     * @throws CryptoException with the reason ILLEGAL_VALUE if the key is no
     *             JCAKeyHolder, UNINITIALIZED_KEY if it has no value yet
     */
    static java.security.Key toJCA(Key key) throws CryptoException {
        if (!(key instanceof JCAKeyHolder)) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        java.security.Key value = ((JCAKeyHolder) key).getJcaKey();
        if (value == null) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        return value;
    }

    /**
     * A public key of the provider.
     */
    static class Public extends JCAKey implements PublicKey {
        Public(byte type, short size) {
            super(type, size);
        }
    }

    /**
     * A private key of the provider.
     */
    static class Private extends JCAKey implements PrivateKey {
        Private(byte type, short size) {
            super(type, size);
        }
    }

    /**
     * An elliptic curve public key of the provider, whose point can be read.
     */
    static class ECPublic extends Public implements javacard.security.ECPublicKey {
        ECPublic(short size) {
            super(KeyBuilder.TYPE_EC_FP_PUBLIC, size);
        }

        public short getW(byte[] buffer, short offset) throws CryptoException {
            ECPublicKey key = (ECPublicKey) toJCA(this);
            int n = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
            byte[] w = new byte[1 + 2 * n];
            w[0] = 4;
            putUnsigned(key.getW().getAffineX(), w, 1, n);
            putUnsigned(key.getW().getAffineY(), w, 1 + n, n);
            System.arraycopy(w, 0, buffer, offset, w.length);
            return (short) w.length;
        }

        // Writes the value right-aligned into length bytes, without the sign byte BigInteger may add.
        private static void putUnsigned(BigInteger value, byte[] out, int offset, int length) {
            byte[] b = value.toByteArray();
            int skip = b.length > length ? b.length - length : 0;
            System.arraycopy(b, skip, out, offset + length - (b.length - skip), b.length - skip);
        }
    }
}
