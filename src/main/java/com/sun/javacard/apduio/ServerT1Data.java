package com.sun.javacard.apduio;

/**
 * Mutable T=1 session state shared through public fields. It starts closed, with the send and
 * receive sequence flags both true.
 */
public class ServerT1Data {
	/**
	 * Current numbering state.
	 */
	public boolean numSeq = false;
	/**
	 * Current numbering state for the sending block.
	 */
	public boolean numSeqTx = true;
	/**
	 * Current numbering state for the receiving block.
	 */
	public boolean numSeqRcv = true;
	/**
	 * Next I block to send.
	 */
	public T1Block nextIBlock = null;
	/**
	 * Next I block data offset of buffer to send.
	 */
	public int nextBlockDataOffset = 0;
	/**
	 * The T=1 block to send 
	 */
	public T1Block	blockOutgoing;
	/**
	 * The T=1 received block
	 */
	public T1Block	blockIncoming;
	/**
	 * Card is waiting for the last block flag.
	 */
	public boolean lastBlockFlag = false;
	
	int sizeINF;
	
	public boolean recvFirstBlock = true ;

	
	/**
	 * State of the T1 protocol when closed. The state is T1SERVER_STATE_CLOSED
	 */
	public static final int T1SERVER_STATE_CLOSED = 0;
	/**
	 * State of the T1 protocol when opened. The state is T1SERVER_STATE_OPEN or
	 * T1SERVER_STATE_ACTIVE
	 */
	public static final int T1SERVER_STATE_OPEN = 1;
	/**
	 * State of the T1 protocol when active. The state is
	 * T1SERVER_STATE_ACTIVE
	 */
	public static final int T1SERVER_STATE_ACTIVE = 2;
	/**
	 * The state of the protocol. The state is T1SERVER_STATE_CLOSED initially.
	 */
	public int serverState = T1SERVER_STATE_CLOSED;


    /**
     * Both block holders are created once here and reused for every exchange.
     */
    public ServerT1Data(){
    	blockOutgoing = new T1Block();
		blockIncoming = new T1Block();
	}
    
    public void resetProtocol(){
    }
	
}
