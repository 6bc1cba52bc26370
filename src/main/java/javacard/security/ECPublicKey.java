package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * An elliptic curve public key, whose point is what a key agreement sends to
 * the other party.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface ECPublicKey extends PublicKey {

    /**
     * Copies out the key's point, uncompressed: the byte 0x04, then x, then y,
     * each coordinate as long as the field.
     *
     * @param buffer the output buffer
     * @param offset the offset into the output buffer at which to begin
     * @return the byte length of the point
     * @throws CryptoException with the reason UNINITIALIZED_KEY if the point
     *             has not been generated yet
     */
    short getW(byte[] buffer, short offset) throws CryptoException;
}
