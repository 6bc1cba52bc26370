/*
 * Checks the javacard.security factories against the registered default provider. It compares
 * checksums and digests with standard check values and checks the range and seeding of random
 * data. It also covers key pair generation, EC key agreement and RSA signatures. For each refused
 * algorithm or argument it checks the CryptoException reason. Outputs are compared as hex strings
 * from hex, and reason turns an expected CryptoException into its reason code.
 */
package javacard.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import com.sun.javacard.crypto.DefaultCryptoProvider;

import lorvozo.spi.security.CryptoProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityApiTest {

    /**
     * The nine ASCII digits are the usual input for published CRC check values.
     */
    private static final byte[] DIGITS = "123456789".getBytes();

    @BeforeAll
    static void registerProvider() {
        String[] names = CryptoProvider.getProviders();
        // A DefaultCryptoProvider is constructed only when its class name is not already listed,
        // so a second one is not made when one is already there.
        if (names == null || !Arrays.asList(names).contains(DefaultCryptoProvider.class.getName())) {
            new DefaultCryptoProvider();
        }
    }

    /**
     * Returns uppercase hex of the first length bytes, two digits per byte with no separator. For
     * example, {0x90, 0x6E} gives "906E".
     */
    private static String hex(byte[] b, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(String.format("%02X", b[i]));
        }
        return s.toString();
    }

    /**
     * Runs r and returns the reason of the CryptoException it throws. The test fails if r throws
     * nothing or throws another type.
     */
    private static short reason(Runnable r) {
        return assertThrows(CryptoException.class, r::run).getReason();
    }

    @Test
    void crcChecksumsGiveTheStandardValuesInOneCallOrInParts() {
        byte[] out = new byte[4];
        String[] expected = { "906E", "CBF43926" };
        // Codes 1 and 2 give a 2-byte and a 4-byte checksum. The n from the one-call run is reused
        // to read the split run's result, which must be the same.
        for (byte alg = 1; alg <= 2; alg++) {
            Checksum crc = Checksum.getInstance(alg, false);
            short n = crc.doFinal(DIGITS, (short) 0, (short) 9, out, (short) 0);
            assertEquals(expected[alg - 1], hex(out, n));
            crc.update(DIGITS, (short) 0, (short) 4);
            crc.doFinal(DIGITS, (short) 4, (short) 5, out, (short) 0);
            assertEquals(expected[alg - 1], hex(out, n));
        }
        // init sets the checksum to go on from: the CRC32 of "1234" continued over "56789".
        Checksum crc = Checksum.getInstance("ISO3309_CRC32", false);
        crc.doFinal(DIGITS, (short) 0, (short) 4, out, (short) 0);
        // The 4-byte CRC32 of "1234" becomes the starting value for "56789".
        crc.init(out, (short) 0, (short) 4);
        crc.doFinal(DIGITS, (short) 4, (short) 5, out, (short) 0);
        assertEquals("CBF43926", hex(out, 4));
        // A 2-byte starting value is refused for CRC32.
        assertEquals(CryptoException.ILLEGAL_VALUE, reason(() -> crc.init(out, (short) 0, (short) 2)));
    }

    @Test
    void digestsGiveTheStandardValuesAndResetStartsOver() {
        byte[] abc = "abc".getBytes();
        byte[] out = new byte[32];
        byte[] algs = { MessageDigest.ALG_SHA, MessageDigest.ALG_MD5, MessageDigest.ALG_SHA_256 };
        String[] expected = { "A9993E364706816ABA3E25717850C26C9CD0D89D", "900150983CD24FB0D6963F7D28E17F72",
                "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD" };
        for (int i = 0; i < algs.length; i++) {
            MessageDigest md = MessageDigest.getInstance(algs[i], false);
            // reset discards these nine bytes, so only "abc" is hashed, fed as "a" and then "bc".
            md.update(DIGITS, (short) 0, (short) 9);
            md.reset();
            md.update(abc, (short) 0, (short) 1);
            short n = md.doFinal(abc, (short) 1, (short) 2, out, (short) 0);
            // The returned count equals getLength: 20, 16 and 32 bytes for SHA-1, MD5 and SHA-256.
            assertEquals(md.getLength(), n);
            assertEquals(expected[i], hex(out, n));
            assertEquals(algs[i], md.getAlgorithm());
        }
        assertEquals(MessageDigest.ALG_SHA_256,
                MessageDigest.getInitializedMessageDigestInstance("SHA_256", false).getAlgorithm());
    }

    @Test
    void randomDataFillsTheRequestedRange() {
        // Covers every code from ALG_PSEUDO_RANDOM to ALG_SECURE_RANDOM inclusive.
        for (byte alg = RandomData.ALG_PSEUDO_RANDOM; alg <= RandomData.ALG_SECURE_RANDOM; alg++) {
            RandomData random = RandomData.getInstance(alg);
            byte[] a = new byte[40];
            byte[] b = new byte[40];
            random.generateData(a, (short) 4, (short) 32);
            random.generateData(b, (short) 4, (short) 32);
            // Two calls on one generator give different bytes. The four bytes on each side of the
            // 32 written at offset 4 stay zero.
            assertFalse(Arrays.equals(a, b));
            assertArrayEquals(new byte[4], Arrays.copyOfRange(a, 0, 4));
            assertArrayEquals(new byte[4], Arrays.copyOfRange(a, 36, 40));
            // 30 + 11 = 41, which exceeds the 40-byte array.
            assertThrows(ArrayIndexOutOfBoundsException.class, () -> random.generateData(a, (short) 30, (short) 11));
        }
        // A seed given first fixes the pseudo random sequence.
        byte[][] out = new byte[2][16];
        for (byte[] o : out) {
            // Each run uses a fresh generator, seeded with the same nine digits before any output.
            RandomData pseudo = RandomData.getInstance(RandomData.ALG_PSEUDO_RANDOM);
            pseudo.setSeed(DIGITS, (short) 0, (short) 9);
            pseudo.generateData(o, (short) 0, (short) 16);
        }
        assertArrayEquals(out[0], out[1]);
    }

    @Test
    void keyPairsHaveTheLengthsAskedAndEcdhSecretsAgree() {
        KeyPair rsa = new KeyPair(KeyPair.ALG_RSA_CRT, (short) 512);
        rsa.genKeyPair();
        assertEquals(512, rsa.getPublic().getSize());
        assertEquals(KeyBuilder.TYPE_RSA_PUBLIC, rsa.getPublic().getType());
        assertEquals("RSA_CRT_PRIVATE", rsa.getPrivate().getTypeName());

        KeyPair a = new KeyPair(KeyPair.ALG_EC_FP, (short) 256);
        KeyPair b = new KeyPair("EC_FP", (short) 256);
        a.genKeyPair();
        b.genKeyPair();
        byte[] wa = new byte[65];
        byte[] wb = new byte[65];
        // An uncompressed point is 1 + 2 × 32 = 65 bytes on a 256-bit curve.
        assertEquals(65, ((ECPublicKey) a.getPublic()).getW(wa, (short) 0));
        ((ECPublicKey) b.getPublic()).getW(wb, (short) 0);
        // Each side combines its own private key with the other side's point, re-initialising the
        // same KeyAgreement between the two calls.
        for (byte alg = KeyAgreement.ALG_EC_SVDP_DH; alg <= KeyAgreement.ALG_EC_SVDP_DHC_PLAIN; alg++) {
            KeyAgreement ka = KeyAgreement.getInstance(alg, false);
            byte[] sa = new byte[32];
            byte[] sb = new byte[32];
            ka.init(a.getPrivate());
            short n = ka.generateSecret(wb, (short) 0, (short) 65, sa, (short) 0);
            ka.init(b.getPrivate());
            ka.generateSecret(wa, (short) 0, (short) 65, sb, (short) 0);
            // Codes up to ALG_EC_SVDP_DHC yield 20 bytes. The later codes yield 32, the size of
            // one 256-bit coordinate.
            assertEquals(alg <= KeyAgreement.ALG_EC_SVDP_DHC ? 20 : 32, n);
            assertArrayEquals(sa, sb);
        }

        // A pair of existing keys is regenerated in place.
        KeyPair again = new KeyPair(a.getPublic(), a.getPrivate());
        again.genKeyPair();
        assertSame(a.getPublic(), again.getPublic());
        byte[] w = new byte[65];
        ((ECPublicKey) a.getPublic()).getW(w, (short) 0);
        // The public key object is the same, but its point has changed.
        assertFalse(Arrays.equals(wa, w));
    }

    @Test
    void unknownAlgorithmsAndWrongArgumentsGiveTheirReasons() {
        short none = CryptoException.NO_SUCH_ALGORITHM;
        // Each of these is refused: a RIPEMD160 digest, a DSA pair, EC at 192 bits, RSA at 1000
        // bits, and a provider name that is not registered.
        assertEquals(none, reason(() -> MessageDigest.getInstance(MessageDigest.ALG_RIPEMD160, false)));
        assertEquals(none, reason(() -> new KeyPair(KeyPair.ALG_DSA, (short) 1024)));
        assertEquals(none, reason(() -> new KeyPair(KeyPair.ALG_EC_FP, (short) 192)));
        assertEquals(none, reason(() -> new KeyPair(KeyPair.ALG_RSA, (short) 1000)));
        assertEquals(none, reason(() -> RandomData.getInstance("PSEUDO_RANDOM", "no.such.Provider")));

        KeyPair ec = new KeyPair(KeyPair.ALG_EC_FP, (short) 256);
        KeyPair rsa = new KeyPair(KeyPair.ALG_RSA, (short) 512);
        KeyAgreement ka = KeyAgreement.getInstance(KeyAgreement.ALG_EC_SVDP_DH_PLAIN, false);
        byte[] w = new byte[65];
        // Before genKeyPair the keys hold no value, so init fails. The agreement is then left
        // uninitialised, and generateSecret reports INVALID_INIT.
        assertEquals(CryptoException.UNINITIALIZED_KEY, reason(() -> ka.init(ec.getPrivate())));
        assertEquals(CryptoException.INVALID_INIT, reason(() -> ka.generateSecret(w, (short) 0, (short) 65, w, (short) 0)));
        ec.genKeyPair();
        rsa.genKeyPair();
        // An EC agreement refuses an RSA key.
        assertEquals(CryptoException.ILLEGAL_VALUE, reason(() -> ka.init(rsa.getPrivate())));
        ka.init(ec.getPrivate());
        ((ECPublicKey) ec.getPublic()).getW(w, (short) 0);
        // Flipping one bit of the peer point makes it refused. A 33-byte length is refused as
        // well.
        w[10] ^= 1;
        assertEquals(CryptoException.ILLEGAL_VALUE, reason(() -> ka.generateSecret(w, (short) 0, (short) 65, w, (short) 0)));
        assertEquals(CryptoException.ILLEGAL_VALUE, reason(() -> ka.generateSecret(w, (short) 0, (short) 33, w, (short) 0)));
        // KeyPair refuses keys of different algorithms and a null public key.
        assertEquals(CryptoException.ILLEGAL_VALUE, reason(() -> new KeyPair(rsa.getPublic(), ec.getPrivate())));
        assertEquals(CryptoException.ILLEGAL_VALUE, reason(() -> new KeyPair(null, ec.getPrivate())));
    }

    @Test
    void byteCodeFactoriesRefuseWhatTheyDoNotMap() {
        short none = CryptoException.NO_SUCH_ALGORITHM;
        // MessageDigest refuses shared instances and the codes without a case, which names still reach.
        assertEquals(none, reason(() -> MessageDigest.getInstance(MessageDigest.ALG_SHA, true)));
        assertEquals(none, reason(() -> MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA, true)));
        assertEquals(none, reason(() -> MessageDigest.getInstance(MessageDigest.ALG_NULL, false)));
        assertEquals(none, reason(() -> MessageDigest.getInstance(MessageDigest.ALG_SHA_224, false)));
        // The same shared request made by name returns an instance.
        assertNotNull(MessageDigest.getInstance("SHA", true));
        // Codes 0 and 3 lie on either side of the two codes that work above and are refused. A
        // shared CRC16 is accepted.
        assertEquals(none, reason(() -> Checksum.getInstance((byte) 0, false)));
        assertEquals(none, reason(() -> Checksum.getInstance((byte) 3, false)));
        assertNotNull(Checksum.getInstance(Checksum.ALG_ISO3309_CRC16, true));
        // A null name throws NullPointerException rather than a CryptoException.
        assertThrows(NullPointerException.class, () -> Checksum.getInstance(null, false));
    }

    @Test
    void signaturesSignWithOneKeyAndVerifyWithItsMate() {
        byte[] text = "client apps authentication".getBytes();
        byte[] sig = new byte[128];
        KeyPair pair = new KeyPair(KeyPair.ALG_RSA, (short) 512);
        KeyPair other = new KeyPair(KeyPair.ALG_RSA, (short) 512);
        pair.genKeyPair();
        other.genKeyPair();
        // The signature is fetched from the provider by its prefixed name and cast to Signature.
        Signature s = (Signature) CryptoProvider.getAlgorithmImpl("signature.RSA_SHA_PKCS1", false);
        // Signing before init gives INVALID_INIT. A public key in MODE_SIGN gives ILLEGAL_VALUE,
        // and so does mode 3.
        assertEquals(CryptoException.INVALID_INIT, reason(() -> s.sign(text, (short) 0, (short) 26, sig, (short) 0)));
        assertEquals(CryptoException.ILLEGAL_VALUE, reason(() -> s.init(pair.getPublic(), Signature.MODE_SIGN)));
        assertEquals(CryptoException.ILLEGAL_VALUE, reason(() -> s.init(pair.getPrivate(), (byte) 3)));
        s.init(pair.getPrivate(), Signature.MODE_SIGN);
        // 26 is the byte length of text. A 512-bit RSA key gives a 64-byte signature.
        short n = s.sign(text, (short) 0, (short) 26, sig, (short) 0);
        assertEquals(64, n);
        s.init(pair.getPublic(), Signature.MODE_VERIFY);
        assertTrue(s.verify(text, (short) 0, (short) 26, sig, (short) 0, n));
        s.init(other.getPublic(), Signature.MODE_VERIFY);
        // The mate's public key verifies the signature, but another pair's public key does not.
        assertFalse(s.verify(text, (short) 0, (short) 26, sig, (short) 0, n));

    }
}
