package lorvozo.security;

import java.security.BasicPermission;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This permission represents access to a set of crypto non-JCAPI services
 * offered by the platform. The target name is the name of the crypto service.
 * <p>
 * CryptoServicePermission inherits its naming convention from BasicPermission,
 * meaning that no actions need to be specified for it.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED) 
public final class CryptoServicePermission extends BasicPermission {

    /**
     * Constructs a CryptoServicePermission object with the specified name.
     * The name is the symbolic name of the crypto service.
     * 
     * @param name the name of the CryptoServicePermission
     * @exception NullPointerException if name is null
     * @exception IllegalArgumentException if name is empty
     */
    public CryptoServicePermission(String name) {
	// BasicPermission rejects a null name with NullPointerException and an empty name with
	// IllegalArgumentException. The name is the whole target, and no actions are kept.
	super(name);
    }
}
