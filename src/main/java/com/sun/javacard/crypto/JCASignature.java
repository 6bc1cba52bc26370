/*
 * Each init fetches a new JDK signature engine by name and starts it for signing with a private
 * key or verifying with a public key, recording that choice in mode. The sign and verify methods
 * first check mode, then feed all the data to the engine and finish in one call, so init must come
 * first. The finishing call puts the JDK engine back to its just-initialized state, so repeated
 * sign or verify calls need no new init.
 */
package com.sun.javacard.crypto;

import java.security.GeneralSecurityException;
import java.security.SignatureException;

import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.Signature;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A signature done by the JDK ("SHA1withRSA", "SHA1withECDSA"): it signs with
 * a private key and verifies with a public key.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class JCASignature extends Signature {

    private final String jcaName;
    private java.security.Signature engine;
    private byte mode;

    /**
     * @param jcaName "SHA1withRSA" or "SHA1withECDSA"
     */
    public JCASignature(String jcaName) {
        this.jcaName = jcaName;
    }

    public void init(Key theKey, byte theMode) throws CryptoException {
        if (theMode != MODE_SIGN && theMode != MODE_VERIFY) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        java.security.Key key = JCAKey.toJCA(theKey);
        // Cleared before the attempt so a failed init leaves mode at 0, and later sign or verify
        // calls then throw INVALID_INIT instead of using an old engine.
        mode = 0;
        engine = null;
        try {
            java.security.Signature s = java.security.Signature.getInstance(jcaName);
            // The key kind must match the mode; a public key with MODE_SIGN reaches the
            // ILLEGAL_VALUE branch.
            if (theMode == MODE_SIGN && key instanceof java.security.PrivateKey) {
                s.initSign((java.security.PrivateKey) key);
            } else if (theMode == MODE_VERIFY && key instanceof java.security.PublicKey) {
                s.initVerify((java.security.PublicKey) key);
            } else {
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
            engine = s;
        } catch (GeneralSecurityException e) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        // Reached only when the engine was set up, so mode is never set without a ready engine.
        mode = theMode;
    }

    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset)
            throws CryptoException {
        if (mode != MODE_SIGN) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        byte[] signature = null;
        try {
            engine.update(inBuff, inOffset, inLength);
            signature = engine.sign();
        } catch (SignatureException e) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        // The length comes from the engine, and an ECDSA signature's DER length can differ from
        // call to call.
        System.arraycopy(signature, 0, sigBuff, sigOffset, signature.length);
        return (short) signature.length;
    }

    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset,
            short sigLength) throws CryptoException {
        if (mode != MODE_VERIFY) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        try {
            engine.update(inBuff, inOffset, inLength);
            return engine.verify(sigBuff, sigOffset, sigLength);
        } catch (SignatureException e) {
            // A signature the engine can't even decode does not verify.
            return false;
        }
    }
}
