package com.sun.javacard.crypto;

import javacard.security.Checksum;
import javacard.security.CryptoException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The ISO 3309 CRCs: the 16-bit CRC (polynomial x^16+x^12+x^5+1) and the
 * 32-bit CRC (the polynomial of java.util.zip.CRC32), both reflected, with
 * the register preset to all ones and the result complemented. The initial
 * checksum value is 0, which gives the standard values ("123456789" gives
 * 0x906E and 0xCBF43926); <code>init</code> sets another, so that a
 * checksum can go on from an earlier one. The checksum is written most
 * significant byte first.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ISO3309Checksum extends Checksum {

    private final byte algorithm;
    private final int polynomial;
    private final int mask;
    private int initial;
    private int register;

    /**
     * @param algorithm Checksum.ALG_ISO3309_CRC16 or ALG_ISO3309_CRC32
     */
    public ISO3309Checksum(byte algorithm) {
        this.algorithm = algorithm;
        if (algorithm == ALG_ISO3309_CRC16) {
            polynomial = 0x8408;
            mask = 0xFFFF;
        } else {
            polynomial = 0xEDB88320;
            mask = 0xFFFFFFFF;
        }
        register = ~initial & mask;
    }

    private short length() {
        return (short) (algorithm == ALG_ISO3309_CRC16 ? 2 : 4);
    }

    public void init(byte[] poly, short offset, short length) throws CryptoException {
        if (length != length()) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (poly[offset + i] & 0xFF);
        }
        initial = value;
        register = ~initial & mask;
    }

    public byte getAlgorithm() {
        return algorithm;
    }

    public String getAlgorithmName() {
        return algorithm == ALG_ISO3309_CRC16 ? "ISO3309_CRC16" : "ISO3309_CRC32";
    }

    public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) {
        update(inBuff, inOffset, inLength);
        int crc = ~register & mask;
        short length = length();
        for (int i = 0; i < length; i++) {
            outBuff[outOffset + i] = (byte) (crc >>> (8 * (length - 1 - i)));
        }
        register = ~initial & mask;
        return length;
    }

    public void update(byte[] inBuff, short inOffset, short inLength) {
        int crc = register;
        for (int i = inOffset; i < inOffset + inLength; i++) {
            crc ^= inBuff[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ polynomial : crc >>> 1;
            }
        }
        register = crc;
    }
}
