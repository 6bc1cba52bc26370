package lorvozo.framework;

import javacard.framework.Shareable;

/**
 * An authenticator of the card holder or of a user, looked up in the service
 * registry under an <code>sio:///standard/auth/</code> URI. It keeps a validated
 * state and a count of the tries left.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface Authenticator extends Shareable {

    /**
     * Returns whether the last check succeeded and the state has not been reset
     * since.
     *
     * @return true if validated, false otherwise.
     */
    boolean isValidated();

    /**
     * Returns the number of checks that may still fail before the authenticator
     * refuses every check.
     *
     * @return the number of tries remaining.
     */
    byte getTriesRemaining();

    /**
     * Resets the validated state.
     */
    void reset();
}
