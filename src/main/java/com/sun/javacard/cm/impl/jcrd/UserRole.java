/*
 * Holds one user role's name and its authenticator URIs, which are set once from a comma-separated
 * value. Each URI must begin with one of three standard prefixes, and a global-holder URI may not
 * end in a wildcard.
 */
package com.sun.javacard.cm.impl.jcrd;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class UserRole {


    public final static String HOLDER_GLOBAL_AUTH_URI = "sio:///standard/auth/holder/global/";
    public final static String HOLDER_SESSION_AUTH_URI = "sio:///standard/auth/holder/session/";
    public final static String USER_SESSION_AUTH_URI = "sio:///standard/auth/user/session/";

    private Vector<String> mappedToAuthURIs;
    private String roleName;
    private boolean authURIsSet = false;

    public UserRole(String name) {
        roleName = name;
    }

    public String getUserRoleName() {
        return roleName;
    }

    public boolean setAuthURIs(String URIList) throws FormatErrorException {
        if (authURIsSet) return false;
        mappedToAuthURIs = Util.getStringVector(URIList);
        for(String uri:mappedToAuthURIs) {
            if ((uri.startsWith(HOLDER_GLOBAL_AUTH_URI)) && uri.endsWith("/*")) {
                Util.fatalError("4106", uri);
            }
            if ((!uri.startsWith(HOLDER_GLOBAL_AUTH_URI)) &&
                    (!uri.startsWith(HOLDER_SESSION_AUTH_URI)) &&
                    (!uri.startsWith(USER_SESSION_AUTH_URI))){
                Util.fatalError("4135", uri);
            }
        }
        // Set only after every URI has passed its checks.
        authURIsSet = true;
        return true;
    }

    public Vector<String> getAuthURIs() {
        return mappedToAuthURIs;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (mappedToAuthURIs != null) {
            sb.append("\t\t\tUser Authenticator URIs\n");
            for(String auri:mappedToAuthURIs) {
                sb.append("\t\t\t    " + auri + "\n");
            }
        }
        return sb.toString();
    }

}
