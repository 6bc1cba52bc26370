package com.sun.midp.main;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform's runtime configuration: the properties file
 * <code>configuration.properties</code> in the card's storage folder, read on each call so that
 * edits take effect at once.
 */
public final class Configuration {

    /** The name of the configuration file in the card's storage folder. */
    private static final String FILE_NAME = "configuration.properties";

    private Configuration() {
    }

    /**
     * Gets a configuration property.
     *
     * @param key the name of the property
     * @return its value, or null if it is not set or the file cannot be read
     */
    public static String getProperty(String key) {
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream(cardvm.FileSystem.hostFile("/" + FILE_NAME));
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(key);
    }

    /**
     * Gets a configuration property, or a default.
     *
     * @param key the name of the property
     * @param def the value to return if the property is not set
     * @return the value of the property, or <code>def</code>
     */
    public static String getPropertyDefault(String key, String def) {
        String value = getProperty(key);
        return (value == null) ? def : value;
    }
}
