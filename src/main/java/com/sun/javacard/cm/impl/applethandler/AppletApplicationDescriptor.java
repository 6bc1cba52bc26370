package com.sun.javacard.cm.impl.applethandler;

import com.sun.javacard.Logger;
import com.sun.javacard.cm.impl.jcrd.FormatErrorException;
import com.sun.javacard.jaxp.org.xml.sax.SAXException;
import com.sun.javacard.util.APDUUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.mortbay.xml.XmlParser;

/**
 * This class returns all the information related to an applet.
 */
public class AppletApplicationDescriptor
{
    /**
     * Filled only by the constructor, in document order. After construction it is never empty,
     * because an empty result throws 4310. No two entries share an AID under an exact,
     * case-sensitive comparison.
     */
    private Vector<AppletInfo> appletsInfoList;

    /**
     * Parse the applet.xml file using the XMLParser library
     * @param is
     * @throws IOException
     * @throws SAXException
     * @throws FormatErrorException
     * @throws AppletElementNotSupportedException
     */
    public AppletApplicationDescriptor(InputStream is)
        throws IOException, SAXException, FormatErrorException,
        AppletElementNotSupportedException {
        Logger.debug("Parsing applet.xml");
        appletsInfoList = new Vector<AppletInfo>();

        XmlParser xp = new XmlParser();
        XmlParser.Node node = xp.parse(is);
        Logger.debug("Node is:"+node);

        // The root must be <applet-app> and carry version "3.0" before any child is read. A wrong
        // file therefore fails with 4306, 4307 or 4308, not with an unsupported element.
        verifyVersion(node); // 3 Checks

        Iterator<Object> iter = node.iterator();
        XmlParser.Node childNode = null;

        while(iter.hasNext())
        {
            Object child = iter.next();
            if( !(child instanceof XmlParser.Node) )
            { // skip all non-Node like: CR, LF, TAB, SPACE
                continue;
            }
            childNode = (XmlParser.Node) child;
            String element = childNode.getTag();
            // Description and display-name are accepted, but their content is not kept anywhere.
            if( "description".equals(element) )
            {
                // should we assume that this  is the <description> under
                // <applet-app>
                Logger.debug("desc."+element);
                continue;
            }
            else if( "display-name".equals(element) )
            {
                // Ditto the comment above
                Logger.debug("display"+element);
                continue;
            }
            else if ("applet".equals(element))
            {
                Logger.debug("populate applet info list");
                populateAppletInfoList(childNode);
            }
            else
            {
                // Any child other than description, display-name or applet rejects the whole file.
                // Because the exception leaves the constructor, no partial descriptor is returned.
                throw new AppletElementNotSupportedException(element); 
            }
        }
        // A file holding only description or display-name children, or no children at all, ends
        // here with 4310.
        if(appletsInfoList.isEmpty())
        {
            throw new FormatErrorException("4310");
        }
    }

    /**
     * Populate the applet info Vector. Each element in this vector is of
     * type AppletInfo, which contains applet-AID and applet-class
     * @param node the applet node, added one at a time.
     */
    private void populateAppletInfoList(XmlParser.Node node)
        throws FormatErrorException
    {
        // Trimmed text of the <applet-AID> child, or null when that child is absent.
        // Whitespace-only text becomes "" and is then judged by isValidAID.
        String aAID = node.getString("applet-AID", false, true);
        if(aAID == null)
        { // MISSING one <applet-AID> at least. XML-Validation
            throw new FormatErrorException("4301",
                                       "<applet-AID>"+"\n"+"<applet>");
        }
        if(!APDUUtil.isValidAID(aAID))
        {
            throw new FormatErrorException("4302",
                                       "<applet-AID>"+"\n"+"<applet>");
        }
        Logger.debug("AID"+aAID);

        // Compares against applets already read from this file, ignoring case as lookups do. A
        // repeated AID fails the whole parse with 4303 rather than skipping the duplicate.
        for(AppletInfo info: appletsInfoList)
        {
            if(info.getAID().equalsIgnoreCase(aAID))
            {
                throw new FormatErrorException("4303",
                                             aAID +"\n"+ "<applet-AID>");
            }
        }

        // The class name is checked only for presence and emptiness. Its form is not validated
        // here.
        String appletClassName = node.getString("applet-class",
                                                false, true);
        if(appletClassName == null)
        { // MISSING one <applet-class> at least. XML-Validation
            throw new FormatErrorException("4301",
                                           "<applet-class>"+"\n"+"<applet>");
        }
        if(appletClassName.equals(""))
        { // Empty <applet-class> tag
            throw new FormatErrorException("4302",
                                         "<applet-class>"+"\n"+"<applet>");
        }
        Logger.debug("Applet class"+appletClassName);

        // Added only after every check on this <applet> has passed.
        AppletInfo appletInfo = new AppletInfo(appletClassName, aAID);
        appletsInfoList.addElement(appletInfo);
    }

    /**
     * Verify the version of the applet.xml file.
     * @param node
     * @throws FormatErrorException
     */
    private void verifyVersion(XmlParser.Node node)
        throws FormatErrorException
    {
        String element = node.getTag();
        String version = node.getAttribute("version");

        // The root tag is compared ignoring case, but the version must be exactly "3.0".
        if (!element.equalsIgnoreCase("applet-app"))
        { // This excption can be thrown if the XML root element is not
          // equal to "applet-app" (XML specification requirement)
            throw new FormatErrorException("4306", "");
        }
        if (version == null)
        { // the "version" attribute is missing
            throw new FormatErrorException("4307", "");
        }
        if(version != null && version.equals("3.0"))
        {
            return;
        }
        // else, throw the version not supported error
        throw new FormatErrorException("4308", version);
    }

    /**
     * Returns a list of AppletInfo objects. The appplicaion descriptor
     * may hold many applet information classes.
     * @return the list of appletInfo objects
     */
    public Vector<AppletInfo> getAppletList()
    {
        // Returns the internal Vector itself. Changes made by the caller affect later calls to
        // getAppletClasses and getAppletWithAID.
        return appletsInfoList;
    }

    /**
     * Return a list of applet classes from the applet descriptor
     * @return the String vector of class names stored
     */
    public Vector<String> getAppletClasses()
    {
        // A new Vector on each call, in the same order as the applets appear in applet.xml.
        Vector<String> classNames = new Vector<String>();
        for(AppletInfo info: appletsInfoList)
        {
            classNames.addElement(info.getClassName());
        }
        return classNames;
    }

    /**
     * Return the applet info object for the AID.
     * @param aid.
     * @return the apppletInfo object or null if not present.
     */
    public AppletInfo getAppletWithAID(String aid)
    {
        Logger.debug("aid:"+aid);
        if(appletsInfoList != null)
        {
            for(AppletInfo appletInfo: appletsInfoList)
            {
                Logger.debug("appletInfo"+appletInfo);
                // aid must not be null, since equalsIgnoreCase is called on it. AIDs differing
                // only in letter case match here.
                if(aid.equalsIgnoreCase(appletInfo.getAID()))
                {
                    return appletInfo;
                }
            }
        }
        return null;
    }
}
