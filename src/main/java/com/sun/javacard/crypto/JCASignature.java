package com.sun.javacard.crypto;

import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.Signature;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A signature done by the JDK. An asymmetric one ("SHA1withRSA",
 * "SHA1withDSA", "SHA1withECDSA") signs with a private key and verifies with
 * a public key. A MAC ("HmacMD5"; "DES": the last block of the DES CBC
 * encryption of the message padded by ISO 9797-1 method 2; "AES": the last
 * block of the AES CBC encryption of the unpadded message) takes a secret key
 * whose raw value the JDK can read, and verifies by computing the MAC again.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class JCASignature extends Signature {

    private final String jcaName;
    private java.security.Signature engine;
    private byte[] macKey;
    private byte mode;

    /**
     * @param jcaName "SHA1withRSA", "SHA1withDSA", "SHA1withECDSA", "HmacMD5", "DES" or "AES"
     */
    public JCASignature(String jcaName) {
        this.jcaName = jcaName;
    }

    public void init(Key theKey, byte theMode) throws CryptoException {
        if (theMode != MODE_SIGN && theMode != MODE_VERIFY) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        java.security.Key key = JCAKey.toJCA(theKey);
        mode = 0;
        engine = null;
        macKey = null;
        try {
            if (jcaName.indexOf("with") > 0) {
                java.security.Signature s = java.security.Signature.getInstance(jcaName);
                if (theMode == MODE_SIGN && key instanceof java.security.PrivateKey) {
                    s.initSign((java.security.PrivateKey) key);
                } else if (theMode == MODE_VERIFY && key instanceof java.security.PublicKey) {
                    s.initVerify((java.security.PublicKey) key);
                } else {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
                engine = s;
            } else {
                if (!(key instanceof SecretKey) || key.getEncoded() == null) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
                macKey = key.getEncoded();
            }
        } catch (GeneralSecurityException e) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        mode = theMode;
    }

    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset)
            throws CryptoException {
        if (mode != MODE_SIGN) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        byte[] signature = null;
        if (engine != null) {
            try {
                engine.update(inBuff, inOffset, inLength);
                signature = engine.sign();
            } catch (SignatureException e) {
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
        } else {
            signature = mac(inBuff, inOffset, inLength);
        }
        System.arraycopy(signature, 0, sigBuff, sigOffset, signature.length);
        return (short) signature.length;
    }

    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset,
            short sigLength) throws CryptoException {
        if (mode != MODE_VERIFY) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        if (engine != null) {
            try {
                engine.update(inBuff, inOffset, inLength);
                return engine.verify(sigBuff, sigOffset, sigLength);
            } catch (SignatureException e) {
                // A signature the engine can't even decode does not verify.
                return false;
            }
        }
        byte[] expected = mac(inBuff, inOffset, inLength);
        return sigLength == expected.length
                && java.security.MessageDigest.isEqual(expected,
                        Arrays.copyOfRange(sigBuff, sigOffset, sigOffset + sigLength));
    }

    private byte[] mac(byte[] inBuff, short inOffset, short inLength) {
        byte[] data = Arrays.copyOfRange(inBuff, inOffset, inOffset + inLength);
        try {
            if (jcaName.equals("HmacMD5")) {
                Mac mac = Mac.getInstance(jcaName);
                mac.init(new SecretKeySpec(macKey, jcaName));
                return mac.doFinal(data);
            }
            byte[] encrypted;
            int block;
            if (jcaName.equals("DES")) {
                block = 8;
                byte[] padded = Arrays.copyOf(data, (data.length / block + 1) * block);
                padded[data.length] = (byte) 0x80;
                encrypted = DESCBCCipher.encrypt(macKey, padded);
            } else {
                block = 16;
                if (data.length == 0 || data.length % block != 0) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_USE);
                }
                encrypted = AES128CBCCipher.encrypt(macKey, data);
            }
            return Arrays.copyOfRange(encrypted, encrypted.length - block, encrypted.length);
        } catch (GeneralSecurityException e) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            return null;
        }
    }
}
