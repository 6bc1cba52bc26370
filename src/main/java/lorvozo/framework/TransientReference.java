package lorvozo.framework;

/**
 * The <code>TransientReference</code> class holds a transient reference to a single object.
 * The reference is managed by native code.
 * 
 * @param <T>
 *            type of object to hold
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class TransientReference<T> {
	/**
	 * Creates the new transient reference to the referent.
	 *
	 * @param referent
	 * 			  object to which a transient reference is being created.
	 */

	public TransientReference(T referent) {
		initialize(referent);
	}
	
	private void initialize(Object referent) {
		cardvm.Firewall.setTransientReferent(this, referent);
	}

	/**
	 * Clears the contained reference, setting it to null.
	 *
	 */

	public void clear() {
		set(null);
	}	
	
	/**
	 * Index used by the native implementation
	 */
	@SuppressWarnings("unused")

	private int internalIndex;
	
	/**
	 * Returns the contained reference.
	 *
	 * @return the contained reference or <code>null</code> if not set.
	 *
	 */
	public T get() {
		return cardvm.Firewall.getTransientReferent(this);
	}
	
	/**
	 * Sets the contained reference.
	 *
	 * @param newReference
	 *            the new reference to replace the currently set reference.
	 *
	 */
	public void set(T newReference) {
		cardvm.Firewall.setTransientReferent(this, newReference);
	}
}
