/*
 * Builds, serializes and parses one protocol block held in fields: an address byte, a control byte
 * (PCB), a length, up to 32 info bytes and an XOR check byte. The three set methods overwrite
 * every header field and then recompute the check byte, so a block is reusable. toByteArray writes
 * the fields out, and readBlock/readBlockInstance fill them from a buffer and reject it when
 * checkBlock fails. The remaining accessors decode the PCB into block type, sequence and chaining
 * flags.
 */
package com.sun.javacard.apduio;

public class T1Block {
	byte t1NAD;
	byte t1PCB;
	short t1LEN;
	/**
	 * Only the first t1LEN bytes are meaningful; getINFBytes hands out this array itself, so its
	 * contents change when the block is set or read again.
	 */
	byte t1INF[] = new byte[MAX_INF_SIZE];
	byte t1LRC;

	static final int MAX_INF_SIZE = 32;
	static final int BLOCK_OVERHEAD_SIZE = 4;

	public final static byte NULL_ADDRESS = 0x0;
	public final static byte S_RESYNC_REQ = (byte) 0xc0;
	public final static byte S_RESYNC_RES = (byte) 0xe0;
	public final static byte S_IFS_REQ = (byte) 0xc1;
	public final static byte S_IFS_RES = (byte) 0xe1;
	public final static byte S_ABORT_REQ = (byte) 0xc2;
	public final static byte S_ABORT_RES = (byte) 0xe2;
	public final static byte S_WTX_REQ = (byte) 0xc3;
	public final static byte S_WTX_RES = (byte) 0xe3;

	public final static byte TYPE_IBLOCK = 0x00;
	public final static byte TYPE_RBLOCK = (byte) 0x80;
	public final static byte TYPE_SBLOCK = (byte) 0xc0;

	public final static byte SEQUENCE_MASK = (byte) 0x40;
	public final static byte CHAINING_MASK = (byte) 0x20;
	public final static byte BLOCK_MASK = (byte) 0xc0;
	public final static byte IBLOCK_MASK = (byte) 0x80;
	public final static byte RECV_MASK = (byte) 0x10;
	public final static byte PARITY_MASK = (byte) 0x01;
	public final static byte ERROR_MASK = (byte) 0x02;

	public final static byte CARD_ADDR = 0x2;
	public final static byte HOST_ADDR = 0x1;

	public final static int OFFSET_NAD = 0;
	public final static int OFFSET_PCB = 1;
	public final static int OFFSET_LEN = 2;
	public final static int OFFSET_INF = 3;

	/**
	 * Default constructor
	 */
	public T1Block() {
	}

	public void setIBlock(byte src, byte dst, boolean seqFlag,
			boolean lastBlock, byte infbuf[], int len) throws T1Exception {
		setIBlock(src, dst, seqFlag, lastBlock, infbuf, 0, len);
	}

	public void setIBlock(byte src, byte dst, boolean seqFlag,
			boolean lastBlock, byte infbuf[], int offset, int len)
			throws T1Exception {
		// Accepted lengths are 0 to 32 inclusive.
		if (len > MAX_INF_SIZE || len < 0) {
			throw new T1Exception(T1Exception.T1_WRONG_LENGTH);
		}

		// Destination goes in the high nibble and source in the low one, e.g. dst CARD_ADDR (2)
		// and src HOST_ADDR (1) give 0x21.
		t1NAD = (byte) ((dst << 4) | src);
		t1PCB = (TYPE_IBLOCK);
		if (seqFlag) {
			t1PCB |= SEQUENCE_MASK;
		}
		if (!lastBlock) {
			t1PCB |= CHAINING_MASK;
		}
		t1LEN = (short) len;

		// A copy that runs past the end of infbuf is reported as T1_WRONG_LENGTH; with len 0
		// nothing is copied, so infbuf is not touched.
		try {
			if (len > 0) {
				System.arraycopy(infbuf, offset, t1INF, 0, len);
			}
		} catch (Exception ex) {
			throw new T1Exception(T1Exception.T1_WRONG_LENGTH);
		}

		t1LRC = computeLRC();
	}

	public void setRBlock(byte src, byte dst, boolean seqFlag)
			throws T1Exception {
		t1NAD = (byte) ((dst << 4) | src);
		t1PCB = TYPE_RBLOCK;
		if (seqFlag) {
			t1PCB |= RECV_MASK;
		}
		t1LEN = 0;
		t1LRC = computeLRC();
	}

	public void setSBlock(byte src, byte dst, int ctrlType, int infData)
			throws T1Exception {
		t1NAD = (byte) ((dst << 4) | src);
		t1PCB = TYPE_SBLOCK;
		// Every S constant already contains 0xc0, so the PCB ends up equal to ctrlType. The switch
		// compares against the byte constants widened to int, e.g. S_IFS_REQ is -63, so callers
		// should pass those constants. On the default case NAD and PCB are already overwritten.
		t1PCB |= ctrlType;

		switch (ctrlType) {
		case S_RESYNC_RES:
		case S_ABORT_RES:
		case S_RESYNC_REQ:
		case S_ABORT_REQ:
			t1LEN = 0;
			break;

		case S_IFS_REQ:
		case S_IFS_RES:
		case S_WTX_REQ:
		case S_WTX_RES:
			t1LEN = 1;
			t1INF[0] = (byte) infData;
			break;

		default:
			throw new T1Exception(T1Exception.T1_FUNCTION_NOT_SUPPORTED);
		}

		t1LRC = computeLRC();
	}

	/**
	 * XOR of NAD, PCB, the low byte of LEN and each info byte, e.g. NAD 0x21, PCB 0x00, LEN 0
	 * gives 0x21.
	 */
	byte computeLRC() {
		byte lrcVal = 0;
		lrcVal ^= t1NAD;
		lrcVal ^= t1PCB;
		lrcVal ^= (byte) t1LEN;
		for (int i = 0; i < t1LEN; i++) {
			lrcVal ^= t1INF[i];
		}
		return lrcVal;
	}

	public byte[] toByteArray() {
		// The layout is NAD, PCB, LEN, INF, then LRC, so LEN 2 gives 6 bytes with the LRC at index
		// 5.
		byte[] blockData = new byte[t1LEN + BLOCK_OVERHEAD_SIZE];
		blockData[OFFSET_NAD] = t1NAD;
		blockData[OFFSET_PCB] = t1PCB;
		blockData[OFFSET_LEN] = (byte) t1LEN;
		System.arraycopy(t1INF, 0, blockData, OFFSET_INF, t1LEN);
		blockData[OFFSET_INF + t1LEN] = t1LRC;
		return blockData;
	}

	public static T1Block readBlock(byte buffer[], int offset, int len)
			throws T1Exception {
		T1Block newBlock = new T1Block();
		newBlock.readBlockInstance(buffer, offset, len);
		if (!newBlock.checkBlock()) {
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		}
		return newBlock;
	}

	public void readBlockInstance(byte buffer[], int offset, int len)
			throws T1Exception {

		// len must be the whole block size, so a 7-byte block needs LEN 3.
		if ((buffer[offset + OFFSET_LEN] & 0xff) != len - BLOCK_OVERHEAD_SIZE) {
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		}

		t1NAD = buffer[offset + OFFSET_NAD];
		t1PCB = buffer[offset + OFFSET_PCB];
		// A LEN above 32 overflows t1INF, and one above 0x7f becomes negative here; either makes
		// the copy throw, which is reported as T1_BLOCK_IO_ERROR.
		t1LEN = buffer[offset + OFFSET_LEN];
		try {
			System.arraycopy(buffer, offset + OFFSET_INF, t1INF, 0, t1LEN);
			t1LRC = buffer[offset + OFFSET_INF + t1LEN];
		} catch (Exception ex) {
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		}
		if (!checkBlock()) {
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		}
	}

	public boolean checkBlock() {
		return checkBlock(this);
	}

	public static boolean checkBlock(T1Block theBlock) {
		byte lrcVal = 0;
		lrcVal ^= theBlock.t1NAD;
		lrcVal ^= theBlock.t1PCB;
		lrcVal ^= (byte) (theBlock.t1LEN & 0xff);
		for (int i = 0; i < theBlock.t1LEN; i++) {
			lrcVal ^= theBlock.t1INF[i];
		}
		// Folding the stored LRC into the XOR of the other bytes leaves 0 exactly when they match.
		lrcVal ^= theBlock.t1LRC;
		if (lrcVal == 0) {
			return true;
		} else {
			return false;
		}
	}

	public byte getBlockType() {
		byte blockType;
		blockType = (byte) (t1PCB & BLOCK_MASK);
		// an I-block with the sequence bit set is still an I-block
		if (blockType == SEQUENCE_MASK) {
			// PCB 0x60 masks to 0x40, and 0x40 & 0x80 is 0x00; getBlockType therefore returns only
			// 0x00, 0x80 or 0xc0.
			blockType &= IBLOCK_MASK;
		}
		return blockType;
	}

	public byte[] getINFBytes() {
		return t1INF;
	}

	public int getIntINF() {
		return (t1INF[0] & 0xff);
	}

	public int getLEN() {
		return (t1LEN & 0xff);
	}

	/**
	 * Only I-blocks can chain; a set 0x20 bit means more blocks follow.
	 */
	public boolean isLastBlock() {
		byte chainingBit;
		byte type = getBlockType();
		if (type != TYPE_IBLOCK) {
			return true;
		}
		chainingBit = (byte) (t1PCB & CHAINING_MASK);
		if (chainingBit == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * I-blocks report bit 0x40 and R-blocks report bit 0x10; S-blocks always give false.
	 */
	public boolean getSequence() {
		byte value;
		byte type = getBlockType();
		switch (type) {
		case TYPE_IBLOCK:
			value = (byte) (t1PCB & SEQUENCE_MASK);
			if (value != 0) {
				return true;
			} else {
				return false;
			}
		case TYPE_RBLOCK:
			value = (byte) (t1PCB & RECV_MASK);
			if (value != 0) {
				return true;
			} else {
				return false;
			}
		default:
			return false;
		}
	}

	/**
	 * Returns the full PCB so it can be compared with the S_* constants, or -1 for other block
	 * types.
	 */
	public byte getSBlockType() {
		byte type = getBlockType();
		if (type != TYPE_SBLOCK) {
			return -1;
		}
		return t1PCB;
	}

	private String getIBlockStr() {
		boolean lb = isLastBlock();
		boolean sq = getSequence();
		String strOut = "I(";
		// The chaining flag is printed first, so "I(1, 0)" means more blocks follow with sequence
		// 0.
		if (lb) {
			strOut += "0, ";
		} else {
			strOut += "1, ";
		}
		if (sq) {
			strOut += "1)";
		} else {
			strOut += "0)";
		}
		return strOut;
	}

	private String getRBlockStr() {
		boolean sq = getSequence();
		String strOut = "R(";
		if (sq) {
			strOut += "1)";
		} else {
			strOut += "0)";
		}
		return strOut;
	}

	private String getSBlockStr() {
		String strOut = "S(";
		// The mask is 0xe3, so PCB 0xe1 gives "S(IFS_RES)", and an unmatched value prints "S()".
		byte st = (byte) (t1PCB & (BLOCK_MASK | CHAINING_MASK | PARITY_MASK | ERROR_MASK));
		switch (st) {
		case S_RESYNC_REQ:
			strOut += "RESYNC_REQ";
			break;

		case S_IFS_REQ:
			strOut += "IFS_REQ";
			break;

		case S_ABORT_REQ:
			strOut += "ABORT_REQ";
			break;

		case S_WTX_REQ:
			strOut += "WTX_REQ";
			break;

		case S_RESYNC_RES:
			strOut += "RESYNC_RES";
			break;

		case S_IFS_RES:
			strOut += "IFS_RES";
			break;

		case S_ABORT_RES:
			strOut += "ABORT_RES";
			break;

		case S_WTX_RES:
			strOut += "WTX_RES";
			break;

		default:
			break;
		}
		strOut += ")";
		return strOut;
	}

	public String toString() {
		String retStr = "";

		switch (getBlockType()) {
		case TYPE_RBLOCK:
			retStr = getRBlockStr();
			break;

		case TYPE_SBLOCK:
			retStr = getSBlockStr();
			break;

		case TYPE_IBLOCK:
			retStr = getIBlockStr();
			break;
		}

		// Values are unpadded hex, e.g. "I(0, 0): NAD:21 LEN:3".
		retStr += ": NAD:" + Integer.toHexString(t1NAD & 0xff) + " LEN:"
				+ Integer.toHexString(t1LEN & 0xff);
		return retStr;
	}
}
