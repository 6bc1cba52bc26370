package com.sun.javacard.cm.impl.applethandler;

/**
 * Encapsulate all applet information in this class from the applet.xml file
 * like className (applet-class) and aid (applet-AID)
 */
public class AppletInfo
{
    private String className;
    private String AID;

    /**
     * constructs a new AppletInfo object.
     * @param className
     * @param AID
     */
    public AppletInfo(String className, String AID)
    {
        // Neither argument may be null, because intern() is called on both. Interning lets equal
        // names from many descriptors share one String instance.
        this.className = className.intern();
        this.AID = AID.intern();
    }

    /**
     * Returns the applet class name.
     * @return className.
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Returns the applet AID.
     * @return applet AID.
     */
    public String getAID()
    {
        return AID;
    }

}
