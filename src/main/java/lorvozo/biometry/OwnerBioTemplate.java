package lorvozo.biometry;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * The owner's view of a {@link BioTemplate}: the template is enrolled with
 * {@link #init} and becomes usable with {@link #doFinal}.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface OwnerBioTemplate extends BioTemplate {

    /**
     * Starts a new enrollment with the given data. The template is not
     * initialized again until {@link #doFinal} is called.
     *
     * @param bArray
     *            array holding the enrollment data
     * @param offset
     *            offset of the data
     * @param length
     *            length of the data
     */
    void init(byte[] bArray, short offset, short length);

    /**
     * Ends the enrollment: the template becomes initialized and its tries are
     * set to the try limit.
     *
     * @throws BioException
     *             with reason <code>ILLEGAL_USE</code> if no enrollment was started
     */
    void doFinal() throws BioException;
}
