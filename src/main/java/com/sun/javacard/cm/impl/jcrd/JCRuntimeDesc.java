package com.sun.javacard.cm.impl.jcrd;

import com.sun.javacard.spi.cardmgmt.ApplicationGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Parses and captures content of the runtime descriptor.
 */
@TransactionType(value=TransactionTypeValue.SUPPORTS)
public class JCRuntimeDesc {

    /**
     * Compared case-sensitively against the Application-Type value; they map to 10, 11 and 12.
     */
    public static final String APP_TYPE_WEB =  "web";
    public static final String APP_TYPE_EXTENDED_APPLET  =  "extended-applet";
    public static final String APP_TYPE_CLASSIC_APPLET  =  "classic-applet";

    /**
     * Names of 'mapping information' attributes. Entries here must use lower
     * case letters.
     */
    public static final String[] MAPPING_ATTRIBUTES_LIST = {
     "-mapped-to-client-uri",
     "-mapped-to-domain-name",
     "-mapped-to-auth-credential",
     "-credential-auth-type",
     "-credential-auth-duration",
     "-mapped-to-auth-uri"
    };

    /* Runtime-Descriptor-Version of the bundle */
    private String RTDescVersion;

    /* ModuleInfo encapsulated MODULE attributes */
    private Vector<ModuleInfo> modules;


    /* application type: 10 web, 11 extended applet, 12 classic applet */
    private byte appType = ApplicationGroup.TYPE_WEB;

    private Vector<String> libraries;

    /* Bundle common attributes */
    private Hashtable<String, String> mainAttributes;

    /* if this bundle is one module or not */
    boolean isStandAloneModule = true;

    /**
     * Util's static read state such as fileEndReached is shared, so a new file must be started
     * before parsing.
     */
    public JCRuntimeDesc(BufferedReader br)
      throws FormatErrorException, IOException {

        mainAttributes = new Hashtable<String, String>();

        /* Start reading the Runtime-Descriptor file */
        Util.startNewFile();
        parseBundleInfo(br);
    }

    /**
     * Gets the value of an application property defined in the deployed
     * application's runtime descriptor.
     *
     * @param   requestedPropertyName string which represent the name of the property.
     * @return  The value of the property.
     */
    public String getAppProperty(String requestedPropertyName) {
        // To prevent multiple entries of same property name (containing only case
        // difference) from getting into the mainAttributes Hashtable, only lower
        // case property names will be entered into the Hashtable.
        requestedPropertyName = requestedPropertyName.toLowerCase();
        // Non-mapping keys are stored lower-case, so any casing of the name finds them.
        return mainAttributes.get(requestedPropertyName);
    }

    /**
     * Get the descriptor version from main bundle attributes.
     * @return The descriptor version with "major.minor" format, i.e. 3.0
     */
    public String getRTDescVersion() {
        return RTDescVersion;
    }

    /**
     * Get app name from main bundle attributes.
     * @return The app name.
     */
    public String getBundleDisplayName() {
        return mainAttributes.get("bundle-display-name");
    }

    public String getBundleDescription() {
        return mainAttributes.get("bundle-description");
    }

    /**
     * Get the vector of Module-Info from main bundle attributes.
     * @return a vector of Module-Info info
     */
    public Vector<ModuleInfo> getModuleList() {
        return modules;
    }

    /**
     * Get the Module-Info for a given module.
     * @param name of the module of interest
     * @return The module info
     */
    public ModuleInfo getModule(String name) {
        // Returns null when no module has this exact, case-sensitive name.
        for (ModuleInfo mi : modules) {
            if(mi.getModuleName().equals(name)) {
                return mi;
            }
        }

        return null;
    }

    /**
     * Returns whether it is a stand-alone bundle.
     * @return true if it is stand-alone module, otherwise false
     */
    public boolean isStandAloneModule() {
        return isStandAloneModule;
    }

    /**
     * Get the bundled libraries from main bundle attributes.
     * @return a Vector of the bundled libraries
     */
    public Vector<String> getLibraryList() {
        return libraries;
    }

    /**
     * Get the application-type from bundle main attributes.
     * @return the app type value:
     *   <ol>
     *   <li>web, 10
     *   <li>extended applet, 11
     *   <li>classic applet, 12
     *   </ol>
     */
    public byte getAppType() {
        return appType;
    }

    /**
     * Parse bundle info to get bundle attributes and module infos, it includes: <br>
     * 1. create bundle attributes for both stand-alone app and multi-modules app
     *    <li>parse bundle main attributes
     *    <li>set the bundle any info supported by attributes in descriptor
     *    <li>set the module info from the main attributes if it is single module bundle
     * <br>
     * 2.create module infos for multi-modules app<br>
     * 3.ModuleInfos keep the order of the file, not of the Application-Modules attribute list
     * <br>
     * @param br the buffered reader to be parsed
     * @throws FormatErrorException if the readed file has format error(missing
     * required field or the format of the attribute is wrong)
     * @throws IOException if there is IO error
     */
    void parseBundleInfo(BufferedReader br)
        throws FormatErrorException, IOException {

        /* Buffer for current line */
        StringBuffer lastLine = new StringBuffer();
        /* Buffers for current name and value */
        StringBuffer name = new StringBuffer();
        StringBuffer value = new StringBuffer();

        Util.startReadNewSection();

        // Reads the main section one attribute at a time until its end or the end of the file.
        while (!Util.atSectionEnd() && !Util.fileEndReached) {
            boolean isSet = false;

            Util.readAttribute(br, name, value,lastLine);

            // check if it is a multiple module attribute
            // note: the following needs to be inserted before next
            //block as it changes variable value.
            if (name.toString().equalsIgnoreCase("application-modules")) {
                // Once set, this stays false for the rest of the parse; later sections and
                // validation depend on it.
                isStandAloneModule = false;
            }

            // forbid usage of "name" attribute
            if (name.toString().equalsIgnoreCase("name")) {
                Util.fatalError("4071", "");
            }

            // store the attribute to the hashtable
            // determination check is made case insensitively
            for (String mappingPropertyName : MAPPING_ATTRIBUTES_LIST) {
                // Matched by suffix, ignoring case. The role is everything before the first
                // occurrence. For example, "Bank-Mapped-To-Client-URI" gives role "Bank".
                if (name.toString().toLowerCase().endsWith(mappingPropertyName)) {
                    int index = name.toString().toLowerCase()
                                    .indexOf(mappingPropertyName);
                    String role = name.toString().substring(0, index);
                    // Attributes with the on-card-clients role skip this branch and are stored as
                    // ordinary lower-cased keys.
                    if (!role.equalsIgnoreCase("on-card-clients")) {
                        // The role prefix keeps the case it has in the file; only the suffix is
                        // lower case.
                        mainAttributes.put(role + mappingPropertyName,
                                           value.toString());
                        isSet = true;
                    }
                }
            }
            // A repeated attribute name overwrites the earlier value.
            if (!isSet) {
                // inserts all property names in LOWER CASE only, to be
                // consistent when used in getAppProperty()
                mainAttributes.put(name.toString().toLowerCase(), value.toString());
            }
        }

        // This runs after the whole main section, because validation depends on the final
        // isStandAloneModule value.
        populateMainAttributes();
        Util.startReadNewSection();
        if (isStandAloneModule) { // Single module attributes
            modules = new Vector<ModuleInfo>();
            // A stand-alone bundle gets exactly one module, built from the main attributes and the
            // parsed appType.
            ModuleInfo singleModuleInfo = new ModuleInfo("");
            singleModuleInfo.setSingleModuleInfo(mainAttributes, appType);
            modules.addElement(singleModuleInfo);
            return;
        }
        // Multiple module attributes

        // report multi-module bundles as an error
        Util.fatalError("4069", "");
        /* Build the list for checking module infos */
        Vector<String> moduleNames = new Vector<String>();
        // Module names may be separated by commas, spaces or both.
        StringTokenizer st =
            new StringTokenizer(mainAttributes.get("application-modules"), ", ");
        while(st.hasMoreTokens()) {
            moduleNames.addElement(st.nextToken());
        }

        /* Reads the ModuleInfo of each module section */
        if (modules == null) {
            modules = new Vector<ModuleInfo>();
        }
        while (!Util.fileEndReached) {
            ModuleInfo moduleInfo = new ModuleInfo("");
            moduleInfo.parseModuleinfo(br, appType, name, value, lastLine, isStandAloneModule);
            // Sections not named in Application-Modules are parsed but dropped. Each name is
            // removed once matched, so a repeated section is dropped too.
            if (moduleNames.contains(moduleInfo.getModuleName())) {
                moduleNames.removeElement(moduleInfo.getModuleName());
                modules.addElement(moduleInfo);
            }
            if (!Util.fileEndReached) {
                Util.startReadNewSection();
            }
        }
        // Any name still left had no matching section.
        if(moduleNames.size() > 0) {
            Util.fatalError("4200", moduleNames.toString());
        }
    }


    /**
     * Gets all required/optional encapsulated bundle attributes.
     * The following fields are initialized:
     * RTDescVersion and appType.
     */
    private void populateMainAttributes() throws FormatErrorException {
        // verify for required attribute runtime-descriptor-version
        RTDescVersion = mainAttributes.get("runtime-descriptor-version");
        // verify for required attribute Runtime-Descriptor-Version
        if (RTDescVersion == null) {
            // The version must equal the string "3.0" exactly; "3.00" does not match.
            Util.fatalError("4070", "Runtime-Descriptor-Version" );
        }

        // verify for a valid Runtime-Descriptor-Version
        if (!RTDescVersion.equals("3.0")) {
            Util.fatalError("4085", RTDescVersion);
        }

        // validate for requires bundle attributes
        if (!isStandAloneModule) {
            // make sure attribute Application-Modules
            if (!mainAttributes.containsKey("application-modules")) {
                // verify for required attribute Application-Modules
                Util.fatalError("4070", "Application-Modules");
            }
        } else {
            // make sure  Bundled-Libraries attribute is not present
            if (mainAttributes.containsKey("bundled-libraries")) {
                // Bundled-Libraries is accepted only when Application-Modules is present.
                Util.fatalError("4072", "");
            }
        }

        // verify for required attribute Application-Type
        String appTypeString = mainAttributes.get("application-type");
        if (appTypeString == null) {
            Util.fatalError("4070","Application-Type");
        }

        // based on attribute value set the field appType
        // caseSensitive check for each type of application.
        // a missing value is treated as type Web
        if (appTypeString == null || appTypeString.equals(APP_TYPE_WEB)) {
            // Values are matched case-sensitively, unlike attribute names, so "Web" matches no
            // type.
            appType = ApplicationGroup.TYPE_WEB;
        } else if (appTypeString.equals(APP_TYPE_EXTENDED_APPLET)) {
            appType = ApplicationGroup.TYPE_EXTENDED_APPLET;
        } else if (appTypeString.equals(APP_TYPE_CLASSIC_APPLET)) {
            appType = ApplicationGroup.TYPE_CLASSIC_APPLET;
        } else {
            Util.fatalError("4075", "");
        }
    }

}
