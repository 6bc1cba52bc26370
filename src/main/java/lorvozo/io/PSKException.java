package lorvozo.io;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Exception thrown when an error occurs related to pre shared keys.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class PSKException extends IOException {

    private byte reason;

    /**
     * TLS protocol call failed because the server did not recognize
     * the pre shared key identity hint and ignored the message.
     */
    public static final byte UNKNOWN_PSK_IDENTITY = 1;

    public PSKException(byte reason) {
	// The message is derived from the reason, so UNKNOWN_PSK_IDENTITY (1) gets a fixed text and
	// other values get a generic one.
	super(getMessageForReason(reason));
	this.reason = reason;
    }

    public PSKException(String message, byte reason) {
	super(message);
	this.reason = reason;
    }

    /**
     * @return a byte value which provides extra information as to the
     * nature of the exception
     */
    public byte getReason() {
	return reason;
    }

    /**
     * The byte reason widens to int here. An unlisted reason such as 7 yields "Unknown reason
     * (7)".
     */
    private static String getMessageForReason(int reason) {
	switch (reason) {

	    case UNKNOWN_PSK_IDENTITY:
		return "Server did not recognize the PSK identity";
	    default:
		return "Unknown reason (" + reason + ")";
	}
    }

}
