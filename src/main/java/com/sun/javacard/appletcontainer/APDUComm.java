package com.sun.javacard.appletcontainer;

import com.sun.javacard.impl.PackedBoolean;

import javacard.framework.APDUException;

public abstract class APDUComm  {

	protected final static short BUFFERSIZE = 133;
												       
	/**
	 * Keeps CLA bits 1-0 for the first interindustry coding, so four channel values.
	 */
	public static final byte LOGICAL_CHN_MASK_TYPE4 = 0x03;
	/**
	 * Keeps CLA bits 3-0 for the further interindustry coding, so sixteen channel values.
	 */
	public static final byte LOGICAL_CHN_MASK_TYPE16 = 0x0F;
	//Masks to check CLA byte after resetting logical chn. bits
	public static final byte APDU_ISOCLASS_MASK = (byte)0x80;
	/**
	 * Tells the two interindustry codings apart, so it decides whether the TYPE4 or TYPE16 masks
	 * below apply.
	 */
	public static final byte APDU_TYPE_MASK = (byte)0x40;
	/**
	 * Secure messaging uses two bits in the type-4 coding but one bit in the type-16 coding.
	 */
	public static final byte APDU_SM_MASK_TYPE4 = 0x0C;
	public static final byte APDU_SM_MASK_TYPE16 = 0x20;
	/**
	 * The chaining bit has the same position in both codings, so it needs only one mask.
	 */
	public static final byte APDU_CHAINING_MASK = 0x10;
	public static final byte APDU_INVALID_TYPE4_MASK = 0x20;
	public static final byte PROTOCOL_TCL = (byte)0x91;
	
	// index values for the data needed to process the APDU Command
	protected static final byte LE = 0; 
	protected static final byte LR = 1; 
	protected static final byte LC = 2;
	
	protected static final byte CURRENT_STATE = 0;
	protected static final byte LOGICAL_CHN = 1;
	
	/**
	 * Must equal the number of ramByteVars indices above (CURRENT_STATE and LOGICAL_CHN). Adding
	 * an index without raising this length would index past the array.
	 */
	protected static final byte RAM_BYTE_VARS_LENGTH = 2;
	
	protected byte [] buffer;

	
	protected byte [] ramByteVars;
	protected short [] ramShortVars;
	
	
	/** 
  	 * Flag indicating that an incoming transfer has been started.
  	 */
	protected byte incomingFlag;
	
	/** 
  	 * Flag indicating that the outgoing transfer has been started.
  	 */
	protected byte outgoingFlag;
	
	/** 
  	 * Flag indicating that the outgoing length value has been set by the applet.
  	 */
	protected byte outgoingLenSetFlag;
	
	/** 
  	 * Flag indicating that a send is in progress.
  	 */
	protected byte sendInProgressFlag;
	
	protected PackedBoolean thePackedBoolean;

	
	/**
	 * Flag indicating whether the applet wishes to disable command chaining.
	 */
	protected byte noChainingFlag;
	
	/**
	 * Flag indicating whether the APDU object may receive/send more than 255 bytes
     */
	protected byte extendedAPDUFlag;
    
	/**
	 * Flag indicating that the expected response length LE has been determined.
	 */
	protected byte determinedLE;	
	
	
	/**
	 * Flag indicating whether the applet wishes to enable extended length transceiving APDUs.
     */
	protected byte extendedSupportFlag;
    
    private final byte NUMBER_SYSTEM_BOOLS = 24; 
    
    /**
	 * See {@link #setSelectingAppletFlag()}
	 */
	private byte selectingAppletFlag;
	
	/**
	 * See {@link #setProcessMethodFlag()}
	 */
	private byte processMethodFlag;
	
	
	protected APDUComm() {
	
		// All ten flags below share this one PackedBoolean. Each allocate() result is kept in its
		// own field and must be passed back to get, set and reset for that flag.
		thePackedBoolean = new PackedBoolean((byte) 3);
		
		incomingFlag = thePackedBoolean.allocate();		
		outgoingFlag=thePackedBoolean.allocate();		
		outgoingLenSetFlag = thePackedBoolean.allocate(); 
		sendInProgressFlag = thePackedBoolean.allocate();

		noChainingFlag = thePackedBoolean.allocate();
		extendedAPDUFlag = thePackedBoolean.allocate();
	
		determinedLE = thePackedBoolean.allocate();
		extendedSupportFlag = thePackedBoolean.allocate();

		processMethodFlag = thePackedBoolean.allocate();
		
		selectingAppletFlag = thePackedBoolean.allocate();
		
	}
	
    /**
     * Returns the information whether the applet wishes to disable command chaining.
     * @return true if applet wishes to disable command chaining,
     *		false otherwise.
     */
	public boolean getNoChainingFlag(){
		return thePackedBoolean.get(this.noChainingFlag);
	}	
	
	
	/**
     * The flag <code>selectingAppletFlag</code> indicates if the current applet is
     * being selected.
     */
	
	public void setSelectingAppletFlag() {
		thePackedBoolean.set(this.selectingAppletFlag);	
	}
	
	public void resetSelectingAppletFlag() {
		thePackedBoolean.reset(this.selectingAppletFlag);
	}
	

	
	/**
     * The flag <code>processMethodFlag</code> indicates if the current applet is in
     * the process method. 
     */
	
	public void setProcessMethodFlag() {
		thePackedBoolean.set(this.processMethodFlag);	
	}
	
	public void resetProcessMethodFlag() {
		thePackedBoolean.reset(this.processMethodFlag);
	}

	public boolean selectingApplet() {
		return thePackedBoolean.get(this.selectingAppletFlag);
	}

	public boolean inProcessMethod() {
		return thePackedBoolean.get(this.processMethodFlag);

	}
	
	protected boolean getIncomingFlag() {
		return thePackedBoolean.get(this.incomingFlag);		
	}
	
	protected void setIncomingFlag() {
		thePackedBoolean.set(this.incomingFlag);
	}
	
	protected void resetIncomingFlag() {
		thePackedBoolean.reset(this.incomingFlag);
	}
	
	protected boolean getDeterminedLEFlag() {
		return thePackedBoolean.get(this.determinedLE);		
	}
	
	protected void setDeterminedLEFlag() {
		thePackedBoolean.set(this.determinedLE);
	}
	
	protected void resetDeterminedLEFlag() {
		thePackedBoolean.reset(this.determinedLE);
	}
	
	protected boolean getSendInProgressFlag() {
		return thePackedBoolean.get(this.sendInProgressFlag);		
	}
	
	protected void setSendInProgressFlag() {
		thePackedBoolean.set(this.sendInProgressFlag);
	}
	
	protected void resetSendInProgressFlag() {
		thePackedBoolean.reset(this.sendInProgressFlag);
	}
	
	protected boolean getOutgoingFlag() {
		return thePackedBoolean.get(this.outgoingFlag);		
	}
	
	protected void setOutgoingFlag() {
		thePackedBoolean.set(this.outgoingFlag);
	}
	
	protected void resetOutgoingFlag() {
		thePackedBoolean.reset(this.outgoingFlag);
	}
	
	protected boolean getOutgoingLenSetFlag() {
		return thePackedBoolean.get(this.outgoingLenSetFlag);		
	}
	
	protected void setOutgoingLenSetFlag() {
		thePackedBoolean.set(this.outgoingLenSetFlag);
	}
	
	protected void resetOutgoingLenSetFlag() {
		thePackedBoolean.reset(this.outgoingLenSetFlag);
	}

	protected void setNoChainingFlag(){		
		thePackedBoolean.set(this.noChainingFlag);
	}
	
	protected void resetNoChainingFlag(){		
		thePackedBoolean.reset(this.noChainingFlag);
	}
	
	protected boolean getExtendedAPDUFlag() {
		return thePackedBoolean.get(this.extendedAPDUFlag);		
	}
	
	protected void setExtendedAPDUFlag() {
		thePackedBoolean.set(this.extendedAPDUFlag);
	}
	
	protected void resetExtendedAPDUFlag() {
		thePackedBoolean.reset(this.extendedAPDUFlag);
	}
	
	protected boolean getExtendedSupportFlag() {
		return thePackedBoolean.get(this.extendedSupportFlag);		
	}
	
	protected void setExtendedSupportFlag() {
		thePackedBoolean.set(this.extendedSupportFlag);
	}
	
	protected void resetExtendedSupportFlag() {
		thePackedBoolean.reset(this.extendedSupportFlag);
	}
	
	public abstract byte getLogicalChannel();
	
	public abstract void resetAPDU();
	
	public abstract void complete(short response) throws APDUException;
	
	public abstract void undoIncomingAndReceive();
	
	public abstract byte getCLAChannel();
	
	public abstract void waitExtension()  throws APDUException;
	
	/**
	 * Returns the field itself, not a copy. Callers read and write the same array the transfer
	 * methods use.
	 */
	public final byte[] getBuffer(){
		return buffer;
	}
	
	public abstract short getInBlockSize();

	public abstract short getOutBlockSize();

	public abstract byte getProtocol();


	public abstract byte getNAD();
	
	
	/**
	 * The returned short is the response length the command expects. It is not the length that
	 * will be sent.
	 */
	public abstract short setOutgoing() throws APDUException;
		
	public abstract short setOutgoingNoChaining() throws APDUException;

	public abstract void setOutgoingLength(short len) throws APDUException;
	
	public abstract short receiveBytes(short b_off) throws APDUException;
	
	public abstract short setIncomingAndReceive() throws APDUException;

	
    public abstract void sendBytes(short buf_off, short len) throws APDUException;


	public abstract void sendBytesLong(byte[] outdata, short b_off, short len)
	throws APDUException,SecurityException;

	/**
	 * Order matters: setOutgoing, then setOutgoingLength, then sendBytes. The length cannot be set
	 * before the outgoing direction is set. The Le returned by setOutgoing is ignored, and len
	 * alone sets the response length.
	 */
	public final void setOutgoingAndSend(short b_off, short len)
	throws APDUException {
		
		setOutgoing();
		setOutgoingLength(len);
		sendBytes(b_off, len);
		
	}
	
	
	
	public abstract byte getCurrentState();


	public abstract byte[] getCurrentAPDUBuffer() throws SecurityException;


	public abstract void markExtendedSupport(boolean enable) throws APDUException;



	public abstract short getIncomingLength();


	public abstract short getOffsetCdata();


	public abstract boolean isValidCLA();


	public abstract boolean isCommandChainingCLA();


	public abstract boolean isSecureMessagingCLA();


	public abstract boolean isISOInterindustryCLA();


	public abstract void verifyLe();

	
}
