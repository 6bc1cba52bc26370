package com.sun.javacard.impl;

import javacard.framework.JCSystem;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Packed boolean is a transient memory mechanism for packing many booleans
 * into a byte array, eight booleans per byte.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class PackedBoolean {
    /**
     * Eight flags per byte, most significant bit first.
     */
    protected byte[] container;
    protected byte nextId;
    public PackedBoolean(byte maxBytes){
        // CLEAR_ON_RESET: every flag reads false again after a card reset. maxBytes bytes hold
        // maxBytes * 8 flags.
        container=JCSystem.makeTransientByteArray((short)maxBytes, JCSystem.CLEAR_ON_RESET);
        nextId=0;
    }
    /**
     * allocate a ID for a booelan variable. 
     * @return returns an ID which should be used to set/get the boolean.
     */
    public byte allocate(){
        // IDs start at 0. Once identifier >> 3 reaches container.length, access throws
        // ArrayIndexOutOfBoundsException. After 127 the byte wraps to -128, which also gives a
        // negative index.
        return nextId++;
    }
    
    /**
     * set the value of the boolean to true
     * @param identifier the identifier that was allocated.
     */
    public void set(byte identifier){
        access(identifier,(byte)1);
    }
    
    /**
     * reset the boolean value to false
     * @param identifier the identifier that was allocated.
     */
    public void reset(byte identifier){
        access(identifier,(byte)-1);
    }
    
    /**
     * get the value of the boolean allocated.
     * @param identifier the identifier that was allocated.
     * @return true if the boolean has been set to true otherwise false.
     */
    public boolean get(byte identifier){
        return access(identifier,(byte)0);
    }
    
    private boolean access(byte identifier,byte type){
        byte bOff=(byte)(identifier>>3);
        byte bitNum=(byte)(identifier&7);
        // Example: identifier 10 gives bOff 1, bitNum 2, mask 0x20.
        byte bitMask=(byte)(0x80>>bitNum);
        // Type 0 matches no case, so get only reads.
        switch(type){
            case 1:
                container[bOff]|=bitMask;
                break;
            case -1:
                container[bOff]&=~(bitMask);
                break;
        }
        return (container[bOff]&bitMask)!=0;
    }
}
