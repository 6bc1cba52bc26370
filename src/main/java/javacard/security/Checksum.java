package javacard.security;

import com.sun.javacard.impl.JCCryptoAccessor;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Checksum abstract class is the base class for Checksum implementation
 * classes which are instantiated by calling the getInstance factory method with
 * Checksum algorithm identifiers. It has the ability to operate on input data
 * in multiple chunks.
 * <p>
 * Checksum is used to reduce a message chunk to a single value usually for the
 * purpose of checking data integrity after transmission.
 * <p>
 * The Checksum API provides the init(byte[], short, short) method,
 * update(byte[], short, short) method and doFinal(byte[], short, short, byte[],
 * short) method.
 * <p>
 * A Checksum algorithm may be setup by calling the init(byte[], short, short)
 * method to choose the initial polynomial value to be used in the Checksum
 * operation.
 * <p>
 * A general Checksum operation may be computed by calling methods
 * update(byte[], short, short) with multiple input chunks and
 * doFinal(byte[], short, short, byte[], short) with the optional input chunk.
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public abstract class Checksum {

	/** Checksum service name should be "checksum" */
	public static final String SERVICE_NAME = "checksum";

	/*
	 * Checksum implementation algorithm list:
	 * 
	 * 01 Checksum algorithms ISO3309_CRC16 ALG_ISO3309_CRC16 1
	 * 
	 * ISO3309_CRC32 ALG_ISO3309_CRC32 2
	 */

	/*
	 * Checksum algorithms
	 */
	/**
	 * Algorithm option for ISO3309 16-bit CRC. Input is accepted in bytes.
	 */
	public static final byte ALG_ISO3309_CRC16 = (byte) 1;

	/**
	 * Algorithm option for ISO3309 32-bit CRC. Input is accepted in bytes.
	 */
	public static final byte ALG_ISO3309_CRC32 = (byte) 2;

	// singleton
	private static JCCryptoAccessor cryptoAccessorInstance = JCCryptoAccessor
			.getInstance();

	/**
	 * Creates a Checksum object instance of the selected algorithm.
	 * 
	 * @param algorithm
	 *            the desired Checksum algorithm. Valid codes listed in
	 *            ALG_ISO3309_CRC16 and ALG_ISO3309_CRC32.
	 * @param externalAccess
	 *            true indicates that the instance will be shared among multiple
	 *            applet instances and that the Checksum instance will also be
	 *            accessed (via a Shareable interface) when the owner of the
	 *            Checksum instance is not the currently selected applet.
	 *            <p>
	 *            false indicates that the Checksum instance will only be
	 *            accessed from the currently selected applet context.
	 * @return the Checksum object instance of the requested algorithm
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <p>
	 *             CryptoException.NO_SUCH_ALGORITHM if the requested algorithm
	 *             is not supported.
	 */
	public static final Checksum getInstance(byte algorithm, boolean externalAccess) throws CryptoException {

		// This stays null only on the default path, and that path throws, so a null is never
		// returned to the caller.
		Checksum instance = null;
		switch (algorithm) {
		case ALG_ISO3309_CRC16: {
			// Each byte code maps to a name that the String overload prefixes with the service
			// name, giving for example "checksum.ISO3309_CRC16". These names must match what the
			// accessor registers.
			instance = getInstance("ISO3309_CRC16", externalAccess);
			break;
		}
		case ALG_ISO3309_CRC32: {
			instance = getInstance("ISO3309_CRC32", externalAccess);
			break;
		}
		// Any other code, including 0 and negative values, is rejected here before any lookup is
		// made.
		default:
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}

		return instance;
	}

	/**
	 * Returns an checksum object instance of the specified algorithm.
	 * 
	 * @param algorithm
	 *            the desired Checksum algorithm name, such as "ISO3309_CRC16"
	 * @param externalAccess
	 *            true indicates that the instance will be shared among multiple
	 *            applet instances and that the checksum instance will also be
	 *            accessed (via a Shareable interface) when the owner of the
	 *            checksum instance is not the currently selected applet.
	 *            <p>
	 *            false indicates that the checksum instance will only be
	 *            accessed from the currently selected applet context.
	 * @return the checksum object instance of the requested algorithm
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <p>
	 *             CryptoException.NO_SUCH_ALGORITHM if the requested algorithm
	 *             is not supported.
	 */
	public static final Checksum getInstance(String algorithm, boolean externalAccess) throws CryptoException {

		// The null check must come first. StringBuilder.append(String) turns null into the text
		// "null", which would silently produce a lookup of "checksum.null" instead of failing.
		if (algorithm == null) {
			throw new NullPointerException();
		}

		// Concatenate the services name and algorithm using a period (".") as a
		// separator.
		StringBuilder sb = new StringBuilder(SERVICE_NAME);
		// The lookup key is the service name, a period, then the algorithm name unchanged.
		// Example: "ISO3309_CRC32" becomes "checksum.ISO3309_CRC32". The separator and case must
		// match the registered key exactly.
		sb.append('.');
		sb.append(algorithm);

		Object impl = cryptoAccessorInstance.getAlgorithmImpl(sb.toString(), // service
				// and
				// algorithm
				// string
				externalAccess);

		// The accessor reports an unknown key as null. This turns that into NO_SUCH_ALGORITHM so
		// callers never receive a null Checksum.
		if (null == impl) {
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
		// The cast relies on everything registered under a "checksum." key being a Checksum
		// subclass. Any other object would raise ClassCastException here.
		return (Checksum) impl;
	}

	/**
	 * Returns an checksum object instance of the specified algorithm using the
	 * specified javacard.security provider.
	 * 
	 * @param algorithm
	 *            the desired Checksum algorithm name, such as "ISO3309_CRC16"
	 * @param provider
	 *            the javacard.security provider ID
	 * @param externalAccess
	 *            true indicates that the instance will be shared among multiple
	 *            applet instances and that the Checksum instance will also be
	 *            accessed (via a Shareable interface) when the owner of the
	 *            Checksum instance is not the currently selected applet.
	 *            <p>
	 *            false indicates that the Checksum instance will only be
	 *            accessed from the currently selected applet context.
	 * @return the Checksum object instance of the requested algorithm and
	 *         javacard.security provider
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <p>
	 *             CryptoException.NO_SUCH_ALGORITHM if the requested algorithm
	 *             and the javacard.security provider is not supported.
	 */
	public static final Checksum getInstance(String algorithm, String provider, boolean externalAccess)
			throws CryptoException {

		// Both names are checked, because a null in either one would otherwise pass into the key
		// or into the provider lookup.
		if ((algorithm == null) || (provider == null)) {
			throw new NullPointerException();
		}

		Object impl = null;
		// Concatenate the services name and algorithm using a period (".") as a
		// separator.
		StringBuilder sb = new StringBuilder(SERVICE_NAME);
		sb.append('.');
		sb.append(algorithm);

		// The key is built the same way as in the two-argument overload. The provider only selects
		// which registered implementation is returned.
		impl = cryptoAccessorInstance.getAlgorithmImpl(sb.toString(), // service
																	// and
																	// algorithm
																	// string
				provider, // provider
				externalAccess);

		if (null == impl) {
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
		return (Checksum) impl;
	}

	/**
	 * Checksum chosen initial or final octet values.
	 * 
	 * @param poly
	 *            the octet array containing the polynomial bytes for the
	 *            initial value. poly is octet aligned and left justified
	 * @param offset
	 *            the starting offset in array
	 * @param length
	 *            the length to be used in bytes
	 * 
	 * @throws NullPointerException
	 *             if the input buffer is null
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the offset or the offset+length is out of bounds of the
	 *             input buffer
	 * @throws CryptoException
	 *             if the initial value is not accepted
	 */
	public abstract void init(byte[] poly, short offset, short length) throws CryptoException;

	/**
	 * Returns the algorithm ID
	 * 
	 * @return the algorithm ID of the Checksum object which can be one of:
	 *         <p>
	 *         ALG_ISO3309_CRC16 ALG_ISO3309_CRC32
	 */
	public abstract byte getAlgorithm();

	/**
	 * Returns the algorithm name string
	 * 
	 * @return the algorithm name such as "ISO3309_CRC16" as a String
	 */
	public abstract String getAlgorithmName();

	/**
	 * Generates a checksum based on current data and the input data.
	 * 
	 * @param inBuff
	 *            the input buffer of data to be processed
	 * @param inOffset
	 *            the offset into the input buffer at which to begin
	 * @param inLength
	 *            the byte length to be processed
	 * @param outBuff
	 *            the output buffer, the 2 byte checksum of the operation will
	 *            be put in this buffer. The checksum will be contained in the
	 *            2(4 for CRC32) bytes of the outBuff starting outOffset.
	 * @param outOffset
	 *            the offset into the output buffer results are stored
	 * 
	 * @return the number of bytes in the output
	 */
	public abstract short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset);

	/**
	 * Accumulates a checksum based on previous data and the current input data.
	 * The input bytes must be aligned on an octet boundary.
	 * 
	 * @param inBuff
	 *            the input buffer of data to be processed
	 * @param inOffset
	 *            the offset into the input buffer at which to begin
	 * @param inLength
	 *            the byte length to be updated
	 */
	public abstract void update(byte[] inBuff, short inOffset, short inLength);
}
