package com.sun.javacard.cm.impl.wad;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The ErrorPage class is used to hold the information for content of 
 * &lt;error-page&gt; element in web.xml.
 *   
 * @see Application
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ErrorPage {
    /**
     * Stays zero when the descriptor gave no error code; toString treats zero as unset and prints
     * no code line.
     */
    private int errorCode;
    private String exceptionType;
    private String location;
    
    public ErrorPage(int errorCode, String exceptionType, String location) {
        this.errorCode = errorCode;
        this.exceptionType = exceptionType;
        this.location = location;
    }

    /**
     * Returns the errorCode of this error page
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the exceptionType of this error page
     */
    public String getExceptionType() {
        return exceptionType;
    }

    /**
     * Returns the location of this error page
     */
    public String getLocation() {
        return location;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        
        //append values
        if ( errorCode != 0 ) {
            sb.append("\t\tError Code: " + errorCode + "\n");
        }
        
        if ( exceptionType != null ) {
            sb.append("\t\tException Type: " + exceptionType + "\n");
        }
        if ( location != null ) {
            sb.append("\t\tLocation: " + location + "\n");
        }
        
        return sb.toString();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        ErrorPage errPage = null;
        if ( obj instanceof ErrorPage ) {
            errPage = (ErrorPage)obj;
        } else {
            return false;
        }
                        
        // This page's location must be non-null or equals throws. The errorCode test amounts to
        // plain equality, and exceptionType matches when both are null or the strings are equal.
        boolean res = getLocation().equals(errPage.getLocation());
        res &= ( errorCode == 0 ) ? (errPage.getErrorCode() == 0) :
            errorCode == errPage.getErrorCode();
        res &= ( exceptionType == null ) ? (errPage.getExceptionType() == null) :
            exceptionType.equals(errPage.getExceptionType());
                
        return res;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Location must be non-null. errorCode is left out, so pages that differ only in code
        // share a hash. Shifting right by 8 drops the low byte, e.g. 0x12345678 adds 0x123456.
        int hash = location.hashCode();
        
        if ( exceptionType != null ){
            hash += exceptionType.hashCode() >> 8;
        }
        
        return hash;
    }
}
