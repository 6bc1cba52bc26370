package com.sun.javacard.cm.impl.jcad;

import com.sun.javacard.cm.impl.jcrd.FormatErrorException;
import com.sun.javacard.cm.impl.wad.WebElementNotSupportException;
import com.sun.javacard.jaxp.org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import org.mortbay.xml.XmlParser;

/**
 * This class represents the information from javacard.xml
 */
@TransactionType(value=TransactionTypeValue.SUPPORTS) 
public class JCPlatformAppDesc {
    /**
     * Each list stays null until its element occurs at least once, so getters return null rather
     * than an empty Vector. Repeated elements of the same kind append to the same list.
     */
    Vector<String> descriptions;
    Vector<String> displayNames;
    Vector<String> cardHolderAuthorization;
    Vector<String> dynamicallyLoadedClasses;
    Vector<String> shareableInterfaceClasses;
    Vector<SecurityRole> securityRoles;

    /**
     * Constructor. Parse the XML and populate all data structures. Thow
     * exception if any part of it is not supported.
     * @param is the input stream for javacard.xml
     * @throws IOException
     * @throws SAXException
     * @throws FormatErrorException error in the javacard.xml file format
     * @throws WebElementNotSupportException error in the format
     */
    public JCPlatformAppDesc(InputStream is)
        throws IOException, SAXException,
               FormatErrorException,
               WebElementNotSupportException
    {

        XmlParser xp = new XmlParser();
        XmlParser.Node node = xp.parse(is);

        verifyJcadVersion(node);

        Iterator<Object> iter = node.iterator();
        XmlParser.Node childNode = null;

        // Now, simply iterate over all the elements and parse them to
        // extract the important information
        while(iter.hasNext())
        {
            Object child = iter.next();
            if( !(child instanceof XmlParser.Node) )
            { // skip all non-Node like: CR, LF, TAB, SPACE
                continue;
            }
            childNode = (XmlParser.Node) child;
            String element = childNode.getTag();
            if( "description".equals(element) )
            {
                if(descriptions == null)
                {
                    descriptions = new Vector<String>();
                }
                populateStrings(childNode, descriptions);                    
            }
            else if( "display-name".equals(element) )
            {
                if(displayNames == null)
                {
                    displayNames = new Vector<String>();
                }
                populateStrings(childNode, displayNames);
            }
            else if ("card-holder-authorization".equals(element))
            {
                if(cardHolderAuthorization == null)
                {
                    // Must exist before populateCardHolderAuthorization runs, since that method
                    // adds to the field directly.
                    cardHolderAuthorization = new Vector<String>();
                }
                populateCardHolderAuthorization(childNode);
            }
            else if ("dynamically-loaded-classes".equals(element))
            {
                if(dynamicallyLoadedClasses == null)
                {
                    dynamicallyLoadedClasses = new Vector<String>();
                }
                populateClasses(childNode, dynamicallyLoadedClasses);
            }
            else if ("shareable-interface-classes".equals(element))
            {
                if(shareableInterfaceClasses == null)
                {
                    shareableInterfaceClasses = new Vector<String>();
                }
                populateClasses(childNode, shareableInterfaceClasses);
            }
            else if ("security-role".equals(element))
            {
                if(securityRoles == null)
                {
                    // Must exist before populateSecurityRoles runs, since that method adds to the
                    // field directly.
                    securityRoles = new Vector<SecurityRole>();
                }
                populateSecurityRoles(childNode);
            }
            else
            { // This sub node is not supported
                throw new WebElementNotSupportException(
                    "javacard.xml: element <"+element+">");
            }
        }
        // Runs after the loop, so <card-holder-authorization> may appear before or after the
        // <security-role> elements that define its roles.
        verifyCardHolderRolesVersusSecurityRoles();
    }

    /**
     * Verify the parsed XML file
     * 1. Version Number should be 3.0
     * @param node
     * @throws FormatErrorException 
     */
    private void verifyJcadVersion(XmlParser.Node node)
        throws WebElementNotSupportException, FormatErrorException
    {
        String element = node.getTag();
        String version = node.getAttribute("version");

        // A wrong root tag is reported as an unsupported element, not as a format error. Case is
        // ignored in this check.
        if (!element.equalsIgnoreCase("javacard-app"))
        { // This excption can be thrown if the XML root element is not
          // equal to "javacard-app" (XML specification requirement)
            throw new WebElementNotSupportException(
                "javacard.xml: element <"+element+">");
        }
        // A missing version and an unsupported one both give 4205. The detail is the version
        // value, which is null when the attribute is absent.
        if(version != null && version.equals("3.0"))
        {
            return;
        }
        // else, throw the version not supported error
        throw new FormatErrorException("4205", version);
    }

    /**
     * Populate the <display-name> and <description> in the parsed strings.
     */
    private void populateStrings(XmlParser.Node node, Vector<String> list)
    {
        // The element's text content, trimmed, with nested tags left out.
        String desc = node.toString(false, true);
        list.addElement(desc);
    }
    
    /**
     * Populte all the rols in card holder authorization
     * @param node
     */
    private void populateCardHolderAuthorization(XmlParser.Node node)
        throws FormatErrorException
    {
        String role_name = null;
        Iterator<XmlParser.Node> itr = node.iterator("role-name");
        // The element must contain at least one <role-name>; otherwise 4112 is thrown.
        if( !itr.hasNext() )
        {
            throw new FormatErrorException("4112",
                                           "<role-name>"+"\n"+
                                           "<card-holder-authorization>");
        }
        while (itr.hasNext())
        {   // collect all the role names
            XmlParser.Node n = itr.next();
            // Trimmed text, so an empty or whitespace-only <role-name> becomes "" and is rejected
            // with 4117.
            role_name = n.toString(false, true);
            if(role_name != null && role_name.equals(""))
            {
                throw new FormatErrorException("4117",
                                               "<role-name>"+"\n"+
                                               "<card-holder-authorization>");
            }
            cardHolderAuthorization.addElement(role_name);
        }
    }

    /**
     * Populte all the class names of the given classes element
     * @param node
     * @param list of class names
     */
    private void populateClasses(XmlParser.Node node, Vector<String> list)
        throws FormatErrorException
    {
        Iterator<XmlParser.Node> itr = node.iterator("class");

        if( !itr.hasNext() )
        {
            throw new FormatErrorException("4112",
                                           "<class>"+"\n"+
                                           "<"+node.getTag()+">");
        }

        while (itr.hasNext())
        {   // collect all the class names
            XmlParser.Node n = itr.next();
            // An absent name attribute gives 4118 and an empty one gives 4117. Duplicate class
            // names are kept.
            String class_name = n.getAttribute("name");
            if(class_name == null)
            {
                throw new FormatErrorException("4118",
                           "<class name= >"+"\n"+"<"+node.getTag()+">");
            }
            if(class_name.equalsIgnoreCase(""))
            {
                throw new FormatErrorException("4117",
                           "<class name= >"+"\n"+"<"+node.getTag()+">");
            }
            list.addElement(class_name);
        }
    }

    /**
     * Populte all roles and categories in the security role element
     * @param node
     */
    private void populateSecurityRoles(XmlParser.Node node)
        throws FormatErrorException
    {
        Vector<String> descs = null;
        Hashtable<String,String> rol2cat = null;
        // Descriptions are optional. descs stays null when there are none.
        Iterator<XmlParser.Node> itr = node.iterator("description");
        while (itr.hasNext())
        {   // collect all the descriptions
            if(descs == null)
            {
                descs = new Vector<String>();
            }
            XmlParser.Node n = itr.next();
            String desc = n.toString(false, true);
            descs.addElement(desc);
        }
        // Now collect the role map
        itr = node.iterator("role-name");
        if( !itr.hasNext() )
        {
            throw new FormatErrorException("4112",
                                           "<role-name>"+"\n"+
                                           "<security-role>");
        }
        while (itr.hasNext())
        {   // collect all the role names
            if(rol2cat == null)
            {
                rol2cat = new Hashtable<String,String>();
            }
            XmlParser.Node n = itr.next();
            // An empty <role-name/> has no children and is rejected with 4117.
            if( n.size() == 0 )
            {
                throw new FormatErrorException("4117",
                                               "<role-name category= >"+"\n"+
                                               "<security-role>");
            }
            // The first child must be text. It is used untrimmed as the role key, so surrounding
            // whitespace becomes part of the name.
            String role = (String) n.get(0);
            String category = n.getAttribute("category");
            if(category == null)
            {
                throw new FormatErrorException("4118",
                                           "<role-name category= >"+"\n"+
                                           "<security-role>");
            }
            // Exact, case-sensitive match against the two allowed categories. Anything else gives
            // 4102 with the category and the role.
            if(!category.equals("USER") && !category.equals("ON-CARD-CLIENT"))
            {
                throw new FormatErrorException("4102",
                                               category+"\n"+role);
            }
            rol2cat.put(role, category);
            // Each <role-name> adds one SecurityRole. All SecurityRoles from one <security-role>
            // share the same descs Vector and the same rol2cat map, so each sees every role added
            // so far. A repeated role name replaces its earlier category.
            SecurityRole sr = new SecurityRole(descs, rol2cat);
            securityRoles.addElement(sr);
        }
    }
    
    /**
     * All card-holder roles should be in at least one security role
     * @throws FormatErrorException
     */
    private void verifyCardHolderRolesVersusSecurityRoles()
        throws FormatErrorException
    {
        if( cardHolderAuthorization == null)
        {
            return; // legal case, nothing to verify
        }
        // Every card-holder role must map to a category in some security role. The first role
        // without one fails with 4101.
        for(String roleName:cardHolderAuthorization)
        {
            String category = getSecurityRoleCategory(roleName);
            if(category == null)
            {
                throw new FormatErrorException("4101", roleName);
            }
        }
    }
    
    /**
     * gets the description information
     * @return Vector of descriptions
     */
    public Vector<String> getDescriptions()
    {
        return descriptions;
    }

    /**
     * gets the display names
     * @return Vector of display names.
     */
    public Vector<String> getDisplayNames()
    {
        return displayNames;
    }

    /**
     * gets the card holder authorization
     * @return card holder authorization
     */
    public Vector<String> getCardHolderAuthorization()
    {
        return cardHolderAuthorization;
    }

    /**
     * Gets the dynamically loaded classes
     * @return dynamically loaded classes
     */
    public Vector<String> getDynamicallyLoadedClasses()
    {
        return dynamicallyLoadedClasses;
    }

    /**
     * gets the shareable interface classes
     * @return sharable interface classes
     */
    public Vector<String> getShareableInterfaceClasses()
    {
        return shareableInterfaceClasses;
    }

    /**
     * gets the security roles
     * @return security roles
     */
    public Vector<SecurityRole> getSecurityRoles()
    {
        return securityRoles;
    }

    /**
     * Returns the roles list for all security roles
     * @return all defined roles
     */
    public Vector<String> getSecurityRoleNames()
    {
        // Returns null, not an empty Vector, when no <security-role> was parsed.
        Vector<String> all = null;

        if(securityRoles != null)
        {
            for(SecurityRole sr:securityRoles)
            {
                Vector<String> names = sr.getRoleNames();
                if(all == null)
                {
                    all = new Vector<String>();
                }
                for(String name:names)
                {
                    all.addElement(name);
                }
            }
        }
        return all;
    }
    /**
     * Returns the category of a security role
     * @return category of the role 
     */
    public String getSecurityRoleCategory(String roleName)
    {
        // Returns the category from the first SecurityRole whose map holds the role, matched
        // case-sensitively. Returns null when no SecurityRole holds it.
        if(securityRoles != null)
        {
            for(SecurityRole sr:securityRoles)
            {
                Hashtable<String,String> role2cat = sr.getRoleMapping();
                Enumeration<String> en = role2cat.keys();
                while(en.hasMoreElements())
                {
                    String role = en.nextElement();
                    if(role.equals(roleName))
                    {
                        return role2cat.get(role);
                    }
                }
            }
        }
        return null;
    }
}
