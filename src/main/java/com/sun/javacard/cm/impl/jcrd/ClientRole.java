package com.sun.javacard.cm.impl.jcrd;

import com.sun.javacard.util.URIUtils;

import java.util.StringTokenizer;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Represents client role parsed from RD, see {@link JCRuntimeDesc}.
 *
 */
@TransactionType(value=TransactionTypeValue.SUPPORTS)
public class ClientRole {

    /**
     * Null until the constructor runs; no setter changes it afterwards.
     */
    private String roleName;

    /*
     * Mapping information
     */
    private Vector<String> mappedClientURIs;
    private Vector<String> mappedProtectionDomains;
    /**
     * These lists stay null until their setter runs. Protection domains and auth credentials can
     * also stay null after it, if the parsed list is null.
     */
    private Vector<String> mappedAuthCredentials;

    /*
     * Role Credential Management attributes
     */
    private String credentialAuthType = null;
    private String credentialAuthDuration = null;

    /* flags for one-time setting of attributes */
    boolean urisSet = false;
    /**
     * Each flag lets its setter succeed once only. A later call returns false and keeps the first
     * value.
     */
    boolean pdsSet = false;
    boolean acsSet = false;
    boolean catSet = false;
    boolean cadSet = false;

    /**
     * Creates instance with role name.
     * @param name name of the client role.
     */
    public ClientRole(String name) {
        roleName = name;
    }

    /**
     * Gets the role name.
     * @return role name.
     */
    public String getClientRoleName() {
        return roleName;
    }

    /**
     * Sets client uris
     * @param URIList a list of uris.
     * @return false if this method is called more than once
     */
    public boolean setClientURIs(String URIList) {

        if (urisSet) {
            return false;
        }

        // The list is built fresh on the one permitted call. StringTokenizer skips empty tokens,
        // so ",," adds nothing and an empty string gives an empty list.
        mappedClientURIs = new Vector<String>();
        // Each token is trimmed before normalizing. For example, "a, b" yields normalized "a" and
        // "b".
        StringTokenizer tokenizer = new StringTokenizer(URIList, ",");
        while (tokenizer.hasMoreTokens()) {
            // add normalized URIs
            mappedClientURIs.addElement(
                URIUtils.normalize((tokenizer.nextToken().trim())));
        }

        urisSet = true;
        return true;
    }

    /**
     * Sets protection domains
     * @param PDList protection domains list.
     * @return false if this method is called more than once
     */
    public boolean setProtectionDomains(String PDList) {

        if (pdsSet) {
            return false;
        }

        // If Util returns null, the field stays null, but the flag is still set, so the call
        // cannot be retried.
        Vector<String> pdNames = Util.getStringVector(PDList);
        if (pdNames != null) {
            mappedProtectionDomains = new Vector<String>(pdNames.size());
            for (int i = 0; i < pdNames.size(); i++) {
                String name =  pdNames.elementAt(i);
                // Drops the first three characters of each entry whatever they are. For example,
                // "pd:bank" becomes "bank".
                mappedProtectionDomains.addElement(
                    name.substring("pd:".length()));
            }
        }

        pdsSet = true;
        return true;
    }

    /**
     * Sets a list of Authentication credentials
     * @param AuthCredList credential uris, a list of certificate uris.
     * @return false if this method is called more than once
     */
    public boolean setAuthCredentials(String AuthCredList) {

        if (acsSet) {
            return false;
        }

        // Stored as Util returns it, including null. The one-time flag is spent either way.
        mappedAuthCredentials = Util.getStringVector(AuthCredList);
        acsSet = true;
        return true;
    }

    /**
     * Sets the authentication credential type
     * @param authType type of credential
     * @return false if this method is called more than once
     */
    public boolean setCredentialAuthType(String authType) {

        if (catSet) {
            return false;
        }

        // A null value is stored too and still uses up the single permitted call.
        credentialAuthType = authType;
        catSet = true;
        return true;
    }

    /**
     * Sets the credential authentication duration
     * @param authDuration authentication duration
     * @return false if this method is called more than once
     */
    public boolean setCredentialAuthDuration(String authDuration) {

        if (cadSet) {
            return false;
        }

        credentialAuthDuration = authDuration;
        cadSet = true;
        return true;
    }

    /**
     * Returns the client-uris attribute value (normalized).
     * @return list of client uris, or null
     */
    public Vector<String> getClientURIs() {
        return mappedClientURIs;
    }

    /**
     * Returns the list of protection domains.
     * @return null or Vector of protection domain ids strings
     */
    public Vector<String> getProtectionDomains() {
        return mappedProtectionDomains;
    }

    /**
     * Returns Auth-Credential attribute value.
     * @return list of auth-credential uris.
     */
    public Vector<String> getAuthCredentials() {
        return mappedAuthCredentials;
    }

    /**
     * Returns the credential authentication type
     * @return the credential authentication type.
     */
    public String getCredentialAuthType() {
        return credentialAuthType;
    }

    /**
     * Returns the credential authentication duration.
     * @return credential authentication duration.
     */
    public String getCredentialAuthDuration() {
        return credentialAuthDuration;
    }

    /**
     * String rep of the role.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // Null lists omit their whole section.
        if (mappedClientURIs != null) {
            sb.append("\t\t\tClient URIs\n");
            for (String curi : mappedClientURIs) {
                sb.append("\t\t\t    " + curi + "\n");
            }
        }

        if (mappedProtectionDomains != null) {
            sb.append("\t\t\tClient Protection Domains\n");
            for (String cpd : mappedProtectionDomains) {
                sb.append("\t\t\t    " + cpd + "\n");
            }
        }

        if (mappedAuthCredentials != null) {
            sb.append("\t\t\tClient Authentication Credentials\n");
            for (String credential : mappedAuthCredentials) {
                sb.append("\t\t\t    " + credential + "\n");
            }
        }

        // Type and duration are always printed, showing "null" when unset.
        sb.append("\t\t\tClient Credential Authentication Type\n");
        sb.append("\t\t\t    " + credentialAuthType + "\n");

        sb.append("\t\t\tClient Credential Authentication Duration\n");
        sb.append("\t\t\t    " + credentialAuthDuration + "\n");

        return sb.toString();
    }
}
