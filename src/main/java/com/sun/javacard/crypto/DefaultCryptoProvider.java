package com.sun.javacard.crypto;

import java.util.Vector;

import javacard.security.Checksum;
import javacard.security.KeyAgreement;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.MessageDigest;
import javacard.security.RandomData;
import javacard.security.Signature;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.spi.security.CryptoProvider;

/**
 * The runtime's crypto provider, named by <code>crypto.provider.0</code> in
 * the configuration. Its algorithm names are the keys the
 * <code>javacard.security</code> classes look up ("&lt;service&gt;.&lt;NAME&gt;",
 * "keyPair.&lt;ALG&gt;.&lt;length&gt;"), and each look-up gets a new object that
 * hands the work on to the JDK. An algorithm the JDK can't do is not among
 * them.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class DefaultCryptoProvider extends CryptoProvider {

    private static final String[] CHECKSUMS = { "ISO3309_CRC16", "ISO3309_CRC32" };

    // Name, JDK name and MessageDigest code of each digest.
    private static final String[] DIGESTS = { "SHA", "MD5", "SHA_256", "SHA_384", "SHA_512" };
    private static final String[] DIGEST_JCA_NAMES = { "SHA-1", "MD5", "SHA-256", "SHA-384", "SHA-512" };
    private static final byte[] DIGEST_CODES = { MessageDigest.ALG_SHA, MessageDigest.ALG_MD5,
            MessageDigest.ALG_SHA_256, MessageDigest.ALG_SHA_384, MessageDigest.ALG_SHA_512 };

    private static final String[] RANDOMS = { "PSEUDO_RANDOM", "SECURE_RANDOM" };

    // The KeyAgreement code of each name is its index plus one.
    private static final String[] KEY_AGREEMENTS = { "EC_SVDP_DH_KDF", "EC_SVDP_DHC_KDF", "EC_SVDP_DH_PLAIN",
            "EC_SVDP_DHC_PLAIN" };

    private static final String[] SIGNATURES = { "RSA_SHA_PKCS1", "ECDSA_SHA" };
    private static final String[] SIGNATURE_JCA_NAMES = { "SHA1withRSA", "SHA1withECDSA" };

    private static final short[] RSA_LENGTHS = { 512, 736, 768, 896, 1024, 1280, 1536, 1984, 2048, 4096 };
    private static final short[] EC_FP_LENGTHS = { 256, 384, 521 };

    /**
     * Registers the provider under its class name.
     */
    public DefaultCryptoProvider() {
        super(DefaultCryptoProvider.class.getName(), algorithmNames());
    }

    private static String[] algorithmNames() {
        Vector<String> names = new Vector<String>();
        add(names, Checksum.SERVICE_NAME, CHECKSUMS);
        add(names, MessageDigest.SERVICE_NAME, DIGESTS);
        add(names, RandomData.SERVICE_NAME, RANDOMS);
        add(names, KeyAgreement.SERVICE_NAME, KEY_AGREEMENTS);
        add(names, "signature", SIGNATURES);
        for (short length : RSA_LENGTHS) {
            names.addElement(KeyPair.SERVICE_NAME + ".RSA." + length);
            names.addElement(KeyPair.SERVICE_NAME + ".RSA_CRT." + length);
        }
        for (short length : EC_FP_LENGTHS) {
            names.addElement(KeyPair.SERVICE_NAME + ".EC_FP." + length);
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    private static void add(Vector<String> names, String service, String[] algorithms) {
        for (String algorithm : algorithms) {
            names.addElement(service + "." + algorithm);
        }
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Creates a new implementation of one of the provider's algorithm names.
     *
     * @param algorithmName the look-up key, such as "messageDigest.SHA" or "keyPair.RSA.1024"
     * @param isAdapter not used: every implementation may be shared
     * @return the implementation, or null if the name is not one of the provider's
     */
    protected Object createAlgorithmImpl(String algorithmName, boolean isAdapter) {
        if (indexOf(getAlgorithmNames(), algorithmName) < 0) {
            return null;
        }
        int dot = algorithmName.indexOf('.');
        String service = algorithmName.substring(0, dot);
        String name = algorithmName.substring(dot + 1);
        if (service.equals(Checksum.SERVICE_NAME)) {
            return new ISO3309Checksum((byte) (indexOf(CHECKSUMS, name) + 1));
        }
        if (service.equals(MessageDigest.SERVICE_NAME)) {
            if (name.equals("SHA")) {
                return new SHAMessageDigest();
            }
            if (name.equals("SHA_256")) {
                return new SHA256MessageDigest();
            }
            int i = indexOf(DIGESTS, name);
            return new JCAMessageDigest(DIGEST_CODES[i], name, DIGEST_JCA_NAMES[i]);
        }
        if (service.equals(RandomData.SERVICE_NAME)) {
            return new UtilityRandomData((byte) (indexOf(RANDOMS, name) + 1));
        }
        if (service.equals(KeyAgreement.SERVICE_NAME)) {
            return new ECDHKeyAgreement((byte) (indexOf(KEY_AGREEMENTS, name) + 1), name);
        }
        if (service.equals("signature")) {
            return new JCASignature(SIGNATURE_JCA_NAMES[indexOf(SIGNATURES, name)]);
        }
        int lengthDot = name.lastIndexOf('.');
        String algorithm = name.substring(0, lengthDot);
        short length = Short.parseShort(name.substring(lengthDot + 1));
        if (algorithm.equals("EC_FP")) {
            return new ECKeyPair(length);
        }
        return new RSAKeyPair(algorithm.equals("RSA") ? KeyBuilder.TYPE_RSA_PRIVATE
                : KeyBuilder.TYPE_RSA_CRT_PRIVATE, length);
    }
}
