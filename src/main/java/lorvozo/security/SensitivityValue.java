package lorvozo.security;

/**
 * The kinds of protection that a <code>SensitiveType</code> annotation can
 * ask for.
 */
public enum SensitivityValue {
    /** Both the confidentiality and the integrity of the data are protected. */
    FULL,
    /** Only the integrity of the data is protected. */
    INTEGRITY
}
