/*
 * Parses a web.xml deployment descriptor into in-memory collections of descriptions, servlets,
 * filters, listeners, mappings, error pages, security constraints, login configurations, roles and
 * related settings, validating each element as it is read. The constructor parses the stream into
 * a tree with the org.mortbay XML parser and checks the root element and its version. It then
 * walks the root's child elements: for each one it creates the matching field on first use and
 * hands the element to a populate method, which checks required children and appends one entry.
 * After the walk, three cross-reference checks run over the finished collections. The getters then
 * expose the collected fields directly, plus a few derived lists of class and role names.
 */
package com.sun.javacard.cm.impl.wad;

import com.sun.javacard.cm.impl.jcrd.FormatErrorException;
import com.sun.javacard.jaxp.org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import org.mortbay.xml.XmlParser.Node;

/**
 * Holds one parsed descriptor. Every field is filled only while the constructor runs and none is
 * ever reset, so each stream needs its own instance.
 */
@TransactionType(value = TransactionTypeValue.SUPPORTS)
public class WebAppDesc {

    /**
     * Each collection field below, except securityConstraints, stays null until the constructor
     * meets its first matching element, so getters return null for elements absent from the
     * document. A non-null filter, filter-mapping, servlet, servlet-mapping, mime-mapping or
     * security-role collection always holds at least one entry, because its populate method either
     * appends or throws.
     */
    Vector<String> descriptions; // <!-- 0-n -->
    Vector<String> displayNames; // <!-- 0-n -->
    Vector<Icon> icons; // <!-- 0-n -->
    Vector<Filter> filters; // <!-- 0-n -->
    Vector<FilterMapping> filterMappings; // <!-- 0-n -->
    Vector<Listener> listeners; // <!-- 0-n -->
    Vector<Servlet> servlets; // <!-- 0-n -->
    Vector<ServletMapping> servletMappings; // <!-- 0-n -->
    Vector<Param> contextParams; // <!-- 0-n -->
    /**
     * Stays 0 when no session-config, or no session-timeout inside it, is present. Otherwise it
     * holds the value from the last session-config that had a session-timeout, and that value may
     * be negative since parseInt accepts a sign.
     */
    int sessionTimeout = 0; // <!-- 0-1 -->
    /**
     * Maps each extension to its MIME type. A later mime-mapping with the same extension replaces
     * the earlier type, since Hashtable.put overwrites.
     */
    Hashtable<String, String> mimeMappings; // <!-- 0-n -->
    Vector<String> welcomeFileList; // <!-- 0-n -->
    Vector<ErrorPage> errorPages; // <!-- 0-n -->
    Vector<SecurityRole> securityRoles; // <!-- 0-n -->
    /**
     * Unlike the other collections this one starts empty rather than null, so
     * getSecurityConstraints and getAuthConstraintsRoles always see a vector, even when the
     * document has no security-constraint.
     */
    Vector<SecurityConstraint> securityConstraints = new Vector<SecurityConstraint>();; // <!--
                                                        // 0-n -->
    Vector<LoginConfig> loginConfigs; // <!-- 0-n -->

    /**
     * Each locale-encoding-mapping-list element appends its entries to this same vector, so two
     * lists merge in document order.
     */
    Vector<LocaleEncodingMapping> localeEncodingMappingList; // <!-- 0-1 -->

    // these two do not correspond to web.xml tags directly
    boolean isIntegrityRequired = false;
    /**
     * Set by populateSecurityConstraints when any user-data-constraint has a CONFIDENTIAL
     * transport guarantee, in any letter case. Like isIntegrityRequired for INTEGRAL, once it is
     * true it stays true for the rest of the parse, whatever later constraints say.
     */
    boolean isConfidentialityRequired = false;

    /**
     * Parse the web.xml file from <code>is</code>.
     * @param is InputStream.
     * @throws IOException If the web.xml file cannot be parsed.
     * @throws SAXException if XML parsing error.           
     * @throws WebElementNotSupportException if the web.xml file has 
     * a non-supported tag.
     * @throws FormatErrorException if the web.xml file has a Format error.
     */
    public WebAppDesc(InputStream is) throws IOException, SAXException, 
        WebElementNotSupportException, FormatErrorException {

        // The whole stream is parsed into a tree up front, and every later step works on that tree
        // rather than on the stream, so a malformed document fails before any field is set.
        org.mortbay.xml.XmlParser xp = new org.mortbay.xml.XmlParser();

        org.mortbay.xml.XmlParser.Node node = xp.parse(is);

        // Must run before the walk. It rejects any root other than web-app and any version other
        // than exactly 2.4, so no child of an unsupported document is processed.
        verifyJawVersion(node); // check if it uses the 2.4 schema

        // The iterator yields plain Objects. Anything that is not a Node, such as text between
        // elements, is skipped below and never reaches the tag dispatch.
        Iterator<Object> iter = node.iterator();
        org.mortbay.xml.XmlParser.Node childNode = null;

        while (iter.hasNext()) {

            Object child = iter.next();

            if (!(child instanceof org.mortbay.xml.XmlParser.Node))
                continue;

            childNode = (org.mortbay.xml.XmlParser.Node) child;

            // Dispatch is by exact, case-sensitive tag name. Each branch creates its field on
            // first use and then lets a populate method append to it, so repeated elements of one
            // kind accumulate in a single collection.
            String element = childNode.getTag();

            if ("description".equals(element)) {

                if (descriptions == null)
                    descriptions = new Vector<String>();

                populateStrings(childNode, descriptions);

            } else if ("display-name".equals(element)) {

                if (displayNames == null)
                    displayNames = new Vector<String>();

                populateStrings(childNode, displayNames);

            } else if ("icon".equals(element)) {

                if (icons == null)
                    icons = new Vector<Icon>();

                populateIcons(childNode);
                
            } else if ("context-param".equals(element)) {

                if (contextParams == null)
                    contextParams = new Vector<Param>();

                populateContextParams(childNode);

            } else if ("filter".equals(element)) {

                if (filters == null)
                    filters = new Vector<Filter>();

                populateFilters(childNode);

            } else if ("filter-mapping".equals(element)) {

                if (filterMappings == null)
                    filterMappings = new Vector<FilterMapping>();

                populateFilterMappings(childNode);

            } else if ("listener".equals(element)) {

                if (listeners == null)
                    listeners = new Vector<Listener>();

                populateListeners(childNode);

            } else if ("servlet".equals(element)) {

                if (servlets == null)
                    servlets = new Vector<Servlet>();

                populateServlets(childNode);

            } else if ("servlet-mapping".equals(element)) {

                if (servletMappings == null)
                    servletMappings = new Vector<ServletMapping>();

                populateServletMappings(childNode);

            } else if ("session-config".equals(element)) {

                // There is no collection to create here, because session-config writes the single
                // sessionTimeout field. A later session-config overrides an earlier one when it
                // contains a session-timeout.
                populateSessionConfig(childNode);

            } else if ("mime-mapping".equals(element)) {

                if (mimeMappings == null)
                    mimeMappings = new Hashtable<String, String>();

                populateMimeMappings(childNode);

            } else if ("welcome-file-list".equals(element)) {

                if (welcomeFileList == null)
                    welcomeFileList = new Vector<String>();

                populateWelcomeFileList(childNode);

            } else if ("error-page".equals(element)) {

                if (errorPages == null)
                    errorPages = new Vector<ErrorPage>();

                populateErrorPages(childNode);

            } else if ("security-constraint".equals(element)) {

                if (securityConstraints == null)
                    securityConstraints = new Vector<SecurityConstraint>();

                populateSecurityConstraints(childNode);

            } else if ("login-config".equals(element)) {

                if (loginConfigs == null)
                    loginConfigs = new Vector<LoginConfig>();

                populateLoginConfig(childNode);

            } else if ("security-role".equals(element)) {

                if (securityRoles == null)
                    securityRoles = new Vector<SecurityRole>();

                populateSecurityRoles(childNode);

            } else if ("locale-encoding-mapping-list".equals(element)) {

                if (localeEncodingMappingList == null)
                    localeEncodingMappingList = new Vector<LocaleEncodingMapping>();

                populateLocaleEncodingMappingList(childNode);

            } else {
                // Any child tag not listed above aborts the whole parse instead of being ignored.
                // For example, a <jsp-config> child ends construction with this exception.
                throw new WebElementNotSupportException("web.xml: element <"
                        + element + ">");
            }
        }

        // The three reference checks run only after every element is read. A filter-mapping,
        // servlet-mapping or auth-constraint may therefore appear in the document before the
        // filter, servlet or security-role it names.
        verifyIfAuthConstraintRolesListedInSecurityRoles();

        verifyIfFilterNameInFilterMappingIsInFilters();

        verifyIfServletNameInServletMappingIsInServlets();
    }

    /**
     * Receives the root node, not a child. The tag test ignores case, so <WEB-APP> passes, but the
     * version attribute must equal 2.4 exactly. For example, version="2.5" throws
     * FormatErrorException with code 4104 and detail "2.5", and a missing attribute passes null as
     * the detail.
     */
    private void verifyJawVersion(Node node)
        throws WebElementNotSupportException, FormatErrorException {

        String element = node.getTag();
        String version = node.getAttribute("version");
        if (!element.equalsIgnoreCase("web-app")) {
            throw new WebElementNotSupportException("web.xml: element <"
                    + element + ">");
        } else {
            if (version == null || !version.equals("2.4")) {
                throw new FormatErrorException("4104", version);
            }
        }
    }

    /**
     * Checks that every role named in an auth-constraint is declared by some security-role; the
     * wildcard "*" is exempt and skipped. Both lists come from getters that return null when
     * nothing was collected. Example: auth roles [admin, *] with security roles [admin] pass. Auth
     * roles [user] with no security-role throw code 4109 naming user, and with security roles
     * [admin] they also throw 4109 naming user.
     */
    private void verifyIfAuthConstraintRolesListedInSecurityRoles()
            throws FormatErrorException {

        Vector<String> rolesInSecRoles = getSecurityRoleNames();
        Vector<String> rolesInAuthConstraints = getAuthConstraintsRoles();

        // both can be null at the same time
        // should throw exception if auth-constraint roles exist but no
        // security roles are defined

        if (rolesInAuthConstraints == null && rolesInSecRoles == null)
            return;

        // Roles are required but none are declared, so the first collected auth-constraint role is
        // reported without looking at the rest.
        if (rolesInAuthConstraints != null && rolesInSecRoles == null) {
            String aRole = rolesInAuthConstraints.elementAt(0);
            throw new FormatErrorException("4109", aRole);
        }

        // Declared roles that no auth-constraint uses are allowed. When only rolesInSecRoles is
        // set, the method simply falls through and returns.
        if (rolesInAuthConstraints != null && rolesInSecRoles != null) {
            // Roles are compared with exact, case-sensitive equals through Vector.contains, so a
            // required Admin is not satisfied by a declared admin.
            for (String rName : rolesInAuthConstraints) {
                if (rolesInSecRoles != null) {
                    if (!rName
                            .equals("*")) {
                  
                    if (!rolesInSecRoles.contains(rName)) {
                        throw new FormatErrorException("4109", rName);
                    }
                    }
                } // else does nothing
            }
        }
    }

    // filter-mapping element in web.xml, that when mapped to a
    // particular URL pattern, causes the named filter to be applied to
    // requests for resource container at that pattern, and/or when
    // mapped to a servlet name, causes that filter to be applied to all
    // requests for that servlet.

    private void verifyIfFilterNameInFilterMappingIsInFilters()
            throws FormatErrorException {

        // No filter-mapping element means there is nothing to check. When the vector is non-null
        // it holds at least one mapping, because populateFilterMappings either appends or throws,
        // which keeps elementAt(0) below in range.
        if (filterMappings == null)
            return;

        Vector<String> fNamesInFilterMapppings = new Vector<String>();

        for (FilterMapping fm : filterMappings) {
            fNamesInFilterMapppings.addElement(fm.getFilterName());
        }

        // Mappings exist but no filter element was seen, so the first mapping's filter name is
        // reported with code 4121.
        if (filters == null) {
            throw new FormatErrorException("4121", fNamesInFilterMapppings
                    .elementAt(0));
        }

        Vector<String> fNamesInFilters = new Vector<String>();

        for (Filter f : filters) {
            fNamesInFilters.addElement(f.getFilterName());
        }

        // Each mapped name must match a declared filter-name exactly. With mappings to log and
        // auth and only a log filter, this throws 4121 naming auth. A mapping's servlet-name is
        // not checked against the servlets here.
        for (String fn : fNamesInFilterMapppings) {
            if (!fNamesInFilters.contains(fn))
                throw new FormatErrorException("4121", fn);
        }

    }

    private void verifyIfServletNameInServletMappingIsInServlets()
            throws FormatErrorException {

        // No servlet-mapping element means nothing to check. A non-null vector holds at least one
        // mapping, since populateServletMappings appends or throws, so elementAt(0) below is in
        // range.
        if (servletMappings == null)
            return;

        Vector<String> sNamesInServletMapppings = new Vector<String>();

        for (ServletMapping sm : servletMappings) {
            sNamesInServletMapppings.addElement(sm.getServletName());
        }

        // Mappings exist without any servlet element, so the first mapped servlet name is reported
        // with code 4124.
        if (servlets == null) {
            throw new FormatErrorException("4124", sNamesInServletMapppings
                    .elementAt(0));
        }

        Vector<String> sNamesInServlets = new Vector<String>();

        for (Servlet s : servlets) {
            sNamesInServlets.addElement(s.getServletName());
        }

        // Each mapped name must equal a declared servlet-name exactly. A mapping to main with only
        // a servlet named Main throws 4124 naming main.
        for (String sn : sNamesInServletMapppings) {
            if (!sNamesInServlets.contains(sn))
                throw new FormatErrorException("4124", sn);
        }

    }

    /**
     * Appends the element's trimmed text content as one entry; toString(false, true) leaves out
     * the tag itself. Used for top-level description and display-name, where each occurrence adds
     * one entry to the caller's list.
     */
    private void populateStrings(Node node, Vector<String> list) {

        String desc = node.toString(false, true);
        list.addElement(desc);

    }

    /**
     * Reads one icon element. An Icon is kept only if at least one of small-icon and large-icon is
     * present, and an <icon/> with neither adds nothing. The constructor has already created the
     * icons vector by then, so getIcons can return an empty vector rather than null.
     */
    private void populateIcons(Node node) {

        Icon icon = null;

        String small_icon = node
                .getString("small-icon", false, true);
        String large_icon = node
                .getString("large-icon", false, true);

        if (small_icon != null || large_icon != null)
            icon = new Icon(small_icon, large_icon);
        if (icon != null)
            icons.addElement(icon);

    }

    /**
     * Builds a context Param from any number of description children plus param-name and
     * param-value. Unlike the init-param handling for filters and servlets, neither value is
     * checked here: an absent name or value is stored as null, and an empty one as an empty
     * string.
     */
    private void populateContextParams(Node node) {

        Vector<String> descs = null;
        Iterator<Node> itr = node.iterator("description");

        while (itr.hasNext()) {
            if (descs == null)
                descs = new Vector<String>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String desc = subNode.toString(false, true);
            descs.addElement(desc);
        }

        String param_name = node
                .getString("param-name", false, true);
        String param_value = node
                .getString("param-value", false, true);

        Param cparam = new Param(descs, param_name, param_value);
        contextParams.addElement(cparam);

    }

    /**
     * Builds one Filter from a filter element. Descriptions, display names, icons and init-params
     * are gathered first, each list left null when the element has none. Then filter-name and
     * filter-class must be present and non-empty. Call this only after the constructor has created
     * the filters vector, because the duplicate-name loop iterates it.
     */
    private void populateFilters(Node node) throws FormatErrorException {

        Vector<String> fDescs = null;
        Vector<String> fDispNms = null;
        Vector<Param> fIParams = null;
        Vector<Icon> fIcons = null;

        Iterator<Node> itr = node.iterator("description");

        while (itr.hasNext()) {
            if (fDescs == null)
                fDescs = new Vector<String>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String desc = subNode.toString(false, true);
            fDescs.addElement(desc);
        }

        itr = node.iterator("display-name");

        while (itr.hasNext()) {
            if (fDispNms == null)
                fDispNms = new Vector<String>();
            org.mortbay.xml.XmlParser.Node subNode = itr.next();
            String dn = subNode.toString(false, true);
            fDispNms.addElement(dn);
        }

        itr = node.iterator("icon");

        while (itr.hasNext()) {
            if (fIcons == null)
                fIcons = new Vector<Icon>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            Icon icon = null;
            String small_icon = subNode
                    .getString("small-icon", false, true);
            String large_icon = subNode
                    .getString("large-icon", false, true);

            if (small_icon != null || large_icon != null)
                icon = new Icon(small_icon, large_icon);
            if (icon != null)
                fIcons.addElement(icon);

        }

        // Each init-param gets its own description list and must carry a non-empty param-name and
        // param-value. An absent value throws code 4108 and an empty one throws 4119, with the tag
        // path as the detail.
        itr = node.iterator("init-param");
        while (itr.hasNext()) {
            Vector<String> descs = null;
            if (fIParams == null)
                fIParams = new Vector<Param>();

            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();

            Iterator<Node> subItr = subNode
                    .iterator("description");
            while (subItr.hasNext()) {
                if (descs == null)
                    descs = new Vector<String>();

                org.mortbay.xml.XmlParser.Node subNode1 = subItr
                        .next();

                String desc = subNode1.toString(false, true);
                descs.addElement(desc);
            }
            String param_name = subNode
                    .getString("param-name", false, true);

            if (param_name == null)
                throw new FormatErrorException("4108",
                        "<param-name>\n<init-param>");

            else if (param_name.equals(""))
                throw new FormatErrorException("4119",
                        "<param-name>\n<init-param>");

            String param_value = subNode.getString(
                    "param-value", false, true);
            if (param_value == null)
                throw new FormatErrorException("4108",
                        "<param-value>\n<init-param>");

            else if (param_value.equals(""))
                throw new FormatErrorException("4119",
                        "<param-value>\n<init-param>");

            Param iparam = new Param(descs, param_name, param_value);
            fIParams.addElement(iparam);
        }

        String filter_name = node.getString("filter-name",
                false, true);
        if (filter_name == null)
            throw new FormatErrorException("4108",
                    "<filter-name>\n<filter>");

        else if (filter_name.equals(""))
            throw new FormatErrorException("4119",
                    "<filter-name>\n<filter>");

        // Rejects a second filter with the same name by comparing against filters already added.
        // With two filters named log, the second throws code 4120. Filter classes may repeat.
        for (Filter f : filters) {
            if (f.getFilterName().equals(filter_name)) {
                throw new FormatErrorException("4120", filter_name + "\n"
                        + "<filter-name>");
            }
        }

        String filter_class = node.getString(
                "filter-class", false, true);

        if (filter_class == null)
            throw new FormatErrorException("4108",
                    "<filter-class>\n<filter>");

        else if (filter_class.equals(""))
            throw new FormatErrorException("4119",
                    "<filter-class>\n<filter>");

        Filter filter = new Filter(fDescs, fDispNms, fIcons, filter_name,
                filter_class, fIParams);

        filters.addElement(filter);

    }

    /**
     * Reads one filter-mapping. filter-name is required. At least one of url-pattern and
     * servlet-name must be present, and any that is present must be non-empty, so a mapping may
     * keep both. Whether filter_name names a real filter is left to
     * verifyIfFilterNameInFilterMappingIsInFilters after the walk.
     */
    private void populateFilterMappings(Node node)
            throws FormatErrorException {

        String filter_name = node.getString("filter-name",
                false, true);
        if (filter_name == null)
            throw new FormatErrorException("4108",
                    "<filter-name>\n<filter-mapping>");
        else if (filter_name.equals(""))
            throw new FormatErrorException("4119",
                    "<filter-name>\n<filter-mapping>");

        String url_pattern = node.getString("url-pattern",
                false, true);
        String servlet_name = node.getString(
                "servlet-name", false, true);
        if (url_pattern == null && servlet_name == null)
            throw new FormatErrorException("4108",
                    "<url-pattern> or <servlet-name>\n<filter-mapping>");

        if (url_pattern != null) {
            if (url_pattern.equals(""))
                throw new FormatErrorException("4119",
                        "<url-pattern>\n<filter-mapping>");
        }

        if (servlet_name != null) {
            if (servlet_name.equals(""))
                throw new FormatErrorException("4119",
                        "<servlet-name>\n<filter-mapping>");
        }

        FilterMapping mapping = new FilterMapping(filter_name, url_pattern,
                servlet_name);

        filterMappings.addElement(mapping);

    }

    /**
     * Builds a Listener from optional descriptions, display names and icons plus a required,
     * non-empty listener-class. Duplicate listener classes are accepted and appended in document
     * order.
     */
    private void populateListeners(Node node)
            throws FormatErrorException {

        Vector<String> lDescs = null;
        Vector<String> lDispNms = null;
        Vector<Icon> lIcons = null;

        Iterator<Node> itr = node.iterator("description");

        while (itr.hasNext()) {
            if (lDescs == null)
                lDescs = new Vector<String>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String desc = subNode.toString(false, true);
            lDescs.addElement(desc);
        }

        itr = node.iterator("display-name");
        while (itr.hasNext()) {
            if (lDispNms == null)
                lDispNms = new Vector<String>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String dn = subNode.toString(false, true);
            lDispNms.addElement(dn);
        }

        itr = node.iterator("icon");

        while (itr.hasNext()) {
            if (lIcons == null)
                lIcons = new Vector<Icon>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            Icon icon = null;
            String small_icon = subNode
                    .getString("small-icon", false, true);
            String large_icon = subNode
                    .getString("large-icon", false, true);
            if (small_icon != null || large_icon != null)
                icon = new Icon(small_icon, large_icon);
            if (icon != null)
                lIcons.addElement(icon);

        }

        String lClass = node.getString("listener-class",
                false, true);

        if (lClass == null)
            throw new FormatErrorException("4108",
                    "<listener-class>\n<listener>");

        else if (lClass.equals(""))
            throw new FormatErrorException("4119",
                    "<listener-class>\n<listener>");

       
        Listener listener = new Listener(lDescs, lDispNms, lIcons, lClass);

        listeners.addElement(listener);

    }

    /**
     * Builds one Servlet from a servlet element. It reads optional descriptions, display names,
     * icons, init-params and security-role-refs, then a required unique servlet-name, a required
     * servlet-class and an optional load-on-startup. Each optional list stays null when its
     * element is absent. The servlets vector must already exist, because the duplicate-name loop
     * iterates it.
     */
    private void populateServlets(Node node)
            throws FormatErrorException {

        Vector<String> sDescs = null;
        Vector<String> sDispNms = null;
        Vector<Icon> sIcons = null;
        Vector<Param> sIParams = null;
        Vector<SecurityRoleRef> sSecRoleRefs = null;

        Iterator<Node> itr = node.iterator("description");
        while (itr.hasNext()) {
            if (sDescs == null)
                sDescs = new Vector<String>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String desc = subNode.toString(false, true);
            sDescs.addElement(desc);
        }

        itr = node.iterator("display-name");
        while (itr.hasNext()) {
            if (sDispNms == null)
                sDispNms = new Vector<String>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String dn = subNode.toString(false, true);
            sDispNms.addElement(dn);
        }

        itr = node.iterator("icon");
        while (itr.hasNext()) {
            if (sIcons == null)
                sIcons = new Vector<Icon>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            Icon icon = null;
            String small_icon = subNode
                    .getString("small-icon", false, true);
            String large_icon = subNode
                    .getString("large-icon", false, true);
            if (small_icon != null || large_icon != null)
                icon = new Icon(small_icon, large_icon);
            if (icon != null)
                sIcons.addElement(icon);

        }

        itr = node.iterator("init-param"); // the assumption is
        // there are no repeats!
        while (itr.hasNext()) {
            Vector<String> descs = null;
            if (sIParams == null)
                sIParams = new Vector<Param>();

            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();

            Iterator<Node> subItr = subNode
                    .iterator("description");
            while (subItr.hasNext()) {
                if (descs == null)
                    descs = new Vector<String>();
                org.mortbay.xml.XmlParser.Node subNode1 = subItr
                        .next();
                String desc = subNode1.toString(false, true);
                descs.addElement(desc);
            }
            String param_name = subNode
                    .getString("param-name", false, true);
            if (param_name == null)
                throw new FormatErrorException("4108",
                        "<param-name>\n<init-param>");

            else if (param_name.equals(""))
                throw new FormatErrorException("4119",
                        "<param-name>\n<init-param>");

            String param_value = subNode.getString(
                    "param-value", false, true);
            if (param_value == null)
                throw new FormatErrorException("4108",
                        "<param-value>\n<init-param>");

            else if (param_value.equals(""))
                throw new FormatErrorException("4119",
                        "<param-value>\n<init-param>");

            Param iparam = new Param(descs, param_name, param_value);
            sIParams.addElement(iparam);
        }

        // Each security-role-ref needs a non-empty role-name. role-link may be absent, in which
        // case null is stored, but when present it must be non-empty.
        itr = node.iterator("security-role-ref");
        while (itr.hasNext()) {
            Vector<String> descs = null;
            if (sSecRoleRefs == null)
                sSecRoleRefs = new Vector<SecurityRoleRef>();

            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();

            Iterator<Node> subItr = subNode
                    .iterator("description");
            while (subItr.hasNext()) {
                if (descs == null)
                    descs = new Vector<String>();
                org.mortbay.xml.XmlParser.Node subNode1 = subItr
                        .next();
                String desc = subNode1.toString(false, true);
                descs.addElement(desc);
            }
            String role_name = subNode.getString(
                    "role-name", false, true);
            if (role_name == null)
                throw new FormatErrorException("4108",
                        "<role-name>\n<security-role-ref>");

            else if (role_name.equals(""))
                throw new FormatErrorException("4119",
                        "<role-name>\n<security-role-ref>");

            String role_link = subNode.getString(
                    "role-link", false, true);
            if (role_link != null) {
                if (role_link.equals(""))
                    throw new FormatErrorException("4119",
                            "<role-link>\n<security-role-ref>");
            }

            // just do not check if roles in sServletRef exist in list
            // of global security roles

            SecurityRoleRef srole = new SecurityRoleRef(descs, role_name, role_link);
            sSecRoleRefs.addElement(srole);
        }

        String sName = node.getString("servlet-name", false,
                true);
        if (sName == null)
            throw new FormatErrorException("4108",
                    "<servlet-name>\n<servlet>");

        else if (sName.equals(""))
            throw new FormatErrorException("4119",
                    "<servlet-name>\n<servlet>");

        // Compares only against servlets already added. The second servlet named main throws code
        // 4120, with main and the tag name as the detail.
        for (Servlet s : servlets) {
            if (s.getServletName().equals(sName)) {
                throw new FormatErrorException("4120", sName + "\n"
                        + "<servlet-name>");
            }
        }

        // not checking for duplicate servlet class!
        String sClass = node.getString("servlet-class", false,
                true);
        if (sClass == null)
            throw new FormatErrorException("4108",
                    "<servlet-class>\n<servlet>");

        else if (sClass.equals(""))
            throw new FormatErrorException("4119",
                    "<servlet-class>\n<servlet>");

        // load-on-startup maps to sOrder. When it is absent, sOrder is Integer.MIN_VALUE, which
        // differs from an explicit 0. "2" gives 2 and "-1" gives -1, while "abc", an empty value
        // or a number beyond int range makes parseInt fail, reported as code 4119.
        int sOrder = 0;
        String startup = node.getString("load-on-startup",
                false, true);

        if (startup == null)
            sOrder = Integer.MIN_VALUE;
        else {
            try {
                sOrder = Integer.parseInt(startup);
            } catch (Exception e) {
                throw new FormatErrorException("4119",
                        "<load-on-startup>\n<servlet>");
            }
        }

        Servlet servlet = new Servlet(sName, sClass, sOrder, sDispNms,
                sDescs, sIcons, sIParams,
                sSecRoleRefs);
        servlets.addElement(servlet);

    }

    /**
     * Reads one servlet-mapping; servlet-name and url-pattern are both required and non-empty. The
     * servlet name is matched against declared servlets only after the walk, in
     * verifyIfServletNameInServletMappingIsInServlets.
     */
    private void populateServletMappings(Node node)
            throws FormatErrorException {

        String servlet_name = node.getString("servlet-name",
                false, true);
        if (servlet_name == null)
            throw new FormatErrorException("4108",
                    "<servlet-name>\n<servlet-mapping>");
        else if (servlet_name.equals(""))
            throw new FormatErrorException("4119",
                    "<servlet-name>\n<servlet-mapping>");

        String url_pattern = node.getString("url-pattern",
                false, true);
        if (url_pattern == null)
            throw new FormatErrorException("4108",
                    "<url-pattern>\n<servlet-mapping>");

        else if (url_pattern.equals(""))
            throw new FormatErrorException("4119",
                    "<url-pattern>\n<servlet-mapping>");

        ServletMapping mapping = new ServletMapping(servlet_name, url_pattern);

        servletMappings.addElement(mapping);

    }

    /**
     * Only session-timeout is read, and its trimmed text is parsed as an int. "30" sets 30, while
     * "thirty" or a value beyond int range throws code 4119. An absent session-timeout leaves the
     * current value untouched.
     */
    private void populateSessionConfig(Node node)
            throws FormatErrorException {

        org.mortbay.xml.XmlParser.Node tNode = node
                .get("session-timeout");
        if (tNode != null) {
            try {
                sessionTimeout = Integer.parseInt(tNode.toString(false, true));
            } catch (Exception e) {
                throw new FormatErrorException("4119",
                        "<session-timeout>\n<session-config>");
            }
        }

    }

    /**
     * extension and mime-type must both be present and non-empty. The pair is then stored in
     * mimeMappings, replacing any type already mapped to that extension.
     */
    private void populateMimeMappings(Node node)
            throws FormatErrorException {

        String extension = node.getString("extension",
                false, true);

        if (extension == null)
            throw new FormatErrorException("4108",
                    "<extension>\n<mime-mapping>");
        else if (extension.equals(""))
            throw new FormatErrorException("4119",
                    "<extension>\n<mime-mapping>");

        String mime_type = node.getString("mime-type",
                false, true);
        if (mime_type == null)
            throw new FormatErrorException("4108",
                    "<mime-type>\n<mime-mapping>");
        else if (mime_type.equals(""))
            throw new FormatErrorException("4119",
                    "<mime-type>\n<mime-mapping>");

        mimeMappings.put(extension, mime_type);

    }

    /**
     * Each welcome-file child must have non-empty text and is appended in document order. A
     * welcome-file-list with no welcome-file children leaves welcomeFileList as an empty vector,
     * not null.
     */
    private void populateWelcomeFileList(Node node)
            throws FormatErrorException {

        Iterator<Node> itr = node.iterator("welcome-file");
        while (itr.hasNext()) {
            String wfile = itr.next().toString(false, true);
            if (wfile == null)
                throw new FormatErrorException("4108",
                        "<welcome-file>\n<welcome-file-list>");

            else if (wfile.equals(""))
                throw new FormatErrorException("4119",
                        "<welcome-file>\n<welcome-file-list>");

            welcomeFileList.addElement(wfile);
        }

    }

    /**
     * At least one of error-code and exception-type must be present. When only error-code is
     * given, it must parse to a value from 100 to 999: "404" gives code 404, while "42" or "abc"
     * throws 4119. When only exception-type is given, it must be non-empty, and code stays 0.
     */
    private void populateErrorPages(Node node)
            throws FormatErrorException {

        // either of code and class must be present
        String error_code = node.getString("error-code",
                false, true);
        String exception_type = node.getString(
                "exception-type", false, true);

        int code = 0;
        if (error_code == null && exception_type == null)
            throw new FormatErrorException("4108",
                    "<error-code> or <exception-type>\n<error-page>");

        else if (error_code == null && exception_type != null
                && exception_type.equals(""))
            throw new FormatErrorException("4119",
                    "<exception-type>\n<error-page>");

        else if (error_code != null && exception_type == null) {
            try {
                code = Integer.parseInt(error_code);
            } catch (Exception e) {
                throw new FormatErrorException("4119",
                        "<error-code>\n<error-page>");
            }
            if (code < 100 || code > 999)
                throw new FormatErrorException("4119",
                        "<error-code>\n<error-page>");
        }

        // location is required and must start with a slash. "/errors/404.html" is accepted, while
        // "errors/404.html" or an empty location throws 4119.
        String location = node.getString("location",
                false, true);
        if (location == null)
            throw new FormatErrorException("4108",
                    "<location>\n<error-page>");

        else if (location.equals("") || !location.startsWith("/"))
            throw new FormatErrorException("4119",
                    "<location>\n<error-page>");

        ErrorPage errPage = new ErrorPage(code, exception_type,
                location);

        errorPages.addElement(errPage);

    }

    /**
     * Builds one SecurityConstraint from optional display names, one or more
     * web-resource-collections, and any number of auth-constraints and user-data-constraints. Each
     * collection needs a non-empty web-resource-name and at least one non-empty url-pattern.
     * http-method entries are optional but must be non-empty. A missing collection throws 4108
     * with the constraint's own tag in the detail.
     */
    private void populateSecurityConstraints(Node node)
            throws FormatErrorException {

        Vector<String> scDisplNames = null;
        Vector<WebResourceCollection> wrColls = null;
        Vector<AuthConstraint> aConstraints = null;
        Vector<UserDataConstraint> udConstraints = new Vector<UserDataConstraint>();
         

        Iterator<Node> itr = node.iterator("display-name");
        while (itr.hasNext()) {
            if (scDisplNames == null)
                scDisplNames = new Vector<String>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String displName = subNode.toString(false, true);
            scDisplNames.addElement(displName);
        }

        itr = node.iterator("web-resource-collection");
        if (!itr.hasNext())
            throw new FormatErrorException("4108",
                    "<web-resource-collection>\n<" + node.getTag() + ">");
        while (itr.hasNext()) {
            if (wrColls == null)
                wrColls = new Vector<WebResourceCollection>();

            Vector<String> wrDescs = null;
            Vector<String> urlPatterns = null;
            Vector<String> httpMethods = null;

            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String rscName = subNode.getString(
                    "web-resource-name", false, true);
            if (rscName == null)
                throw new FormatErrorException("4108",
                        "<web-resource-name>\n<web-resource-collection>");

            else if (rscName.equals(""))
                throw new FormatErrorException("4119",
                        "<web-resource-name>\n<web-resource-collection>");

            Iterator<Node> subItr = subNode
                    .iterator("description");
            while (subItr.hasNext()) {
                if (wrDescs == null)
                    wrDescs = new Vector<String>();
                org.mortbay.xml.XmlParser.Node subNode1 = subItr
                        .next();
                String desc = subNode1.toString(false, true);
                wrDescs.addElement(desc);
            }

            subItr = subNode.iterator("url-pattern");
            if (!subItr.hasNext())
                throw new FormatErrorException("4108",
                        "<url-pattern>\n<web-resource-collection>");
            while (subItr.hasNext()) {
                if (urlPatterns == null)
                    urlPatterns = new Vector<String>();
                org.mortbay.xml.XmlParser.Node subNode1 = subItr
                        .next();
                String url = subNode1.toString(false, true);
                if (url.equals(""))
                    throw new FormatErrorException("4119",
                            "<url-pattern>\n<web-resource-collection>");

                urlPatterns.addElement(url);
            }

            subItr = subNode.iterator("http-method");
            while (subItr.hasNext()) {
                if (httpMethods == null)
                    httpMethods = new Vector<String>();
                org.mortbay.xml.XmlParser.Node subNode1 = subItr
                        .next();
                String method = subNode1.toString(false, true);
                if (method.equals(""))
                    throw new FormatErrorException("4119",
                            "<http-method>\n<web-resource-collection>");

                httpMethods.addElement(method);
            }

            WebResourceCollection wrc = new WebResourceCollection(rscName,
                    wrDescs, urlPatterns, httpMethods);
            wrColls.addElement(wrc);
        }

        itr = node.iterator("auth-constraint");
        while (itr.hasNext()) {
            if (aConstraints == null)
                aConstraints = new Vector<AuthConstraint>();

            Vector<String> authConstrDescs = null;
            Vector<String> roleNames = null;

            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();

            Iterator<Node> subItr = subNode
                    .iterator("description");
            while (subItr.hasNext()) {
                if (authConstrDescs == null)
                    authConstrDescs = new Vector<String>();
                org.mortbay.xml.XmlParser.Node subNode1 = subItr
                        .next();
                String desc = subNode1.toString(false, true);
                authConstrDescs.addElement(desc);
            }

            // Role names from every auth-constraint are later gathered by getAuthConstraintsRoles
            // and checked against the declared security roles. An empty role-name is rejected
            // here, while "*" passes through unchanged.
            subItr = subNode.iterator("role-name");
            while (subItr.hasNext()) {
                if (roleNames == null)
                    roleNames = new Vector<String>();
                org.mortbay.xml.XmlParser.Node subNode1 = subItr
                        .next();
                String rName = subNode1.toString(false, true);
                if (rName.equals(""))
                    throw new FormatErrorException("4119",
                            "<role-name>\n<auth-constraint>");

                roleNames.addElement(rName);
            }

            AuthConstraint authConstr = new AuthConstraint(authConstrDescs,
                    roleNames);
            aConstraints.addElement(authConstr);
        }

        itr = node.iterator("user-data-constraint");
        while (itr.hasNext()) {
            if (udConstraints == null)
                udConstraints = new Vector<UserDataConstraint>();

            Vector<String> uDataDescs = null;

            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();

            Iterator<Node> subItr = subNode
                    .iterator("description");
            while (subItr.hasNext()) {
                if (uDataDescs == null)
                    uDataDescs = new Vector<String>();
                org.mortbay.xml.XmlParser.Node subNode1 = subItr
                        .next();
                String desc = subNode1.toString(false, true);
                uDataDescs.addElement(desc);
            }

            // transport-guarantee is required and must be NONE, INTEGRAL or CONFIDENTIAL in any
            // letter case, so "integral" is accepted and stored as written. INTEGRAL and
            // CONFIDENTIAL also set the matching instance flag, which no later constraint can
            // clear.
            String transport = subNode.getString(
                    "transport-guarantee", false, true);
            if (transport == null)
                throw new FormatErrorException("4108",
                        "<transport-guarantee>\n<user-data-constraint>");

            else if (!transport.equalsIgnoreCase("NONE")
                    && !transport.equalsIgnoreCase("INTEGRAL")
                    && !transport.equalsIgnoreCase("CONFIDENTIAL"))
                throw new FormatErrorException("4119",
                        "<transport-guarantee>\n<user-data-constraint>");
            // True if integrity is required for the transport layer
            // security.
            if (transport.equalsIgnoreCase("INTEGRAL"))
                isIntegrityRequired = true;
            // True if confidentiality is required for the transport
            // layer security.
            if (transport.equalsIgnoreCase("CONFIDENTIAL"))
                isConfidentialityRequired = true;

            UserDataConstraint usrdataConstr = new UserDataConstraint(
                    uDataDescs, transport);
            udConstraints.addElement(usrdataConstr);

        }

        // add to security constraints
        SecurityConstraint secConstraint = new SecurityConstraint(scDisplNames,
                wrColls, aConstraints, udConstraints);
        securityConstraints.addElement(secConstraint);

    }

    /**
     * Builds one LoginConfig. auth-method is optional, but when present it must be exactly BASIC,
     * FORM or DIGEST, case-sensitive, or start with JC-. For example, "JC-PIN" passes, while
     * "basic" and "CLIENT-CERT" throw 4119. realm-name is optional but must be non-empty when
     * present.
     */
    private void populateLoginConfig(Node node)
            throws FormatErrorException {

        FormLoginConfig form = null;
        String auth_method = node.getString("auth-method",
                false, true);

        if (auth_method != null) {
            if (auth_method.equals(""))
                throw new FormatErrorException("4119",
                        "<auth-method>\n<login-config>");

            else if (!(auth_method.equals("BASIC")
                    || auth_method.equals("FORM") 
                    || auth_method.equals("DIGEST")
                    || auth_method.startsWith("JC-"))) 
                throw new FormatErrorException("4119",
                        "<auth-method>\n<login-config>");
        }

        String realm_name = node.getString("realm-name",
                false, true);

        if (realm_name != null) {
            if (realm_name.equals(""))
                throw new FormatErrorException("4119",
                        "<realm-name>\n<login-config>");
        }

        // Each form-login-config must supply a non-empty form-login-page and form-error-page. When
        // several appear, form holds the last one; without any, form stays null whatever the
        // auth-method is.
        Iterator<Node> itr = node.iterator("form-login-config");
        while (itr.hasNext()) {
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String login_page = subNode.getString(
                    "form-login-page", false, true);

            if (login_page == null)
                throw new FormatErrorException("4108",
                        "<form-login-page>\n<form-login-config>");

            else if (login_page.equals(""))
                throw new FormatErrorException("4119",
                        "<form-login-page>\n<form-login-config>");

            String error_page = subNode
                    .getString("form-error-page", false, true);
            if (error_page == null)
                throw new FormatErrorException("4108",
                        "<form-error-page>\n<form-login-config>");

            else if (error_page.equals(""))
                throw new FormatErrorException("4119",
                        "<form-error-page>\n<form-login-config>");

            form = new FormLoginConfig(login_page, error_page);

        }

        LoginConfig loginConf = new LoginConfig(auth_method, realm_name, form);
        loginConfigs.addElement(loginConf);

    }

    /**
     * Builds a SecurityRole from optional descriptions and a required, non-empty role-name.
     * Duplicate role names are not rejected, and both entries are kept.
     */
    private void populateSecurityRoles(Node node)
            throws FormatErrorException {

        Vector<String> descs = null;

        Iterator<Node> itr = node.iterator("description");
        while (itr.hasNext()) {
            if (descs == null)
                descs = new Vector<String>();
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String desc = subNode.toString(false, true);
            descs.addElement(desc);
        }

        String role_name = node.getString("role-name",
                false, true);
        if (role_name == null)
            throw new FormatErrorException("4108",
                    "<role-name>\n<security-role>");

        else if (role_name.equals(""))
            throw new FormatErrorException("4119",
                    "<role-name>\n<security-role>");

        SecurityRole sr = new SecurityRole(descs, role_name);

        securityRoles.addElement(sr);

    }

    /**
     * Each locale-encoding-mapping child needs a non-empty locale and encoding. Entries are
     * appended in order, and the same locale may appear more than once.
     */
    private void populateLocaleEncodingMappingList(Node node)
            throws FormatErrorException {

        Iterator<Node> itr = node
                .iterator("locale-encoding-mapping");
        while (itr.hasNext()) {
            org.mortbay.xml.XmlParser.Node subNode = itr
                    .next();
            String locale = subNode.getString("locale",
                    false, true);
            if (locale == null)
                throw new FormatErrorException("4108",
                        "<locale>\n<locale-encoding-mapping>");

            else if (locale.equals(""))
                throw new FormatErrorException("4119",
                        "<locale>\n<locale-encoding-mapping>");

            String encoding = subNode.getString("encoding",
                    false, true);
            if (encoding == null)
                throw new FormatErrorException("4108",
                        "<encoding>\n<locale-encoding-mapping>");

            else if (encoding.equals(""))
                throw new FormatErrorException("4119",
                        "<encoding>\n<locale-encoding-mapping>");

            LocaleEncodingMapping locEncMapping = new LocaleEncodingMapping(
                    locale, encoding);
            localeEncodingMappingList.addElement(locEncMapping);
        }

    }

    /**
     * Like the other plain getters below, returns the field itself rather than a copy, so a
     * caller's changes alter this object. Returns null when the document had no display-name.
     */
    public Vector<String> getDisplayNames() {
        return displayNames;
    }

    public Vector<String> getDescriptions() {
        return descriptions;
    }

    public Vector<Icon> getIcons() {
        return icons;
    }

    public Vector<Servlet> getServlets() {
        return servlets;
    }

    /**
     * Collects servlet classes in servlet order. Returns null, not an empty vector, when no
     * servlet element was seen, and keeps repeats when two servlets share a class.
     */
    public Vector<String> getServletClasses() {

        Vector<String> servletClasses = null; 

        if (servlets != null) {

            servletClasses = new Vector<String>();
            
            for (Servlet s : servlets) { 
                servletClasses.addElement(s.getServletClass());
            }    
        }

        return servletClasses;
    }

    public Vector<Filter> getFilters() {
        return filters;
    }

    /**
     * Same pattern for filter classes: null without filter elements, otherwise one entry per
     * filter in document order.
     */
    public Vector<String> getFilterClasses() {

        Vector<String> filterClasses = null;

        if (filters != null) {
            filterClasses = new Vector<String>();
            for (Filter f : filters) {
                filterClasses.addElement(f.getFilterClass());
            }
        }

        return filterClasses;
    }

    public Vector<FilterMapping> getFilterMappings() {
        return filterMappings;
    }

    public Vector<Listener> getListeners() {
        return listeners;
    }

    /**
     * Returns null without listener elements, otherwise one class name per listener in document
     * order, with repeats kept.
     */
    public Vector<String> getListenerClasses() {

        if (listeners == null)
            return null;

        Vector<String> classes = new Vector<String>();
        for (Listener listnr : listeners) {
            classes.addElement(listnr.getListenerClass());
        }

        return classes;
    }

    public Vector<ServletMapping> getServletMappings() {
        return servletMappings;
    }

    /**
     * Returns 0 unless a session-config supplied a session-timeout.
     */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Keyed by extension, with only the last type kept for a repeated extension.
     */
    public Hashtable<String, String> getMimeMappings() {
        return mimeMappings;
    }

    public Vector<Param> getContextParams() {
        return contextParams;
    }

    /**
     * Returns null without a welcome-file-list element. Several lists merge into this one vector
     * in document order.
     */
    public Vector<String> getWelcomeFileList() {
        return welcomeFileList;
    }

    public Vector<ErrorPage> getErrorPages() {
        return errorPages;
    }

    /**
     * True once any user-data-constraint has asked for INTEGRAL.
     */
    public boolean isIntegrityRequired() {
        return isIntegrityRequired;
    }

    public boolean isConfidentialityRequired() {
        return isConfidentialityRequired;
    }

    /**
     * Never null, because securityConstraints is created together with the object.
     */
    public Vector<SecurityConstraint> getSecurityConstraints() {
        return securityConstraints;
    }

    /**
     * Holds one entry per login-config element, in document order.
     */
    public Vector<LoginConfig> getLoginConfigs() {
        return loginConfigs;
    }

    public Vector<SecurityRole> getSecurityRoles() {
        return securityRoles;
    }

    /**
     * Returns the declared role names in document order, or null when no security-role element was
     * seen. verifyIfAuthConstraintRolesListedInSecurityRoles treats that null as no roles
     * declared.
     */
    public Vector<String> getSecurityRoleNames() {

        Vector<String> all = null; 

        if (securityRoles != null) {

            for (SecurityRole sr : securityRoles) {

                if (all == null)
                    all = new Vector<String>();

                String rName = sr.getRoleName();

                all.addElement(rName);
            }
        }

        return all;
    }


    /**
     * Concatenates the role names of every auth-constraint across all security constraints, with
     * repeats included; a constraint whose getAuthConstraintRoles returns null adds nothing.
     * Returns null when no constraint contributed a list. For constraints with [admin] and [admin,
     * *], the result is [admin, admin, *].
     */
    public Vector<String> getAuthConstraintsRoles() {

        Vector<String> all = null;
        
        if (securityConstraints != null) {

            for (SecurityConstraint sc : securityConstraints) {
                Vector<String> acRoles = sc.getAuthConstraintRoles();
                if (acRoles != null) {
                    if (all == null)
                        all = new Vector<String>();
                    for (String rName : acRoles) {
                        all.addElement(rName);
                    }
                }
            }
        }

        return all;
    }

    
    public Vector<LocaleEncodingMapping> getLocaleEncodingMappingList() {
        return localeEncodingMappingList;
    }

    /**
     * Unlike the other derived getters, this never returns null. It starts with an empty vector
     * and adds servlet classes, then filter classes, then listener classes, so a document with
     * none of them yields an empty vector. Names are not deduplicated, so a class used as both
     * servlet and filter appears twice.
     */
    public Vector<String> getClassesToLoad() {

        Vector<String> classesToLoad = new Vector<String>();

        if (servlets != null) {
            for (Servlet aServlet : servlets) {
                classesToLoad.addElement(aServlet.getServletClass());
            }
        }

        if (filters != null) {
            for (Filter aFilter : filters) {
                classesToLoad.addElement(aFilter.getFilterClass());
            }

        }

        if (listeners != null) {

            for (Listener aListener : listeners) {
                classesToLoad.addElement(aListener.getListenerClass());
            }

        }

        return classesToLoad;
    }




}
