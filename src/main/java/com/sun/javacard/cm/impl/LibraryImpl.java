package com.sun.javacard.cm.impl;

import com.sun.javacard.ClassicLibraryClassLoader;
import com.sun.javacard.ExtensionLibraryClassLoader;
import com.sun.javacard.Logger;
import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.spi.cardmgmt.Library;

import java.io.IOException;
import java.security.AccessControlException;
import com.sun.javacard.security.AccessController;
import java.util.StringTokenizer;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.spi.cardmgmt.CardManagementPermission;

/**
 * CM implementation for a JCRE library.
 * 
 *
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class LibraryImpl implements Library {
	
  /**
   * The type of the library.
   */
  private byte type;
  
  /**
   * The ClassLoader for this Library.
   */
  private com.sun.javacard.ClassLoader classLoader;
  
  /**
   * The library directory in the filesystem.
   */
  private FileConnection libDir;

  /**
   * The bundle ID of this library
   */
  private int bundleId;
  
  /**
   * Constructs a new LibraryImpl object.
   * 
   * @param type The type of the deployment unit.
   * 
   * @param classLoader The ClassLoader for this Library.
   * 
   * @param fc The Library's directory in the file system
   * 
   * @param bundleId The bundle ID of this library
   */
  public LibraryImpl(byte type,
      com.sun.javacard.ClassLoader classLoader, FileConnection fc, int bundleId) {
    this.type = type;
    this.classLoader = classLoader;
    this.libDir = fc;
    this.bundleId = bundleId;
    
    NativeMethods.setJCREentry(this,false);
  }
  
  /**
   * Gets the type of this deployment unit.
   * 
   * @return The type of this deployment unit.
   */
  @Override
  public byte getType() {
    return type;
  }
  
  /**
   * Unloads the library.
   * 
   * @param forced not used in this implementation.
   * 
   * @return True if successfully unloaded, false if something is preventing the
   *         unload.
   * 
   * @throws SecurityException If the context does not have sufficient permission
   *                           to perform this operation.
   *                           
   * @throws AccessControlException If the caller does not have permission to
   *                                access the resource.
   */
  @Override
  public boolean unload(boolean forced) throws SecurityException, AccessControlException {
    //check access
    AccessController.checkPermission(new CardManagementPermission("deploymentUnit.unload"));

    // Tell the JCVM to set a flag in the ICF entry corresponding to this bundle
    NativeMethods.setUnloadFlag(bundleId);

    // Check for dependencies        
    int dependencies[] = NativeMethods.getDependenciesOnBundle(bundleId);

    // The unload flag is set before these checks and cleared on every return, including refusals.
    if (dependencies != null) {
      CMStatus.getInstance().setLastError(CMStatus.BUNDLE_DEPENDENCY);
      CMStatus.getInstance().setLastErrorMsg("");                
      NativeMethods.setUnloadFlag(0);
      return false;
    }

    // Open streams belonging to the bundle also block unloading. They set the same error code with
    // message "Resources".
    if (NativeMethods.getStreamCount(bundleId) > 0) {
      // there are streams that are in use
      CMStatus.getInstance().setLastError(CMStatus.BUNDLE_DEPENDENCY);
      CMStatus.getInstance().setLastErrorMsg("Resources");
      NativeMethods.setUnloadFlag(0);
      return false;
    }

    // Dependencies are removed before the directory is deleted and the classes are freed.
    NativeMethods.removeBundleDependencies(bundleId);
    
    //delete the bundle
    try {
       libDir.delete();
    } catch (IOException e) {
       Logger.debug("FileConnection.delete threw IOException");
       e.printStackTrace();
    }

    if (type == TYPE_EXTENSION_LIB) {
        ExtensionLibraryClassLoader el = ExtensionLibraryClassLoader.getExtensionLibraryClassLoader();
        String elClassPath = el.getClassPath();
        // Extension class path entries are separated by ';' or spaces, and each entry begins with
        // "bundleId,". Example: "3,/a;5,/b" unloading bundle 3 leaves ";5,/b".
        StringTokenizer st = new StringTokenizer(elClassPath," ;");
        String cp       = null;
        StringBuffer modifiedCP = new StringBuffer();
        while(st.hasMoreTokens()){
            cp = st.nextToken();
                int commaIndex = cp.indexOf(',');
                int  bId         = Integer.valueOf(cp.substring(0,commaIndex));
            //retain only if the bundle id is different from current bundle id
            if(bundleId != bId){
                modifiedCP.append(';').append(cp);
            }
        }
        
        // When no other extension library remains, the class path is set to null instead of an
        // empty string.
        if(modifiedCP.length()> 0)
            el.setClassPath(modifiedCP.toString());
        else
            el.setClassPath(null);
        el.freeClasses(bundleId);
    } else {
       ClassicLibraryClassLoader.getClassicLibraryClassLoader().freeClasses(bundleId);
    }
    //remove the bundle id from list of bundle ids when deleted()
    IDManager.removeBundleId(bundleId);

    // Remove this object from the list of loaded deployment units
    DeploymentUnitLoaderImpl.removeDeploymentUnit(this);
        
    // we can now tell jcvm to clear the flag 
    NativeMethods.setUnloadFlag(0);
    return true;
  }
}
