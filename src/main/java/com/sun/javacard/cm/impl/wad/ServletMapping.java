package com.sun.javacard.cm.impl.wad;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The ServletMapping class is used to hold the information for 
 * &lt;servlet-mapping &gt; element in web.xml
 *   
 * @see Application
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ServletMapping  {
    private String servletName;
    private String urlPattern;
    
    
    public ServletMapping(String servletName, String urlPattern) {
        this.servletName = servletName;
        this.urlPattern = urlPattern;
    }
     
    /**
     * Returns the servletName of this ServletMapping
     */
    public String getServletName() {
        return servletName;
    }

    /**
     * Returns the urlPattern of this ServletMapping
     */
    public String getUrlPattern() {
        return urlPattern;
    }
   
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
        // Each line is written only for a non-null field, so a mapping with both fields unset
        // prints an empty string.
        StringBuffer sb = new StringBuffer();
        
        //append servlet name and url pattern
        if ( servletName != null ) {
            sb.append("\t\tServlet Name: " + servletName + "\n");
        }
        
        if ( urlPattern != null ) {
            sb.append("\t\tURL Pattern: " + urlPattern + "\n");
        }
                           
        return sb.toString();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        ServletMapping mapping = null;
        if ( obj instanceof ServletMapping ) {
            mapping = (ServletMapping)obj;
        } else {
            return false;
        }
                 
        // This mapping's servletName must be non-null or equals throws; urlPattern matches when
        // both are null or the strings are equal.
        boolean res = getServletName().equals(mapping.getServletName());
        res &= ( urlPattern == null ) ? (mapping.getUrlPattern() == null) :
            urlPattern.equals(mapping.getUrlPattern());
                
        return res;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // servletName must be non-null. urlPattern adds its hash shifted right by 8, e.g.
        // 0x12345678 adds 0x123456.
        int hash = servletName.hashCode();
                
        if ( urlPattern != null ){
            hash += urlPattern.hashCode() >> 8;
        }
        
        return hash;
    }
}
