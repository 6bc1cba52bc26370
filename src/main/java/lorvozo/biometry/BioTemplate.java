package lorvozo.biometry;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A biometric reference template, against which candidate data is matched. A
 * successful match sets the validated state and restores the tries; a failed one
 * uses up a try, and once none is left every match fails.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface BioTemplate {

    /**
     * @return true once a template has been enrolled.
     */
    boolean isInitialized();

    /**
     * @return true if the last match succeeded and no reset came after it.
     */
    boolean isValidated();

    /**
     * Clears the validated state and any match in progress.
     */
    void reset();

    /**
     * @return the number of failed matches still allowed.
     */
    byte getTriesRemaining();

    /**
     * @return the biometric type of this template.
     */
    byte getBioType();

    /**
     * Writes the version of the matching algorithm.
     *
     * @param dest
     *            the destination array
     * @param offset
     *            where to write in <code>dest</code>
     * @return the number of bytes written
     */
    short getVersion(byte[] dest, short offset);

    /**
     * Copies public data of the template, such as hints for the capture.
     *
     * @param publicOffset
     *            offset within the public data
     * @param dest
     *            the destination array
     * @param destOffset
     *            where to write in <code>dest</code>
     * @param length
     *            the number of bytes wanted
     * @return the number of bytes copied
     * @throws BioException
     *             with reason <code>NO_TEMPLATES_ENROLLED</code> if no template is
     *             enrolled
     */
    short getPublicTemplateData(short publicOffset, byte[] dest, short destOffset, short length)
            throws BioException;

    /**
     * Starts matching the candidate against the template.
     *
     * @param candidate
     *            array holding the candidate data
     * @param offset
     *            offset of the data
     * @param length
     *            length of the data
     * @return the matching score; a score of at least 16384 is a successful match
     * @throws BioException
     *             with reason <code>NO_TEMPLATES_ENROLLED</code> if no template is
     *             enrolled
     */
    short initMatch(byte[] candidate, short offset, short length) throws BioException;

    /**
     * Continues a match started by {@link #initMatch}.
     *
     * @param candidate
     *            array holding the candidate data
     * @param offset
     *            offset of the data
     * @param length
     *            length of the data
     * @return the matching score
     * @throws BioException
     *             with reason <code>NO_TEMPLATES_ENROLLED</code> if no template is
     *             enrolled
     */
    short match(byte[] candidate, short offset, short length) throws BioException;
}
