package lorvozo.security;

import java.security.BasicPermission;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This permission represents access to a named non-JCAPI service
 * implemented in the Java Card platform. The information to implement
 * the non-JCAPI service (indicated as a <i>named service</i>) is
 * either located in the classes implementing
 * <code>javacard.framework.Applet</code> contained in the target
 * package and extracted by the installer tool at export, or provided
 * using other installation mechanisms. This information and how it is
 * used is implementation specific.
 * 
 * <p> The target name represents the higher level package defining (alone
 * or among others) the interfaces to the specified named service.
 * 
 * <p> If NamedPermission is granted at application load, it has similar
 * consequences as other non-JCRE Java Card API packages:
 * <ul>
 * <li> It allows an application package to import the specified package
 * <li> The package is extracted on card and included in the CAP file
 * <li> The permission is not granted at runtime
 * </ul>
 * 
 * Otherwise, if a non-permission protected package is exported without
 * specifying a NamedPermission at application load, it has similar
 * consequences as JCRE java API packages:
 * <ul>
 * <li> It allows an application package to import the specified package
 * <li> The package is not extracted on card
 * <li> The permission is granted at runtime
 * </ul>
 * <p>
 * NamedPermission inherits its naming convention from BasicPermission,
 * meaning that no actions need to be specified for it.
 * <p>
 * The package named <code>lorvozo.crypto</code> has a permission name
 * <code>lorvozo.crypto.Cipher</code> which grants it access to all
 * cipher non-JCAPI services.
 * <p>
 * The following packages names are defined in the specification of
 * this non-JCAPI services:
 * <table border=1>
 * <tr><td> Package Name </td><td> Description </td></tr>
 * <tr><td> <code>lorvozo.crypto</code> </td><td> Class that allows access to legacy extended crypto services.</td></tr>
 * </table>
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED) 
public final class NamedPermission extends BasicPermission {

    /**
     * Constructs a NamedPermission object with the specified name.
     * The name is the symbolic name of the Java package defining the
     * named non-JCAPI Java Card service (for example,
     * <code>lorvozo.ccm</code>).
     * 
     * @param name the name of the NamedPermission
     * @exception NullPointerException if name is null
     * @exception IllegalArgumentException if name is empty
     */
    public NamedPermission(String name) {
	// BasicPermission rejects a null or empty name. Its implies() matches exact names, plus names
	// ending in ".*" or a lone "*" as prefix wildcards. No actions are kept.
	super(name);
    }
}
