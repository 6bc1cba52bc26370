package javacard.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The InitializedMessageDigest class is the base class of the message digests
 * that <code>MessageDigest.getInitializedMessageDigestInstance</code> returns;
 * every message digest a provider registers is one.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public abstract class InitializedMessageDigest extends MessageDigest {

    /**
     * The constructor is protected so that only implementation subclasses can be created.
     */
    protected InitializedMessageDigest() {
    }
}
