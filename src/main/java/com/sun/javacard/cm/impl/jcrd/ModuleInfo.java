/*
 * Turns one module's descriptor attributes, held as name-value pairs, into checked settings: the
 * web context path and secure port, the sealed and client-auth flags, the classic package AID,
 * unexposed shareable interfaces, on-card client roles and user roles. Attributes arrive either as
 * a ready table through setSingleModuleInfo or from one section read line by line by
 * parseModuleinfo using Util's shared reader state. Both paths end in populateModuleAttributes,
 * which applies checks by application type, builds the role objects and finally cross-checks
 * mapping keys against the declared roles. The getters read fixed lower-case keys from
 * moduleAttributes or return the parsed fields. Any bad value stops the load with a
 * FormatErrorException carrying an error code.
 */
package com.sun.javacard.cm.impl.jcrd;

import com.sun.javacard.cm.registries.SecureCommunicationInfoRegistry;
import com.sun.javacard.jcre.Card;
import com.sun.javacard.spi.cardmgmt.ApplicationGroup;
import com.sun.javacard.util.APDUUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class ModuleInfo {

    /**
     * Suffixes appended to a role name to form mapping keys; for example, client URIs for role
     * "admin" are looked up under "admin-mapped-to-client-uri".
     */
    final static String CLIENT_URI_MAPPING_SUFFIX = "-mapped-to-client-uri";
    final static String CLIENT_PD_MAPPING_SUFFIX = "-mapped-to-domain-name";
    final static String CLIENT_AUTH_CREDENTIAL_MAPPING_SUFFIX = "-mapped-to-auth-credential";
    final static String CLIENT_CREDENTIAL_AUTH_TYPE_MAPPING_SUFFIX = "-credential-auth-type";
    final static String CLIENT_CREDENTIAL_AUTH_DURATION_MAPPING_SUFFIX = "-credential-auth-duration";
    final static String USER_AUTH_URI_MAPPING_SUFFIX ="-mapped-to-auth-uri";

    /**
     * Mixed-case spellings of the same suffixes, used only to build the attribute name shown in
     * error messages.
     */
    final static String CLIENT_URI_MAPPING_SUFFIX_CAP = "-Mapped-To-Client-URI";
    final static String CLIENT_PD_MAPPING_SUFFIX_CAP = "-Mapped-To-Domain-Name";
    final static String CLIENT_AUTH_CREDENTIAL_MAPPING_SUFFIX_CAP = "-Mapped-To-Auth-Credential";
    final static String CLIENT_CREDENTIAL_AUTH_TYPE_MAPPING_SUFFIX_CAP = "-Credential-Auth-Type";
    final static String CLIENT_CREDENTIAL_AUTH_DURATION_MAPPING_SUFFIX_CAP = "-Credential-Auth-Duration";
    final static String USER_AUTH_URI_MAPPING_SUFFIX_CAP ="-Mapped-To-Auth-URI";

    /**
     * Suffixes that verifyRoleOfMappedAttributes checks against on-card client roles; the user
     * auth-URI suffix is checked separately, against user roles.
     */
    final static String[] CLIENT_MAPPING_ATTRIBUTES_LIST = {
        CLIENT_URI_MAPPING_SUFFIX,
        CLIENT_PD_MAPPING_SUFFIX,
        CLIENT_AUTH_CREDENTIAL_MAPPING_SUFFIX,
        CLIENT_CREDENTIAL_AUTH_TYPE_MAPPING_SUFFIX,
        CLIENT_CREDENTIAL_AUTH_DURATION_MAPPING_SUFFIX
    };


    /**
     * The three accepted credential auth durations, for the module-wide setting and for each
     * client role; "card-session" is also the module-wide default.
     */
    public final static String CARD_SESSION_DURATION = "card-session";
    public final static String CLIENT_LIFETIME_DURATION = "client-lifetime";
    public final static String ACCESS_DURATION = "access";

    /**
     * Bounds of the IANA dynamic/private port range; a secure port other than 443 must fall inside
     * it.
     */
    final static int IANA_PORT_LOW = 49152;
    final static int IANA_PORT_HI = 65535;

    private String moduleName;

    /**
     * -1 means no secure port was given, which is why an explicit -1 in the descriptor is refused.
     */
    private int webSecurePort = -1;

    private boolean webClientAuthRequired = false;

    private boolean webSecureAccessOnly = false;

    private boolean sealed = false;

    private Vector<String> unexposedSIOs;

    private Vector<ClientRole> onCardClientRoles;

    private String onCardClientsCredentialAuthType = "client-only";

    private String onCardClientsCredentialAuthDuration = "card-session";

    private Vector<UserRole> userRoles;

    /**
     * Raw attributes; setSingleModuleInfo replaces the whole table, while parseModuleinfo adds to
     * the one made in the constructor.
     */
    private Hashtable<String, String> moduleAttributes;

    /**
     * Application group type that decides which checks populateModuleAttributes applies and which
     * lines toString prints; both entry methods set it before validating.
     */
    byte appType;

    /**
     * All collections start empty, so the list getters never return null and the attribute getters
     * return null until attributes are loaded.
     */
    public ModuleInfo(String name) {
        moduleName = name;
        moduleAttributes = new Hashtable<String, String>();
        unexposedSIOs = new Vector<String>();
        onCardClientRoles = new Vector<ClientRole>();
        userRoles = new Vector<UserRole>();
    }

    //
    // Getters
    //

    public String getModuleName() {
        return moduleName;
    }

    /**
     * This getter, like getAID and getWebContextPath, returns null when the attribute is absent.
     */
    public String getModuleDisplayName() {
        return moduleAttributes.get("module-display-name");
    }

    public String getModuleDescription() {
        String description = null;
        description = moduleAttributes.get("module-description");
        // Gives an empty string instead of null when no description was set.
        return (description == null) ? "" : description;
    }

    public String getAID() {
        return moduleAttributes.get("classic-package-aid");
    }

    public String getWebContextPath() {
        return moduleAttributes.get("web-context-path");
    }

    public int getWebSecurePort() {
        return webSecurePort;
    }

    public boolean isWebClientAuthRequired() {
        return webClientAuthRequired;
    }

    public boolean isWebSecureAccessOnly() {
        return webSecureAccessOnly;
    }

    public boolean isSealed() {
        return sealed;
    }

    /**
     * Linear, case-insensitive search that returns the first match or null; the role's own name is
     * the receiver, so a null roleName just finds nothing.
     */
    public ClientRole getClientRoleByRoleName(String roleName) {
        Iterator iter = onCardClientRoles.iterator();
        ClientRole cr;
        while (iter.hasNext()) {
            cr = (ClientRole) iter.next();
            if (cr.getClientRoleName().equalsIgnoreCase(roleName)) {
                return cr;
            }
        }
        return null;
    }

    /**
     * Here roleName is the receiver of equalsIgnoreCase, so a null roleName throws
     * NullPointerException, while a role with a null name is simply skipped.
     */
    public UserRole getUserRoleByRoleName(String roleName) {
        Iterator iter = userRoles.iterator();
        UserRole ur;
        while(iter.hasNext()) {
            ur = (UserRole) iter.next();
            if (roleName.equalsIgnoreCase(ur.getUserRoleName())) {
                return ur;
            }
        }
        return null;
    }

    /**
     * Returns the live vector rather than a copy, so changes made by a caller alter this module's
     * state.
     */
    public Vector<String> getUnexposedSIOsList() {
        return unexposedSIOs;
    }

    public Vector<ClientRole> getClientRoleList() {
        return onCardClientRoles;
    }

    /**
     * Returns "client-only" unless the descriptor set the module-wide value.
     */
    public String getOnCardClientsCredentialAuthType() {
        return onCardClientsCredentialAuthType;
    }

    public String getOnCardClientsCredentialAuthDuration() {
        return onCardClientsCredentialAuthDuration;
    }

    public Vector<UserRole> getUserRoleList() {
        return userRoles;
    }

    /**
     * Takes the table as given, without lower-casing keys, and validates it as stand-alone, so no
     * "name" attribute is needed.
     */
    void setSingleModuleInfo(Hashtable<String, String> attrValues, byte  appType)
        throws FormatErrorException
    {
        this.appType = appType;
        moduleAttributes = attrValues;
        populateModuleAttributes(true);
    }

    /**
     * The caller must already have started the file in Util, and must pass the same lastLine
     * buffer for every section, because it carries a line read ahead. name and value are scratch
     * buffers that each read overwrites.
     */
    void parseModuleinfo(
            BufferedReader br,
            byte  appType,
            StringBuffer name,
            StringBuffer value,
            StringBuffer lastLine,
            boolean isStandAlone)
        throws   IOException,FormatErrorException
    {
        this.appType = appType;
        // Clears only the section-end flag; a line left in lastLine by the previous section is
        // consumed first.
        Util.startReadNewSection();
        // Stopping at end of file as well lets a last section with no trailing blank line still be
        // read.
        while (!Util.atSectionEnd() && (!Util.fileEndReached) ) {
            boolean isSet = false;
            Util.readAttribute(br, name, value, lastLine);

            // For a key ending in one of the listed mapping suffixes, the role part keeps its
            // original case and the suffix is appended as listed, because setClientRoles and
            // setUserRoles look keys up using role names exactly as written in the role lists.
            for (String mappingPropertyName :
                JCRuntimeDesc.MAPPING_ATTRIBUTES_LIST) {

                if (name.toString().toLowerCase().endsWith(
                        mappingPropertyName)) {

                    int index =  name.toString().toLowerCase().
                        indexOf(mappingPropertyName);
                    String  role =  name.toString().substring(0,index);
                    // Keys with the on-card-clients prefix fall through to the plain lower-cased
                    // store, which is where the module-wide credential auth type and duration are
                    // looked up.
                    if(!role.equalsIgnoreCase("on-card-clients") ) {

                        moduleAttributes.put(role+mappingPropertyName,
                                value.toString());
                        isSet = true;
                    }
                }
            }
            // Every other key is lower-cased so the fixed lookups match whatever capitalisation
            // the descriptor used.
            if (!isSet) {
                moduleAttributes.put(name.toString().toLowerCase(),
                        value.toString());
            }
        }
        populateModuleAttributes(isStandAlone);

    }

    /**
     * Steps run in a fixed order: name, web-only settings, AID rules by type, the lists and roles,
     * and last the mapping cross-check, which needs both role lists already built. The first
     * failure throws, and fields set before it keep their values.
     */
    private void populateModuleAttributes(boolean isStandAlone)
            throws FormatErrorException{

        // A module read from a shared section must carry its own name attribute, which replaces
        // the constructor's name.
        if(!isStandAlone){
            moduleName = moduleAttributes.get("name");
            if(moduleName== null){
                Util.fatalError("4070", "Name");
           }
        }
        if (appType == ApplicationGroup.TYPE_WEB) {

            String webContextPath = moduleAttributes.get(
                    "web-context-path");
            if (webContextPath == null) {
                Util.fatalError("4077", "");
            }
            if (!webContextPath.startsWith("/")) {
                Util.fatalError("4095", "");
            }
            // Once the card manager is initialised, context paths starting with any of these
            // reserved prefixes are refused.
            if ((Card.isCMInitialized()) && (webContextPath.startsWith("/cardmanager")
                || webContextPath.startsWith("/platform") || webContextPath.startsWith("/standard")
                || webContextPath.startsWith("/default"))) {
                Util.fatalError("4096", webContextPath);
            }

            String port = moduleAttributes.get(
                    "web-secure-port-number");

            if (port != null) {

                // Non-numeric text, including an empty value, fails here. parseInt accepts a sign,
                // so negative numbers go on to the range check.
                try {
                    webSecurePort = Integer.parseInt(port);
                } catch (Exception e) {
                    Util.fatalError("4078", port);
                }

                //Check  port values
                if (webSecurePort == -1) {
                    // Refused on its own because -1 already means that no port is set.
                    Util.fatalError("4078", "-1");
                }

                // For example, 443 skips the range test, 8443 fails it for being below 49152, and
                // 50000 passes.
                if (webSecurePort != 443) {
                    if ((webSecurePort <  IANA_PORT_LOW)
                           || (webSecurePort >  IANA_PORT_HI))
                        Util.fatalError("4081", Integer.toString(webSecurePort));
                }

                // The port must be neither reserved nor in the redirect table; a port that passes
                // is then added to the registry's reserved list.
                if (SecureCommunicationInfoRegistry.isPortReserved(
                        webSecurePort)) {
                    Util.fatalError("4082", Integer.toString(webSecurePort));
                }
                if (SecureCommunicationInfoRegistry.isPortInRedirectTable(
                        webSecurePort)) {
                    Util.fatalError("4083", Integer.toString(webSecurePort));
                }
                SecureCommunicationInfoRegistry.addToReservedList(
                        webSecurePort);
            }

            String clientAuth = moduleAttributes.get(
                    "web-client-auth-required");

            if (clientAuth != null) {
                // Only the exact lower-case words "true" and "false" are accepted here.
                if (!((clientAuth.equals("true")) ||
                            (clientAuth.equals("false"))))
                    throw new FormatErrorException("4080", clientAuth +
                            "\nWeb-Client-Auth-Required");
                webClientAuthRequired = clientAuth.equals("true");
            }

            String sealedValue = moduleAttributes.get("sealed");

            if (sealedValue != null) {
                // Unlike the two web flags, "sealed" is compared ignoring case, so "TRUE" is
                // accepted.
                if(!(sealedValue.equalsIgnoreCase("true") ||
                            sealedValue.equalsIgnoreCase("false"))){
                    throw new FormatErrorException("4080", sealedValue
                            + "\nSealed");
                }
                sealed = sealedValue.equalsIgnoreCase("true");
            }

            String secureAccess = moduleAttributes.get(
                    "web-secure-access-only");

            if (secureAccess != null) {
                if (!((secureAccess.equals("true") ||
                            (secureAccess.equals("false")))))
                    throw new FormatErrorException("4080", secureAccess +
                            "\nWeb-Secure-Access-Only");

                webSecureAccessOnly = secureAccess.equals("true");
            }

        }

        // Web and extended applet modules must not name a classic package AID, while classic
        // applets must name one that APDUUtil accepts.
        if ((appType == ApplicationGroup.TYPE_WEB ||
                    appType == ApplicationGroup.TYPE_EXTENDED_APPLET)
                && moduleAttributes.get(
                    "classic-package-aid") != null) {
            Util.fatalError("4084", "");
        }

        if (appType == ApplicationGroup.TYPE_CLASSIC_APPLET) {
            String classicPkgAID = moduleAttributes.get(
                    "classic-package-aid");
            if(classicPkgAID == null){
                Util.fatalError("4076", "");
            }

            if(!APDUUtil.isValidAID(classicPkgAID)){
                Util.fatalError("4309", classicPkgAID);
            }
        }
        // The list and role setters run after the single-value checks; setClientRoles and
        // setUserRoles read their mapping keys from moduleAttributes.
        setUnexposedSIOs(moduleAttributes.get("unexposed-shareable-interface"));

        setClientRoles(moduleAttributes.get("on-card-client-role-list"));

        setOnCardClientsCredentialAuthType(moduleAttributes.get(
                    "on-card-clients-credential-auth-type"));

        setOnCardClientsCredentialAuthDuration(moduleAttributes.get(
                    "on-card-clients-credential-auth-duration"));

        setUserRoles(moduleAttributes.get("user-role-list"));

        // Runs last because it compares every mapping key with the role lists just built.
        verifyRoleOfMappedAttributes();

    }

    /**
     * Reverse check: every mapping key must name a declared role, so a mapping for an undeclared
     * role fails even though no setter read it. Role names are matched case-sensitively through
     * Vector.contains; for example, with user-role-list "admin", the key
     * "guest-mapped-to-auth-uri" fails.
     */
    private void verifyRoleOfMappedAttributes() throws FormatErrorException
    {
        Vector<String> userRoleList = new Vector<String>();
        Vector<String> onCardClientRoleList = new Vector<String>();
        UserRole ur;
        ClientRole cr;

        // Null entries are skipped while the role names are gathered.
        Iterator iter = userRoles.iterator();
        while(iter.hasNext()) {
            ur = (UserRole) iter.next();
            if(ur!=null)
                userRoleList.addElement(ur.getUserRoleName());
        }

        iter = onCardClientRoles.iterator();
        while(iter.hasNext()) {
            cr = (ClientRole)iter.next();
            if(cr!=null)
                onCardClientRoleList.addElement(cr.getClientRoleName());
        }

        Enumeration<String> keys=moduleAttributes.keys();
        String attribute;
        while(keys.hasMoreElements()) {
            attribute=keys.nextElement();

            // The role is everything before the first occurrence of the suffix, so
            // "admin-mapped-to-auth-uri" gives "admin".
            if (attribute.endsWith(USER_AUTH_URI_MAPPING_SUFFIX)) {
                int index = attribute.indexOf(USER_AUTH_URI_MAPPING_SUFFIX);
                String role = attribute.substring(0, index);
                if (!userRoleList.contains(role)) {
                    Util.fatalError("4134", attribute +
                            "\nuser-role-list");
                }
            }

            for (String mappingPropertyName : CLIENT_MAPPING_ATTRIBUTES_LIST) {

                if (attribute.endsWith(mappingPropertyName)) {

                    int index =  attribute.indexOf(mappingPropertyName);
                    String  role =  attribute.substring(0,index);

                    // Keys with the on-card-clients prefix are module-wide settings, not roles, so
                    // they need no declared role.
                    if(!role.equalsIgnoreCase("on-card-clients") &&
                            (!onCardClientRoleList.contains(role))) {
                        Util.fatalError("4134", attribute +
                            "\non-card-client-list");
                    }
                }
            }

        }

    }

    /**
     * Builds one ClientRole for each name in the list and applies each mapping attribute found for
     * it. A role needs at least one of client URIs, protection domains or auth credentials; auth
     * type and duration alone do not count as a mapping. A false result from a ClientRole setter
     * is raised as a format error.
     */
    private void setClientRoles(String clientRoleList)
        throws FormatErrorException
    {
        if (clientRoleList == null) return;
        // Commas and spaces both separate names, so "a, b" and "a b" both yield roles "a" and "b".
        StringTokenizer tokenizer = new StringTokenizer(clientRoleList, ", ");
        while (tokenizer.hasMoreTokens()) {
            boolean isMapped = false;
            String client = tokenizer.nextToken();
            ClientRole cr = new ClientRole(client);
            // The key is built from the role name exactly as listed, so the stored key must use
            // the same spelling.
            String clientURIs =
                moduleAttributes.get(client + CLIENT_URI_MAPPING_SUFFIX);
            if (clientURIs != null) {
                onCardClientRoles.addElement(cr);
                if (!cr.setClientURIs(clientURIs)) {
                    Util.fatalError("4079", (client + CLIENT_URI_MAPPING_SUFFIX_CAP));
                }
                isMapped = true;
            }

            String protectionDomains =
                moduleAttributes.get(client + CLIENT_PD_MAPPING_SUFFIX);
            if (protectionDomains != null) {
                // Protection domains must be non-empty, start with "pd:" and contain no space.
                if(protectionDomains.equals("") ||
                        (protectionDomains.indexOf(' ') > 0) ||
                    (!protectionDomains.startsWith("pd:")) ){
                    Util.fatalError("4080", protectionDomains +
                            "\n" + client + CLIENT_PD_MAPPING_SUFFIX_CAP);
                }
                onCardClientRoles.addElement(cr);
                if (!cr.setProtectionDomains(protectionDomains)) {
                    Util.fatalError("4079", (client + CLIENT_PD_MAPPING_SUFFIX_CAP));
                }
                isMapped = true;
            }

            String authCredentials =
                moduleAttributes.get(client + CLIENT_AUTH_CREDENTIAL_MAPPING_SUFFIX);
            if (authCredentials != null) {
                onCardClientRoles.addElement(cr);
                if (!cr.setAuthCredentials(authCredentials)) {
                    Util.fatalError("4079", (client + CLIENT_AUTH_CREDENTIAL_MAPPING_SUFFIX_CAP));
                }
                isMapped = true;
            }

            String authType =
                moduleAttributes.get(client + CLIENT_CREDENTIAL_AUTH_TYPE_MAPPING_SUFFIX);
            if (authType != null) {
                // "client-only" is the only auth type a role may give.
                if(!authType.equals("client-only")){
                    Util.fatalError("4080", authType + "\n" + client + CLIENT_CREDENTIAL_AUTH_TYPE_MAPPING_SUFFIX_CAP);
                }
                if (!cr.setCredentialAuthType(authType)) {
                    Util.fatalError("4079", (client + CLIENT_CREDENTIAL_AUTH_TYPE_MAPPING_SUFFIX_CAP));
                }
            }

            String authDuration =
                moduleAttributes.get(client + CLIENT_CREDENTIAL_AUTH_DURATION_MAPPING_SUFFIX);
            if (authDuration != null) {
                // Same three durations as the module-wide setting, compared case-sensitively.
                if(!((authDuration.equals(ACCESS_DURATION)) ||
                            (authDuration.equals(CARD_SESSION_DURATION)) ||
                            (authDuration.equals(CLIENT_LIFETIME_DURATION)))){
                    Util.fatalError("4080", authDuration +
                            "\n" + client + CLIENT_CREDENTIAL_AUTH_DURATION_MAPPING_SUFFIX_CAP);
                }
                if (!cr.setCredentialAuthDuration(authDuration)) {
                    Util.fatalError("4079", (client + CLIENT_CREDENTIAL_AUTH_DURATION_MAPPING_SUFFIX_CAP));
                }
            }

            // A role listed without any of the three mappings is an error.
            if (!isMapped) {
                Util.fatalError("4133", client);
            }
        }
    }

    /**
     * Changes the default only when the attribute is present; the single accepted value is the
     * same as the default.
     */
    private void setOnCardClientsCredentialAuthType(String authType)
        throws FormatErrorException
    {
        if (authType != null) {
            if(!authType.equals("client-only"))
                Util.fatalError("4080", authType +
                    "\nOn-Card-Clients-Credential-Auth-Type");
            onCardClientsCredentialAuthType = authType;
        }
    }

    /**
     * Accepts "access", "card-session" or "client-lifetime", compared case-sensitively; when the
     * attribute is absent, "card-session" stays.
     */
    private void setOnCardClientsCredentialAuthDuration(String authDuration)
        throws FormatErrorException
    {
        if (authDuration != null) {
            if(!((authDuration.equals(ACCESS_DURATION)) ||
                        (authDuration.equals(CARD_SESSION_DURATION)) ||
                        (authDuration.equals(CLIENT_LIFETIME_DURATION)))) {
                Util.fatalError("4080", authDuration +
                        "\nOn-Card-Clients-Credential-Auth-Duration");
            }
            onCardClientsCredentialAuthDuration = authDuration;
        }
    }

    /**
     * Each user role in the comma or space separated list must have an auth-URI key. The role is
     * added to userRoles before its URIs are checked.
     */
    private void setUserRoles(String userRoleList) throws FormatErrorException
    {
        if (userRoleList == null) return;
        StringTokenizer tokenizer = new StringTokenizer(userRoleList, ", ");
        while (tokenizer.hasMoreTokens()) {
            String user = tokenizer.nextToken();
            String mappedAuthURIs =
                moduleAttributes.get(user + USER_AUTH_URI_MAPPING_SUFFIX);
            if (mappedAuthURIs == null) {
                Util.fatalError("4126", user + "\n" + user + USER_AUTH_URI_MAPPING_SUFFIX_CAP);
            }
            UserRole ur = new UserRole(user);
            userRoles.addElement(ur);
            if (!ur.setAuthURIs(mappedAuthURIs)) {
                Util.fatalError("4079", (user + USER_AUTH_URI_MAPPING_SUFFIX_CAP));
            }
        }
    }

    /**
     * Splits on commas and spaces and keeps entries in their given case and order, duplicates
     * included.
     */
    private void setUnexposedSIOs(String sioList) {
        if (sioList == null) return;
        StringTokenizer tokenizer = new StringTokenizer(sioList, ", ");
        while (tokenizer.hasMoreTokens()) {
            unexposedSIOs.addElement(tokenizer.nextToken().trim());
        }
    }

    /**
     * Indented listing: the AID line is printed only for classic and extended applets, the web
     * lines only for web modules, and each role's own toString follows its name.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\t\tName: " + moduleName + "\n");
        sb.append("\t\tModule-Display-Name: " + getModuleDisplayName() + "\n");
        sb.append("\t\tModule-Description: " + getModuleDescription() + "\n");

        if ((appType == ApplicationGroup.TYPE_CLASSIC_APPLET)||
                (appType == ApplicationGroup.TYPE_EXTENDED_APPLET))
            sb.append("\t\tClassic-Package-AID: " + getAID() + "\n");

        if (appType == ApplicationGroup.TYPE_WEB) {
            sb.append("\t\tWeb-Context-Path: " + getWebContextPath() + "\n");
            sb.append("\t\tWeb-Secure-Port-Number: " + webSecurePort + "\n");
        }

        if (unexposedSIOs != null) {
            for (String sio : unexposedSIOs) {
                sb.append("\t\tUnexposed-Shareable-Interface: " + sio + "\n");
            }
        }

        if (onCardClientRoles != null) {
            for (ClientRole cr : onCardClientRoles) {
                sb.append("\t\tOn-Card-Client-Role: " + cr.getClientRoleName() +
                        "\n" + cr.toString());
            }
        }

        sb.append("\t\tOn-Card-Clients-Creadential-Auth-Type: " + onCardClientsCredentialAuthType + "\n");
        sb.append("\t\tOn-Card-Clients-Creadential-Auth-Duration: " + onCardClientsCredentialAuthDuration + "\n");

        if (userRoles != null) {
            for (UserRole ur : userRoles) {
                sb.append("\t\tUser-Role: " + ur.getUserRoleName() + "\n" + ur.toString());
            }
        }

        return sb.toString();
    }
}
