package com.sun.javacard.cm.impl;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A cached authorization: the on-card client with the given URI was granted the given role.
 * A null role stands for any role, so an entry with a null role equals every entry of the same
 * client; ApplicationImpl uses that to drop all of a client's entries at once.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class OnCardClientAuth {

    private String role;

    private String clientURI;

    public OnCardClientAuth(String role, String clientURI) {
        this.role = role;
        this.clientURI = clientURI;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof OnCardClientAuth)) {
            return false;
        }
        OnCardClientAuth other = (OnCardClientAuth) obj;
        if (!clientURI.equals(other.clientURI)) {
            return false;
        }
        return (role == null) || (other.role == null) || role.equals(other.role);
    }

    public int hashCode() {
        return clientURI.hashCode();
    }
}
