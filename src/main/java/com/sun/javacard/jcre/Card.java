package com.sun.javacard.jcre;

import com.sun.javacard.ClassicLibraryClassLoader;
import com.sun.javacard.ExtensionLibraryClassLoader;
import com.sun.javacard.Logger;
import com.sun.javacard.appletcontainer.AppletServer;
import com.sun.javacard.cm.impl.ApplicationBundleImpl;
import com.sun.javacard.cm.impl.DeploymentUnitLoaderImpl;
import com.sun.javacard.cm.impl.IDManager;
import com.sun.javacard.cm.impl.RomizedBundle;
import com.sun.javacard.cm.impl.SecurityUtil;
import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.CryptoInit;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jaxp.ukit.jaxp.Parser;
import com.sun.javacard.security.BioGlobalAuthenticatorFactory;
import com.sun.javacard.security.BioSessionAuthenticatorFactory;
import com.sun.javacard.security.PINGlobalAuthenticatorFactory;
import com.sun.javacard.security.PINSessionAuthenticatorFactory;
import com.sun.javacard.security.PasswordGlobalAuthenticatorFactory;
import com.sun.javacard.security.PasswordSessionAuthenticatorFactory;
import com.sun.javacard.security.SIOUserRealm;
import com.sun.javacard.spi.cardmgmt.ApplicationGroup;
import com.sun.javacard.spi.security.ProtectionDomain;
import com.sun.javacard.util.JCSystemAccessor;
import com.sun.midp.io.j2me.http.Protocol;
import com.sun.midp.ssl.Handshake;
import com.sun.midp.ssl.MAC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import lorvozo.facilities.EventRegistry;
import lorvozo.facilities.ServiceRegistry;
import lorvozo.facilities.TaskRegistry;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import org.mortbay.jetty.WebServer;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.util.LazyList;

/**
 * Card Class Package contains all the initialization functions
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public final class Card {

    /**
     * Card Manager application context path as registered with
     * Web Container
     */
    public static final String CARDMANAGER_CONTEXT_PATH =
	"/cardmanager";

    /**
     * Card Manager application URI
     */
    public static final String CARDMANAGER_APP_URI =
	"///cardmanager";

    /**
     * Set to true once Card Manager application is loaded.
     */
    private static boolean CMInitialized = false;

    /**
     * Holds both realms built in initWebContainer so they stay referenced for as long as the web
     * server uses them; assigned only there.
     */
    static private UserRealm[] userRealms;
    public static boolean quickTestingWarLoaded = false;
    static private ContextHandlerCollection contexts;
    static private WebServer webServer;
    static private AppletServer appletServer;
    static int CMAppFirewallContext;
    /**
     * Set by processRomizedBundle for a bundle whose appType is CM; when several are, the last one
     * read wins. A non-null value at the end of ROM bundle loading triggers initCMApp.
     */
    static ApplicationBundleImpl cmAppBundle;


    /** static native method to get card status */
    public static boolean isInitialized() {
        return cardvm.CardState.isInitialized();
    }
    /** static native method to set card status */
    public static void setInitialized() {
        cardvm.CardState.setInitialized();
    }
    /** static method to retrieve CM initialized status */
    public static boolean isCMInitialized() {
        // True only after initCMApp has created the Card Manager application; stays false when the
        // ROM has no romizedAppInfo.txt or no CM bundle.
        return CMInitialized;
    }

    /** Initialize the Card.
     */
    public static void initialize() throws IOException {
        /* If the State field indicates that the card is not yet
         * initialized - initialize it once.
         */
        if (isInitialized())
            return;
        new Boolean(false);

	Logger.info("Initializing Card ...");


	initClassLoaders();
	Logger.info("    ClassLoaders ... Initialized");

	JCSystemAccessor.instantiateJCSystemAccessor();

	// Initialize the default platform policy
	initializePlatformPolicy();


	SecurityUtil.initSecurityUtil();
	Logger.info("    Platform Policy ... Initialized");

	// initialize the ISSUER Service Registry
	populateServiceRegistry();
	Logger.info("    ServiceRegistry ... Initialized");

	// initialize the event registry
	EventRegistry.getEventRegistry();

	// initialize the Task registry for all restartable tasks
	initTaskRegistry();
	Logger.info("    TaskRegistry ... Initialized");

	// Prepare the Parser for certain firewall operations
	Parser.prepareParserForFirewallOps();

	// Initialize the crypto stack.
	initCrypto();
	Logger.info("    Crypto System ... Initialized");

	// Initialize the transaction facility
	Protocol.init();
	Logger.info("    Transaction Facility - Initialized");

	// Initialize the Web container
	initWebContainer();
	Logger.info("    Web Container ... Initialized");

	// Initialize the Applet container
	initAppletContainer();
	Logger.info("    Applet Container ... Initialized");

	// Initialize the mechanism for handling the
	// Handshake Protocol
	Handshake.initHandshake();
	Logger.info("    Handshake Mechanism ... Initialized");

	// Start web server to run applications
	startWebServer();
	Logger.info("    Web Server ... Started");

	// Start applet servers to respond to APDU commands.
	startAppletServer();
	Logger.info("    APDU Dispatcher(s) ... Started");

	// Process all the Applications that are in ROM
	initializeRomizedAppBundles();

	// Reached only if every step above returned normally. An exception from any step propagates
	// before the native flag is set, so the next start goes through initialize again instead of
	// reset. Steps that catch their own exceptions, such as the server starts and ROM bundle
	// loading, do not stop this.
	setInitialized();

	Logger.info("Card Ready.");
    }
    
    /**
     * Reset the Card. This function reruns the restartable tasks, resets
     * the internal web and applet containers and starts the servers again.
     */
    public static void reset() {
	// restartTasks is outside any try, so its exception goes to the caller and skips everything
	// below. Each later step prints its own exception and the rest still run. ROM bundles and the
	// service registry are not reloaded here.
	Logger.info("Resetting the Card ...");

	// Rerun restartable tasks.
	restartTasks();
	Logger.info("    Restarting Restartable Tasks ... Done");
        try {
            webServer.reset();
 	    Logger.info("    Resetting Web container state ... Done");
	} catch (Exception e) {
	    e.printStackTrace();
	}

        try {
            appletServer.reset();
 	    Logger.info("    Resetting Applet container state ... Done");
	} catch (Exception e) {
	    e.printStackTrace();
	}

	startWebServer();
	Logger.info("    Starting Web Server ... Done");

	startAppletServer();
	Logger.info("    Starting Applet Server ... Done");

	Logger.info("Card Ready.");
    }

    //------------------- Private Static Methods ---------------------------

    private static void initCrypto() {
	CryptoInit.initCryptoStorage();
	MAC.initStaticData();
    }

    /* Initialize the classic and extension library
     * class loaders.
     */
    private static void initClassLoaders() {
	/* Initializes the ClassicLibraryClassLoader.
	 */
	ClassicLibraryClassLoader.getClassicLibraryClassLoader();

	/* Initializes the ExtensionLibraryClassLoader.
	 */
	ExtensionLibraryClassLoader.getExtensionLibraryClassLoader();
    }

    /** Initialize the default platform policy.
     */
    private static void initializePlatformPolicy(){
	ProtectionDomain.initializePlatformPolicy();
    }
    
    /** Initialize the web server.
     */
    private static void initWebContainer() {
	UserRealm userRealm = new SIOUserRealm("JCRealm");
	Logger.debug("REALM NAME IS:" + userRealm.getName());
	NativeMethods.setJCREentry(userRealm, false);
	UserRealm transitUserRealm = new SIOUserRealm("transit");
	NativeMethods.setJCREentry(transitUserRealm, false);

	// Keep the userRealm alive all the time
	userRealms = new UserRealm[] {userRealm, transitUserRealm};
	
	// Set up the Web Server.
	webServer = WebServer.getWebServer();
	contexts = new ContextHandlerCollection();
	webServer.addHandler(contexts);
	webServer.setUserRealms(LazyList.array2List(userRealms));
    }

    /** Initialize the Applet Server.
     */
    private static void initAppletContainer() {
	// Initialize the AppletServer.
	appletServer = AppletServer.getAppletServer();
    }

    /** Initialize the Task registry.
     */
    private static TaskRegistry initTaskRegistry(){
	// initialize the Task registry for all restartable tasks
	return TaskRegistry.getTaskRegistry();
    }

    /** Start Web Server.
     */
    private static void startWebServer() {
	// Exceptions are printed and swallowed, so callers continue and log the server as started
	// whether or not start succeeded.
	try {
	    webServer.start();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /** Start Applet Server.
     */
    private static void startAppletServer() {
	// Same handling as startWebServer: a failed start does not reach the caller.
	try {
	    appletServer.start();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /** Restart all the tasks that registered as restartable with the task
     * registry.
     */
    private static void restartTasks() {
	// Tasks run one at a time in enumeration order. Nothing is caught here, so an exception from
	// one task leaves the rest unrun.
	TaskRegistryAccessor taskRegistryAccessor = TaskRegistryAccessor.getTaskRegistryAccessor();
	Enumeration<Runnable> en = taskRegistryAccessor.list();
	while (en.hasMoreElements()) {
	    taskRegistryAccessor.runIt(en.nextElement());
	}
    }

    /** Fill in the ServiceRegistry from the properties file. */
     private static void populateServiceRegistry() {
	 // Entries are read as authenticator.N.uri, .factory, .pin or .password, .digest (default
	 // "false") and .trylimit (default "3"), with N counted up from 0.
	 ServiceRegistry registry = ServiceRegistry.getServiceRegistry();
	 int i = 0;
	 String sioURI = null;
	 String className = null;
	 String credential = null;
	 String digest = null;

	 for (i = 0; i < Integer.MAX_VALUE; i++) {
	     // Get the SIO identifier.
	     sioURI = JCRuntime.getConfigProperty("authenticator." + i + ".uri", null);
	     // The scan ends at the first index without a uri, so numbering must have no gaps: with
	     // entries 0, 1 and 3, entry 3 is never read. An entry lacking a factory or a credential
	     // is skipped without ending the scan.
	     if (sioURI == null) break;

	     // Get the class name of the factory.
	     className =
		 JCRuntime.getConfigProperty("authenticator." + i + ".factory", null);
	     if (className == null) continue;

	     // Now try to get a pin, then a password. If both are null, ignore the entry.
	     credential = JCRuntime.getConfigProperty("authenticator." + i + ".pin", null);
	     // A pin takes precedence; the password is read only when no pin is set.
	     if (credential == null) {
		 credential =
		     JCRuntime.getConfigProperty("authenticator." + i + ".password", null);
		 if(credential == null) continue;
	     }

	     // Determine if the credential is clear text or a digest.
	     digest = JCRuntime.getConfigProperty("authenticator." + i + ".digest", "false");

	     // Get the try limit.
	     String tryLimitValue = JCRuntime.getConfigProperty("authenticator." + i + ".trylimit", "3");
	     // A non-numeric trylimit throws NumberFormatException, which is not caught here and
	     // aborts Card initialization.
	     int tryLimit = (Integer.valueOf(tryLimitValue)).intValue();


	     // PIN and Bio factories take these bytes, encoded with the platform default charset;
	     // Password factories take the String. The factory name is matched ignoring case, and a
	     // name matching none of the branches registers nothing.
	     byte[] credentialBytes = credential.getBytes();


	     // Create the authenticator factory
	     if (className.equalsIgnoreCase(
		     "com.sun.javacard.security.PINSessionAuthenticatorFactory")) {
		 // Only the URI is logged; the credential is masked.
		 Logger.debug("Creating Session Authenticator ",
			      sioURI, "  ", "****");

		 // Only the exact string "false" selects the PIN factory; any other digest value,
		 // including "FALSE", registers the Password factory instead. The length is passed as a
		 // byte, so a credential over 127 bytes wraps: 200 becomes -56.
		 if (digest.equals("false"))
		     registry.register(sioURI,
		       new PINSessionAuthenticatorFactory(
				       credentialBytes,
				       (byte)credentialBytes.length, tryLimit));
		 else
		     registry.register(sioURI,
			   new PasswordSessionAuthenticatorFactory(credential, tryLimit));

	     } else if (className.equalsIgnoreCase(
		     "com.sun.javacard.security.PINGlobalAuthenticatorFactory")) {
		 Logger.debug("Creating global Authenticator ",
			      sioURI, "  ", "****");

		 if (digest.equals("false"))
		     registry.register(sioURI,
		       new PINGlobalAuthenticatorFactory(
				   credentialBytes,
				   (byte)credentialBytes.length, tryLimit));
		 else
		     registry.register(sioURI,
		       new PasswordGlobalAuthenticatorFactory(credential, tryLimit));

	     } else if (className.equalsIgnoreCase(
		     "com.sun.javacard.security.BioGlobalAuthenticatorFactory")) {
		 // Bio factories ignore the digest setting.
		 Logger.debug("Creating global Authenticator ",
			      sioURI, "  ", "****");
		 registry.register(sioURI,
		     new BioGlobalAuthenticatorFactory(
				 credentialBytes, tryLimit));

	     } else if (className.equalsIgnoreCase(
		     "com.sun.javacard.security.BioSessionAuthenticatorFactory")) {
		 Logger.debug("Creating session Authenticator ",
			      sioURI, "  ", "****");
		 registry.register(sioURI,
		     new BioSessionAuthenticatorFactory(
				 credentialBytes, tryLimit));
	     } else if (className.equalsIgnoreCase(
		     "com.sun.javacard.security.PasswordGlobalAuthenticatorFactory")) {
		 Logger.debug("Creating global Authenticator ",
			      sioURI, "  ", "****");
		 registry.register(sioURI,
		     new PasswordGlobalAuthenticatorFactory(
				 credential, tryLimit));

	     } else if (className.equalsIgnoreCase(
		     "com.sun.javacard.security.PasswordSessionAuthenticatorFactory")) {
		 Logger.debug("Creating session Authenticator ",
			      sioURI, "  ", "****");
		 registry.register(sioURI,
		     new PasswordSessionAuthenticatorFactory(
				 credential, tryLimit));
	     }
	 }
     }
     /**
      * Filled in romizedAppInfo.txt order by initializeRomizedAppBundles and handed out once
      * through getRomizedBundles, which leaves this field null.
      */
     static Vector<RomizedBundle> romizedBundles = new Vector<RomizedBundle>();

    /** Populate the Bundle Repository with all files placed in the ROM file
     * system.
     */
    public static void initializeRomizedAppBundles() throws IOException {
	// romizedAppInfo.txt lists one bundle directory name under /rom per line, trimmed. Without
	// that file nothing is loaded and the Card Manager is not started.
	DeploymentUnitLoaderImpl duLoaderImpl = DeploymentUnitLoaderImpl.getDeploymentUnitLoaderImpl();
	FileConnection appInfoFile = new FileConnection("/rom", "romizedAppInfo.txt");
	if (appInfoFile.exists() == false) {
	    // if there are no files then we don't have to go any further.
	    return;
	}
	RomizedBundle newBundle;
	//Install all deployment units in the file.
	InputStream is = appInfoFile.openInputStream();
	// One try covers the whole loop: an exception from one bundle is printed, not rethrown, and
	// every later line is skipped. A bundle is added to romizedBundles only after
	// processRomizedBundle returns.
	try {
	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    String bundleName = br.readLine();
	    while (bundleName != null) {
		newBundle = new RomizedBundle();
		newBundle.bundleName = bundleName.trim();
		processRomizedBundle(duLoaderImpl, newBundle);
		romizedBundles.addElement(newBundle);
		bundleName = br.readLine();
	    }
	} catch (Exception e) {
	    System.out.println("Unexpected exception " + e);
	    e.printStackTrace();
	} finally {
	    is.close();
	}

	// Runs even when the loop stopped early, provided the CM bundle was processed before the
	// failure.
	if (cmAppBundle != null)
            initCMApp();
    }

    private static void processRomizedBundle(DeploymentUnitLoaderImpl duLoaderImpl, RomizedBundle newBundle)
	throws Exception {

	// bundleInfo.txt holds key=value lines; the value is everything after the first '=', or the
	// whole line when there is none.
	String bundleDirName = "/rom/" + newBundle.bundleName;
	int bundleType = -1;
	int classLoaderId = -1;
	int bundleFirewallId = 0;
	boolean processingCMApp = false;
	FileConnection bundleDir = new FileConnection(bundleDirName);
	FileConnection bundleInfoFile = new FileConnection(bundleDirName, "bundleInfo.txt");
	InputStream is = bundleInfoFile.openInputStream();
	try {
	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    String line = br.readLine();
	    while (line != null) {
		line = line.trim();
		if (line.startsWith("appType")) {
		    String appTypeStr = line.substring(line.indexOf("=") + 1);
		    // extended-applet maps to 11, classic-applet to 12 and any other value to 10; "CM" in any
		    // case is also 10 and marks the Card Manager. With no appType line the type stays -1 and
		    // is passed as (byte) -1.
		    if (appTypeStr.equals("extended-applet"))
			bundleType = ApplicationGroup.TYPE_EXTENDED_APPLET;
		    else if (appTypeStr.equals("classic-applet"))
			bundleType = ApplicationGroup.TYPE_CLASSIC_APPLET;
		    else {
			if (appTypeStr.equalsIgnoreCase("CM"))
			    processingCMApp = true;
			bundleType = ApplicationGroup.TYPE_WEB;
		    }
		} else if (line.startsWith("classLoaderID"))
		    classLoaderId = Integer.parseInt(line.substring(line.indexOf("=") + 1));
		else {
		    // Every line that is neither appType nor classLoaderID is parsed as a firewall ID and
		    // registered with IDManager; the last one is the ID the bundle is loaded with. A blank
		    // line parses as an empty string and throws NumberFormatException, aborting this bundle.
		    bundleFirewallId = Integer.parseInt(line.substring(line.indexOf("=") + 1));
		    IDManager.addBundleId(bundleFirewallId);
		}
		line = br.readLine();
	    }
	} finally {
	    is.close();
	}
	// load the application bundle
	ApplicationBundleImpl appBundle = (ApplicationBundleImpl) duLoaderImpl.loadApplicationBundle(bundleDir, (byte) bundleType, bundleDirName, bundleFirewallId);
	// The bundle is registered as loaded before its sig.txt is read.
	duLoaderImpl.addToLoadedBundlesList(appBundle);
	newBundle.appBundle = appBundle;

	// check the signature file
	processBundleSigFile(appBundle, bundleFirewallId, bundleDirName, processingCMApp, bundleType, newBundle);

	// Assigned only after the signature step returns.
	if (processingCMApp)
	    cmAppBundle = appBundle;
    }

    /**
     * Reads sig.txt key=value lines into newBundle; absent keys leave those fields untouched.
     * Certificate and key fields keep the raw text bytes of the value, undecoded. Only a CM bundle
     * gets a ProtectionDomain here, while every bundle is marked romized.
     */
    static void processBundleSigFile(ApplicationBundleImpl appBundle, int bundleId, String bundleDir, boolean cmApp, int appType, RomizedBundle newBundle) {
	ProtectionDomain pd = null;
	FileConnection fc = new FileConnection(bundleDir, "sig.txt");
	try {
	    InputStream fcis = fc.openInputStream();
	    BufferedReader bReader = new BufferedReader(new InputStreamReader(fcis));
	    String line = bReader.readLine();
	    while (line != null) {
		line = line.trim();
		if (line.startsWith("signature")) {
		    newBundle.signature = line.substring(line.indexOf("=") + 1);
		} else if (line.startsWith("certificate")) {
		    newBundle.signingCert = line.substring(line.indexOf("=") + 1);
		} else if (line.startsWith("selfIdServer")) {
		    newBundle.serverSelfIdCertBytes = line.substring(line.indexOf("=") + 1).getBytes();
		} else if (line.startsWith("sslPrivKeyMod")) {
		    newBundle.privateKeyModBytes = line.substring(line.indexOf("=") + 1).getBytes();
		} else if (line.startsWith("sslPrivKeyExp")) {
		    newBundle.privateKeyExpBytes = line.substring(line.indexOf("=") + 1).getBytes();
		} else if (line.startsWith("serverId")) {
		    newBundle.serverCARootCertBytes = line.substring(line.indexOf("=") + 1).getBytes();
		}
		line = bReader.readLine();
	    }
	} catch (IOException e) {
	    // An IOException on sig.txt is only logged; the protection domain and romized marking
	    // below still happen.
	    Logger.debug("this is a cmApp");
	}
	if (cmApp) {
	    pd = ProtectionDomain.createProtectionDomain("CMProtectionDomain", "CardManagement");
	    appBundle.init(pd, null, null);
	}
	appBundle.setRomized();
    }

    private static void initCMApp() {
	// Passes romizedBundles to the Card Manager's firewall context before its application is
	// created.
	NativeMethods.transferOwnershiptoContext(romizedBundles, cmAppBundle.getFirewallId(), 0);
	try {
	    Object initParams = null;
	    cmAppBundle.newApplication("", null, CARDMANAGER_APP_URI, null, initParams);
	} catch (Exception e) {
	    // Failing to create the Card Manager ends the runtime with exit code -1.
	    Logger.fatal("Could not instantiate Card Manager \n" + e.toString());
	    e.printStackTrace();
	    JCRuntime.exit(-1);
	}
	CMInitialized = true;
    }

    /**
     * Hands the list over once: a second call returns null.
     */
    public static Vector<RomizedBundle> getRomizedBundles() {
	Vector<RomizedBundle> tempRomizedBundles = romizedBundles;
	romizedBundles = null;
	return tempRomizedBundles;
    }
} // end of class Card
