/*
 * Runs the card side of the ISO 7816-3 T=1 block protocol over a pair of streams, with CadT1
 * carrying the blocks. Outgoing data goes through t1SndBlockRcvAck, which sends chained I-blocks
 * and acts on each R-, S- or I-block reply. Incoming data goes through t1RcvBlock, which pulls the
 * next fresh I-block into nextIBlock; placeDataInBuffer then hands out its INF bytes in pieces.
 * Both directions share the sequence bits numSeq, numSeqTx and numSeqRcv and the two reused blocks
 * blockOutgoing and blockIncoming, so each exchange overwrites the one before. Stream failures
 * reach the caller as T1Exception after listeners get a power-down event.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ServerT1Protocol  {
    CadT1 cad;
    private Vector<CadServerListener> listeners =
	new Vector<CadServerListener> ();
    /**
     * Sequence bit for the next outgoing I-block; it is toggled after every exchange and toggled
     * back when a block has to be resent.
     */
    protected boolean numSeq = false;
    /**
     * Sequence bit of the I-block sent last; R-block replies are checked against it to tell an
     * acknowledgement from a resend request.
     */
    protected boolean numSeqTx = true;
    /**
     * Sequence bit of the I-block accepted last; an incoming I-block with the same bit is a repeat
     * and is not taken as new data.
     */
    protected boolean numSeqRcv = true;
    /**
     * Received I-block whose INF bytes are still being handed out, or null when none is pending.
     * It points at blockIncoming itself, so the next exchange changes its content.
     */
    protected T1Block nextIBlock = null;
    /**
     * Count of INF bytes of nextIBlock already handed out to callers.
     */
    protected int nextBlockDataOffset = 0;
    protected T1Block blockOutgoing;
    protected T1Block blockIncoming;
    /**
     * Becomes true once the whole of an I-block without the chaining bit has been delivered, and
     * after an abort; t1LastBlockReceived reports it.
     */
    protected boolean lastBlockFlag = false;
    int sizeINF;
    private int sizeIFSD;
    private int sizeIFSC;
    /**
     * True only until the first t1RcvBlock call has listened for an unsolicited block; later
     * receives are driven by sending R-blocks.
     */
    private boolean recvFirstBlock = true;
    private static final int T1SERVER_STATE_CLOSED = 0;
    private static final int T1SERVER_STATE_OPEN = 1;
    private static final int T1SERVER_STATE_ACTIVE = 2;
    private int serverState = T1SERVER_STATE_CLOSED;

    public ServerT1Protocol(InputStream in, OutputStream out) {
        cad = new CadT1(in,out);
        // IFSC and IFSD stay fixed at 32, because t1ReplySBlock rejects IFS requests and no
        // negotiation happens.
        sizeIFSC = 32;
        sizeIFSD = 32;
        blockOutgoing = new T1Block();
        blockIncoming = new T1Block();
    }

    public void addCadServerListener(CadServerListener l) {
	listeners.addElement(l);
    }

    public void removeCadServerListener(CadServerListener l) {
	listeners.removeElement(l);
    }

    private void notifyPowerDown() {
	for(int i = 0; i < listeners.size(); i++) {
	    listeners.elementAt(i).
		powerDown(new CadEvent(this));
	}
    }
    /**
     * A reader whose stream failed has gone: the listeners hear of it as of a power-down, so that
     * they take the next reader as a new session.
     */
    private T1Exception readerLost() {
	// Listeners get the power-down before the exception is built, so they react before the caller
	// sees the error.
	notifyPowerDown();
	return new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
    }
    /**
     * Copies the unread INF bytes of nextIBlock into bufferINF at offset, at most buffSize -
     * offset of them, and puts the count in LEN[0]. Example: LEN 50, offset 10, buffSize 32 copies
     * 22 bytes and leaves nextBlockDataOffset at 22 for the next call. A null bufferINF only
     * counts, and then the block stays pending even when fully counted.
     */
    private void placeDataInBuffer(byte[] bufferINF, short[] LEN,
				   short offset, short buffSize) {
	boolean discardingData  = bufferINF == null; 
	byte[] data = nextIBlock.getINFBytes();
	int dataLen = nextIBlock.getLEN() - nextBlockDataOffset;

	if(dataLen + offset > buffSize) {
	    int maxSize = buffSize - offset;
	    if(!discardingData) {
		System.arraycopy(data, nextBlockDataOffset,
				 bufferINF, offset,
				 maxSize);
	    }
	    LEN[0] = (short) maxSize;
	    nextBlockDataOffset += maxSize;
	    // Bytes of this block remain, so the last-block flag cannot be set yet.
	    lastBlockFlag = false;
	} else {
	    if(!discardingData) {
		System.arraycopy(data, nextBlockDataOffset,
				 bufferINF, offset,
				 dataLen);

	    } 
	    LEN[0] = (short) dataLen;

	    // Only once the whole block is delivered does the flag mirror the block's chaining bit.
	    if(nextIBlock.isLastBlock()) {
		lastBlockFlag = true;
	    } else {
		lastBlockFlag = false;
	    }

	    if(!discardingData) {
		nextIBlock = null;
		nextBlockDataOffset = 0;
	    }
	}
    }
    /**
     * Answers the S-block in blockIncoming and returns 0 whenever it returns. Only an abort
     * request is handled: it replies with an abort response and repeats that until the reader
     * sends a fresh I-block, which becomes nextIBlock. The caller learns through retransmit[0]
     * whether to keep looping. All other S-block types throw.
     */
    private short t1ReplySBlock(boolean[] retransmit)
	throws T1Exception, IOException {
	boolean sbRetransmit;
	byte sbType = blockIncoming.getSBlockType();
	switch(sbType) {
	case T1Block.S_RESYNC_REQ:
	case T1Block.S_IFS_REQ:
	    throw new T1Exception(T1Exception.T1_FUNCTION_NOT_SUPPORTED);

	case T1Block.S_ABORT_REQ:
            sbRetransmit = true;
            while(sbRetransmit) {
                blockOutgoing.setSBlock((byte) 0,(byte) 0,
                                         T1Block.S_ABORT_RES, 0);
                boolean result = cad.exchangeBlock(
                                            blockOutgoing,
                                            blockIncoming);
                if(!result) {
                    notifyPowerDown();
                }
                // block types: 0 = I-block, -128 = R-block, -64 = S-block
                int incomingBlockType = blockIncoming.getBlockType();
                // A new I-block, whose bit differs from numSeqRcv, ends the abort; a repeated one
                // is an error.
                if(incomingBlockType == T1Block.TYPE_IBLOCK) {
                    boolean seqBlock = blockIncoming.getSequence();
                    if(seqBlock != numSeqRcv) {
                        numSeqRcv = seqBlock;
                        nextIBlock = blockIncoming;
                        nextBlockDataOffset = 0;
                        retransmit[0] = false;
                        return 0;
                    } else {
                        throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
                    }
                } else if(incomingBlockType == T1Block.TYPE_RBLOCK) {
                    boolean seqBlock = blockIncoming.getSequence();
                    if(seqBlock == numSeqTx) {
                        throw new T1Exception(T1Exception.T1_PROTOCOL_VIOLATION);
                    }
                    retransmit[0] = true;
                } else {
                    throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
                }
            }
	    break;

	case T1Block.S_WTX_REQ:
	    throw new T1Exception(T1Exception.T1_PROTOCOL_VIOLATION);

	default:
	    throw new T1Exception(T1Exception.T1_PROTOCOL_VIOLATION);
	}
        return 0;
    }
    /**
     * Sends dataLength bytes of buffer from dataOffset as one I-block, with the chaining bit set
     * unless isLastBlock, and loops until the reply settles it. Returns 0 when done and
     * POWER_DOWN_MESSAGE if the exchange reports failure.
     */
    public short t1SndBlockRcvAck(byte[] buffer,
					    int   dataOffset,
					    int   dataLength,
					    boolean isLastBlock)
	throws T1Exception {
	try {
	    boolean retransmit = true;
	    while(retransmit) {
		blockOutgoing.setIBlock((byte) 0, (byte) 0,
					numSeq, isLastBlock,
					buffer, dataOffset,
					dataLength); 
		boolean result = cad.exchangeBlock(blockOutgoing,
						   blockIncoming);
		if(!result) {
		    notifyPowerDown();
		    return APDUConnection.POWER_DOWN_MESSAGE;
		}

		// Trace from the start: the block is sent with bit false, numSeqTx becomes false and
		// numSeq true. A resend request flips numSeq back, so the copy goes out with false again.
		numSeqTx = numSeq;
		numSeq = !numSeq;

		int incomingBlockType = blockIncoming.getBlockType();
		switch(incomingBlockType) {
		case T1Block.TYPE_RBLOCK:
		    boolean seqBlock = blockIncoming.getSequence();
		    // For the last block the awaited reply is an I-block; an R-block is accepted only as a
		    // resend request, with its bit equal to numSeqTx.
		    if(isLastBlock) {
			if (seqBlock != numSeqTx) {
			    throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
			}
			numSeq = !numSeq;
			retransmit = true;
		    } else {
			// For a chained block, an R-block naming the other bit acknowledges it and ends the
			// loop, so the caller can send the next piece.
			if(seqBlock != numSeqTx) {
			    retransmit = false;
			} else {
			    numSeq = !numSeq;
			    retransmit = true;
			}
		    }
		    continue;

		case T1Block.TYPE_SBLOCK:
        // reply to the S-block
        boolean[] bRetransmit = new boolean[1];
        bRetransmit[0] = retransmit;
		short sresult = t1ReplySBlock(bRetransmit);
        retransmit = bRetransmit[0];
		if(sresult != 0) {
		    return sresult;
		}
		break;

		case T1Block.TYPE_IBLOCK:
		    // The reader may answer with data only after the last block of a chain.
		    if(!isLastBlock) {
			throw new T1Exception(T1Exception.T1_PROTOCOL_VIOLATION);
		    }

		    seqBlock = blockIncoming.getSequence();
		    if(seqBlock != numSeqRcv) {
			numSeqRcv = seqBlock;
			nextIBlock = blockIncoming;
			nextBlockDataOffset = 0;
			retransmit = false;
			// The new response block has not been read yet, so the last-block flag is cleared
			// until t1RcvBlock delivers it.
			lastBlockFlag = false;
		    } else {
			numSeq = !numSeq;
			retransmit = true;
		    }

		    continue;  

		default:
		    throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		}		
	    }
	    return 0;
	} catch (IOException ie) {
	    throw readerLost();
	}
    }    

    /**
     * Delivers up to buffSize - offset bytes of the next incoming data into bufferINF, with the
     * count in LEN[0], and returns 0. Bytes left from a pending block are served first, with no
     * I/O. Otherwise the first call only listens, and later calls send R-blocks until a new
     * I-block arrives.
     */
    public short t1RcvBlock(byte[] bufferINF, short[] LEN,
				      short offset, short buffSize)
	throws T1Exception {
	boolean retransmit = true;
	
	try {
	    if (nextIBlock != null) {
		placeDataInBuffer (bufferINF, LEN, offset, buffSize);
		return 0;
	    }
	    while(retransmit) {
		if(recvFirstBlock) {
		    boolean result =	cad.receiveBlock (blockIncoming);
		    if(!result) {
			notifyPowerDown();
		    }
		    recvFirstBlock = false;
		    int inBlockType = blockIncoming.getBlockType();
		    switch(inBlockType) {
		    case T1Block.TYPE_IBLOCK:
			boolean seqBlock = blockIncoming.getSequence();
			if(seqBlock != numSeqRcv) {
			    numSeqRcv = seqBlock;
			    nextIBlock = blockIncoming;
			    nextBlockDataOffset = 0;
			    retransmit = false;
			} else {
			    retransmit = true;
			}
			continue;
			
		    case T1Block.TYPE_SBLOCK:
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
			
		    case T1Block.TYPE_RBLOCK:
                    // the first block must be an I-block
                    throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);

		    default:
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		    }
		}
		// The R-block names the bit expected next, the opposite of the last accepted one, which
		// asks for the next I-block or for a repeat of a lost one.
		blockOutgoing.setRBlock((byte) 0, (byte) 0,
					!numSeqRcv);
		boolean result = cad.exchangeBlock(blockOutgoing,
						   blockIncoming);
		if(!result) {
		    notifyPowerDown();
		}
		
		int inBlockType = blockIncoming.getBlockType();
		switch(inBlockType) {
		case T1Block.TYPE_IBLOCK:
		    boolean seqBlock = blockIncoming.getSequence();
		    if(seqBlock != numSeqRcv) {
			numSeqRcv = seqBlock;
			nextIBlock = blockIncoming;
			nextBlockDataOffset = 0;
			retransmit = false;
		    } else {
			retransmit = true;
		    }
		    continue;
		    
		case T1Block.TYPE_RBLOCK:
		    // An R-block from the reader is answered by sending the request again.
		    retransmit = true;
		    continue;
		    
		case T1Block.TYPE_SBLOCK:
            // reply to the S-block
            boolean[] bRetransmit = new boolean[1];
            bRetransmit[0] = retransmit;
            short sresult = t1ReplySBlock(bRetransmit);
            retransmit = bRetransmit[0];
            if(sresult != 0) {
                return sresult;
            }
            break;				

		default:
		    throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		}		
	    }
	    placeDataInBuffer(bufferINF, LEN, offset, buffSize);
	} catch (IOException ei) {
	    throw readerLost();
	}
	return 0;

    }

    /**
     * Sends an abort request until the reader returns the abort response, then drops pending data
     * and sets lastBlockFlag so that receiving counts as finished. An R-block whose bit differs
     * from numSeqTx causes the request to be resent; every other reply throws.
     */
    public boolean t1Abort() throws T1Exception {
	boolean retransmit = true;
	try {
	    while(retransmit) {
		blockOutgoing.setSBlock((byte) 0, (byte) 0,
					T1Block.S_ABORT_REQ,
					0);
		boolean result = cad.exchangeBlock(blockOutgoing,
						   blockIncoming);
		if(!result) {
		    notifyPowerDown();
		}

		int incomingBlockType = blockIncoming.getBlockType();
		switch(incomingBlockType) {
		case T1Block.TYPE_RBLOCK:
		    boolean seqBlock = blockIncoming.getSequence();
		    if(seqBlock != numSeqTx) {
			retransmit = true;
		    } else {
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		    }
		    continue;
		    
		case T1Block.TYPE_SBLOCK:
		    byte sbType = blockIncoming.getSBlockType();
		    if(sbType != T1Block.S_ABORT_RES) {
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		    }

		    nextBlockDataOffset = 0;
		    nextIBlock = null;
		    lastBlockFlag = true;
		    return true;

		case T1Block.TYPE_IBLOCK:
		    throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		    
		default:
		    throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		}		
	    }
	} catch (IOException ie) {
	    throw readerLost();
	}
	return false;

    }
    /**
     * Sends a waiting-time request until the reader returns the matching response, then returns
     * true without touching any state. R-blocks are handled as in t1Abort, and any other reply
     * throws.
     */
    public boolean t1Wait() throws T1Exception {
	boolean retransmit = true;
	try {
	    while(retransmit) {
		blockOutgoing.setSBlock((byte) 0, (byte) 0,
					T1Block.S_WTX_REQ,
					0);
		boolean result = cad.exchangeBlock(blockOutgoing,
						   blockIncoming);
		if(!result) {
		    notifyPowerDown();
		}

		int incomingBlockType = blockIncoming.getBlockType();
		switch(incomingBlockType) {
		case T1Block.TYPE_RBLOCK:
		    boolean seqBlock = blockIncoming.getSequence();
		    if(seqBlock != numSeqTx) {
			retransmit = true;
		    } else {
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		    }
		    continue;
		    
		case T1Block.TYPE_SBLOCK:
		    byte sbType = blockIncoming.getSBlockType();
		    if(sbType != T1Block.S_WTX_RES) {
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		    };
		    return true;

		case T1Block.TYPE_IBLOCK:
             throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);

		default:
		    throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		    
		}		
	    }
	} catch (IOException ie) {
	    throw readerLost();
	}
	return false;

    }
    public byte t1GetNAD() {
	// NAD addressing is not supported
	return 0x00;
    }
    public short t1GetIFSC() {
	return (short) sizeIFSC;
    }
    public short t1GetIFSD() {
	return (short) sizeIFSD;
    }
    /**
     * True after the last piece of an unchained block has been delivered, or after an abort.
     */
    public boolean t1LastBlockReceived() {
	return lastBlockFlag;
    }
    /**
     * Blocks in receivePowerUp. On success the state goes to open, the ATR is sent and the state
     * becomes active; otherwise the state is closed and the exception is thrown.
     */
    public void sendATR(byte[] atr) throws IOException, T1Exception {
	if(cad.receivePowerUp()) {
	    powerUp();
	    cad.sendATR(atr);
	    serverState = T1SERVER_STATE_ACTIVE;
	} else {
	    powerDown();
	    throw new T1Exception(2);
	}
    }
    private void powerUp() {
	serverState = T1SERVER_STATE_OPEN;
    }
    private void powerDown() {
	serverState = T1SERVER_STATE_CLOSED;
    }
    /**
     * Consumes the rest of the pending block without copying it, puts its length in LEN[0] and,
     * when more than numBytesExpected bytes have arrived in total, reads the trailing Le into
     * LEN[1]. Example: expected 10, received 0 and 12 bytes here give diff -2, so LEN[1] = bytes
     * 10 and 11, big-endian. Requires nextIBlock to be non-null.
     */
    public void discardIncomingGetLe(short LEN[], short numBytesExpected, short numBytesReceived) {
	byte[] data = nextIBlock.getINFBytes();
	int dataLen = nextIBlock.getLEN() - nextBlockDataOffset;
	LEN[0] = (short) dataLen;
	short diff;
	short leOffset = 0;
	
	if(nextIBlock.isLastBlock()) {
	    lastBlockFlag = true;
	} else {
	    lastBlockFlag = false;
	}

	numBytesReceived += dataLen;
	diff = (short) (numBytesExpected - numBytesReceived);

	if(diff < 0){
	    // One extra byte is a one-byte Le, taken as unsigned.
	    if(diff == -1){
		leOffset = (short) (nextBlockDataOffset + dataLen - 1);
		LEN[1] = (short) (data[leOffset] & 0xff);
	    } else if(dataLen >= 2) {
		leOffset = (short) (nextBlockDataOffset + dataLen - 2);
		LEN[1] = (short) ((data[leOffset]) << 8);
		LEN[1] += (short) (data[(short)(leOffset + 1)] & 0xff);
	    } else {
		leOffset = (short) (nextBlockDataOffset + dataLen - 1);
		LEN[1] <<= 8;
		LEN[1] += (short) (data[leOffset] & 0xff);
	    }
	}
	// The block is used up, so the next t1RcvBlock reads from the reader again.
	nextIBlock = null;
	nextBlockDataOffset = 0;
    }
};
