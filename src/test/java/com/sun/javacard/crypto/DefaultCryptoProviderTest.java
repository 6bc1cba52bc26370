/*
 * Checks that the default crypto provider maps string keys to fresh implementation objects, and
 * returns null for keys it does not serve. Keys have the form "kind.ALGORITHM", and key pairs add
 * a size segment as in "keyPair.RSA_CRT.2048". Registration happens once before all tests, and
 * every lookup then names this provider explicitly by its class name.
 */
package com.sun.javacard.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javacard.security.Checksum;
import javacard.security.KeyAgreement;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.RandomData;
import javacard.security.Signature;

import lorvozo.spi.security.CryptoProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DefaultCryptoProviderTest {

    private static final String NAME = DefaultCryptoProvider.class.getName();

    @BeforeAll
    static void registerProvider() {
        // The provider list may be null when nothing has been registered yet, so both null and
        // absence lead to registration.
        String[] names = CryptoProvider.getProviders();
        if (names == null || !Arrays.asList(names).contains(NAME)) {
            // Construction is relied on to register the provider, so the instance itself is not
            // kept; skipping it when the name is already listed avoids a second registration in
            // the same JVM.
            new DefaultCryptoProvider();
        }
    }

    private static Object impl(String key) {
        return CryptoProvider.getAlgorithmImpl(key, NAME, false);
    }

    @Test
    void eachKeyGetsANewImplementationOfItsAlgorithm() {
        assertEquals(Checksum.ALG_ISO3309_CRC32, ((Checksum) impl("checksum.ISO3309_CRC32")).getAlgorithm());
        MessageDigest md = (MessageDigest) impl("messageDigest.SHA_384");
        assertEquals(MessageDigest.ALG_SHA_384, md.getAlgorithm());
        assertEquals(MessageDigest.LENGTH_SHA_384, md.getLength());
        assertEquals(MessageDigest.ALG_SHA_512, ((MessageDigest) impl("messageDigest.SHA_512")).getAlgorithm());
        assertTrue(impl("messageDigest.SHA") instanceof SHAMessageDigest);
        // Two lookups of the same key must give two distinct objects, so callers never share state
        // through one implementation.
        assertNotSame(impl("messageDigest.MD5"), impl("messageDigest.MD5"));
        assertTrue(impl("randomData.SECURE_RANDOM") instanceof RandomData);
        KeyAgreement ka = (KeyAgreement) impl("keyAgreement.EC_SVDP_DHC_PLAIN");
        assertEquals(KeyAgreement.ALG_EC_SVDP_DHC_PLAIN, ka.getAlgorithm());
        assertEquals("EC_SVDP_DHC_PLAIN", ka.getAlgorithmName());
        // The last key segment is the key size: "RSA_CRT.2048" gives a CRT private key of 2048
        // bits, while "RSA.4096" gives a plain RSA private key.
        KeyPairInterfaceInternal crt = (KeyPairInterfaceInternal) impl("keyPair.RSA_CRT.2048");
        assertEquals(KeyBuilder.TYPE_RSA_CRT_PRIVATE, crt.getPrivate().getType());
        assertEquals(2048, crt.getPrivate().getSize());
        assertEquals(KeyBuilder.TYPE_RSA_PRIVATE, ((KeyPairInterfaceInternal) impl("keyPair.RSA.4096")).getPrivate().getType());
        assertEquals("EC_FP_PUBLIC", ((KeyPairInterfaceInternal) impl("keyPair.EC_FP.521")).getPublic().getTypeName());
        for (String s : new String[] { "RSA_SHA_PKCS1", "ECDSA_SHA" }) {
            assertTrue(impl("signature." + s) instanceof Signature, s);
        }
    }

    @Test
    void whatTheJdkCannotDoIsNotProvided() {
        // Each key must yield null, whether its algorithm is absent, its case is wrong ("sha"),
        // its size is not offered (EC 192, RSA 1000), or the kind alone is given ("checksum").
        for (String key : new String[] { "messageDigest.RIPEMD160", "messageDigest.sha", "keyPair.EC_FP.192",
                "keyPair.EC_F2M.163", "keyPair.RSA.1000", "keyPair.DSA.1024", "signature.HMAC_MD5",
                "checksum", "keyAgreement.EC_SVDP_DH" }) {
            assertNull(impl(key), key);
        }
        // Queried by the prefix "keyPair.EC_FP.", the registry lists this provider and no other.
        assertArrayEquals(new String[] { NAME }, CryptoProvider.getProviders("keyPair.EC_FP."));
        assertTrue(Arrays.asList(CryptoProvider.getAlgorithms()).contains("keyPair.RSA_CRT.1024"));
    }
}
