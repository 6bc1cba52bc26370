package lorvozo.framework;

/**
 * An {@link Authenticator} that checks a password given as a string.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface SharedPasswordAuth extends Authenticator {

    /**
     * Checks the password. A match sets the validated state and restores the
     * tries; a mismatch clears the state and uses up a try. Once no try is left,
     * every check fails.
     *
     * @param password
     *            the password to check
     * @return true if the password matched within the tries allowed.
     */
    boolean check(String password);
}
