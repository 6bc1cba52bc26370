package javacard.security;

import com.sun.javacard.impl.JCCryptoAccessor;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * MessageDigest is the base class for MessageDigest implementation classes. It
 * is used to generate hash values of data .
 * <p>
 * MessageDigest objects are instantiated by calling the getInstance factory
 * method with the MessageDigest algorithm to be implemented. It has the
 * ability to operate on input data in multiple chunks.
 * <p>
 * The MessageDigest API provides update(byte[], short, short) method and
 * doFinal(byte[], short, short, byte[], short) methods.
 * <p>
 * A digest operation may be computed by calling the
 * doFinal(byte[], short, short, byte[], short) method with the optional input
 * chunk.
 * <p>
 * A general digest operation may be computed by calling update(byte[], short,
 * short) method with multiple input chunks and
 * doFinal(byte[], short, short, byte[], short) method with the optional final
 * input chunk. The object can be reset with reset().
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public abstract class MessageDigest {

	/** MessageDigest service name should be "messageDigest" */
	public static final String SERVICE_NAME = "messageDigest";

	/*
	 * Message Digest algorithm(s): (MD5 SHA RIPEMD160 SHA_256 SHA_384 SHA_512
	 * SHA_224)
	 * 
	 * 01 Message Digest algorithm(s) MD5 ALG_MD5 2 SHA ALG_SHA 1 RIPEMD160
	 * ALG_RIPEMD160 3 SHA_256 ALG_SHA_256 4 SHA_384 ALG_SHA_384 5 SHA_512
	 * ALG_SHA_512 6 SHA_224 ALG_SHA_224 7
	 */

	/** length of SHA message digest in bytes */
	public static final byte LENGTH_SHA = 20;

	/** length of RIPEMD-160 message digest in bytes */
	public static final byte LENGTH_RIPEMD160 = 20;

	/** length of SHA_256 message digest in bytes */
	public static final byte LENGTH_SHA_256 = 32;

	/** length of SHA_384 message digest in bytes */
	public static final byte LENGTH_SHA_384 = 48;

	/** length of SHA_512 message digest in bytes */
	public static final byte LENGTH_SHA_512 = 64;
	
	/** length of SHA_224 message digest in bytes */
	public static final byte LENGTH_SHA_224 = 28;

	/** length of MD5 message digest in bytes */
	public static final byte LENGTH_MD5 = 16;

	/*
	 * Message digest algorithm values
	 */
	/** 
	 * NULL message digest algorithm
	 */
	public static final byte ALG_NULL = (byte) 0;

	/** 
	 * SHA message digest algorithm
	 */
	public static final byte ALG_SHA = (byte) 1;

	/**
	 * MD5 message digest algorithm
	 */
	public static final byte ALG_MD5 = (byte) 2;

	/**
	 * RIPEMD160 message digest algorithm
	 */
	public static final byte ALG_RIPEMD160 = (byte) 3;

	/**
	 * SHA-256 message digest algorithm
	 */
	public static final byte ALG_SHA_256 = (byte) 4;

	/**
	 * SHA-384 message digest algorithm
	 */
	public static final byte ALG_SHA_384 = (byte) 5;

	/**
	 * SHA-512 message digest algorithm
	 */
	public static final byte ALG_SHA_512 = (byte) 6;

	/**
	 * SHA-224 message digest algorithm
	 */
	public static final byte ALG_SHA_224 = (byte) 7;

	/**
	 * This is the single accessor shared by every factory method in this class. All lookups go
	 * through it.
	 */
	private static JCCryptoAccessor cryptoAccessorInstance = JCCryptoAccessor
			.getInstance();

    /**
     * The constructor is protected so that only implementation subclasses can be created. Callers
     * use getInstance or getInitializedMessageDigestInstance.
     */
    protected MessageDigest(){
    }

	/**
	 * Creates a MessageDigest object instance of the selected algorithm.
	 * 
	 * @param algorithm
	 *            the desired MessageDigest algorithm. Valid codes listed in
	 *            ALG_MD5 , ALG_RIPEMD160
	 *            , ALG_SHA, ALG_SHA_256 , ALG_SHA_384 , ALG_SHA_512
	 * @param externalAccess
	 *            indicates if this instance will be shared among applet
	 *            instances i.e. multiple applets and that the MessageDigest
	 *            may be accessed (via a Shareable interface) when the owner of
	 *            the instance is not the currently selected applet.
	 *            <p>
	 *            Shared instances are not supported here; true is rejected.
	 * @return the MessageDigest object instance of the requested algorithm
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <p>
	 *             CryptoException.NO_SUCH_ALGORITHM if the requested algorithm
	 *             is not supported or externalAccess is true. <br>
	 */
	public static final MessageDigest getInstance(byte algorithm, boolean externalAccess)
			throws CryptoException {

		// externalAccess = true is rejected before the algorithm is examined, so even a valid code
		// fails. As a result, every call below passes false. The String overloads do not apply
		// this check and forward externalAccess as given.
		if (externalAccess) {
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}

		MessageDigest instance = null;
		// Only codes 1 to 6 have a case. ALG_NULL (0) and ALG_SHA_224 (7) fall to the default and
		// throw NO_SUCH_ALGORITHM here. "SHA_224" can still be requested by name through the
		// String overload.
		switch (algorithm) {
		case ALG_SHA: {
			instance = getInstance("SHA", externalAccess);
			break;
		}
		case ALG_MD5: {
			instance = getInstance("MD5", externalAccess);
			break;
		}
		case ALG_RIPEMD160: {
			instance = getInstance("RIPEMD160", externalAccess);
			break;
		}
		case ALG_SHA_256: {
			instance = getInstance("SHA_256", externalAccess);
			break;
		}
		case ALG_SHA_384: {
			instance = getInstance("SHA_384", externalAccess);
			break;
		}

        case ALG_SHA_512: {
			instance = getInstance("SHA_512", externalAccess);
			break;
		}

		default:
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
		// This line is reached only after a case has assigned instance, because the default path
		// throws.
		return instance;
	}

	/**
	 * Returns a MessageDigest object instance of the specified algorithm.
	 * 
	 * @param algorithm
	 *            the desired MessageDigest algorithm name, such as "SHA"
	 * @param externalAccess
	 *            indicates if this instance will be shared among applet
	 *            instances i.e. multiple applets and that the MessageDigest
	 *            may be accessed (via a Shareable interface) when the owner of
	 *            the instance is not the currently selected applet.
	 * @return the MessageDigest object instance of the requested algorithm
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <p>
	 *             CryptoException.NO_SUCH_ALGORITHM if the requested algorithm
	 *             is not supported. <br>
	 */
	public static final MessageDigest getInstance(String algorithm, boolean externalAccess)
			throws CryptoException {

		// This is rejected before concatenation, because appending null would look up
		// "messageDigest.null".
		if (algorithm == null) {
			throw new NullPointerException();
		}

		// Concatenate the services name and algorithm using a period (".") as a
		// separator.
		StringBuilder sb = new StringBuilder(SERVICE_NAME);
		// Example: "SHA_256" becomes "messageDigest.SHA_256". getInitializedMessageDigestInstance
		// uses the same key, so both factories find the same registered implementation.
		sb.append('.');
		sb.append(algorithm);

		Object impl = cryptoAccessorInstance.getAlgorithmImpl(sb.toString(), // service and algorithm string
				externalAccess);

		// An unknown name or an unsupported sharing mode reported by the accessor becomes
		// NO_SUCH_ALGORITHM instead of a null return.
		if (null == impl) {
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
		return (MessageDigest) impl;
	}

	/**
	 * Returns a MessageDigest object instance of the specified algorithm using
	 * the specified javacard.security provider.
	 * 
	 * @param algorithm
	 *            the desired MessageDigest algorithm name, such as "SHA"
	 * @param provider
	 *            the javacard.security provider ID
     * @param externalAccess
	 *            indicates if this instance will be shared among applet
	 *            instances i.e. multiple applets and that the MessageDigest
	 *            may be accessed (via a Shareable interface) when the owner of
	 *            the instance is not the currently selected applet.
	 * @return the MessageDigest object instance of the requested algorithm and
	 *         javacard.security Provider
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <p>
	 *             CryptoException.NO_SUCH_ALGORITHM if the requested algorithm
	 *             and the javacard.security provider is not supported. <br>
	 */
	public static final MessageDigest getInstance(String algorithm, String provider, boolean externalAccess)
			throws CryptoException {

		// Both arguments are checked, because the provider is passed straight to the lookup.
		if ((algorithm == null) || (provider == null)) {
			throw new NullPointerException();
		}

		Object impl = null;
		// Concatenate the services name and algorithm using a period (".") as a
		// separator.
		StringBuilder sb = new StringBuilder(SERVICE_NAME);
		sb.append('.');
		sb.append(algorithm);

		impl = cryptoAccessorInstance.getAlgorithmImpl(sb.toString(), // service and algorithm string
				provider, // provider
				externalAccess);

		if (null == impl) {
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
		return (MessageDigest) impl;
	}

    /**
     * Returns a initialized MessageDigest object of the specified algorithm.
     *
     *
     * @param algorithm
     *            the desired MessageDigest algorithm. Valid codes listed in
     *            ALG_MD5 , ALG_RIPEMD160, ALG_SHA, ALG_SHA_256 ,
     *            ALG_SHA_384 , ALG_SHA_512
     * @param externalAccess
     *            indicates if this instance will be shared among applet
     *            instances i.e. multiple applets and that the MessageDigest
     *            may be accessed (via a Shareable interface) when the owner of
     *            the instance is not the currently selected applet.
     *            <p>
     *            Shared instances are not supported here; true is rejected.
     * @return the initialized MessageDigest object of the requested algorithm
     *
     * @throws CryptoException
     *             with the following reason codes:
     *             <p>
     *             CryptoException.NO_SUCH_ALGORITHM if the requested algorithm
     *             is not supported or externalAccess is true. <br>
     *
     */
    public static final InitializedMessageDigest getInitializedMessageDigestInstance(byte algorithm,
                                                                                     boolean externalAccess) throws CryptoException {

        // Sharing is refused here just as in getInstance(byte, boolean), so the calls below always
        // pass false.
        if (externalAccess) {
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }

        MessageDigest instance = null;
        // This switch repeats the code-to-name mapping of getInstance(byte, boolean). Both must
        // accept the same codes, 1 to 6, or the two factories would disagree.
        switch (algorithm) {
            case ALG_SHA: {
                instance = getInstance("SHA", externalAccess);
                break;
            }
            case ALG_MD5: {
                instance = getInstance("MD5", externalAccess);
                break;
            }
            case ALG_RIPEMD160: {
                instance = getInstance("RIPEMD160", externalAccess);
                break;
            }
            case ALG_SHA_256: {
                instance = getInstance("SHA_256", externalAccess);
                break;
            }
            case ALG_SHA_384: {
                instance = getInstance("SHA_384", externalAccess);
                break;
            }

            case ALG_SHA_512: {
                instance = getInstance("SHA_512", externalAccess);
                break;
            }

            default:
                CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        // No separate key exists for initialized digests. The implementation registered under
        // "messageDigest.<name>" must itself be an InitializedMessageDigest, or this cast throws
        // ClassCastException.
        return (InitializedMessageDigest) instance;
    }

    /**
     * Returns a initialized MessageDigest object of the specified algorithm.
     *
     * @param algorithm
     *            the desired MessageDigest algorithm name, such as "SHA"
     * @param externalAccess
     *            indicates if this instance will be shared among applet
     *            instances i.e. multiple applets and that the MessageDigest
     *            may be accessed (via a Shareable interface) when the owner of
     *            the instance is not the currently selected applet.
     * @return the initialized MessageDigest object of the requested algorithm
     *
     * @throws CryptoException
     *             with the following reason codes:
     *             <p>
     *             CryptoException.NO_SUCH_ALGORITHM if the requested algorithm
     *             is not supported. <br>
     *
     */
    public static final InitializedMessageDigest getInitializedMessageDigestInstance(String algorithm, boolean externalAccess)
            throws CryptoException {

        if (algorithm == null) {
            throw new NullPointerException();
        }

        // Concatenate the services name and algorithm using a period (".") as a
        // separator.
        StringBuilder sb = new StringBuilder(SERVICE_NAME);
        sb.append('.');
        sb.append(algorithm);

        // This is the same lookup as getInstance(String, boolean). Only the cast below differs.
        Object impl = cryptoAccessorInstance.getAlgorithmImpl(sb.toString(), // service and algorithm string
                externalAccess);

        if (null == impl) {
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        // The object found must also be an InitializedMessageDigest, or this throws
        // ClassCastException.
        return (InitializedMessageDigest) impl;
    }

    /**
     * Returns a initialized MessageDigest object of the specified algorithm using
     * the specified javacard.security provider.
     *
     * @param algorithm
     *            the desired MessageDigest algorithm name, such as "SHA"
     * @param provider
     *            the javacard.security provider ID
     * @param externalAccess
     *            indicates if this instance will be shared among applet
     *            instances i.e. multiple applets and that the MessageDigest
     *            may be accessed (via a Shareable interface) when the owner of
     *            the instance is not the currently selected applet.
     * @return the initialized MessageDigest object of the requested algorithm and
     *         javacard.security Provider
     *
     * @throws CryptoException
     *             with the following reason codes:
     *             <p>
     *             CryptoException.NO_SUCH_ALGORITHM if the requested algorithm
     *             and the javacard.security provider is not supported. <br>
     *
     */
    public static final InitializedMessageDigest getInitializedMessageDigestInstance(String algorithm, String provider, boolean externalAccess)
            throws CryptoException {

        if ((algorithm == null) || (provider == null)) {
            throw new NullPointerException();
        }

        Object impl = null;
        // Concatenate the services name and algorithm using a period (".") as a
        // separator.
        StringBuilder sb = new StringBuilder(SERVICE_NAME);
        sb.append('.');
        sb.append(algorithm);

        impl = cryptoAccessorInstance.getAlgorithmImpl(sb.toString(), // service and algorithm string
                provider, externalAccess);

        if (null == impl) {
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        // The provider-selected implementation must likewise be an InitializedMessageDigest, or
        // this cast throws.
        return (InitializedMessageDigest) impl;
    }

    /**
	 * Returns the algorithm ID
	 * 
	 * @return the algorithm ID of the MessageDigest object which can be one of:
	 *         <p>
	 *         ALG_MD5 ALG_RIPEMD160
	 *         ALG_SHA ALG_SHA_256 ALG_SHA_384 ALG_SHA_512
	 */
	public abstract byte getAlgorithm();

	/**
	 * Returns the algorithm name string
	 * 
	 * @return the algorithm name such as "SHA" as a String
	 */
	public abstract String getAlgorithmName();

	/**
	 * Returns the message digest length in bytes
	 * 
	 * @return the message digest length in bytes which can be one of:
	 *         <p>
	 *         LENGTH_MD5 LENGTH_RIPEMD160 LENGTH_SHA LENGTH_SHA_256 
	 *         LENGTH_SHA_384 LENGTH_SHA_512
	 */
	public abstract byte getLength();

	/**
	 * Performs final operations on the input data and produces the message
	 * digest. Completes the hash computation by performing final operations
	 * such as padding. Computes the hash over the input data using the underlying
	 * hashing algorithm. The object is reset at the end of the call. The object
	 * is ready to hash a new data chunk.
	 * 
	 * @param inBuff
	 *            the input buffer of data to be hashed
	 * @param inOffset
	 *            the offset into the input buffer at which to begin hash
	 *            operation
	 * @param inLength
	 *            the data length to be hashed
	 * @param outBuff
	 *            the output buffer, the hash result will be put in this buffer
	 * @param outOffset
	 *            the offset into the output buffer to begin saving results
	 * 
	 * @return number of bytes of hash stored in output buffer
	 * 
	 * @throws CryptoException
	 *             with the following reasons: CryptoException.ILLEGAL_USE if
	 *             the message has already been finalized.
	 */
	public abstract short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset)
			throws CryptoException;

	/**
	 * Accumulates a hash of the input data.
	 * 
	 * @param inBuff
	 *            the input buffer of data to be concatenated and hashed
	 * @param inOffset
	 *            the offset into the input buffer at which to begin hash
	 *            operation
	 * @param inLength
	 *            the length of data to be hashed
	 * 
	 * @throws CryptoException
	 *             with the following reasons: CryptoException.ILLEGAL_USE if
	 *             the message has already been finalized.
	 */
	public abstract void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException;

	/**
	 * Resets the MessageDigest object to the initial state for further use.
	 */
	public abstract void reset();

    /**
     * Converts a MessageDigest algorithm byte value to the algorithm name
     * string.
     *
     * @param messageDigestAlgorithm
     *            the MessageDigest algorithm. Valid codes listed in
     *            ALG_NULL ALG_MD5 ALG_RIPEMD160 ALG_SHA ALG_SHA_256
     *            ALG_SHA_384 ALG_SHA_512 ALG_SHA_224
     *
     * @param withPrefix
     *            to decide if "_" will be prepended
     *
     * @return the MessageDigest algorithm name such as "SHA" as a String,
     *         an empty string for ALG_NULL, or null for an unknown value
     */
    static String convertAlgorithmByteToString(byte messageDigestAlgorithm,
                                               boolean withPrefix) {
        // The prefix is placed before the name is appended, so it always leads. Example:
        // (ALG_SHA_256, true) gives "_SHA_256", and (ALG_SHA, false) gives "SHA".
        StringBuffer alg = new StringBuffer("");
        if (withPrefix) {
            alg.insert(0, '_');
        }
        switch (messageDigestAlgorithm) {
            case ALG_NULL:
                // ALG_NULL returns before the buffer is used, so withPrefix has no effect on it.
                return "";
            case ALG_SHA: {
                alg.append("SHA");
                break;
            }
            case ALG_MD5: {
                alg.append("MD5");
                break;
            }
            case ALG_RIPEMD160: {
                alg.append("RIPEMD160");
                break;
            }
            case ALG_SHA_256: {
                alg.append("SHA_256");
                break;
            }
            case ALG_SHA_384: {
                alg.append("SHA_384");
                break;
            }
            case ALG_SHA_512: {
                alg.append("SHA_512");
                break;
            }
            case ALG_SHA_224: {
                alg.append("SHA_224");
                break;
            }
            default:
                // Unknown codes give null, which callers must tell apart from the ALG_NULL result.
                // Unlike the factories, this accepts ALG_SHA_224.
                return null;
        }
        return alg.toString();
    }
}
