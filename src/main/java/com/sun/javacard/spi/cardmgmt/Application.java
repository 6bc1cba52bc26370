package com.sun.javacard.spi.cardmgmt;

import com.sun.javacard.cm.impl.ApplicationImpl;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Models the representation of an Applet instance in the Java card virtual machine. Applications
 * are created according to application packages which control the Applets that are allowed to be
 * created.
 * In general, the awareness and the flexibility of multiple instances of Applet, Classes or any
 * other entities in the classloader which belong to the application package are hidden to the SPI
 * clients.
 * 
 * An Application belongs to an ApplicationGroup, which creates it through
 * ApplicationGroup#newApplication.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class Application {

    /**
     * Set once by the constructor; getType() reads its type from this group, so a null group makes
     * getType() throw NullPointerException.
     */
    private ApplicationGroup applicationGroup;

    private String moduleName;

    protected String appURI;

    public static Application lookup(String appURI) {
        return ApplicationImpl.lookup(appURI);
    }

    public static boolean delete(Application[] apps) {
        return ApplicationImpl.delete(apps);
    }

    protected Application(ApplicationGroup applicationGroup, String moduleName, String appURI) {
        this.applicationGroup = applicationGroup;
        // intern() throws NullPointerException on a null name or URI. Equal strings from different
        // callers end up as one shared instance.
        this.moduleName = moduleName.intern();
        this.appURI = appURI.intern();
    }

    /**
     * The base class never deletes anything and always reports false.
     */
    public boolean delete() {
        return false;
    }
    
    public final ApplicationGroup getApplicationGroup() {
        return applicationGroup;
    }

    public final String getAppURI() {
        return appURI;
    }

    public String getModuleName() {
        return moduleName;
    }

    public final byte getType() {
        return getApplicationGroup().getType();
    }
}
