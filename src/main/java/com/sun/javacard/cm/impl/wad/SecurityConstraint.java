/*
 * Groups the parsed parts of a security-constraint element: display names and Vectors of web
 * resource collections, auth constraints and user data constraints. The constructor stores the
 * given Vectors as they are, and the getters return those same references, so a change made
 * through either side is seen by both. getAuthConstraintRoles reads role names out of the auth
 * constraints. toString builds a tab-indented listing by calling each nested element's own
 * toString.
 */
package com.sun.javacard.cm.impl.wad;

import java.util.Iterator;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The SecurityContraint class is used to hold the
 * contents of <security-constraint> element in 
 * web application descriptor file.
 *   
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class SecurityConstraint {
    /**
     * The fields are package-private, so other classes in this package can reach them directly as
     * well as through the getters.
     */
    Vector<String> displayNames;
    Vector<WebResourceCollection> webResources;
    Vector<AuthConstraint> authConstraints;
    Vector<UserDataConstraint> userDataConstraints;
    
    public SecurityConstraint(Vector<String> displayNames, 
            Vector<WebResourceCollection> webResources, Vector<AuthConstraint> authConstraints,
            Vector<UserDataConstraint> userDataConstraints) {
        this.displayNames = displayNames;
        this.webResources = webResources;
        this.authConstraints = authConstraints;
        this.userDataConstraints = userDataConstraints;
    }

    /**
     * Returns the displayNames of this securityConstraint
     */
    public Vector<String> getDisplayNames() {
        return displayNames;
    }

    /**
     * Returns the webResources of this securityConstraint
     */
    public Vector<WebResourceCollection> getWebResourceCollections() {
        return webResources;
    }

    /**
     * Returns the authConstraints of this securityConstraint
     */
    public Vector<AuthConstraint> getAuthConstraints() {
        return authConstraints;
    }

    /**
     * Returns the userDataConstraints of this securityConstraint
     */
    public Vector<UserDataConstraint> getUserDataConstraints() {
        return userDataConstraints;
    }
    
    /**
     * Returns the auth constraint roles 
     * of this securityConstraint
     */
    public Vector<String> getAuthConstraintRoles() {
        // Stays null when authConstraints is null, empty or holds only null entries.
        Vector<String> roles = null;
        if ( authConstraints != null ) {
            AuthConstraint aConstraint = null;
            // Each non-null entry overwrites roles, so only the role names of the last non-null
            // AuthConstraint are returned. With two constraints naming roles A and B, the result
            // is B's list, not a merge of both.
            for ( Iterator itr = authConstraints.iterator(); itr.hasNext(); ) {
                aConstraint = (AuthConstraint)itr.next();
                if ( aConstraint != null ) {
                    roles = aConstraint.getRoleNames();
                }
            }
        }
        return roles;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        
        //append display names
        if ( displayNames != null ) {
            // Null display name entries are skipped; each non-null name gets its own labelled
            // line.
            for ( Iterator itr = displayNames.iterator(); itr.hasNext(); ) {
                String dn = (String)itr.next();
                if ( dn != null ) {
                    sb.append("\t\tDisplay Name: ");
                    sb.append(dn + "\n");
                }
            }
        }
        
        //append web resource collections
        if ( webResources != null ){
            // The section header is printed whenever the Vector is non-null, even if it is empty
            // or holds only nulls.
            sb.append("\t\tWeb Resource Collection: \n");
            WebResourceCollection wrc = null;
            for ( Iterator itr = webResources.iterator(); itr.hasNext(); ) {
                wrc = (WebResourceCollection)itr.next();
                if ( wrc != null ) {
                    // Nested text is appended as is; WebResourceCollection.toString supplies its
                    // own deeper indent.
                    sb.append(wrc.toString());
                }
            }
        }
        
        //append auth constraints
        if ( authConstraints != null ) {
            sb.append("\t\tAuth Constraint: \n");
            AuthConstraint ac = null;
            for ( Iterator itr = authConstraints.iterator(); itr.hasNext(); ) {
                ac = (AuthConstraint)itr.next();
                if ( ac != null ) {
                    sb.append(ac.toString());
                }
            }
        }
        
        //append user data constraints
        if ( userDataConstraints != null ) {
            sb.append("\t\tUser Data Constraint: \n");
            UserDataConstraint udc = null;
            // Each non-null user data constraint adds its own toString text under a single header.
            for ( Iterator itr = userDataConstraints.iterator(); 
            itr.hasNext(); ) {
                udc = (UserDataConstraint)itr.next();
                if ( udc != null ) {
                    sb.append(udc.toString());
                }
            }
        }
        
        return sb.toString();
    }

}
