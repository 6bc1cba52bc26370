package lorvozo.framework;

import javacard.framework.PIN;

/**
 * An {@link Authenticator} that checks a PIN given as bytes.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface SharedPINAuth extends Authenticator, PIN {
}
