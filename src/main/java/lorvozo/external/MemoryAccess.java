package lorvozo.external;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Access to a specific external memory type, as handed out by
 * {@link Memory#getMemoryAccessInstance}.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface MemoryAccess {
}
