package com.sun.javacard.spi.cardmgmt;

import com.sun.javacard.spi.security.ProtectionDomain;

import java.util.Enumeration;
import java.util.Hashtable;

import lorvozo.security.CredentialManager;

/**
 * Interface identifying platform-specific manager of Applications. Each group
 * of Applications is associated with its own protection domain and
 * credential manager.
 * 
 * Platform implementers can extend the Application class to a class that
 * represents an applet based on the target runtime environment.
 */
public interface ApplicationGroup extends DeploymentUnit {

    /**
     * This type signals that the applications of this type return their
     * availability as classic applet
     */
    byte TYPE_CLASSIC_APPLET = 12;

    /**
     * This type signals that the applications of this type return their
     * availability as extended applet
     */
    byte TYPE_EXTENDED_APPLET = 11;

    /**
     * This type signals that the applications of this type return their
     * availability as java card web applications.
     */
    byte TYPE_WEB = 10;

    /**
     * The default module name to be used by the SPI implementation is empty
     * string.
     */
    String DEFAULT_MODULE_NAME = "";

    /* Parameter name for flushing a field in the application info */
    String REMOVED_PARAMETER = "<<REMOVED>>";

    /**
     * Returns the enumeration of Application instances created by this group.
     * Note: returned Application instance maybe in transient state, dormant,
     * active or in any state depending on the underlying implementation, state
     * of those things are not shown.
     * 
     * @return the Enumeration of applications created by this group, may return
     *         null if none.
     */
    public Enumeration<Application> getApplications();

    /**
     * Returns the module names of the created applications inside this
     * application group, the module names share the same security requirements.
     * 
     * @return the Enumeration of module names used by applications created in
     *         this group, may be null
     */
    public Enumeration<String> getApplicationModuleNames();

    /**
     * Returns the CredentialManager of this application group.
     * 
     * @return the CredentialManager which isolates the credentials used by
     *         applications of this group
     */
    public CredentialManager getCredentialManager();

    /**
     * gets the security requirements the underlying implementation is supporting
     * on credential manager creation which defines the strengths of
     * credentials the manager can hold and is valid during
     * installation-to-runtime access. In this means, the class loader needs a
     * way to identify the rules to each prospective modules that are installed into this ApplicationGroup.
     * 
     * @return the SecurityRequirements a class loader following the CAD/RAD
     *         approach would have associated with the application group.
     */
    public CredentialManager.SecurityRequirements getSecurityRequirements();

    /**
     * Returns the otherwise immutable ProtectionDomain which promises the
     * least requirements at install time for applications to run.
     * 
     * @return the ProtectionDomain backed by this ApplicationGroup
     */
    public ProtectionDomain getProtectionDomain();

    /**
     * Initializes this group to associate with the given
     * {@link CredentialManager} and its security requirements.
     * 
     * @param pd
     *            the ProtectionDomain to be associated with this application
     *            group
     * @param manager
     *            the CredentialManager which manages the credentials belong to
     *            this group
     * @param requirements
     *            the SecurityRequirements to be mapped to the manager instance
     *            available
     */
    public void init(ProtectionDomain pd, CredentialManager manager,
            CredentialManager.SecurityRequirements requirements);

    /**
     * Creates a new Application and associates the AID to the given Applet
     * instance.
     * 
     * @param moduleName
     *            the module name, may be null or {@link #DEFAULT_MODULE_NAME}
     * @param AID_URI
     *            the AID_URI associated with the Application to be created
     * @param provider
     *            the factory string for the Applet implementation class name,
     *            i.e. package name
     * @param params
     *            the parameters can contain any information to associate with
     *            the application using the table e.g. name, descriptor, code,
     *            speed, timeout etc. name and values are typically parsed from
     *            the install parameters and secure channel
     * @param context
     *            the context object associated with the application, may be
     *            null; the context is not a part of the table
     * @return the created Application or already associated Application
     */
    public Application newApplication(String moduleName, String AID_URI,
            String provider, Hashtable<String, String> params, Object context);

    /**
     * Unloads the group and its associated Application instances and allocated
     * resources.
     * 
     * @param force
     *            true to force unload, false to first require Application
     *            instances present in the DeploymentUnit to come to the initial
     *            state
     * @return true if the group instance is unloaded success, false if there is
     *         a failure (one such failure case is the objects list is empty)
     */
    public boolean unload(boolean force);
}
