package javacard.framework;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The Shareable interface marks an object whose interface methods may be
 * called from another context, through the firewall.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface Shareable {
}
