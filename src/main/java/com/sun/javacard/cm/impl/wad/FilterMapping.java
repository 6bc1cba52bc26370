/*
 * Holds one filter mapping as a filter name plus an optional URL pattern and servlet name, set
 * once in the constructor and read back through getters. toString prints each non-null field on
 * its own tab-indented line. equals and hashCode both use all three fields, so mappings can be
 * matched in hashed collections.
 */
package com.sun.javacard.cm.impl.wad;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The FilterMapping class is used to hold the information for content of 
 * &lt;filter-mapping&gt; element in web.xml.
 *   
 * @see Application
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class FilterMapping {
    /**
     * equals and hashCode call methods on this field directly, so both need it to be non-null,
     * while the other two fields may be null.
     */
    private String filterName;
    private String urlPattern;
    private String servletName;
    
    public FilterMapping(String filterName, String urlPattern, String servletName) {
        this.filterName = filterName;
        this.urlPattern = urlPattern;
        this.servletName = servletName;
    }

    /**
     * Returns the filterName of this filterMapping
     */
    public String getFilterName() {
        return filterName;
    }

    /**
     * Returns the urlPattern of this filterMapping
     */
    public String getUrlPattern() {
        return urlPattern;
    }

    /**
     * Returns the servletName of this filterMapping
     */
    public String getServletName() {
        return servletName;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        
        //append values
        if ( filterName != null ) {
            // Servlet name is printed before URL pattern, the reverse of the constructor's
            // argument order; each line is left out when its field is null.
            sb.append("\t\tFilter Name: " + filterName + "\n");
        }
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
        FilterMapping mapping = null;
        if ( obj instanceof FilterMapping ) {
            mapping = (FilterMapping)obj;
        } else {
            return false;
        }
                 
        // Only the filter name is compared without a null guard; for the other two fields null
        // equals only null, so a mapping with a null servlet name never equals one with a servlet
        // name.
        boolean res = getFilterName().equals(mapping.getFilterName());
        res &= ( servletName == null ) ? (mapping.getServletName() == null) :
            servletName.equals(mapping.getServletName());
        res &= ( urlPattern == null ) ? (mapping.getUrlPattern() == null) :
            urlPattern.equals(mapping.getUrlPattern());
                
        return res;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Each optional field adds its hash shifted right by 8, so a URL pattern hash of 256 adds
        // 1; a null field adds nothing, and equal mappings always share the same inputs.
        int hash = filterName.hashCode();
        
        if ( urlPattern != null ){
            hash += urlPattern.hashCode() >> 8;
        }
                
        if ( servletName != null ) {
            hash += servletName.hashCode() >> 8;
        }
        
        return hash;
    }
}
