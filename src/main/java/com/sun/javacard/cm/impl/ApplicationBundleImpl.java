package com.sun.javacard.cm.impl;

import com.sun.javacard.JCContext;
import com.sun.javacard.Logger;
import com.sun.javacard.appletcontainer.APDUDispatcher;
import com.sun.javacard.appletcontainer.AppletServer;
import com.sun.javacard.appletcontainer.ChannelManager;
import com.sun.javacard.cm.impl.applethandler.AppletInfo;
import com.sun.javacard.cm.impl.jcrd.FormatErrorException;
import com.sun.javacard.cm.impl.jcrd.JCRuntimeDesc;
import com.sun.javacard.cm.impl.jcrd.ModuleInfo;
import com.sun.javacard.cm.impl.wad.WebElementNotSupportException;
import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jaxp.org.xml.sax.SAXException;
import com.sun.javacard.reflect.Method;
import com.sun.javacard.security.X509CredentialManager;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.spi.cardmgmt.ApplicationGroup;
import com.sun.javacard.spi.cardmgmt.DeploymentUnit;
import com.sun.javacard.spi.security.ProtectionDomain;
import com.sun.javacard.util.APDUUtil;
import com.sun.javacard.util.JCSystemAccessor;
import com.sun.javacard.util.URIUtils;

import java.io.IOException;
import java.security.AccessControlException;
import com.sun.javacard.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;
import javacard.framework.Util;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.security.CredentialManager;
import lorvozo.spi.cardmgmt.CardManagementPermission;

import org.mortbay.jetty.WebServer;

/**
 * ApplicationGroup represented as a bundle downloaded on the card.
 * The JCContext associated with the bundle holds the protection domain,
 * the credential manager and the security requirements shared by all the
 * applications deployed in the bundle.
 * getApplications returns the list of applications created from the bundle.
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public class ApplicationBundleImpl implements ApplicationGroup {
    /**
     * used to set application object before it
     * being registered as installed
     */
    private static ApplicationImpl appBeingCreated = null;

    /**
     * Set while an applet's install method is being invoked.
     */
    public static boolean installing = false;

    /**
     * Set to 1 when an applet install starts, incremented on each successful
     * registration and reset when the install is over.
     */
    public static int registerCounter = 0;

    private static boolean registerCalledSuccessfully = false;

    /**
     * JCContext associated with the bundle
     */
    private JCContext jcContext;

    private Vector<ApplicationModule> appModules;

    private String bdir;

    private JCRuntimeDesc jcrd;

    private com.sun.javacard.ClassLoader loader;

    private byte type;

    private int firewallId;

    private boolean initialized = false;

    private boolean romized = false;

    private String signingCert;

    private int appletInstanceCount = 0;        // for generating unique app instance dir name inside bundle dir

    private int webInstanceCount = 0;

    private static final String DOCROOT = "/docroot";

    /**
     * list of installed apps.
     */
    private Vector<Application> applications;

    /**
     *
     * @param type bundle type
     * @param jcrd jcrd object
     * @param bundleDir bundle directory
     * @param clzLoader class loader of the bundle
     * @param fwId firewall id of the bundle
     */
    public ApplicationBundleImpl(byte type, JCRuntimeDesc jcrd, String bundleDir,
            com.sun.javacard.ClassLoader clzLoader, int fwId)
            throws IOException, SAXException, FormatErrorException, WebElementNotSupportException {
        this.type = type;
        this.jcrd = jcrd;
        this.bdir = bundleDir;
        this.loader = clzLoader;
        appModules = new Vector<ApplicationModule>();
        applications = new Vector<Application>();

        this.firewallId = fwId;
        FileConnection bDirectoryFC = new FileConnection(bundleDir);// for subfolder to construct module

        if (jcrd.isStandAloneModule()) {
            // Deployment Unit has just one web or applet module whose root dir is *bundleDir*
            ModuleInfo mi = jcrd.getModule("");		// dummy module has empty name ""
            ApplicationModule am = new ApplicationModule(bDirectoryFC, mi, type);
            appModules.addElement(am);
        } else {
            // Deployment Unit has multiple web and/or applet modules whose root dir is *bundleDir*/*moduleName*
            for (ModuleInfo mi : jcrd.getModuleList()) {
                FileConnection mdir = new FileConnection(bDirectoryFC, mi.getModuleName());
                ApplicationModule am =
                    new ApplicationModule(mdir, mi, type);
                appModules.addElement(am);
            }
        }

        NativeMethods.setJCREentry(this, false);
    }

    /**
     *
     * @return firewallId
     */
    public int getFirewallId() {
        return firewallId;
    }

    public JCContext getJCContext() {
        return jcContext;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Return new enumeration over dynamically owned elements.
     */

    public Enumeration<Application> getApplications()
            throws IllegalStateException {
        // Applications are only available after init.
        if (!initialized) {
            throw new IllegalStateException();
        }
        Enumeration<Application> apps = applications.elements();
        // Ownership passes to the caller's context so it can use the enumeration.
        NativeMethods.transferOwnershipToPreviousContext(apps);
        return apps;
    }

    public Enumeration<String> getApplicationModuleNames() {
        // The enumeration reads the live module vector.
        return (Enumeration<String>) NativeMethods.transferOwnershipToPreviousContext(new Enumeration<String>() {

            Enumeration<ApplicationModule> modules = appModules.elements();

            @Override
            public boolean hasMoreElements() {
                return modules.hasMoreElements();
            }

            @Override
            public String nextElement() {
                return modules.nextElement().getName();
            }
        });
    }

    public CredentialManager getCredentialManager()
            throws IllegalStateException {
        // Check permission before accessing the JCRE
        AccessController.checkPermission(new CardManagementPermission(
                "credentialManager.get"));
        return doGetCredentialManager();
    }

    public CredentialManager.SecurityRequirements getSecurityRequirements()
            throws IllegalStateException, SecurityException {
        // Check permission before accessing the JCRE
        AccessController.checkPermission(new CardManagementPermission(
                "credentialManager.get"));
        return doGetSecurityRequirements();
    }

    public ProtectionDomain getProtectionDomain() throws IllegalStateException {
        // Check permission before accessing the JCRE
        AccessController.checkPermission(new CardManagementPermission(
                "protectionDomain.get"));
        return doGetProtectionDomain();
    }

    public CredentialManager doGetCredentialManager()
            throws IllegalStateException {
        if (jcContext == null) {
            return null;
        }
        return jcContext.getCredentialManager();
    }

    public CredentialManager.SecurityRequirements doGetSecurityRequirements()
            throws IllegalStateException, SecurityException {
        if (jcContext == null) {
            return null;
        }
        return jcContext.getSecurityRequirements();
    }

    public ProtectionDomain doGetProtectionDomain() throws IllegalStateException {
        if (jcContext == null) {
            return null;
        }
        return jcContext.getProtectionDomain();
    }

    /**
     * Initializes the bundle.
     * If the bundle is already initialized, calling again re-initializes
     * its context with the new arguments.
     * @param protectionDomain protection domain of the bundle
     * @param credentialManager credential manager to be shared by the applications
     * @param securityRequirements securityRequirement objects associated with
     * 							   the bundle
     */
    public void init(ProtectionDomain protectionDomain,
            CredentialManager credentialManager,
            CredentialManager.SecurityRequirements securityRequirements) {
        // Take ownership of the diff secured objects on behalf of bundle
        if (credentialManager != null) {
            // The caller must be able to access these objects before ownership moves to the
            // bundle's context.
            NativeMethods.checkPreviousContextAccess(credentialManager);
            NativeMethods.transferOwnershiptoContext(credentialManager,
                        firewallId, 0 /*app manager context*/);
            ((X509CredentialManager) credentialManager).preemptOwnership();
        }

        if (securityRequirements != null) {
            NativeMethods.checkPreviousContextAccess(securityRequirements);
            NativeMethods.transferOwnershiptoContext(securityRequirements,
                        firewallId, 0 /*app manager context*/);
        }

        // The protection domain is linked back to this bundle only on the first init; later calls
        // reinitialize the existing context.
        if (this.jcContext == null) {
            jcContext = new JCContext(protectionDomain, credentialManager,
                    securityRequirements);
            if (protectionDomain != null) {
                protectionDomain.setApplicationGroup(this);
            }
        } else {
            // re-initializing object
            jcContext.reInitialize(protectionDomain, credentialManager,
                    securityRequirements);
        }
        initialized = true;
    }

    /**
     * Creates a new application instance from a module of the bundle.
     */
    public Application newApplication(String moduleName,
                String declaredAppURI, String requestedAppURI,
            Hashtable<String,String> runtimeConfig, Object initParams)
                throws NullPointerException,
                IllegalArgumentException, IllegalStateException,
                AccessControlException {
        AccessController.checkPermission(
                new CardManagementPermission("application.create"));
        FileConnection bundleFolder = new FileConnection(bdir);
        String instanceURI = URIUtils.normalize(requestedAppURI).intern();
        // Static so the applet's install code can reach it through registerAppletApp; only one
        // application can be under creation at a time.
        appBeingCreated = new ApplicationImpl(this, moduleName, instanceURI);
        Application newlyCreatedApp = appBeingCreated;
        FileConnection moduleFolder = null;
        if (jcrd.isStandAloneModule()) {
            // The only module has not moduleFolder (no subfolder)
            moduleFolder = bundleFolder;
        } else {
            // The module has a moduleFolder whose name is *moduleName*
            moduleFolder = new FileConnection(bundleFolder, moduleName);
        }

        ApplicationModule currentModule = getAppModule(moduleName);
        loader.setClassPath(currentModule.getAppClassPath());

        // The application is listed in applications before its install runs; the failure paths
        // call delete() on it.
        appBeingCreated.setApplicationID(IDManager.getNextApplicationId());
        NativeMethods.transferOwnershiptoContext(runtimeConfig, firewallId, appBeingCreated.getApplicationId());
        appBeingCreated.setRuntimeConfig(runtimeConfig);

        applications.addElement(appBeingCreated);

        if (jcContext.getProtectionDomain() != null) {
            SecurityUtil.updateAppPDMatrix((
                    (ApplicationImpl)newlyCreatedApp).getApplicationId(),
                    newlyCreatedApp.getAppURI(), this);
        }

        if (type == TYPE_EXTENDED_APPLET || type == TYPE_WEB) {
            /*
               Create a dedicated root dir for the application instance so the
               application can read or write into it by using FileConnection.
            */
            String dir = moduleFolder.toString();
            String instanceDir;
            // The instance root is the module path cut at the first "/docroot", so "/b1/docroot"
            // gives "/b1".
            if (dir.indexOf(DOCROOT) != -1) {
                instanceDir = dir.substring(0, dir.indexOf(DOCROOT));
            } else {
                instanceDir = dir;
            }

            String appKey = new String(instanceURI);

            if (type == TYPE_EXTENDED_APPLET) {
                // Each applet instance gets its own subfolder "_i1", "_i2", and so on; the counter
                // is never decremented, so names are not reused within this bundle object. Web
                // apps share the module dir.
                instanceDir += "/_i" + ++appletInstanceCount;
            }

            // Failing to create the dir does not stop creation, and the URI is still mapped to it.
            try {
                FileConnection fc = new FileConnection(instanceDir);
                if (! fc.exists()) {
                    fc.makeApplicationRootDir();
                }
            } catch (Exception e) {
                // failing to create the instance dir is ignored
            }
            NativeMethods.transferOwnershiptoContext(instanceDir, firewallId, 0);
            NativeMethods.setJCREentry(appKey, false);

            /*
               For the application to open files by using its URI (//app/_iN/foo.txt),
               the app URI must be mapped to the app's root dir.
            */
            FileConnection.addToMap(appKey, instanceDir);
        }

        if (type == TYPE_WEB) {
            String moduleDirPath = moduleFolder.toString();
            NativeMethods.transferOwnershiptoContext(moduleDirPath, firewallId, 0);
            NativeMethods.transferOwnershiptoContext(initParams, firewallId, appBeingCreated.getApplicationId());

            try {
                WebServer.getWebServer().addHandler(requestedAppURI, moduleDirPath,
                    loader, (Hashtable<String, String>)initParams,
                    ApplicationModule.getWebCredentials(moduleDirPath, firewallId,
                        appBeingCreated.getApplicationId()),
                    firewallId, appBeingCreated.getApplicationId());

                // The currentModule app desc can give info if webServer access is limited to secure-only over TLS.
                // If it is, then we must start a secure connector for this handler.

                int staticPort = currentModule.getWebSecurePort();

                boolean integrity = false, confidentiality = false;
                if (firewallId > 1) {
                    JCSystemAccessor accessor = JCSystemAccessor.getJCSystemAccessor();
                    integrity = accessor.isIntegrityRequired(firewallId, "", (byte)0);
                    confidentiality = accessor.isConfidentialityRequired(firewallId, "", (byte)0);
                }
                boolean secureOnly = currentModule.getWebSecureAccessOnly();
                boolean hasStaticPort = staticPort != -1;
                // A secure connector starts only when a static port is configured (not -1) and
                // secure-only access, integrity or confidentiality is required. The last two are
                // only queried when firewallId is above 1.
                if (hasStaticPort && (secureOnly || integrity || confidentiality)) {
                    JCSystemAccessor.getJCSystemAccessor().startNewConnector(appBeingCreated, staticPort);
                }
            } catch (IOException ioe) {
                // The protection domain matrix entry is reset and the half-created application
                // deleted before the failure is reported as a RuntimeException.
                SecurityUtil.resetAppPDMatrix(appBeingCreated.getApplicationId());
                appBeingCreated.setCleanUp(true);
                appBeingCreated.delete();
                throw new RuntimeException(ioe.getMessage());
            } finally {
                // Clears the pending application on every web path; the applet path clears it
                // after the created event or once a failed install has deleted it.
                appBeingCreated = null;
            }
        } else {
            AppletInfo appletInfo = currentModule.getAppletAppDesc().getAppletWithAID(declaredAppURI);

            // extract hex aid from appURI as "//aid/NN/aabb..."
            StringTokenizer st = new StringTokenizer(requestedAppURI,"/");
            String aid = new String();

            while (st.hasMoreTokens()) {
                // Path segments "aid" and "-" are dropped and the rest concatenated in lowercase,
                // so "//aid/A000000062/0101" becomes "a0000000620101".
                String segment = st.nextToken().toLowerCase();
                if (!segment.equals("aid") && !segment.equals("-")) {
                    aid = aid + segment;
                }
            }

            int aidLen = aid.length();
            byte [] dOption = (byte[]) initParams;
            // install parameters: AID length, AID bytes, 0, option length, option bytes
            int doptLen = (dOption != null)?dOption.length:0;
            // Layout is length byte, AID bytes, a zero byte, option length byte, option bytes. For
            // example, the hex AID "a0000000620101" (14 chars) with a 2-byte option gives size 7 +
            // 2 + 3 = 12: [0]=7, [1..7]=AID, [8]=0, [9]=2, [10..11]=options.
            int size = aidLen/2 + doptLen + 3;
            byte [] appletParams = new byte[size];
            NativeMethods.setJCREentry(appletParams, true);
            appletParams[0] = (byte) (aidLen/2);
            int i = 1, j;
            for (j = 0; i <= appletParams[0] && j < aidLen;)
                {
                  appletParams[i++] = (byte)((Character.digit(aid.charAt(j++),16) << 4) +
                                             Character.digit(aid.charAt(j++),16));
                }
            appletParams[i] = (byte) 0;
            // With no options, the length byte 0 still fits but the copy is skipped because i then
            // equals size, so a null dOption is never passed to arraycopy.
            if (++i < size) {
                appletParams[i] = (byte) doptLen;
                if (++i < size) {
                    System.arraycopy(dOption,0,appletParams,i,doptLen);
                }
            }

            Method installMethod = null;
            // Packs the firewall id into the high byte and the application id into the low byte;
            // both are cut to 8 bits.
            short appContext = Util.makeShort((byte)firewallId, (byte)appBeingCreated.getApplicationId());
            APDUDispatcher contactedAPDUDispatcher = AppletServer.getAppletServer().getContactedAPDUDispatcher();
            ChannelManager channelManager = contactedAPDUDispatcher.getChannelManager();

            try {
                // These statics are the only channel from registerAppletApp back to this install,
                // so they must be reset before every install starts.
                installing = true;
                registerCounter = 1;
                registerCalledSuccessfully = false;

                installMethod = new Method(loader.loadClass(appletInfo.getClassName()), "install", "([BSB)V");
                channelManager.setContext((byte) 0,appContext);
                channelManager.setCurrentChannel((byte) 0);
                if (type == TYPE_CLASSIC_APPLET) {
                    // classic applet
                    channelManager.saveChannelInfoNative(true);
                    instantiateClassicApp(installMethod, appletParams, size);
                } else { /* extended applet */
                    channelManager.saveChannelInfoNative(false);
                    instantiateExtendedAppletApp(installMethod, appletParams, size);
                }
            } catch (Exception e) {
                // An exception thrown after the applet registered is swallowed and the application
                // is kept; only a failure before registration deletes it.
                if (!registerCalledSuccessfully) {
                    appBeingCreated.setCleanUp(true);
                    appBeingCreated.delete();
                    appBeingCreated = null;
                    throw new RuntimeException(e.getMessage());
                }
            } finally {
                installing = false;
                registerCounter = 0;
                // The channel context is always cleared, whether install succeeded or threw.
                channelManager.setContext((byte) 0,(short)-1);
            }
            // Covers an install method that returned normally without ever calling register.
            if (!registerCalledSuccessfully) {
                appBeingCreated.setCleanUp(true);
                appBeingCreated.delete();
                appBeingCreated = null;
                throw new RuntimeException("Applet did not register");
            }
        }
        ApplicationImpl.notifyInRuntimeContext(newlyCreatedApp.getAppURI(), "event:///standard/app/created");
        appBeingCreated = null;
        return newlyCreatedApp;
    }

    private void instantiateClassicApp(Method installMethod, byte[] appletParams, int size)
            throws Exception {
        // The exception is held back so the install flag is cleared and any open transaction
        // aborted before it is rethrown.
        Exception exc = null;
        try {
            NativeMethods.beginTransactionNative();
            NativeMethods.setInstallInProgressFlagValue(true);
            installMethod.invokeInContextV((byte) firewallId, (byte) appBeingCreated.getApplicationId(),
                    appletParams, 0, size);
        } catch (Exception e) {
            exc = e;
        }
        NativeMethods.setInstallInProgressFlagValue(false);
        // registerAppletApp commits the classic transaction, so a transaction still open here
        // means registration never happened or more work followed it; that part is rolled back.
        if (NativeMethods.getTransactionDepthNative() > 0) {
            NativeMethods.abortTransactionNative();
        }
        // Once the applet has registered, an exception from its install method is not propagated.
        if (!registerCalledSuccessfully && exc != null) {
            throw exc;
        }
    }

    @TransactionType(TransactionTypeValue.REQUIRES_NEW)
    private void instantiateExtendedAppletApp(Method installMethod, byte[] appletParams, int size)
            throws Exception {
        installMethod.invokeInContextV((byte) firewallId, (byte) appBeingCreated.getApplicationId(),
                appletParams, 0, size);
        // Throwing here sends the caller into its cleanup path, which deletes the half-created
        // application.
        if (!registerCalledSuccessfully) {
            throw new Exception("Applet did not register");
        }
    }

    /**
     * end is an index, not a count. Each byte becomes two lowercase hex digits, with 0x0F
     * written as "0f".
     */
    private static void copyAIDBytesToSB(StringBuffer sb, byte [] aidBytes, int offset, int end){
        for (int i=offset; i<end; i++) {
            int theByte = aidBytes[i] & 0xff;
            if (theByte <= 0x0F) {
                sb.append("0"+Integer.toHexString(theByte));
            } else {
                sb.append(Integer.toHexString(theByte));
            }
        }
    }

    /**
     * Called from the Applet to register itself
     * @param theApplet theApplet must be an instance of applet.
     * @param appAID	AID to register the applet under, or null to use
     *					the AID of the application URI.
     */
    public static void registerAppletApp(Applet theApplet, AID appAID) {
        // Registration is only valid while newApplication is installing an applet.
        if (appBeingCreated == null) {
            throw new SystemException(SystemException.ILLEGAL_USE);
        }

        boolean isAppClassic = appBeingCreated.getApplicationGroup().getType()
            == TYPE_CLASSIC_APPLET;

        String instanceAID = null;
        if (appAID == null) {
            instanceAID = appBeingCreated.getAppURI();
            appAID = APDUUtil.getAIDForURI(instanceAID);
            NativeMethods.setJCREentry(appAID, false);
        } else {
            // Java Card AIDs are at most 16 bytes, so this buffer always holds the whole AID.
            byte[] aidBytes = new byte[16];
            int aidLength = appAID.getBytes(aidBytes,(short)0);
            StringBuffer sb = new StringBuffer();
            // "//aid/" + first 5 bytes (RID) + "/" + remaining bytes
            sb.append("//aid/");
            copyAIDBytesToSB(sb, aidBytes, 0, 5);
            sb.append("/");
            copyAIDBytesToSB(sb, aidBytes, 5, aidLength);
            instanceAID = URIUtils.normalize(sb.toString());
        }

        // The URI changes only when the applet registered under a different AID; a clash with an
        // existing application is rejected with ILLEGAL_AID.
        if (! instanceAID.equals(appBeingCreated.getAppURI())) {
            // Check for pre-existing AID
            if (Application.lookup(instanceAID) != null) {
                throw new SystemException(SystemException.ILLEGAL_AID);
            }

            instanceAID = instanceAID.intern();

            // Only types 10 and 11 got a file map entry in newApplication, so classic applets have
            // nothing to move.
            if (! isAppClassic) {
                // Move the file map entry to the new URI
                FileConnection.updateMap(appBeingCreated.getAppURI(), instanceAID);
            }
            appBeingCreated.updateURI(instanceAID);
        }

        AppletMgr.addAppletEntry(theApplet, appAID, appBeingCreated.getApplicationId());

        // Setting this variable to true is the only means by which to indicate success
        registerCalledSuccessfully = true;

        // Commits the transaction opened in instantiateClassicApp, so classic applet state up to
        // registration is kept even if install fails afterwards.
        if (isAppClassic) {
            NativeMethods.setInstallInProgressFlagValue(false);
            NativeMethods.commitTransactionNative();
        }

        // One more per successful registration; newApplication starts it at 1 and resets it to 0
        // when the install ends.
        registerCounter++;
    }

    /**
     * removes an application  object from the list of application objects
     *  @param appURI - uri of the application being removed
     */
    public void removeApp(String appURI) {
        // Only the first application with a matching URI is removed.
        for (Application app : applications) {
            if (app.getAppURI().equals(appURI)) {
                applications.removeElement(app);
                break;
            }
        }
    }

    /**
     * @return apptype
     */
    public byte getType() {
        return type;
    }

    /**
     *
     * @return jcrd
     */
    public JCRuntimeDesc getJcrd() {
        return jcrd;
    }

    /**
     *
     * @return ApplicationModule
     */
    public ApplicationModule getAppModule(String name) {
        for (ApplicationModule am : appModules) {
            // Calling this with a null name throws NullPointerException; a standalone module is
            // named "".
            if (name.equals(am.getName())) {
                return am;
            }
        }
        return null;
    }

    /**
     *
     * @return AppModules
     */
    public Vector<ApplicationModule> getAppModules() {
        return appModules;
    }

    public String getDefaultWebContextRootForWebApp() {
        // 0. Make sure we are dealing with a Web App
        if (type != TYPE_WEB) {
            return null;
        }
        // 1. find default web context root
        String defaultURI = (getAppModules().elementAt(0)).getWebRootURI();
        return (String) NativeMethods.transferOwnershipToPreviousContext(defaultURI);
    }

    // Tells whether any module declares an applet with the given AID

    public boolean containsClassWithAId(String classAID) {
        // Web bundles declare no applets.
        if (this.type == TYPE_WEB) {
            return false;
        }
        Vector<ApplicationModule> modules = getAppModules();
        for (ApplicationModule module : modules) {
            AppletInfo applet = module.getAppletAppDesc().getAppletWithAID(
                    classAID);
            if (applet != null) {
                return true;
            }
        }
        return false;
    }

    public final com.sun.javacard.ClassLoader getClassLoader() {
        return loader;
    }

    /**
     * Unloads the bundle.
     * Fails if the bundle is romized, if other bundles depend on it, or if
     * applications exist and forced is false. If forced is true, all the
     * applications of the bundle are deleted first.
     * @param forced - whether existing applications are deleted
     * @return false if the bundle could not be unloaded
     */
    @TransactionType(TransactionTypeValue.REQUIRES_NEW)
    public boolean unload(boolean forced) throws AccessControlException {
        int[] dependencies;
        AccessController.checkPermission(new CardManagementPermission(
                "deploymentUnit.unload"));
        // Romized bundles cannot be unloaded and hence unload must fail
        if (romized) {
            CMStatus.getInstance().setLastError(CMStatus.BUNDLE_UNLOAD_FAILED);
            CMStatus.getInstance().setLastErrorMsg("Romized bundles cannot be unloaded");
            return false;
        }

        // Make sure unload process is not asynchronously stopped
        NativeMethods.setNonPreemptive(Thread.currentThread());

        // Indicate to the JCRE that we are starting the unloading process
        NativeMethods.setUnloadFlag(firewallId);

        // Ensure that nothing is still using the classes of this bundle
        dependencies = NativeMethods.getDependenciesOnBundle(firewallId);
        // Any bundle still depending on this one blocks the unload with error 4046.
        if (dependencies != null) {
            // Dependencies exist.  Prohibited
            CMStatus.getInstance().setLastError(CMStatus.BUNDLE_DEPENDENCY);
            CMStatus.getInstance().setLastErrorMsg("");
            NativeMethods.setUnloadFlag(0);
            return false;
        }

        // Existing applications block the unload with 4041 unless forced.
        if (applications.size() > 0 && !forced) {
            // We have at least one application and not forcing unload
            CMStatus.getInstance().setLastError(CMStatus.FOUND_ACTIVE_INSTANCE);
            CMStatus.getInstance().setLastErrorMsg("");
            NativeMethods.setUnloadFlag(0);
            return false;
        }

        // If force true, let's try to delete all apps
        if (applications.size() > 0) {
            // Snapshot into an array so the list passed to delete stays fixed even if entries
            // leave the vector.
            Application[] apps = new Application[applications.size()];
            for (int i = 0; i < applications.size(); i++) {
                apps[i] = applications.elementAt(i);
            }
            if (!Application.delete(apps)) {
                CMStatus.getInstance()
                        .setLastError(CMStatus.DELETE_APP_FAILED);
                CMStatus.getInstance().setLastErrorMsg("");
                NativeMethods.setUnloadFlag(0);
                return false;
            }
        } else {
            short[] list = new short[1];
            list[0] = (short) -1;
            // A zero result fails the unload with 4046.
            if (ApplicationImpl.deleteApp(list) == 0) {
                CMStatus.getInstance()
                        .setLastError(CMStatus.BUNDLE_DEPENDENCY);
                CMStatus.getInstance().setLastErrorMsg("");
                NativeMethods.setUnloadFlag(0);
                return false;
            }
        }

        // Remove dependencies on this bundle
        NativeMethods.removeBundleDependencies(firewallId);

        // Delete the bundle directory
        FileConnection fc = new FileConnection(bdir);
        // Failure to delete the directory is only logged and does not stop the unload.
        try {
            fc.delete();
        } catch (IOException e) {
            Logger.debug("FileConnection.delete threw IOException");
        }

        // Let's release the Firewall ID  and remove references
        // to this object
        IDManager.removeBundleId(firewallId);
        DeploymentUnitLoaderImpl.removeDeploymentUnit(this);

        // Let's free the classes loaded by this bundle's loader
        getClassLoader().freeClasses(firewallId);
        // Indicate to the JCRE that we are done with unloading
        NativeMethods.setUnloadFlag(0);

        return true;
    }

    public void setRomized() {

        this.romized = true;
    }

    public boolean isRomized() {

        return this.romized;
    }

    public void setSigningCert(String cert) {

        this.signingCert = cert;
    }

    public String getSigningCert() {

        return this.signingCert;
    }

    /**
     * Linear scan of loaded units; returns null when no bundle has this firewall id.
     */
    public static ApplicationBundleImpl getBundleForFwId(int fwId) {
        Enumeration<DeploymentUnit> loadedDeploymentUnits =
                DeploymentUnitLoaderImpl.getDeploymentUnitLoaderImpl().getLoadedDeploymentUnits();
        while (loadedDeploymentUnits.hasMoreElements()) {
            DeploymentUnit du = loadedDeploymentUnits.nextElement();
            if (du instanceof ApplicationBundleImpl) {
                if (((ApplicationBundleImpl)du).firewallId == fwId) {
                    return (ApplicationBundleImpl)du;
                }
            }
        }
        return null;
    }
}
