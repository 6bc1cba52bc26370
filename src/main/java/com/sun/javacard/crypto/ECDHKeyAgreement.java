package com.sun.javacard.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javacard.security.CryptoException;
import javacard.security.KeyAgreement;
import javacard.security.PrivateKey;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Elliptic curve Diffie-Hellman secret value derivation (IEEE P1363
 * ECSVDP-DH), done by the JDK's ECDH. The secret is the x coordinate of the
 * shared point; the KDF algorithms give its SHA-1 digest instead. The JDK's
 * prime curves have the cofactor 1, so the cofactor (DHC) algorithms give the
 * same secrets as the plain ones.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ECDHKeyAgreement extends KeyAgreement {

    private final byte algorithm;
    private final String name;
    private ECPrivateKey privateKey;

    /**
     * @param algorithm the KeyAgreement.ALG_EC_SVDP_* code
     * @param name the algorithm name, such as "EC_SVDP_DH_KDF"
     */
    public ECDHKeyAgreement(byte algorithm, String name) {
        this.algorithm = algorithm;
        this.name = name;
    }

    public void init(PrivateKey theKey) throws CryptoException {
        java.security.Key key = JCAKey.toJCA(theKey);
        if (!(key instanceof ECPrivateKey)) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        privateKey = (ECPrivateKey) key;
    }

    public byte getAlgorithm() {
        return algorithm;
    }

    public String getAlgorithmName() {
        return name;
    }

    /**
     * @param publicData the other party's public point, uncompressed
     * @throws CryptoException with the reason INVALID_INIT if no private key
     *             was given, ILLEGAL_VALUE if the public data is not an
     *             uncompressed point of the private key's curve
     */
    public short generateSecret(byte[] publicData, short publicOffset, short publicLength, byte[] secret,
            short secretOffset) throws CryptoException {
        if (privateKey == null) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        ECParameterSpec params = privateKey.getParams();
        int n = (params.getCurve().getField().getFieldSize() + 7) / 8;
        if (publicLength != 1 + 2 * n || publicData[publicOffset] != 4) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        int x = publicOffset + 1;
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(publicData, x, x + n)),
                new BigInteger(1, Arrays.copyOfRange(publicData, x + n, x + 2 * n)));
        byte[] value = null;
        try {
            java.security.PublicKey other = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params));
            javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey);
            agreement.doPhase(other, true);
            value = agreement.generateSecret();
            if (algorithm == ALG_EC_SVDP_DH_KDF || algorithm == ALG_EC_SVDP_DHC_KDF) {
                value = java.security.MessageDigest.getInstance("SHA-1").digest(value);
            }
        } catch (GeneralSecurityException e) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        System.arraycopy(value, 0, secret, secretOffset, value.length);
        return (short) value.length;
    }
}
