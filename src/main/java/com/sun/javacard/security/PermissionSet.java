package com.sun.javacard.security;

import java.security.Permission;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import lorvozo.facilities.EventRegistryPermission;
import lorvozo.facilities.ServiceRegistryPermission;
import lorvozo.framework.ContextPermission;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.io.ConnectorPermission;
import lorvozo.security.URIPermission;

/**
 * A collection of permissions.
 * 
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class PermissionSet {
    private Vector<Permission> pSet = new Vector<Permission>(); 

    /**
     * Constructs the empty PermissionSet.
     */
    public PermissionSet() {
    }

    /**
     * Copy constructor.
     * @param s is the PermissionSet to be copied.
     */
    public PermissionSet(PermissionSet s) {

        Enumeration<Permission> e = s.elements();
        while (e.hasMoreElements()) {
            Permission p = e.nextElement();
            pSet.addElement(p);
        }
    }

    /**
     * Adds the specified java.security.Permission.  
     *
     * @param permission the permission to be added.
     */
    public void add(Permission permission) {

        pSet.addElement(permission);
    }

    /**
     * Adds the permissions that belong to the specified PermissionSet.
     *
     * @param s a non-null PermissionSet
     */
    public void add(PermissionSet s) {
 
        Enumeration<Permission> e = s.elements();
        while (e.hasMoreElements()) {
            add(e.nextElement());
        }
    }

    /**
    * Checks whether this <code>PermissionSet</code> object
    * contains or implies the specified java.security.Permission.
    *
    * @param q the specified <code>Permission</code> object.
    *
    * @return true if this PermissionSet contains or implies the specified
    *      <code>Permission</code>, otherwise false.
    */
    public boolean implies(Permission q) {

        if ((q.getActions() != null) && !q.getActions().equals("")) {
            //Check if this Permission object's actions are implied to by
            //the permissions
            String actions = q.getActions();
            Vector<String> actionList = new Vector<String>();
            StringTokenizer tokenizer = new StringTokenizer(actions, ",");
            while (tokenizer.hasMoreTokens()) {
                String s = tokenizer.nextToken();
                actionList.addElement(s);
            }

            ActionLoop:
            for (String s : actionList) {
                Permission singleActionPermission = createPermission(q, s);

                //Find out if the single action passed in is implied by
                //the set of permissions

                Enumeration<Permission> e = elements();
                while (e.hasMoreElements()) {
                    Permission p = e.nextElement();

                    //The action is implied; check the next one
                    if (p.implies(singleActionPermission)) {
                        continue ActionLoop;
                    }
                }

                //Permission not found in the set
                return false;
            } //End of ActionLoop
            return true;
        } else {
            Enumeration<Permission> e = elements();
            while (e.hasMoreElements()) {
                Permission p = e.nextElement();
                if (p.implies(q)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Create a permission object of a permission similar to the one passed in
     * based on the parameters passed in.
     *
     * @param p the permission for which a similar permission object is to created
     * @param action the action passed in
     *
     * @return the similar Permission object
     */
    private Permission createPermission(Permission p, String action) {
         
        if (p instanceof ConnectorPermission) {
            return new ConnectorPermission(p.getName(), action);
        } else if (p instanceof ContextPermission) {
            return new ContextPermission(p.getName(), action);
        } else if (p instanceof EventRegistryPermission) {
            return new EventRegistryPermission(p.getName(), action);
        } else if (p instanceof ServiceRegistryPermission) {
            return new ServiceRegistryPermission(p.getName(), action);
        } else if (p instanceof URIPermission) {
            return new URIPermission(p.getName(), action);
        } else {
            return null;
        }
    } 

    /**
     * Removes the specified java.security.Permission from this
     * PermissionSet.
     *
     * @param permission the permission to be removed.
     *
     * @return true if the specified permission was in the permission set and
     *         was successfully removed.
     */
    public boolean remove(Permission permission) {

        return (pSet.removeElement(permission));
    }

    /**
     * Returns true if and only if this PermissionSet is empty
     *
     * @return true if and only if this PermissionSet is empty, otherwise
     *         false.
     */
    public boolean isEmpty() {
        return pSet.isEmpty();
    }

    /**
     * Returns an enumeration of the Permission objects in this
     * PermissionSet.
     *
     * @return an Enumeration of the Permission objects.
     */
    public Enumeration<Permission> elements() {

        return pSet.elements();
    }

}
