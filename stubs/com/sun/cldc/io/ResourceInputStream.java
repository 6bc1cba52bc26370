package com.sun.cldc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the platform's system resource stream: reads a resource of the runtime's own class
 * path (here the class path of the JVM that runs the card).
 */
public class ResourceInputStream extends FilterInputStream {

    /**
     * Opens a resource of the system class path.
     *
     * @param name the resource name; a leading '/' is ignored
     * @exception IOException if there is no such resource
     */
    public ResourceInputStream(String name) throws IOException {
        super(open(name));
    }

    private static InputStream open(String name) throws IOException {
        String path = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader loader = ResourceInputStream.class.getClassLoader();
        InputStream in = (loader == null) ? ClassLoader.getSystemResourceAsStream(path)
                : loader.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        return in;
    }
}
