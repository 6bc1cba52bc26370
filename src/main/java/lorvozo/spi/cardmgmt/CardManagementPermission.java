package lorvozo.spi.cardmgmt;

import java.security.BasicPermission;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * <P>The CardManagementPermission is for Java Card applications to obtain the
 * permission the JCRE to perform card management operations, such as to load
 * deployment units, to create applications, etc.</P>
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class CardManagementPermission extends BasicPermission {

    /**
     * Perform the AccessController.checkPermission on instances of this Permission
     * for getting the instance of com.sun.javacard.spi.cardmgmt.DeploymentUnitLoader.
     */
    public static final String NAME_DEPLOYMENT_UNIT_LOAD = "deploymentUnit.load";


    /**
     * Perform the AccessController.checkPermission on instances of this Permission
     * for getting the instance of com.sun.javacard.spi.cardmgmt.DeploymentUnitUnlocker.
     */
    public static final String NAME_DEPLOYMENT_UNIT_UNLOAD = "deploymentUnit.unload";

    /**
     * Perform the AccessController.checkPermission on instances of this Permission
     * for getting the instance of com.sun.javacard.spi.cardmgmt.ApplicationCreator.
     */
    public static final String NAME_APPLICATION_CREATE = "application.create";


    /**
     * Perform the AccessController.checkPermission on instances of this Permission
     * for getting the instance of com.sun.javacard.spi.cardmgmt.ApplicationDeleter.
     */
    public static final String NAME_APPLICATION_DELETE = "application.delete";

    /**
     * Perform the AccessController.checkPermission on instances of this Permission
     * to get a reference to com.sun.javacard.spi.security.CredentialManager.
     */

    public static final String NAME_CREDENTIAL_MANAGER_GET = "credentialManager.get";

    /**
     * Perform the AccessController.checkPermission on instances of this Permission
     * to get a reference to com.sun.javacard.spi.security.ProtectionDomain.
     */

    public static final String NAME_PROTECTION_DOMAIN_GET = "protectionDomain.get";

    // meta permission : automatically allows all of the specific above.

    /* Perform the AccessController.checkPermission on instances of this Permission
     * for getting the instance of com.sun.javacard.spi.cardmgmt.DeploymentUnitLoader
     * and Locker.
     */
    private static final String NAME_DEPLOYMENT_UNIT_ALL = "deploymentUnit.*";


    /* Perform the AccessController.checkPermission on instances of this Permission
     * for getting the instance of com.sun.javacard.spi.cardmgmt.ApplicationCreator
     * and Deleter.
     */
    private static final String NAME_APPLICATION_ALL = "application.*";

    /* Perform the AccessController.checkPermission on instances of this Permission
     * to obtain this reference to com.sun.javacard.spi.security.CredentialManager.
     */

    private static final String NAME_CREDENTIAL_MANAGER_ALL = "credentialManager.*";

    /* Perform the AccessController.checkPermission on instances of this Permission
     * to obtain this reference to com.sun.javacard.spi.security.ProtectionDomain.
     */

    private static final String NAME_PROTECTION_DOMAIN_ALL = "protectionDomain.*";

    /**
     * Construct the permission for the specified name string.
     * @param name the name string for the permission.
     * @throws IllegalArgumentException if the name string is invalid.
     */
    public CardManagementPermission(String name) {
        // BasicPermission rejects a null or empty name here, so the check below always sees a
        // non-empty name.
        super(name);

        // Exactly eleven names are accepted: "*", the six specific names and the four ".*" forms.
        // Matching is exact and case-sensitive, so "application.cre*" or "Application.create" is
        // rejected. The ".*" forms grant their specific names through BasicPermission's prefix
        // wildcard, for example "application.*" implies "application.create". A new target name
        // must be added both as a constant and to this condition.
        if( 
            (!name.equals("*")) &&
            (!name.equals(NAME_DEPLOYMENT_UNIT_LOAD)) &&
            (!name.equals(NAME_DEPLOYMENT_UNIT_UNLOAD)) &&
            (!name.equals(NAME_APPLICATION_CREATE)) &&
            (!name.equals(NAME_APPLICATION_DELETE)) &&
            (!name.equals(NAME_CREDENTIAL_MANAGER_GET)) &&
            (!name.equals(NAME_PROTECTION_DOMAIN_GET)) &&

            (!name.equals(NAME_DEPLOYMENT_UNIT_ALL)) &&
            (!name.equals(NAME_APPLICATION_ALL)) &&
            (!name.equals(NAME_CREDENTIAL_MANAGER_ALL)) &&
            (!name.equals(NAME_PROTECTION_DOMAIN_ALL))
            ) {
            // Reached for any name not in the list, after the superclass has been constructed.
            throw new IllegalArgumentException("CardManagementPermission: invalid target name = " + name );
        }
    }
}
