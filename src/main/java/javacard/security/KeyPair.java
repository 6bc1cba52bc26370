package javacard.security;

import com.sun.javacard.crypto.ECKeyPair;
import com.sun.javacard.crypto.KeyPairInterfaceInternal;
import com.sun.javacard.crypto.RSAKeyPair;
import com.sun.javacard.impl.JCCryptoAccessor;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This class is used to create and generate public/private Key pair
 * objects found in the javacard.security package.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public final class KeyPair {

	/** KeyPair service name should be "keyPair" */
	public static final String SERVICE_NAME = "keyPair";

	/*
	 * KeyPair algorithm types
	 */
	/**
	 * Algorithm option for RSA algorithm.
	 */
	public static final byte ALG_RSA = (byte) 1;

	/**
	 * Algorithm option for RSA CRT algorithm.
	 */
	public static final byte ALG_RSA_CRT = (byte) 2;

	/**
	 * Algorithm option for DSA algorithm.
	 */
	public static final byte ALG_DSA = (byte) 3;

	/**
	 * Algorithm option for EC over binary polynomial fields algorithm
	 */
	public static final byte ALG_EC_F2M = (byte) 4;

	/**
	 * Algorithm option for EC over prime field Fp algorithm
	 */
	public static final byte ALG_EC_FP = (byte) 5;

	// mapping byte to string
	private static String algorithmNames[] = { "", "RSA", "RSA_CRT", "DSA", "EC_F2M",
			"EC_FP" };

	// this KeyPair
	private KeyPairInterfaceInternal kp;

	// singleton
	private static JCCryptoAccessor cryptoAccessorInstance = JCCryptoAccessor
			.getInstance();

	/**
	 * Generates a new Key Pair.
	 * 
	 */
	public final void genKeyPair() throws CryptoException {
		// Every constructor either sets kp or throws, so kp is never null here. Key generation is
		// delegated to the implementation found at construction.
		kp.genKeyPair();
	}

	/**
	 * Constructor of a new Key Pair of the specified algorithm and key length.
	 * 
	 * @param algorithm
	 *            the key algorithm.
	 * @param keyLength
	 *            the desired key length.
	 */
	public KeyPair(byte algorithm, short keyLength) throws CryptoException {

		// algorithmNames is indexed directly by the byte code, and entry 0 is unused. Codes 1 to 5
		// are the only accepted values. Zero, negative codes and codes of 6 or more are rejected
		// here, before algorithmNames[algorithm] could go out of bounds.
		if (algorithm <= 0 || algorithm >= algorithmNames.length) {
			CryptoException
					.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
		// convert from byte to String
		initKeyPair(algorithmNames[algorithm], keyLength);
	}

	/**
	 * Constructor of a KeyPair of the specified algorithm and key length.
	 * 
	 * @param algorithm
	 *            the key algorithm.
	 * @param keyLength
	 *            the desired key length.
	 */
	public KeyPair(String algorithm, short keyLength) throws CryptoException {
		initKeyPair(algorithm, keyLength);
	}

	// get this keypair
	private void initKeyPair(String algorithm, short keyLength) {

		// This is checked before concatenation, because appending null would build
		// "keyPair.null.<length>" instead of failing.
		if (algorithm == null) {
			throw new NullPointerException();
		}

		// Concatenate the services name, algorithm and key length using a
		// period (".") as a separator.
		StringBuilder sb = new StringBuilder(SERVICE_NAME);
		// The key length is part of the lookup key, so each length must be registered separately.
		// Example: "RSA_CRT" with 1024 gives "keyPair.RSA_CRT.1024". The short is appended as a
		// signed decimal value.
		sb.append('.');
		sb.append(algorithm);
		sb.append('.');
		sb.append(keyLength);

		Object impl = cryptoAccessorInstance.getAlgorithmImpl(sb.toString() // service and algorithm string
		);

		if (null == impl) {
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
		// kp is assigned only after a successful lookup. On failure the constructor throws and no
		// KeyPair exists.
		kp = (KeyPairInterfaceInternal) impl;

	}

	/**
	 * Constructor of a KeyPair of the specified algorithm and key length
	 * using the specified javacard.security provider.
	 * 
	 * @param algorithm
	 *            the desired algorithm
	 * @param provider
	 *            the javacard.security provider ID
	 * @param keyLength
	 *            the desired key length
	 * 
	 */
	public KeyPair(String algorithm, String provider, short keyLength)
			throws CryptoException {

		// Both names are checked, because a null algorithm would become part of the key and a null
		// provider would be passed to the lookup.
		if ((algorithm == null) || (provider == null)) {
			throw new NullPointerException();
		}

		Object impl = null;
		// Concatenate the services name, algorithm and key length using a
		// period (".") as a separator.
		StringBuilder sb = new StringBuilder(SERVICE_NAME);
		sb.append('.');
		sb.append(algorithm);
		sb.append('.');
		sb.append(keyLength);

		// The key format is the same as in initKeyPair, with the provider added to restrict which
		// implementation answers.
		impl = cryptoAccessorInstance.getAlgorithmImpl(
				sb.toString(), // service and algorithm
				// string
				provider);

		if (null == impl) {
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
		kp = (KeyPairInterfaceInternal) impl;
	}

	/**
	 * Create a new KeyPair object from the specified key set. This new object
	 * is used to mirror the key set specified by the parameters. Since the
	 * parameters are interfaces, the key values are not copied from the given
	 * parameters. They are only referenced by the KeyPair instance. Use the
	 * methods getPublic and getPrivate to access the key objects.
	 * 
	 * @param publicKey
	 *            the public key of this keypair
	 * @param privateKey
	 *            the private key of this keypair
	 * 
	 * 
	 * @throws CryptoException
	 *             with the following reason codes:
	 *             <p>
	 *             CryptoException.ILLEGAL_VALUE if either key is null.
	 *             <p>
	 *             CryptoException.NO_SUCH_ALGORITHM if the public key is
	 *             neither an RSA nor an EC over Fp public key.
	 */
	public KeyPair(PublicKey publicKey, PrivateKey privateKey)
			throws CryptoException {

		// Nulls are rejected with ILLEGAL_VALUE before getType is called, so the switch never
		// dereferences a null key.
		if (null == publicKey || null == privateKey) {
			CryptoException
					.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		// The pair kind is chosen only from the public key's type. Only EC over Fp and RSA public
		// keys are accepted; every other type throws. The private key's type is not checked here.
		switch (publicKey.getType()) {
		case KeyBuilder.TYPE_EC_FP_PUBLIC:
			kp = new ECKeyPair(publicKey, privateKey);
			break;
		case KeyBuilder.TYPE_RSA_PUBLIC:
			kp = new RSAKeyPair(publicKey, privateKey);
			break;
		default:
			CryptoException
					.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		}
	}

	/**
	 * Returns the KeyPair's PublicKey.
	 * 
	 * @return PublicKey instance of the KeyPair object.
	 * 
	 */
	public PublicKey getPublic() {
		return kp.getPublic();
	}

	/**
	 * Returns the KeyPair's PrivateKey.
	 * 
	 * @return PrivateKey instance of the KeyPair object.
	 * 
	 */
	public PrivateKey getPrivate() {
		return kp.getPrivate();
	}

}
