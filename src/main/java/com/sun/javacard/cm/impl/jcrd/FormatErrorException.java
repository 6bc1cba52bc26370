package com.sun.javacard.cm.impl.jcrd;

import com.sun.javacard.impl.NativeMethods;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Exception to signal error while parsing the deployment descriptors.
 */
@TransactionType(value=TransactionTypeValue.NOT_SUPPORTED)
public class FormatErrorException extends Exception {

    /**
     * Stays empty unless the two-argument constructor supplied a location.
     */
    private String location = "";

    /**
     * Constructor.
     */
    public FormatErrorException() {
	super();
	// All three constructors make the same call, so every instance is marked alike.
	NativeMethods.setJCREentry(this, false);
    }

    /**
     * Constructor.
     */
    public FormatErrorException(String s) {
	super(s);
	NativeMethods.setJCREentry(this, false);
    }

    /**
     * Constructor.
     */
    public FormatErrorException(String s, String loc) {
	super(s);
	NativeMethods.setJCREentry(this, false);
	location = loc;
    }

    /**
     * Returns the location, not the message, and is empty for the first two constructors.
     */
    public String getLocalizedMessage() {

	// String constructor does a deep copy.
	String copy = new String(this.location);
	NativeMethods.transferOwnershipToPreviousContext(copy);
	return copy;
    }

    public String getMessage() {

	if (super.getMessage() == null) {
	    return null;
	}
	// Return a shareable instance to be passed on
	String copy = new String(super.getMessage());
	// The copy is what gets transferred and returned, not the original message string.
	NativeMethods.transferOwnershipToPreviousContext(copy);
	return copy;
    }
}
