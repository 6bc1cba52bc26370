package com.sun.javacard.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * AES encryption (128-bit blocks) in CBC mode with the zero IV, by the JDK.
 * It is the engine of the AES MACs.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class AES128CBCCipher {

    private static IvParameterSpec iv;

    /**
     * Allocates the zero IV.
     */
    public static synchronized void initIV() {
        if (iv == null) {
            iv = new IvParameterSpec(new byte[16]);
        }
    }

    /**
     * Encrypts data whose length is a multiple of 16.
     *
     * @param key the raw key, 16, 24 or 32 bytes
     * @param data the data
     * @return the cipher text
     * @throws GeneralSecurityException if the key has another length
     */
    static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        initIV();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
        return cipher.doFinal(data);
    }
}
