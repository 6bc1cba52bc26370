/*
 * Holds one servlet declaration: name, class, load-on-startup order and Vectors of descriptions,
 * display names, icons, init params and security role refs. The constructor is package-private, so
 * only this package builds instances; other code reads them through getters that return the stored
 * Vectors directly. equals and hashCode cover all eight fields null-safely, so two servlets built
 * from identical values compare equal and hash alike. toString renders a tab-indented listing and
 * leaves out the load order when it holds the any-order marker.
 */
package com.sun.javacard.cm.impl.wad;

import java.util.Iterator;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Servlet class is used to hold the information for Servlet
 *   
 * @see Application
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Servlet  {
    //Use the MIN_VALUE to indicate that this servlet starts in any order.
    static final int START_AT_ANY_ORDER = Integer.MIN_VALUE;

    private String servletName;
    private String servletClass;
    /**
     * Holds START_AT_ANY_ORDER (Integer.MIN_VALUE) when no specific start order applies; toString
     * checks for that value to decide whether to print it.
     */
    private int loadOnStart;
    private Vector<String> descriptions;
    private Vector<String> displayNames;
    private Vector<Icon> icons;
    private Vector<Param> initParams;
    private Vector<SecurityRoleRef> secRoleRefs;
    
    
    /**
     * Display names come before descriptions here, the reverse of the field order, so callers must
     * pass them in this order. All Vectors are stored by reference.
     */
    Servlet(String servletName, String servletClass,
            int loadOnStart, Vector<String> displays, Vector<String> descriptions, 
            Vector<Icon> icons, Vector<Param> initParams, Vector<SecurityRoleRef> secRoleRefs) {
        this.servletName = servletName;
        this.servletClass = servletClass;
        this.loadOnStart = loadOnStart;
        this.descriptions = descriptions;
        this.displayNames = displays;
        this.icons = icons;
        this.initParams = initParams;
        this.secRoleRefs = secRoleRefs;
        
    }

    /**
     * Returns the servletName of this servlet
     */
    public String getServletName() {
        return servletName;
    }

    /**
     * Returns the servletClass of this servlet
     */
    public String getServletClass() {
        return servletClass;
    }

    /**
     * Returns the loadOnStart of this servlet
     */
    public int getLoadOnStart() {
        return loadOnStart;
    }

    /**
     * Returns the descriptions of this servlet
     */
    public Vector<String> getDescriptions() {
        return descriptions;
    }

    /**
     * Returns the displayNames of this servlet
     */
    public Vector<String> getDisplayNames() {
        return displayNames;
    }

    /**
     * Returns the icons of this servlet
     */
    public Vector<Icon> getIcons() {
        return icons;
    }

    /**
     * Returns the initParams of this servlet
     */
    public Vector<Param> getInitParams() {
        return initParams;
    }

    /**
     * Returns the secRoleRef of this servlet
     */
    public Vector<SecurityRoleRef> getSecRoleRefs() {
        return secRoleRefs;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Folds the fields in a fixed order with multiplier 31, and a null field contributes 0.
        // With the four leading Vectors all null, result is 31^4 = 923521 just before loadOnStart
        // is added. Int overflow on later steps simply wraps.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((descriptions == null) ? 0 : descriptions.hashCode());
        result = prime * result
                + ((displayNames == null) ? 0 : displayNames.hashCode());
        result = prime * result + ((icons == null) ? 0 : icons.hashCode());
        result = prime * result
                + ((initParams == null) ? 0 : initParams.hashCode());
        // The raw int is added, so START_AT_ANY_ORDER contributes Integer.MIN_VALUE to the sum.
        result = prime * result + loadOnStart;
        result = prime * result
                + ((secRoleRefs == null) ? 0 : secRoleRefs.hashCode());
        result = prime * result
                + ((servletClass == null) ? 0 : servletClass.hashCode());
        result = prime * result
                + ((servletName == null) ? 0 : servletName.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Same instance short-circuits before any field is compared.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Servlet))
            return false;
        Servlet other = (Servlet) obj;
        // Vector equality checks elements in order, so the same descriptions in a different order
        // make two servlets unequal; a null field equals only a null field.
        if (descriptions == null) {
            if (other.descriptions != null)
                return false;
        } else if (!descriptions.equals(other.descriptions))
            return false;
        if (displayNames == null) {
            if (other.displayNames != null)
                return false;
        } else if (!displayNames.equals(other.displayNames))
            return false;
        if (icons == null) {
            if (other.icons != null)
                return false;
        } else if (!icons.equals(other.icons))
            return false;
        if (initParams == null) {
            if (other.initParams != null)
                return false;
        } else if (!initParams.equals(other.initParams))
            return false;
        // Compared as a plain int, so two servlets that both hold START_AT_ANY_ORDER match on this
        // field.
        if (loadOnStart != other.loadOnStart)
            return false;
        if (secRoleRefs == null) {
            if (other.secRoleRefs != null)
                return false;
        } else if (!secRoleRefs.equals(other.secRoleRefs))
            return false;
        if (servletClass == null) {
            if (other.servletClass != null)
                return false;
        } else if (!servletClass.equals(other.servletClass))
            return false;
        if (servletName == null) {
            if (other.servletName != null)
                return false;
        } else if (!servletName.equals(other.servletName))
            return false;
        return true;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        //append the descriptions
        if ( descriptions != null ) {
            // Descriptions get no section header; each non-null entry is printed on its own
            // labelled line.
            for ( Iterator itr = descriptions.iterator(); itr.hasNext(); ) {
                String desc = (String)itr.next();
                if ( desc != null ) {
                    sb.append("\t\tDescription: ");
                    sb.append(desc + "\n");
                }
            }
        }
        
        //append the display names
        if ( displayNames != null ) {
            // A header line is written whenever the Vector is non-null, even when it is empty, and
            // then each non-null name follows on its own labelled line.
            sb.append("\t\tDisplay Name: \n");          
            for ( Iterator itr = displayNames.iterator(); itr.hasNext(); ) {
                String dn = (String)itr.next();
                if ( dn != null ) {
                    sb.append("\t\tDisplay Name: ");
                    sb.append(dn + "\n");
                }
            }
        }
        
        //append icons
        if ( icons != null ) {            
            // Each non-null Icon contributes its own toString lines, which use the same two-tab
            // indent as this header.
            sb.append("\t\tIcon: \n");
            for ( Iterator itr = icons.iterator(); itr.hasNext(); ) {
                Icon icon = (Icon)itr.next();
                if ( icon != null ) {
                    sb.append(icon.toString());
                }
            }
        }
        
        //append servlet name
        sb.append("\t\tServlet Name: " + servletName + "\n");
        //append servlet class
        sb.append("\t\tServlet Class: " + servletClass + "\n");
        //append loadOnStart
        if ( loadOnStart != START_AT_ANY_ORDER ) {
            // Skipped only for Integer.MIN_VALUE; zero and every other negative value are printed.
            sb.append("\t\tLoad On Start: " + loadOnStart + "\n");   
        }
        
        //append initParams
        if ( initParams != null ) {
            // Init params are listed through Param.toString under a single header, and null
            // entries are skipped.
            sb.append("\t\tInitial Parameter: \n");           
            for ( Iterator itr = initParams.iterator(); itr.hasNext(); ) {
                Param initparam = (Param)itr.next();
                if ( initparam != null ) {
                    sb.append(initparam.toString());
                }
            }
        }
        
        //append security role refs
        if ( secRoleRefs != null ) {
            // The last section; each non-null role ref is appended through its own toString.
            sb.append("\t\tSecurity Role Ref: \n");           
            for ( Iterator itr = secRoleRefs.iterator(); itr.hasNext(); ) {
                SecurityRoleRef secRoleRef = (SecurityRoleRef)itr.next();
                if ( secRoleRef != null ) {
                    sb.append(secRoleRef.toString());
                }
            }
        }
                  
        return sb.toString();
    }
}
