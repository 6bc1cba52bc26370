/*
 * Declares an unchecked exception that has only the default no-argument constructor.
 */
package java.util;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
@SuppressWarnings("serial")
public class EmptyStackException extends RuntimeException {
}
