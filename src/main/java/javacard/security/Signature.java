package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Signs data, or checks a signature of it, with the key given to
 * <code>init</code>. The crypto providers offer the algorithms under the keys
 * "signature.&lt;NAME&gt;".
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public abstract class Signature {

    /** Mode for <code>init</code>: the object will sign. */
    public static final byte MODE_SIGN = (byte) 1;

    /** Mode for <code>init</code>: the object will check signatures. */
    public static final byte MODE_VERIFY = (byte) 2;

    /**
     * Only the providers' implementations make instances.
     */
    protected Signature() {
    }

    /**
     * Sets the key and the mode for the following sign or verify calls.
     *
     * @param theKey the private key to sign with, or the public key to check with
     * @param theMode <code>MODE_SIGN</code> or <code>MODE_VERIFY</code>
     * @throws CryptoException ILLEGAL_VALUE for an unknown mode or a key that
     *             doesn't fit the mode or the algorithm, UNINITIALIZED_KEY for
     *             a key without a value
     */
    public abstract void init(Key theKey, byte theMode) throws CryptoException;

    /**
     * Signs <code>inLength</code> bytes of <code>inBuff</code> from
     * <code>inOffset</code> and writes the signature to <code>sigBuff</code>
     * from <code>sigOffset</code>.
     *
     * @return how many bytes of signature were written
     * @throws CryptoException INVALID_INIT unless set up for signing,
     *             ILLEGAL_USE for an input length an unpadded algorithm can't take
     */
    public abstract short sign(byte[] inBuff, short inOffset, short inLength,
            byte[] sigBuff, short sigOffset) throws CryptoException;

    /**
     * Checks the <code>sigLength</code> bytes of <code>sigBuff</code> from
     * <code>sigOffset</code> against <code>inLength</code> bytes of
     * <code>inBuff</code> from <code>inOffset</code>.
     *
     * @return whether the signature matches the data
     * @throws CryptoException INVALID_INIT unless set up for verifying,
     *             ILLEGAL_USE for an input length an unpadded algorithm can't take
     */
    public abstract boolean verify(byte[] inBuff, short inOffset, short inLength,
            byte[] sigBuff, short sigOffset, short sigLength) throws CryptoException;
}
