package com.sun.javacard.impl;

import com.sun.javacard.crypto.AES128CBCCipher;
import com.sun.javacard.crypto.DESCBCCipher;
import com.sun.javacard.crypto.SHA256MessageDigest;
import com.sun.javacard.crypto.SHAMessageDigest;
import com.sun.javacard.crypto.UtilityRandomData;
import com.sun.javacard.jcre.JCRuntime;
import com.sun.javacard.util.JCSystemAccessor;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.spi.security.CryptoProvider;

/**
 * Loads the configured crypto providers and initializes the built-in
 * crypto objects.
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public class CryptoInit {

  /**
   * Initialize crypto kit.
   */
  public static void initCryptoStorage() {

    // Load the crypto providers.
    for (int i=0; i != Integer.MAX_VALUE; ++i) {
        // Providers are read from crypto.provider.0, crypto.provider.1 and so on; the first
        // missing index ends the loop, so a gap in the numbering hides every later provider.
        String cryptoClassName = JCRuntime.getConfigProperty("crypto.provider." + i, null);
        if (cryptoClassName == null) {
            break;
        } else {
              Class<? extends CryptoProvider> cpClazz = null;
              try {
                  // Load failures are swallowed, so an unloadable provider is skipped and the rest
                  // still load.
                  cpClazz = (Class<? extends CryptoProvider>) JCSystemAccessor
                      .getJCSystemAccessor().getClassForName(cryptoClassName);
              } catch(Exception ex) {}
              if (cpClazz != null) {
                  try {
                      // The new instance is discarded; constructing it is the only effect wanted
                      // here.
                      cpClazz.newInstance();
                  } catch(Exception ex) {}
              }
        }
    }

    // Allocate JCCrypto object
    JCCryptoAccessor.getInstance();

    // Allocate RandomData object
    UtilityRandomData.init();

    DESCBCCipher.initIV();

    // Allocate the crypto objects
    SHAMessageDigest.init();

    // Allocate the AES128CBCCipher object
    AES128CBCCipher.initIV();

    // Allocate SHA256 objects
    SHA256MessageDigest.init();
  }


}
