/*
 * Declares a checked exception that only extends IOException, annotated with transaction type
 * NOT_SUPPORTED.
 */
package java.rmi;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class RemoteException extends IOException {
}
