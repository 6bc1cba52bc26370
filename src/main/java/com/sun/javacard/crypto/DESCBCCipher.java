package com.sun.javacard.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * DES encryption in CBC mode with the zero IV, by the JDK: single DES for an
 * 8-byte key, triple DES for a 16-byte (two-key) or 24-byte key. It is the
 * engine of the DES MACs.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class DESCBCCipher {

    private static IvParameterSpec iv;

    /**
     * Allocates the zero IV.
     */
    public static synchronized void initIV() {
        if (iv == null) {
            iv = new IvParameterSpec(new byte[8]);
        }
    }

    /**
     * Encrypts data whose length is a multiple of 8.
     *
     * @param key the raw key, 8, 16 or 24 bytes
     * @param data the data
     * @return the cipher text
     * @throws GeneralSecurityException if the key has another length
     */
    static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        initIV();
        String algorithm = "DESede";
        if (key.length == 8) {
            algorithm = "DES";
        } else if (key.length == 16) {
            byte[] k1k2k1 = new byte[24];
            System.arraycopy(key, 0, k1k2k1, 0, 16);
            System.arraycopy(key, 0, k1k2k1, 16, 8);
            key = k1k2k1;
        } else if (key.length != 24) {
            throw new InvalidKeyException();
        }
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), iv);
        return cipher.doFinal(data);
    }
}
