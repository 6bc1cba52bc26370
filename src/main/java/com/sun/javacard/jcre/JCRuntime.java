package com.sun.javacard.jcre;

import com.sun.midp.main.Configuration;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This class is responsible for functions that involve a shutdown
 * of the Java Card VM and the error.
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public final class JCRuntime {

    /**
     * JCRE has encountered a fatal error.
     */
    static public boolean halted = false;
    /**
     * JCRE Halt reason.
     */
    static public String haltReason = null;
    
    /** Default constructor. Does nothing.
     */
    private JCRuntime () {}

    /**
     * Exit the JCRE immediately with the given code.
     * @param aCode exit code
     */
    static public void exit(int aCode) {
        cardvm.CardState.exit(aCode);
    }

    /**
     * Get the value of a system property.
     * @param aPropertyName The name of the system property.
     * @param aDefault Default value which is returned if the 
     *                 property cannot be found. 
     * @return The value of the system property or the default value.
     */
    static public String getProperty(String aPropertyName, String aDefault) {
        // Reads only Java system properties; getConfigProperty reads the runtime configuration
        // instead.
        String value = System.getProperty(aPropertyName);
        if (value == null) {
            value = aDefault;
        }
        return value;
    }

    /**
     * Get the value of a configuration property.
     * @param aPropertyName The name of the configuration property.
     * @param aDefault Default value if the property cannot be found.
     * @return The value of the configuration property or the default value.
     */
    static public String getConfigProperty(String aPropertyName, String aDefault) {
        return Configuration.getPropertyDefault(aPropertyName, aDefault);
    }

    /**
     * Get the value of an integer property.
     * @param aPropertyName The name of the integer property.
     * @param aDefault Default value which is returned if the property
     *                 cannot be found or is not a valid integer string.
     * @return The value of the property or the default value.
     */
    static public int getIntProperty(String aPropertyName, int aDefault) {
        // Reads a system property, not a configuration property. Any value parseInt rejects yields
        // the default: "12" gives 12, while " 12" or "12a" give aDefault.
        int value = aDefault;
        String str = System.getProperty (aPropertyName);
        if (str != null) {
            try {
                value = Integer.parseInt(str);
            } catch (Exception e) {
            }
        }
        return value;
    }

    /**
     * Halt the Java Card VM due to a fatal error.
     * @param aReason The description of the fatal error.
     */
    static public void halt(String aReason) {
        // The reason goes to standard error and into halted and haltReason before the native exit
        // is called with -1.
        System.err.println(aReason);
        System.err.println("Halting CJCRE");
        halted = true;
        haltReason = aReason;
        exit(-1);
    }
}
