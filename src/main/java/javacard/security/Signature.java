package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Signature class is the base class for signature algorithms: a Signature
 * object initialized with a key in <code>MODE_SIGN</code> signs a message, one
 * initialized in <code>MODE_VERIFY</code> verifies a signature of it.
 * Implementations are obtained from the crypto providers under the keys
 * "signature.&lt;NAME&gt;".
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public abstract class Signature {

    /** Used in init() methods to indicate signature sign mode. */
    public static final byte MODE_SIGN = (byte) 1;

    /** Used in init() methods to indicate signature verify mode. */
    public static final byte MODE_VERIFY = (byte) 2;

    /**
     * The constructor is protected so that only implementation subclasses can be created.
     */
    protected Signature() {
    }

    /**
     * Initializes the Signature object with the appropriate Key.
     *
     * @param theKey the key object to use for signing or verifying
     * @param theMode one of MODE_SIGN or MODE_VERIFY
     * @throws CryptoException with the reason ILLEGAL_VALUE if theMode is
     *             not valid or theKey is inconsistent with the mode or the
     *             algorithm, UNINITIALIZED_KEY if theKey holds no value yet
     */
    public abstract void init(Key theKey, byte theMode) throws CryptoException;

    /**
     * Generates the signature of the input data.
     *
     * @param inBuff the input buffer of data to be signed
     * @param inOffset the offset into the input buffer at which to begin
     * @param inLength the byte length to sign
     * @param sigBuff the output buffer to store signature data
     * @param sigOffset the offset into sigBuff at which to begin
     * @return the number of bytes of signature output in sigBuff
     * @throws CryptoException with the reason INVALID_INIT if the object is
     *             not initialized for MODE_SIGN, ILLEGAL_USE if the
     *             algorithm does not pad and the input is not block aligned
     */
    public abstract short sign(byte[] inBuff, short inOffset, short inLength,
            byte[] sigBuff, short sigOffset) throws CryptoException;

    /**
     * Verifies the signature of the input data.
     *
     * @param inBuff the input buffer of data to be verified
     * @param inOffset the offset into the input buffer at which to begin
     * @param inLength the byte length to verify
     * @param sigBuff the input buffer containing signature data
     * @param sigOffset the offset into sigBuff where signature data begins
     * @param sigLength the byte length of the signature data
     * @return true if the signature verifies, false otherwise
     * @throws CryptoException with the reason INVALID_INIT if the object is
     *             not initialized for MODE_VERIFY, ILLEGAL_USE if the
     *             algorithm does not pad and the input is not block aligned
     */
    public abstract boolean verify(byte[] inBuff, short inOffset, short inLength,
            byte[] sigBuff, short sigOffset, short sigLength) throws CryptoException;
}
