package com.sun.javacard.apduio;

/**
 * The base of the exceptions thrown on errors of the transport layer
 * underneath APDUs.
 */
@SuppressWarnings("serial")
public class CadTransportException extends Exception {

    /**
     * The status code of the error.
     */
    protected int status;

    /**
     * constructor
     * 
     * @param status
     *            the code
     */
    public CadTransportException(int status) {
        this.status = status;
    }

    /**
     * get the status code
     * 
     * @return the code
     */
    public int getStatus() {
        return status;
    }
}
