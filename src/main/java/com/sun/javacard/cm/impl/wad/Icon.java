/*
 * Holds the small and large icon paths of an icon element, either of which may be null. toString
 * lists only the paths that are present. equals and hashCode treat two icons as equal when both
 * paths match, with null matching only null.
 */
package com.sun.javacard.cm.impl.wad;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Icon class is used to hold the icon element in 
 * web application descriptor. 
 *   
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Icon {
    private String smallIcon;
    private String largeIcon;
    
    public Icon(String smallIcon, String largeIcon) {
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
    }

    /**
     * Returns the smallIcon of this icon
     */
    public String getSmallIcon() {
        return smallIcon;
    }

    /**
     * Returns the largeIcon of this icon
     */
    public String getLargeIcon() {
        return largeIcon;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        
        //append value
        if ( smallIcon != null ) {
            sb.append("\t\tSmall Icon: " + smallIcon + "\n");
        }
        
        if ( largeIcon != null ) {
            sb.append("\t\tLarge Icon: " + largeIcon + "\n");
        }
        
        return sb.toString();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        Icon icon = null;
        if ( obj instanceof Icon ) {
            icon = (Icon)obj;
        } else {
            return false;
        }
        
        // Both fields are compared null-safely, so an Icon with both paths null equals any other
        // Icon with both paths null.
        boolean res = (smallIcon == null) ? (icon.getSmallIcon() == null) :
            smallIcon.equals(icon.getSmallIcon());
        res &= (largeIcon == null) ? (icon.getLargeIcon() == null) :
            largeIcon.equals(icon.getLargeIcon());
        
        return res;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Starts at 0, so an icon with no paths hashes to 0. Each present path adds its hash
        // shifted right by 8; for example a hash of 512 adds 2.
        int hash = 0;
        
        if ( smallIcon != null ) {
            hash += smallIcon.hashCode() >> 8;
        }
        
        if ( largeIcon != null ) {
            hash += largeIcon.hashCode() >> 8;
        }
        
        return hash;
    }
}
