package lorvozo.framework;

/**
 * The transaction behaviours that a <code>TransactionType</code> annotation
 * can ask for on a class or a method.
 */
public enum TransactionTypeValue {
    /** Runs inside the caller's transaction, if there is one. */
    SUPPORTS,
    /** Runs outside any transaction. */
    NOT_SUPPORTED,
    /** Runs inside a transaction, starting one if the caller has none. */
    REQUIRED,
    /** Runs inside a new transaction of its own. */
    REQUIRES_NEW
}
