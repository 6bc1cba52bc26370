package org.mortbay.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One end of an open network connection: its streams and its two addresses.
 */
public interface EndPoint
{
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * @return the numeric local address, or null when it cannot be read
     */
    String getLocalAddr();

    int getLocalPort();

    /**
     * @return the numeric remote address, or null when it cannot be read
     */
    String getRemoteAddr();

    int getRemotePort();
}
