/*
 * Security helpers for card management: checking a bundle's signature, building an SSL
 * X509CredentialManager, and filling the firewall's per-application switch matrices. The signature
 * and credential work goes through the instance stored by initSecurityUtil, while the matrix
 * methods are static. createCredentialManager takes each input from the caller or, when that input
 * is null, from runtime config properties, and reports decode failures as exceptions whose message
 * is a CMStatus code. The matrix methods go through every created application, test "switch"
 * ContextPermissions between protection domains in both directions, and pass byte rows to
 * cardvm.Firewall.
 */
package com.sun.javacard.cm.impl;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcre.JCRuntime;
import com.sun.javacard.security.X509CredentialManager;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.spi.security.ProtectionDomain;
import com.sun.javacard.util.JCSystemAccessor;
import com.sun.javacard.util.PathLookupTable;
import com.sun.midp.io.Base64;
import com.sun.midp.pki.X509Certificate;
import com.sun.spot.security.Signature;
import com.sun.spot.security.implementation.RSAPrivateKey;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import lorvozo.facilities.ServiceFactory;
import lorvozo.framework.ContextPermission;
import lorvozo.security.CredentialManager;

public class SecurityUtil {

  /**
   * This stays null until initSecurityUtil runs, so getSecurityUtilInstance returns null if it is
   * called earlier.
   */
  private static SecurityUtil instance;

  public static void initSecurityUtil() {
    instance = new SecurityUtil();
    NativeMethods.setJCREentry(instance, false);
  }

  public static SecurityUtil getSecurityUtilInstance() {
    return instance;
  }

  /**
   * Returns true only if the data verifies against the Base64 signature under the certificate's
   * public key. Every decode, key or verify error turns into false, and no exception reaches the
   * caller.
   */
  public boolean verifyBundleSig(String base64cert, String sigStr, byte[] jarData) {

    // getCert returns null for bad input. cert.getPublicKey() below then throws inside the try,
    // which results in false.
    X509Certificate cert = getCert(base64cert);

    Signature signature;
    byte[] sig = null;

    try {
        signature = Signature.getInstance("MD5WithRSA");
        signature.initVerify(cert.getPublicKey());
    } catch (Exception e) {
      return false;
    }

    try {
        sig = Base64.decode(sigStr);
    } catch (IOException e) {
      return false;
    }

    try {
        // The whole array is hashed, so a null jarData throws here and is caught as false.
        signature.update(jarData, 0 , jarData.length);
        if(signature.verify(sig)) {
          return true;
        }
    } catch (Exception e) {
        return false;
    }
    return false;
  }

  /**
   * Decodes Base64 into DER and parses it. A failure at either step returns null instead of
   * throwing.
   */
  private X509Certificate getCert(String base64cert) {
    X509Certificate cert = null;
    byte[] derCert = null;

    try {
        derCert = Base64.decode(base64cert);
    } catch (IOException e) {
        return null;
    }

    try {
        cert = X509Certificate.generateCertificate(derCert, 0, derCert.length);
    } catch (IOException e) {
        return null;
    }
    return cert;
  }

    /**
     * Each argument overrides its config source only when it is non-null. The private key is the
     * exception: it comes from config unless both the modulus and the exponent bytes are given.
     * Byte arrays become Strings with the platform default charset and are then Base64-decoded.
     */
    public CredentialManager createCredentialManager(byte[] caRootCertificateBytes, byte[] serverCertBytes, byte[] sslPrivKeyModBytes, byte[] sslPrivKeyExpBytes, byte[] acceptedIssuerBytes) throws Exception {
        Vector caRootStrings = new Vector();
        // This reads ssl.trusted.ca.0, ssl.trusted.ca.1, and so on, and stops at the first missing
        // index. If .0, .1 and .3 are set but .2 is not, only two roots are loaded.
        if (caRootCertificateBytes == null) {//read from config
            int i = 0;
            for(;;) {
                String s = JCRuntime.getConfigProperty("ssl.trusted.ca." + i , null);
                if (s == null) {
                    break;
                }
                caRootStrings.addElement(s);
                i++;
            }
        }
        else {
            // A caller-supplied value gives exactly one trusted root, and the config entries are
            // not read at all.
            caRootStrings.addElement(new String(caRootCertificateBytes));
        }
        Vector acceptedIssuerStrings = new Vector();
        // Accepted issuers follow the same rule: numbered ssl.accepted.issuer.N entries up to the
        // first gap, or the single caller-supplied value.
        if (acceptedIssuerBytes == null) {//read from config
            int i = 0;
            for(;;) {
                String s = JCRuntime.getConfigProperty("ssl.accepted.issuer." + i , null);
                if (s == null) {
                    break;
                }
                acceptedIssuerStrings.addElement(s);
                i++;
            }
        }
        else {
            acceptedIssuerStrings.addElement(new String(acceptedIssuerBytes));
        }

        String serverCertStr;
        if (serverCertBytes == null) {//read from config
            serverCertStr = JCRuntime.getConfigProperty("ssl.selfIdentityAsServer" , null);
        }
        else {
            serverCertStr = new String(serverCertBytes);
        }

        String sslPrivKeyMod;
        String sslPrivKeyExp;
        // If only one of the two key arrays is null, both values come from config and the non-null
        // array is ignored.
        if (sslPrivKeyModBytes == null || sslPrivKeyExpBytes == null) {//read from config
            sslPrivKeyMod =  JCRuntime.getConfigProperty("ssl.selfIdentitySSLPrivateKeyMod" , null);
            sslPrivKeyExp =  JCRuntime.getConfigProperty("ssl.selfIdentitySSLPrivateKeyExp" , null);
        }
        else {
            sslPrivKeyMod = new String(sslPrivKeyModBytes);
            sslPrivKeyExp = new String(sslPrivKeyExpBytes);
        }


    // The der buffer is reused for the server certificate and then for each root and issuer
    // certificate.
    byte[] der = null;
    byte[] mod = null;
    byte[] exp = null;
    X509Certificate sCert;


    try {
      der = Base64.decode(serverCertStr);
    } catch (IOException e) {
      // The exception message is the numeric CMStatus code in decimal text, so callers can parse
      // it back to the status.
      throw new Exception(String.valueOf(CMStatus.BAD_BASE64_STRING));
    }
    try {
      sCert = X509Certificate.generateCertificate(der, 0, der.length);
    } catch (IOException e) {
      throw new Exception(String.valueOf(CMStatus.COULD_NOT_DESERIALIZE_CERTIFICATE));
    }

    try {
      mod = Base64.decode(sslPrivKeyMod);
    } catch (IOException e) {
      throw new Exception(String.valueOf(CMStatus.BAD_BASE64_STRING));
    }
    try {
      exp = Base64.decode(sslPrivKeyExp);
    } catch (IOException e) {
      throw new Exception(String.valueOf(CMStatus.BAD_BASE64_STRING));
    }

    RSAPrivateKey key = new RSAPrivateKey(mod, exp);


    // Every root is decoded and parsed, and the first bad entry aborts the whole call with its
    // status code. No partial trust list is kept.
    Vector caRoots = new Vector();
    Enumeration caRootElements = caRootStrings.elements();
    while(caRootElements.hasMoreElements()) {
      String caRootStr = (String)caRootElements.nextElement();
      try {
        der = Base64.decode(caRootStr);
      } catch (IOException e) {
        throw new Exception(String.valueOf(CMStatus.BAD_BASE64_STRING));
      }
      try {
        caRoots.addElement(X509Certificate.generateCertificate(der, 0, der.length));
      } catch (IOException e) {
        throw new Exception(String.valueOf(CMStatus.COULD_NOT_DESERIALIZE_CERTIFICATE));
      }
    } //end of while


    Vector acceptedIssuers = new Vector();
    Enumeration issuerElements = acceptedIssuerStrings.elements();
    while(issuerElements.hasMoreElements()) {
      String issuer = (String)issuerElements.nextElement();
      try {
        der = Base64.decode(issuer);
      } catch (IOException e) {
        throw new Exception(String.valueOf(CMStatus.BAD_BASE64_STRING));
      }
      try {
        acceptedIssuers.addElement(X509Certificate.generateCertificate(der, 0, der.length));
      } catch (IOException e) {
        throw new Exception(String.valueOf(CMStatus.COULD_NOT_DESERIALIZE_CERTIFICATE));
      }
    } //end of while

    // The chain holds only the server's own certificate. The trusted and accepted arrays are sized
    // from the vectors, so an empty config gives zero-length arrays.
    X509Certificate[] certificateChain = new X509Certificate[]{sCert};
    X509Certificate[] trustedCertificates = new X509Certificate[caRoots.size()];
    caRoots.copyInto(trustedCertificates);
    X509Certificate[] acceptedIssuerCertificates = new X509Certificate[acceptedIssuers.size()];
    acceptedIssuers.copyInto(acceptedIssuerCertificates);
    X509CredentialManager aCredentialMgr = new X509CredentialManager(key, certificateChain, trustedCertificates, acceptedIssuerCertificates);

    if (NativeMethods.getPreviousContext() != 0) {
        // hand the credential manager over to the calling context
            NativeMethods.transferOwnershipToPreviousContext(aCredentialMgr);
        }
    return aCredentialMgr;
    }

  /**
   * Rebuilds both switch rows for currentAppId. toAppMatrix[id-1] is 1 when the current domain may
   * switch into app id, and fromAppMatrix[id-1] is 1 when app id's domain may switch into the
   * current app. App ids are therefore 1-based, and each one must be at most arrSize.
   */
  public static void updateAppPDMatrix(int currentAppId, String currentAppUri, ApplicationBundleImpl appBundle){
      String allUri = "/*";
      ProtectionDomain currentAppPD = appBundle.doGetProtectionDomain();

      // create the matrix
      int max = IDManager.getLastAppID();
      // The size rounds max up to a multiple of 32. For example, max 33 gives blocks 1 and a
      // remainder of 1, so arrSize is 64, while max 32 gives 32.
      int blocks = max/32;
      int arrSize;

      if(max%32>0)
          arrSize = blocks*32+32;
      else
          arrSize = blocks*32;
          
      byte toAppMatrix[] = new byte[arrSize];
      byte fromAppMatrix[] = new byte[arrSize];

      Vector createdApps = ApplicationImpl.getCreatedApps();
      PathLookupTable<ServiceFactory> serviceRegistry = JCSystemAccessor.getJCSystemAccessor()
                                                        .getServiceRegistry();

      // updates the matrix for the apps already installed
      for(int i=0; i< createdApps.size();i++){
        ApplicationImpl app = (ApplicationImpl) createdApps.elementAt(i);
        int appId = app.getApplicationId();
        ProtectionDomain appPD = ((ApplicationBundleImpl)app.getApplicationGroup()).doGetProtectionDomain();
        
        // Apps whose protection domains have the same name may switch freely in both directions,
        // so no permission test is needed.
        if(appPD.getName().equals(currentAppPD.getName())) {
            toAppMatrix[appId-1] = 1;
            fromAppMatrix[appId-1] = 1;
        } else {
            if(currentAppPD.implies(new ContextPermission("pd:"+appPD.getName(), "switch")) ||
                 currentAppPD.implies(new ContextPermission(allUri, "switch")) ||
                 currentAppPD.implies(new ContextPermission(app.getAppURI(), "switch"))) {
                toAppMatrix[appId-1] = 1;
            } else {
                // As a fallback, the test is repeated for each standard URI the service registry
                // lists for the target app, and the loop stops at the first match.
                if(serviceRegistry.containsStandardURI(app.getAppURI())) {
                    Vector standardURIs = serviceRegistry.getStandardURI(app.getAppURI());
                    Iterator iter = standardURIs.iterator();
                    while (iter.hasNext()) {
                        String uri = (String) iter.next();
                        if(currentAppPD.implies(new ContextPermission(uri, "switch"))) {
                            toAppMatrix[appId-1] = 1;
                            break;
                        }
                    }
                }
            }
            
            // This mirrors the test above, asking whether the other app's domain grants a switch
            // into the current app by domain name, wildcard, URI, or one of the current app's
            // standard URIs.
            if(appPD.implies(new ContextPermission("pd:"+currentAppPD.getName(), "switch")) ||
                 appPD.implies(new ContextPermission(allUri, "switch")) ||
                 appPD.implies(new ContextPermission(currentAppUri, "switch"))){
                fromAppMatrix[appId-1] = 1;
            } else {
                if(serviceRegistry.containsStandardURI(currentAppUri)) {
                    Vector standardURIs = serviceRegistry.getStandardURI(currentAppUri);
                    Iterator iter = standardURIs.iterator();
                    while (iter.hasNext()) {
                        String uri = (String) iter.next();
                        if(appPD.implies(new ContextPermission(uri, "switch"))) {
                            fromAppMatrix[appId-1] = 1;
                            break;
                        }
                    }
                }
            }
        }
      }
    
      // updates the matrix for the current app
      toAppMatrix[currentAppId-1] = 1;
      fromAppMatrix[currentAppId-1] = 1;
      
      // Only the current app's rows are replaced in cardvm.Firewall. Other apps' rows are left
      // unchanged here, even where the new result affects them.
      setToAppPDMatrix(currentAppId, toAppMatrix);
      setFromAppPDMatrix(currentAppId, fromAppMatrix);
  }  

  /**
   * Recomputes only the "from" row for the app at currentAppURI after standardURI becomes one of
   * its names. A grant on standardURI now also counts as a switch grant into this app. A null
   * standardURI skips that last test.
   */
  public static void updatePDMatrixForStandardNS(String currentAppURI, String standardURI) {
      String allUri = "/*";
      Application currentApp = Application.lookup(currentAppURI);
      // The cast assumes the lookup found an app and that it is an ApplicationImpl. The id is then
      // used as a 1-based index, as in updateAppPDMatrix.
      int currentAppId = ((ApplicationImpl)currentApp).getApplicationId();
      ApplicationBundleImpl bundle = ((ApplicationBundleImpl)currentApp.getApplicationGroup());
      ProtectionDomain currentAppPD = bundle.doGetProtectionDomain();      

      // create the matrix
      int max = IDManager.getLastAppID();
      int blocks = max/32;
      int arrSize;

      if(max%32>0)
          arrSize = blocks*32+32;
      else
          arrSize = blocks*32;
          
      // The "to" row does not depend on the current app's own URIs, so only the "from" row is
      // rebuilt here.
      byte fromAppMatrix[] = new byte[arrSize];

      Vector createdApps = ApplicationImpl.getCreatedApps();            
      // updates the matrix for the app
      for(int i=0; i< createdApps.size();i++){
        ApplicationImpl app = (ApplicationImpl) createdApps.elementAt(i);
        int appId = app.getApplicationId();
        ProtectionDomain appPD = ((ApplicationBundleImpl)app.getApplicationGroup()).doGetProtectionDomain();
        
        if(appPD.getName().equals(currentAppPD.getName())) {
            fromAppMatrix[appId-1] = 1;
        } else {
            if(appPD.implies(new ContextPermission("pd:"+currentAppPD.getName(), "switch")) ||
                 appPD.implies(new ContextPermission(allUri, "switch")) ||
                 appPD.implies(new ContextPermission(currentAppURI, "switch"))) {
                fromAppMatrix[appId-1] = 1;
            } else if((standardURI != null) && appPD.implies(new ContextPermission(standardURI, "switch"))) {
                fromAppMatrix[appId-1] = 1;
            }      
        }
      }
    
      // updates the matrix for the current app
      fromAppMatrix[currentAppId-1] = 1;
      
      // Passes the finished row to cardvm.Firewall, replacing the previous "from" row for this app
      // id.
      setFromAppPDMatrix(currentAppId, fromAppMatrix);
  }  
 
  /**
   * These thin wrappers keep every cardvm.Firewall matrix call in this class. resetAppPDMatrix is
   * public and serves as the counterpart to the two update methods.
   */
  private static void setToAppPDMatrix(int appId, byte[] accessMatrix) {
      cardvm.Firewall.setToAppPDMatrix(appId, accessMatrix);
  }
  private static void setFromAppPDMatrix(int appId, byte[] accessMatrix) {
      cardvm.Firewall.setFromAppPDMatrix(appId, accessMatrix);
  }
  public static void resetAppPDMatrix(int appId) {
      cardvm.Firewall.resetAppPDMatrix(appId);
  }
  
}
