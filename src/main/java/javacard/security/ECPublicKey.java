package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The ECPublicKey interface is used to read the public point of an elliptic
 * curve public key, the value a key agreement sends to the other party.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface ECPublicKey extends PublicKey {

    /**
     * Returns the point of the curve comprising the public key in plain text
     * form, uncompressed: the byte 0x04 followed by the x and the y
     * coordinates, each as long as the field.
     *
     * @param buffer the output buffer
     * @param offset the offset into the output buffer at which to begin
     * @return the byte length of the point
     * @throws CryptoException with the reason UNINITIALIZED_KEY if the point
     *             has not been generated yet
     */
    short getW(byte[] buffer, short offset) throws CryptoException;
}
