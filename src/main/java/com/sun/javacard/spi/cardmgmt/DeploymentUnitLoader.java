package com.sun.javacard.spi.cardmgmt;

import com.sun.javacard.cm.impl.DeploymentUnitLoaderImpl;
import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.io.InputStream;
import com.sun.javacard.security.AccessController;
import java.util.Enumeration;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.spi.cardmgmt.CardManagementPermission;

/**
 * A DeploymentUnitLoader is the central singleton, artifact for JCRE to be used by the components like
 * JCRuntime, to introspect about loaded DeploymentUnit components, ApplicationGroup etc.
 * 
 * There can be only one DeploymentUnitLoader in JCRE and every
 * context should end up with the same DeploymentUnitLoader
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class DeploymentUnitLoader {

    /**
     * Built when the class is initialized, so every caller gets this one instance.
     */
    private final static DeploymentUnitLoader instance = new DeploymentUnitLoader();

    private final DeploymentUnitLoaderImpl duLoaderImpl;

    /**
     * Gets the singleton instance of the DeploymentUnit manager.
     * 
     * @return the instance of DeploymentUnit manager
     */
    public static DeploymentUnitLoader getDeploymentUnitLoader() {
        return instance;
    }

    /**
     * cannot instantiate.
     */
    private DeploymentUnitLoader() {
        duLoaderImpl = DeploymentUnitLoaderImpl.getDeploymentUnitLoaderImpl();
        // Registered with the same NativeMethods.setJCREentry call that
        // ProtectionDomain.createProtectionDomain makes on each new domain.
        NativeMethods.setJCREentry(this, false);
    }

    /**
     * Returns the enumeration of the loaded DeploymentUnit components on this
     * card.
     * 
     * @return the Enumeration of loaded DeploymentUnit components.
     */
    public Enumeration<DeploymentUnit> getLoadedDeploymentUnits() {
        return duLoaderImpl.getLoadedDeploymentUnits();
    }

    /**
     * Returns the enumeration of the loaded DeploymentUnit components on this
     * card based on the types.
     * 
     * @return the Enumeration of loaded DeploymentUnit components.
     */
    public Enumeration<DeploymentUnit> getLoadedDeploymentUnits(byte type) {
        return duLoaderImpl.getLoadedDeploymentUnits(type);
    }

    /**
     * Loads a DeploymentUnit package from the given input stream. The caller
     * needs the "deploymentUnit.load" CardManagementPermission.
     * 
     * @param type
     *                the type of the DeploymentUnit required at load time; this
     *                can be implementation defined.
     * @param inUnitStream
     *                the input stream of the package
     * @return the DeploymentUnit associated with the input package
     * @exception IOException
     *                    if an I/O error occurs
     * @exception DeploymentException
     *                    the exception occur due to load failure reasons
     */
    public DeploymentUnit load(byte type, InputStream inUnitStream)
            throws IOException, DeploymentException {
        // The permission is checked before the stream is handed on, so a caller without it fails
        // with a SecurityException and nothing is read from the stream.
        AccessController.checkPermission(new CardManagementPermission(
                    "deploymentUnit.load"));

        return duLoaderImpl.load(type, inUnitStream);
    }
}
