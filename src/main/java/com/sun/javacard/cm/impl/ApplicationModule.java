package com.sun.javacard.cm.impl;

import com.sun.javacard.cm.impl.applethandler.AppletApplicationDescriptor;
import com.sun.javacard.cm.impl.applethandler.AppletElementNotSupportedException;
import com.sun.javacard.cm.impl.jcad.JCPlatformAppDesc;
import com.sun.javacard.cm.impl.jcrd.FormatErrorException;
import com.sun.javacard.cm.impl.jcrd.ModuleInfo;
import com.sun.javacard.cm.impl.wad.WebAppDesc;
import com.sun.javacard.cm.impl.wad.WebElementNotSupportException;
import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jaxp.org.xml.sax.SAXException;
import com.sun.javacard.spi.cardmgmt.ApplicationGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * One web or applet module of a bundle: its folder, its runtime descriptor entry and the
 * descriptors read from the folder. A web module (type 10) keeps WEB-INF/web.xml, its classes in
 * WEB-INF/classes and an optional WEB-INF/javacard.xml; an applet module (types 11 and 12) keeps
 * APPLET-INF/applet.xml, its classes in APPLET-INF/classes and an optional
 * APPLET-INF/javacard.xml.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ApplicationModule {

    /**
     * Every module built, keyed by the path of its folder, so the web container can find the
     * module of a folder.
     */
    private static Hashtable<String, ApplicationModule> modulesByDir = getNewModulesTable();

    private String name;

    private ModuleInfo moduleInfo;

    /**
     * Null when the module has no classes folder.
     */
    private String appClassPath;

    private JCPlatformAppDesc jcAppDesc;

    private AppletApplicationDescriptor appletAppDesc;

    private WebAppDesc webAppDesc;

    private static Hashtable<String, ApplicationModule> getNewModulesTable() {
        Hashtable<String, ApplicationModule> ht = new Hashtable<String, ApplicationModule>();
        NativeMethods.setJCREentry(ht, false);
        return ht;
    }

    /**
     * Reads the module's descriptors from dir. The module descriptor (web.xml or applet.xml) must
     * be there; javacard.xml may be missing.
     */
    public ApplicationModule(FileConnection dir, ModuleInfo mi, byte type)
            throws IOException, SAXException, FormatErrorException, WebElementNotSupportException {
        name = mi.getModuleName();
        moduleInfo = mi;
        String inf = (type == ApplicationGroup.TYPE_WEB) ? "WEB-INF" : "APPLET-INF";
        FileConnection infDir = new FileConnection(dir, inf);

        FileConnection classes = new FileConnection(infDir, "classes");
        if (classes.exists()) {
            appClassPath = classes.getAbsolutePath();
        }

        FileConnection jcad = new FileConnection(infDir, "javacard.xml");
        if (jcad.exists()) {
            InputStream is = jcad.openInputStream();
            try {
                jcAppDesc = new JCPlatformAppDesc(is);
            } finally {
                is.close();
            }
        }

        InputStream is = new FileConnection(infDir, (type == ApplicationGroup.TYPE_WEB) ? "web.xml" : "applet.xml")
                .openInputStream();
        try {
            if (type == ApplicationGroup.TYPE_WEB) {
                webAppDesc = new WebAppDesc(is);
            } else {
                appletAppDesc = new AppletApplicationDescriptor(is);
            }
        } catch (AppletElementNotSupportedException e) {
            throw new FormatErrorException(e.getMessage());
        } finally {
            is.close();
        }
        modulesByDir.put(dir.toString(), this);
    }

    public String getName() {
        return name;
    }

    public String getAppClassPath() {
        return appClassPath;
    }

    /**
     * Returns the javacard.xml descriptor, or null when the module has none.
     */
    public JCPlatformAppDesc getJCAppDesc() {
        return jcAppDesc;
    }

    /**
     * Returns the web.xml descriptor; null for an applet module.
     */
    public WebAppDesc getWebAppDesc() {
        return webAppDesc;
    }

    /**
     * Returns the applet.xml descriptor; null for a web module.
     */
    public AppletApplicationDescriptor getAppletAppDesc() {
        return appletAppDesc;
    }

    /**
     * Returns the shareable interface classes that javacard.xml declares and the runtime
     * descriptor does not list as unexposed, or null when javacard.xml declares none.
     */
    public Vector<String> getExposedSIList() {
        if (jcAppDesc == null || jcAppDesc.getShareableInterfaceClasses() == null) {
            return null;
        }
        Vector<String> exposed = new Vector<String>();
        for (String si : jcAppDesc.getShareableInterfaceClasses()) {
            if (!moduleInfo.getUnexposedSIOsList().contains(si)) {
                exposed.addElement(si);
            }
        }
        return exposed;
    }

    public int getWebSecurePort() {
        return moduleInfo.getWebSecurePort();
    }

    public boolean getWebSecureAccessOnly() {
        return moduleInfo.isWebSecureAccessOnly();
    }

    /**
     * Returns the context path under which the web module is served.
     */
    public String getWebRootURI() {
        return moduleInfo.getWebContextPath();
    }

    /**
     * Returns the web.xml descriptor of the module kept in the given folder, handed to the
     * application (firewallId, appId) that the web container creates from it, or null when no web
     * module has that folder.
     */
    public static WebAppDesc getWebCredentials(String moduleDirPath, int firewallId, int appId) {
        ApplicationModule module = modulesByDir.get(moduleDirPath);
        if (module == null) {
            return null;
        }
        NativeMethods.transferOwnershiptoContext(module.webAppDesc, firewallId, appId);
        return module.webAppDesc;
    }
}
