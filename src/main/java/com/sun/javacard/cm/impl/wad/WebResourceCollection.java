/*
 * Holds the parts of a web-resource-collection element: a resource name plus Vectors of
 * descriptions, URL patterns and HTTP methods. It is built only inside this package, and its
 * getters return the stored references. equals and hashCode compare all four fields null-safely so
 * equal collections match in hashed structures. toString produces the indented block that
 * SecurityConstraint.toString places under its header.
 */
package com.sun.javacard.cm.impl.wad;

import java.util.Iterator;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The WebResourceCollection class is used to hold the
 * contents of <web-resource-collection> element in 
 * web application descriptor file.
 *   
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class WebResourceCollection {
    /**
     * Package-private, so code in this package can read it without the getter.
     */
    String webRourceName;
    /**
     * Any of the three Vectors may be null; equals, hashCode and toString each check for null
     * before using them.
     */
    Vector<String> descriptions, urlPatterns, httpMethods;
    
    /**
     * Package-private constructor; the Vectors are kept by reference, so later changes by the
     * caller show through the getters.
     */
    WebResourceCollection(String webRourceName, Vector<String> descriptions,
            Vector<String> urlPatterns, Vector<String> httpMethods) {
        this.webRourceName = webRourceName;
        this.descriptions = descriptions;
        this.urlPatterns = urlPatterns;
        this.httpMethods = httpMethods;
    }

    /**
     * Returns the webRourceName of this webResourceCollection
     */
    public String getWebRourceName() {
        return webRourceName;
    }
    
    /**
     * Returns the descriptions of this webResourceCollection
     */
    public Vector<String> getDescriptions() {
        return descriptions;
    }
    
    /**
     * Returns the urlPatterns of this webResourceCollection
     */
    public Vector<String> getUrlPatterns() {
        return urlPatterns;
    }
    
    /**
     * Returns the httpMethods of this webResourceCollection
     */
    public Vector<String> getHttpMethods() {
        return httpMethods;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Folds descriptions, httpMethods, urlPatterns and then the name with multiplier 31. When
        // all four are null the result is 31^4 = 923521. It uses the same fields as equals, so
        // equal collections hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((descriptions == null) ? 0 : descriptions.hashCode());
        result = prime * result
                + ((httpMethods == null) ? 0 : httpMethods.hashCode());
        result = prime * result
                + ((urlPatterns == null) ? 0 : urlPatterns.hashCode());
        result = prime * result
                + ((webRourceName == null) ? 0 : webRourceName.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof WebResourceCollection))
            return false;
        WebResourceCollection other = (WebResourceCollection) obj;
        // Vector equality checks elements in order, so ["GET","POST"] and ["POST","GET"] make two
        // collections unequal.
        if (descriptions == null) {
            if (other.descriptions != null)
                return false;
        } else if (!descriptions.equals(other.descriptions))
            return false;
        if (httpMethods == null) {
            if (other.httpMethods != null)
                return false;
        } else if (!httpMethods.equals(other.httpMethods))
            return false;
        if (urlPatterns == null) {
            if (other.urlPatterns != null)
                return false;
        } else if (!urlPatterns.equals(other.urlPatterns))
            return false;
        if (webRourceName == null) {
            if (other.webRourceName != null)
                return false;
        } else if (!webRourceName.equals(other.webRourceName))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        
        //append web resource name
        if ( webRourceName != null ) {
            // Two tabs plus four spaces indent this block one step deeper than the two-tab header
            // lines SecurityConstraint prints above it.
            sb.append("\t\t    Web Resource Name: ");
            sb.append(webRourceName + "\n");
        }
        
        //append descriptions
        if ( descriptions != null ) {
            // Each non-null description gets its own labelled line; null entries are skipped.
            for ( Iterator itr = descriptions.iterator(); itr.hasNext(); ) {
                String desc = (String)itr.next();
                if ( desc != null ) {
                    sb.append("\t\t    Description: ");
                    sb.append(desc + "\n");
                }
            }
        }
        
        //append url patterns
        if ( urlPatterns != null ) {
            // Only the name, descriptions and URL patterns are listed here; httpMethods is not
            // printed even though equals compares it.
            for ( Iterator itr = urlPatterns.iterator(); itr.hasNext(); ) {
                String url = (String)itr.next();
                if ( url != null ) {
                    sb.append("\t\t    URL Patterns: ");
                    sb.append(url + "\n");
                }
            }
        }
                        
        // Returns an empty string when every field is null or every Vector holds only null
        // entries.
        return sb.toString();
    }
}
