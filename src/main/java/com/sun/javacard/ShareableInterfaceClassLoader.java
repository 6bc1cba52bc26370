/*
 * Supplies one class loader instance, built during class initialization and passed to
 * NativeMethods.setJCREentry before anyone can obtain it. Its parent is the bootstrap loader and
 * its class path is empty.
 */
package com.sun.javacard;

import com.sun.javacard.impl.NativeMethods;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(value=TransactionTypeValue.SUPPORTS)
public class ShareableInterfaceClassLoader extends ClassLoader {

    private final static int ID = 1;
    private final static int LEVEL = 1;
    private final static int BUNDLE_ID = 1;

    /**
     * Every call to getShareableInterfaceClassLoader returns this same instance.
     */
    private final static ShareableInterfaceClassLoader siClassLoader = 
        getNewShareableInterfaceClassLoader();

    private static ShareableInterfaceClassLoader getNewShareableInterfaceClassLoader() {
        ShareableInterfaceClassLoader sicl = new ShareableInterfaceClassLoader();
        NativeMethods.setJCREentry(sicl, false);
        return sicl;
    }

    public static ShareableInterfaceClassLoader getShareableInterfaceClassLoader() {
        return siClassLoader;
    }

    private ShareableInterfaceClassLoader(){
        id = ID;
        parent = BootstrapClassLoader.getBootstrapClassLoader();
        classPath = "";
        preloaded = false;
        // Native setup reads the fields assigned just above, so they must be set first.
        initClassLoader0(id, parent.id, classPath, LEVEL, BUNDLE_ID);
    }
}
