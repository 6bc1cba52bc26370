package lorvozo.framework.util;

import javacard.framework.CardRuntimeException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * UtilException represents the exceptions thrown by the methods of
 * Util class. The nature of the exception is identified by the reason
 * code. Note: Most of the methods of the Util class throw the literal
 * instances of the UtilException class. A UtilException that is
 * instantiated by the application code, if thrown, does not have the
 * context information set with it.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED) 
public class UtilException extends CardRuntimeException 
{

    /**
     * An attempt is made to use an illegal/unavailable parameter.
     * e.g. passing a Java byte array reference as the source array
     * parameter to the methods like _arrayCompare()_,
     * _arrayCopy()_ etc. An illegal or unavailable parameter is
     * pointed to by the arguments to these methods
     */
    public static final short ILLEGAL_VALUE = 1;
  
    /**
     * An attempt is made to copy data from an array of one type to a
     * array of another type. e.g. _arrayCompare()_ is used to
     * compare Java array with a JCRE owned array. 
     */
    public static final short TYPE_MISMATCHED = 2;

    /**
     * Constructor for the exception
     * @param reason the reason for the exception
     */
    public UtilException( short reason ) {
	// The reason code is the only detail a caller can test, for example ILLEGAL_VALUE (1) or
	// TYPE_MISMATCHED (2).
	super( reason );
    }
  
    /**
     * Cause the UtilException to be thrown.
     * The _throwIt()_ method creates an instance of UtilException and
     * throws it. Throws UtilException.
     * @param reason the reason for the exception
     * @exception UtilException with reason.
     */
    public static void throwIt( short reason )
    {
	// A new instance is created on every call. Unlike the literal instances thrown by the Util
	// methods, it carries no context information.
	throw new UtilException( reason );
    }
}
