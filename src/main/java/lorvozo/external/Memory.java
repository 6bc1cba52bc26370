package lorvozo.external;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This class defines a factory for MemoryAccess instances. The MemoryAccess
 * instance provides access to a specific external memory type.
 * 
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public final class Memory {

	/**
	 * MIFARE memory type
	 */
	public static final byte MEMORY_TYPE_MIFARE = 1;

	/**
	 * Extended store memory type
	 */
	public static final byte MEMORY_TYPE_EXTENDED_STORE = 2;

        /**
         * The constructor is package-private, so code outside lorvozo.external cannot create
         * instances and uses the class only through its static factory.
         */
        Memory() {
        }

	/**
	 * Returns the <CODE>MemoryAccess</CODE> class instance for the requested
	 * memory. This implementation always returns <CODE>null</CODE>.
	 * 
	 * @param memoryType
	 *            the requested memory type
	 * @param memorySize
	 *            (output) the total size of the requested memory
	 * @param memorySizeOffset
	 *            the offset to write the size information in memorySize array
	 * @return the <CODE>MemoryAccess</CODE> class instance
	 * @see lorvozo.external.MemoryAccess
	 */
	public static final MemoryAccess getMemoryAccessInstance(byte memoryType,
			short[] memorySize, short memorySizeOffset) 
			throws ExternalException {
            // The result is always null here, so memorySize is never written and callers must
            // check for null before using the result.
            return null;
        }
   }
