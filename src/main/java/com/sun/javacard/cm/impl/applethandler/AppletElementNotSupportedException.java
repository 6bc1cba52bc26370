package com.sun.javacard.cm.impl.applethandler;

/**
 * This exception is thrown if you encounter any element in the
 * applet.xml other than applet,display-name and description
 */
public class AppletElementNotSupportedException extends Exception
{
     /**
     * constructs a new AppletElementNotSupportedException
     */
    public AppletElementNotSupportedException()
    {
    }

    /**
     * Constructs a new AppletElementNotSupportedException
     * @param msg
     */
    public AppletElementNotSupportedException(String msg)
    {
        // The message is the tag name of the rejected element.
        super(msg);
    }
}
