package lorvozo.biometry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.servlet.http.HttpDigestAuthentication;

/**
 * Builds the owner templates of the biometric types the card supports. The only
 * type supported is the password (type 31): its template holds the password
 * bytes, matches a candidate equal to them, and also checks HTTP digest
 * responses computed from them.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class BioBuilder {

    /**
     * The biometric type of a password.
     */
    private static final byte PASSWORD = 31;

    private BioBuilder() {
    }

    /**
     * Creates an empty owner template of the given type.
     *
     * @param bioType
     *            the biometric type
     * @param tryLimit
     *            the number of failed matches allowed in a row
     * @return the template, not yet enrolled
     * @throws BioException
     *             with reason <code>NO_SUCH_BIO_TEMPLATE</code> if the type is not
     *             supported
     */
    public static OwnerBioTemplate buildBioTemplate(byte bioType, byte tryLimit) throws BioException {
        if (bioType != PASSWORD) {
            throw new BioException(BioException.NO_SUCH_BIO_TEMPLATE);
        }
        return new PasswordTemplate(tryLimit);
    }

    /**
     * A password template. A match needs the candidate to equal the password byte
     * for byte, and completes in one call, so {@link #match} checks the same way
     * {@link #initMatch} does.
     */
    @TransactionType(TransactionTypeValue.SUPPORTS)
    private static final class PasswordTemplate implements OwnerBioTemplate, HttpDigestAuthentication {

        private static final short MATCH_SCORE = 32767;
        private static final short NO_MATCH_SCORE = 0;
        private static final byte[] VERSION = { 1, 0 };
        private static final char[] HEX = "0123456789abcdef".toCharArray();

        private final byte tryLimit;
        private byte triesRemaining;
        private byte[] enrolling;
        private byte[] password;
        private boolean validated;

        PasswordTemplate(byte tryLimit) {
            this.tryLimit = tryLimit;
        }

        public synchronized void init(byte[] bArray, short offset, short length) {
            byte[] data = new byte[length];
            System.arraycopy(bArray, offset, data, 0, length);
            enrolling = data;
            password = null;
            validated = false;
        }

        public synchronized void doFinal() throws BioException {
            if (enrolling == null) {
                throw new BioException(BioException.ILLEGAL_USE);
            }
            password = enrolling;
            enrolling = null;
            triesRemaining = tryLimit;
        }

        public synchronized boolean isInitialized() {
            return password != null;
        }

        public synchronized boolean isValidated() {
            return validated;
        }

        public synchronized void reset() {
            validated = false;
        }

        public synchronized byte getTriesRemaining() {
            return triesRemaining;
        }

        public byte getBioType() {
            return PASSWORD;
        }

        public short getVersion(byte[] dest, short offset) {
            System.arraycopy(VERSION, 0, dest, offset, VERSION.length);
            return (short) VERSION.length;
        }

        public synchronized short getPublicTemplateData(short publicOffset, byte[] dest, short destOffset,
                short length) throws BioException {
            // A password has no public part.
            checkEnrolled();
            return 0;
        }

        public synchronized short initMatch(byte[] candidate, short offset, short length) throws BioException {
            checkEnrolled();
            boolean equal = length == password.length;
            for (int i = 0; equal && i < length; i++) {
                equal = candidate[offset + i] == password[i];
            }
            return record(equal) ? MATCH_SCORE : NO_MATCH_SCORE;
        }

        public short match(byte[] candidate, short offset, short length) throws BioException {
            return initMatch(candidate, offset, length);
        }

        /**
         * Computes the expected response as RFC 2617 defines it, with the
         * password as the secret, and counts the check as a match attempt.
         */
        public synchronized boolean check(String username, String realm, String method, String uri,
                String nonce, String nc, String cnonce, String qop, String response) {
            checkEnrolled();
            String ha1 = md5Hex(username + ":" + realm + ":", password);
            String ha2 = md5Hex(method + ":" + uri, null);
            String expected;
            if (qop == null) {
                expected = md5Hex(ha1 + ":" + nonce + ":" + ha2, null);
            } else {
                expected = md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2, null);
            }
            return record(expected.equals(response));
        }

        private void checkEnrolled() {
            if (password == null) {
                throw new BioException(BioException.NO_TEMPLATES_ENROLLED);
            }
        }

        /**
         * Applies the outcome of an attempt: no attempt succeeds once the tries
         * are used up.
         */
        private boolean record(boolean matched) {
            if (triesRemaining <= 0) {
                validated = false;
                return false;
            }
            validated = matched;
            if (matched) {
                triesRemaining = tryLimit;
            } else {
                triesRemaining--;
            }
            return matched;
        }

        private static String md5Hex(String text, byte[] tail) {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new SecurityException(e.getMessage());
            }
            md.update(text.getBytes());
            if (tail != null) {
                md.update(tail);
            }
            byte[] digest = md.digest();
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                hex[2 * i] = HEX[(digest[i] >> 4) & 0x0F];
                hex[2 * i + 1] = HEX[digest[i] & 0x0F];
            }
            return new String(hex);
        }
    }
}
