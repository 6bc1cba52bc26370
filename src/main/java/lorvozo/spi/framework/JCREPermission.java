package lorvozo.spi.framework;

import java.security.BasicPermission;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * <P>The JCREPermission is for Java Card applications to obtain the permission
 * to call the JCRE EPOs that have a specific protection level.</P>
 *
 * <P>The target names are predefined for the JCRE EPO access, such as
<ul>
<li> "callTempJCREEPO.CLASSIC" : for temporary access to any EPO of CLASSIC JCRE.
<li> "callPermJCREEPO" : for permanent access to any EPO of any JCRE.
<li> "callPermJCREEPO.CLASSIC" : for permanent access to any EPO of CLASSIC JCRE.
<li> "callPermJCREEPO.EXTENDED" : for permanent access to any EPO of EXTENDED JCRE.
<li> "callPermJCREEPO.CARDMGMT" : for permanent access to any EPO of CARDMGMT JCRE.
<li> "callPermJCREEPO.<fully.qualified.classname>" : for permanent access to any
     EPO of one of the accepted classes (regardless to any JCRE).
</ul>
</P>
 *
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class JCREPermission extends BasicPermission {

    /**
     * Perform the AccessController.checkPermission on instances of this
     * Permission for a temporary access to any EPO of the CLASSIC JCRE.
     */
    public static final String NAME_CALL_TEMP_JCRE_EPO_CLASSIC = "callTempJCREEPO.CLASSIC";

    /**
     * Perform the AccessController.checkPermission on instances of this
     * Permission for a permanent access to any EPO of the any JCRE.
     */
    public static final String NAME_CALL_PERM_JCRE_EPO = "callPermJCREEPO";

    /**
     * Perform the AccessController.checkPermission on instances of this
     * Permission for a permanent access to any EPO of the CLASSIC JCRE.
     */
    public static final String NAME_CALL_PERM_JCRE_EPO_CLASSIC = "callPermJCREEPO.CLASSIC";

    /**
     * Perform the AccessController.checkPermission on instances of this
     * Permission for a permanent access to any EPO of the EXTENDED JCRE.
     */
    public static final String NAME_CALL_PERM_JCRE_EPO_EXTENDED = "callPermJCREEPO.EXTENDED";

    /**
     * Perform the AccessController.checkPermission on instances of this
     * Permission for a permanent access to any EPO of the CARDMGMT JCRE.
     */
    public static final String NAME_CALL_PERM_JCRE_EPO_CARDMGMT = "callPermJCREEPO.CARDMGMT";

    // meta permission : automatically allows all of the specific above.
    /**
     * Perform the AccessController.checkPermission on instances of this
     * Permission for a temporary access to any EPO of any JCRE.
     */
    private static final String NAME_TEMP_JCRE_EPO_ALL = "callTempJCREEPO.*";


    /**
     * Perform the AccessController.checkPermission on instances of this
     * Permission for a permanent access to any EPO of any JCRE.
     */
    private static final String NAME_PERM_JCRE_EPO_ALL = "callPermJCREEPO.*";

    // Class names accepted after the "callPermJCREEPO." prefix.
    private static final String NAME_RUNTIME_CLASS = "java.lang.Runtime";


    /**
     * Accepted class names must match the text after the "callPermJCREEPO." prefix exactly. Each
     * new class needs a constant here and a clause in the constructor.
     */
    private static final String NAME_EVENTREGISTRY_CLASS = "lorvozo.facilities.EventRegistry";
    private static final String NAME_SERVICEREGISTRY_CLASS = "lorvozo.facilities.ServiceRegistry";
    private static final String NAME_TASKREGISTRY_CLASS = "lorvozo.facilities.TaskRegistry";
    private static final String NAME_PERMISSION_CLASS = "java.security.Permission";
    private static final String NAME_PROTECTIONDOMAIN_CLASS = "com.sun.javacard.spi.security.ProtectionDomain";
    private static final String NAME_CRYPTOPROVIDER_CLASS = "lorvozo.spi.security.CryptoProvider";
    private static final String NAME_APPLICATION_CLASS = "com.sun.javacard.spi.cardmgmt.Application";
    private static final String NAME_DEPLOYMENTUNIT_CLASS = "com.sun.javacard.spi.cardmgmt.DeploymentUnit";
    private static final String NAME_DEPLOYMENTUNITLOADER_CLASS = "com.sun.javacard.spi.cardmgmt.DeploymentUnitLoader";

    /**
     * Construct the permission for the specified name string.
     * @param name the name string for the permission.
     * @throws IllegalArgumentException if the name string is invalid.
     */
    public JCREPermission(String name) {
        // BasicPermission rejects a null or empty name, so a non-empty name reaches the checks
        // below.
        super(name);

        // Names with the "callPermJCREEPO." prefix are accepted in three forms: the ".*" wildcard,
        // a JCRE kind (CLASSIC, EXTENDED, CARDMGMT), or one of the listed class names.
        if (name.startsWith("callPermJCREEPO.")) {
            // "callPermJCREEPO" is 15 characters long, so the suffix starts at index 16. For
            // example, "callPermJCREEPO.java.lang.Runtime" yields "java.lang.Runtime".
            int suffixStart = "callPermJCREEPO".length() + 1;
            // The suffix is compared whole and case-sensitively, so a package wildcard such as
            // "callPermJCREEPO.lorvozo.*" is rejected. The full names are compared first, the
            // class-name suffixes afterwards.
            if ((!name.equals(NAME_PERM_JCRE_EPO_ALL)) &&
                    (!name.equals(NAME_CALL_PERM_JCRE_EPO_CLASSIC)) &&
                    (!name.equals(NAME_CALL_PERM_JCRE_EPO_EXTENDED)) &&
                    (!name.equals(NAME_CALL_PERM_JCRE_EPO_CARDMGMT)) &&
                    (!name.substring(suffixStart).equals(NAME_RUNTIME_CLASS)) &&
                    (!name.substring(suffixStart).equals(NAME_EVENTREGISTRY_CLASS)) &&
                    (!name.substring(suffixStart).equals(NAME_SERVICEREGISTRY_CLASS)) &&
                    (!name.substring(suffixStart).equals(NAME_TASKREGISTRY_CLASS)) &&
                    (!name.substring(suffixStart).equals(NAME_PERMISSION_CLASS)) &&
                    (!name.substring(suffixStart).equals(NAME_PROTECTIONDOMAIN_CLASS)) &&
                    (!name.substring(suffixStart).equals(NAME_CRYPTOPROVIDER_CLASS)) &&
                    (!name.substring(suffixStart).equals(NAME_APPLICATION_CLASS)) &&
                    (!name.substring(suffixStart).equals(NAME_DEPLOYMENTUNIT_CLASS)) &&
                    (!name.substring(suffixStart).equals(NAME_DEPLOYMENTUNITLOADER_CLASS))

                    ) {
                throw new IllegalArgumentException("JCREPermission: invalid target name = " + name);
            }
        } else {
            // Without the prefix, only "*", "callPermJCREEPO", "callTempJCREEPO.CLASSIC" and
            // "callTempJCREEPO.*" are accepted.
            if ((!name.equals("*")) &&
                    (!name.equals(NAME_CALL_PERM_JCRE_EPO)) &&
                    (!name.equals(NAME_CALL_TEMP_JCRE_EPO_CLASSIC)) &&
                    (!name.equals(NAME_TEMP_JCRE_EPO_ALL))) {
                throw new IllegalArgumentException("JCREPermission: invalid target name = " + name);
            }
        }

    }
}
