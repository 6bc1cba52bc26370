package com.sun.javacard.cm.impl;

import com.sun.cldc.io.ConnectionBaseInterface;
import com.sun.javacard.Logger;
import com.sun.javacard.appletcontainer.AppletServer;
import com.sun.javacard.cm.impl.jcrd.JCRuntimeDesc;
import com.sun.javacard.cm.impl.jcrd.ModuleInfo;
import com.sun.javacard.cm.impl.jcrd.UserRole;
import com.sun.javacard.cm.registries.SecureCommunicationInfoRegistry;
import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcre.Card;
import com.sun.javacard.jcre.TaskRegistryAccessor;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.spi.cardmgmt.ApplicationGroup;
import com.sun.javacard.util.JCSystemAccessor;
import com.sun.javacard.util.PathLookupTable;
import com.sun.midp.ssl.Handshake;

import java.io.IOException;
import java.security.AccessControlException;
import com.sun.javacard.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javacard.framework.Applet;
import javacard.framework.AppletEvent;
import javacard.framework.JCSystem;

import lorvozo.facilities.Event;
import lorvozo.facilities.EventNotificationListener;
import lorvozo.facilities.EventRegistry;
import lorvozo.facilities.ServiceFactory;
import lorvozo.framework.ClassicSIOProxy;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.framework.TransientReference;
import lorvozo.security.CredentialManager;
import lorvozo.spi.cardmgmt.CardManagementPermission;
import lorvozo.spi.framework.JCREPermission;

import org.mortbay.jetty.WebConnector;
import org.mortbay.jetty.WebServer;

/**
 * This is the CMAPI implementation of Application.
 * An instance of ApplicationImpl is an installed Application Instance.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class ApplicationImpl extends Application {

//  All Application instances get added in createdApps.
    private static  Vector<Application> createdApps = new Vector<Application>();

//  Privileged helper performing lookup and deletion of applications.
    private static ApplicationImplHelper appHelper = null;

//    this is application id of this application instance. each
//    application has unique id.

    private int applicationId;
//    store an array of the application specific trusted path credential managers for the access modes.
    private CredentialManager[] appCredentialManagers = null;
//    store an array of the appication specific trusted path SecurityRequirement for the access modes.
    private CredentialManager.SecurityRequirements[] appSecurityRequirements = null;

//  Moduleinfo for this application
    private ModuleInfo moduleInfo;

//  domain name associated with this application
    private String domainName;

//    store the allowed role names required.
    private Vector<String> cardHolderAuthorizedRoles;
    
    private boolean cleanUp = false;
    
//  Immutable configuration properties providing the ability to configure the application without explicit Java Code.
    private Hashtable<String,String> runtimeConfig;
    
//  These cache entries are used to quickly lookup whether an on-card client of this application is authorized or not.   
    private Vector<OnCardClientAuth> appLifetimeBoundClientAuths = null;
    private TransientReference<Vector<OnCardClientAuth>> cardSessionBoundClientAuths = new TransientReference<Vector<OnCardClientAuth>>(null);

    static {
        appHelper = new ApplicationImplHelper();

//		Record this object as the one that has privilege 
//		to access protected methods.  It is actually unmanaged.
        NativeMethods.setJCREentry(appHelper, false);
    }

    /**
     * The permission check runs before the object is registered. A caller without it never gets an
     * entry in createdApps.
     */
    protected ApplicationImpl(ApplicationGroup applicationGroup, String moduleName, String appURI)
            throws IllegalArgumentException, NullPointerException {
        super(applicationGroup, moduleName, appURI);
        AccessController.checkPermission(new JCREPermission("callPermJCREEPO.CARDMGMT"));
        NativeMethods.setJCREentry(this, false);
        moduleInfo = ((ApplicationBundleImpl) applicationGroup).getJcrd().getModule(moduleName);
        domainName = ((ApplicationBundleImpl) applicationGroup).getJCContext().getProtectionDomain().getName();
        ApplicationBundleImpl bundle = (ApplicationBundleImpl) applicationGroup;
        // Without an application descriptor the role list stays empty rather than null.
        cardHolderAuthorizedRoles = new Vector<String>();
        if (bundle.getAppModule(moduleName).getJCAppDesc() != null) {
            cardHolderAuthorizedRoles = bundle.getAppModule(moduleName).getJCAppDesc().getCardHolderAuthorization();
        }
        createdApps.addElement(this);
    }
    
    public final Vector<String> getCardHolderAuthorizedRoles() {
    	return cardHolderAuthorizedRoles;
    }

    public final CredentialManager getCredentialManager(int mode) {
    	// Before any setter has run this returns null for every mode, even an out-of-range one.
    	if (appCredentialManagers != null)
    		return appCredentialManagers[mode];
    	else
    		return null;
    }

    public final CredentialManager.SecurityRequirements getSecurityRequirements(int mode) {
    	if (appSecurityRequirements != null)
    		return appSecurityRequirements[mode];
    	else
    		return null;
    }
    
    public final void setCredentialManager(CredentialManager credentialManager, int mode) {
    	// Both mode arrays hold six slots, so mode must be 0 to 5. Any other value throws
    	// ArrayIndexOutOfBoundsException once the array exists.
    	if (appCredentialManagers == null)
    		appCredentialManagers = new CredentialManager[6];
    	appCredentialManagers[mode] = credentialManager;
    }

    public final void setSecurityRequirements(CredentialManager.SecurityRequirements securityRequirements, int mode) {
    	if (appSecurityRequirements == null)
    		appSecurityRequirements = new CredentialManager.SecurityRequirements[6];
    	appSecurityRequirements[mode] = securityRequirements;
    }
    
//  provide information info related to this unique application.
//    Application Id(letter id) == Instance Id
    public void setApplicationID(int id){
    	applicationId = id;
    }
    
    public int getApplicationId() {
    	return applicationId;
    }
    
    public ModuleInfo getModuleInfo() {
        return moduleInfo;
    }
    
    public String getDomainName() {
    	return domainName;
    }

    public void updateURI(String newURI) {
    	appURI = newURI;
    }

    /**
     * When set, delete tolerates an unregistered applet and a zero result from the native delete
     * for a single application.
     */
    public void setCleanUp(boolean cleanUp) {
      this.cleanUp = cleanUp;
    }

    public boolean isCleanUp() {
      return  this.cleanUp;
    }

    /**
     * The session-bound cache is checked first, then the app-lifetime cache. A hit needs both the
     * role and the client URI to match.
     */
    public boolean isClientAlreadyAuthorized(String role, ApplicationImpl client) {
       OnCardClientAuth auth = new OnCardClientAuth(role, client.appURI);

//     retrieve the cached client authorizations for this thread, if any     
       if (cardSessionBoundClientAuths != null) {
          Vector<OnCardClientAuth> clientAuths = cardSessionBoundClientAuths.get();
          if ((clientAuths != null) && (clientAuths.contains(auth) == true)) {
//    	    the client is member of the granted track, so skip the authorization routine as a cache hit
          	    return true;
          }
       }

//     retrieve also the client authorizations based on the 'app-lifetime' expiration policy       
       if (appLifetimeBoundClientAuths != null) {
          if (appLifetimeBoundClientAuths.contains(auth) == true) {
//    	    the client is member of the granted track, so skip the authorization routine as a cache hit
          	    return true;
          }	
       }
       
       return false;
    }

    public void cacheClientAuthorization(String role, ApplicationImpl client, boolean sessionBound) {
       OnCardClientAuth auth = new OnCardClientAuth(role, client.appURI);

       Vector<OnCardClientAuth> clientAuths = null;
       // The session-bound list is created lazily and stored in the transient reference. It only
       // lives as long as that reference keeps it.
       if (sessionBound) {
//         retrieve the cached client authorizations for this thread, if any     
    	   clientAuths = cardSessionBoundClientAuths.get();
    	   if (clientAuths == null) {
               clientAuths = new Vector<OnCardClientAuth>(1, 1);
               cardSessionBoundClientAuths.set(clientAuths);
    	   }
       }
       else {
//         retrieve the client authorizations based on the 'app-lifetime' expiration policy       
     	   clientAuths = appLifetimeBoundClientAuths;
           if (clientAuths == null)
              clientAuths = appLifetimeBoundClientAuths = new Vector<OnCardClientAuth>(1, 1);
       }
       
         // The contains check keeps each role and client pair in a list only once.
         if (clientAuths.contains(auth) == false)
       	    clientAuths.addElement(auth);  
    }
    
    public void clearClientAuthorization(ApplicationImpl client) {
       OnCardClientAuth auth = new OnCardClientAuth(null, client.appURI);

       if (cardSessionBoundClientAuths != null) {
          Vector<OnCardClientAuth> clientAuths = cardSessionBoundClientAuths.get();
          // removeElement is repeated until it returns false, so every matching entry goes, not
          // just the first.
          if (clientAuths != null)
             while (clientAuths.removeElement(auth));
       }

       if (appLifetimeBoundClientAuths != null)
          while (appLifetimeBoundClientAuths.removeElement(auth));
    }
    
// 	Delete this application.

    public boolean delete() throws SecurityException, AccessControlException {
    	Application[] appsToDelete = {this};
    	return appHelper.deleteApps(appsToDelete);
    }

// 	Delete a set of applications. 
    public static boolean delete(Application[] applications) throws AccessControlException {
    	return appHelper.deleteApps(applications);
    }

    public static int lookupApplicationId(String instanceURI) {
	// Both the quick-testing case and the card manager URI map to 0. An unknown URI gives -1.
	if(Card.quickTestingWarLoaded) return 0;
	if(instanceURI.equals("///cardmanager")) return 0;
    	ApplicationImpl app = (ApplicationImpl)lookup(instanceURI);
    	if(app != null){
    		return app.getApplicationId();
    	}
    	return -1;
    }

    public static Application lookup(String appURI){
    	return appHelper.lookupApplication(appURI);
    }

    public static String getAppURIForAppId(int appId) {
    	// This is a linear scan where the first match wins. Every element is cast, so createdApps
    	// must only ever hold ApplicationImpl objects.
    	for (Application app : createdApps){
    	    if(((ApplicationImpl)app).getApplicationId() == appId)
    	    	return app.getAppURI();
    	}
	return null;
    }

    public static Hashtable<String, Vector<String>> getRole2URIMappingTable(String appURI) {
       Hashtable<String, Vector<String>> userRole2AuthURIs = null;
       Vector<UserRole> userRoles;

       ApplicationImpl app = (ApplicationImpl)lookup(appURI);
       userRoles = app.getModuleInfo().getUserRoleList();

       if(userRoles != null) {
          userRole2AuthURIs = new Hashtable<String, Vector<String>>();
          for(UserRole ur: userRoles) {
        	  userRole2AuthURIs.put(ur.getUserRoleName(), ur.getAuthURIs());
          }
	   }
       return userRole2AuthURIs; 
    }
   
    public static Vector<String> getCardHolderRolesRequiredForAuthorization(String appURI) {
        Logger.verbose("Get allowed card holder role reqd. for \"" + appURI + "\" context");  
        ApplicationImpl app = (ApplicationImpl)lookup(appURI);
        return app.getCardHolderAuthorizedRoles();
    }
    
    public static boolean isSecureWebRequired(String appURI){

    	ApplicationImpl app = (ApplicationImpl)lookup(appURI);
    	// An unknown URI counts as not requiring secure web access.
    	if(app == null ) return false;
	String moduleName = app.getModuleName();
    	ApplicationGroup appBundle = app.getApplicationGroup();
    	JCRuntimeDesc jcrd = ((ApplicationBundleImpl) appBundle).getJcrd();
    	ModuleInfo mi = jcrd.getModule(moduleName);
    	return mi.isWebSecureAccessOnly();
    }

    public static Vector<String> getRolesAllowed(String appURI){

        Logger.verbose("Get allowed role names for \"" + appURI + "\" context");
    
	Hashtable<String, Vector<String>> role2UriTable = getRole2URIMappingTable(appURI);
    
    	// The result is null both when there is no role table and when the table is empty, because
    	// the vector is only created for the first key.
    	if (role2UriTable == null){
    		return null;
    	}
    	
    	Vector<String> roleNames = null;
    	Enumeration<String> en = role2UriTable.keys();
    	while(en.hasMoreElements()){
    		if(roleNames == null) 
    			roleNames = new Vector<String>();
    		String key = en.nextElement();
    		roleNames.addElement(key);
    	} 	
    	
    	return roleNames;
    }

    static void addToAppsList(Application app) {
    	createdApps.addElement(app);
    }

// 	getCreatedApps
    public static Vector<Application> getCreatedApps(){
    	return createdApps;
    }

//  The HttpOnCardReceiver retrieves the instance specific runtime configuration via this API
    void setRuntimeConfig(Hashtable<String,String> runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
    }

    //  Access a server immutable application property. 
    //  Falls back to the runtime descriptor when no instance specific value is configured.
   public String getAppProperty(String propName) 
   {
      String value = null;
      
      if (runtimeConfig != null) {
         value = runtimeConfig.get(propName);
         if (value != null) {
           // "<<REMOVED>>" in the runtime config hides the descriptor value. The answer is null
           // with no fallback.
           if (value.equals(ApplicationGroup.REMOVED_PARAMETER))
              return null;
         }
      }
         
      if (value == null) {
         JCRuntimeDesc jcrd =  ((ApplicationBundleImpl)getApplicationGroup()).getJcrd();
        value = jcrd.getAppProperty(propName);
      }
      
	  /* transfer ownership of the value to the calling context */
      NativeMethods.transferOwnershipToPreviousContext(value);
      return value;
   }
   
    /**
     * Builds a standard event of an application and notifies its listeners in the runtime's
     * context, which owns the applications, as the card's VM runs this code; the caller's context
     * comes back afterwards.
     */
    static void notifyInRuntimeContext(String appURI, String eventURI) {
        int prevCtx = NativeMethods.getCurrentContext();
        int prevAppId = NativeMethods.getCurrentAppId();
        NativeMethods.switchContext(0, 0);
        try {
            EventRegistry.getEventRegistry().notifyListeners(new Event(appURI, eventURI, null));
        } finally {
            NativeMethods.switchContext(prevCtx, prevAppId);
        }
    }

/*
 * Helper for Application, to separate the ACL work 
 * formerly done in Application.  THIS CLASS CANNOT ESCAPE CONTEXT
 * because otherwise, any other cm-impl context could acquire a reference
 * to it and delete Applications.
 */
    static class ApplicationImplHelper {
    	ApplicationImplHelper() {
    	}
    
    // 	Lookup the application
        Application lookupApplication(String appURI) {
	
//		Little work here is needed except to confirm that 
//		the appURI is one of our Application instances
		String searchURI = appURI;
		// A URI without a leading "///" or "//aid" gets "//" in front. So "myapp" is searched as
		// "//myapp", while "///cardmanager" is used unchanged.
		if (!appURI.startsWith("///") && !appURI.startsWith("//aid")) {
		    searchURI = "//" + appURI;
		}
		for (Application app : createdApps){
		    // The first exact match wins, and null is returned when nothing matches. A null appURI
		    // throws before the search.
		    if (app.getAppURI().equals(searchURI)) return app;
		}
		return null;
    	}

//      This method must always run in a new transaction,
//      so that the partial results of the deletion are preserved even
//      if an exception occurs anywhere or there is a transaction rollback
//      in any enclosing block to this method

        @TransactionType(TransactionTypeValue.REQUIRES_NEW)
    	boolean deleteApps(Application[] apps )
            throws AccessControlException {
	
	    // The permission check comes first, so a caller without it changes nothing. Nothing else
	    // in this method is guarded separately.
	    AccessController.checkPermission(new CardManagementPermission("application.delete"));
	
	    int i = 0;
	    short appContextId = 0;
	    // appList[i] always holds the same application as apps[i], so the loop further down can
	    // index both arrays with one counter. IDs are narrowed to short, so an ID of 70000 is
	    // stored as 4464.
	    short[] appList = new short[apps.length];
	    NativeMethods.setNonPreemptive(Thread.currentThread());
	
	    // 	get reference of event and service registry
	    PathLookupTable<ServiceFactory> serviceRegistry = JCSystemAccessor.getJCSystemAccessor().getServiceRegistry();
	    PathLookupTable<EventNotificationListener> eventRegistry = JCSystemAccessor.getJCSystemAccessor().getEventRegistry();
	
	    for (i=0; i<apps.length; i++){
		int appId = ((ApplicationImpl)apps[i]).getApplicationId();
		appList[i] = (short) appId; // 	make a list of application
				    // 	or instanceids to be deleted
	
        ApplicationBundleImpl bundleImpl = (ApplicationBundleImpl) ((ApplicationImpl)apps[i]).getApplicationGroup();
        int bundleType = ((ApplicationImpl)apps[i]).getType();
        // Only bundle types 11 and 12 go through the applet container here. Type 12 also takes the
        // mutex path in callAppletUninstall.
        if (bundleType == ApplicationGroup.TYPE_CLASSIC_APPLET || bundleType == ApplicationGroup.TYPE_EXTENDED_APPLET) {
            Logger.verbose("    Deleting Applet Application Instance");
            Applet app = AppletMgr.findAppletWithAppId(appId);

            //check for logical channel selection
            if (app != null)
            {
                appContextId = NativeMethods.getObjectContextAndOwner(app);
                int isSelected = AppletServer.getAppletServer().getContextStatus(appContextId);
                // A selected applet ends the whole delete before uninstall() runs or anything is
                // removed for it. Applications earlier in the array have already been through the
                // full loop by then.
                if(isSelected > 0) {
                    Logger.verbose("Delete Aborted:[ Applet Selected on a Logical Channel]");
                    // just like Web container, CMStatus from web returns last error message.
                    CMStatus cmStatus = CMStatus.getInstance();
                    cmStatus.setLastError(CMStatus.DELETE_APP_FAILED);
                    cmStatus.setLastErrorMsg("Applet Selected on a Logical Channel");
                    throw new NullPointerException("Instance Deletion Failed, Applet Selected on a Logical Channel");
                }
            }

            //only call uninstall if exist
            if (app != null ) {
                if (AppletEvent.class.isAssignableFrom(app.getClass())) {
                    callAppletUninstall(app, bundleType);
                }
            }
            else if( ((ApplicationImpl)apps[i]).isCleanUp() == false) {
                  throw new NullPointerException("Applet is not Registered"); 
            }
        }

	// 	notify listeners about deleting - all elements in eventRegistry
	// Listeners get the deleting event before the applet or web handler is removed and before the
	// registries are purged.
	notifyInRuntimeContext(((ApplicationImpl)apps[i]).appURI, "event:///standard/app/deleting");

        //only remove from AppContainer if exists
        if (bundleType == ApplicationGroup.TYPE_CLASSIC_APPLET || bundleType == ApplicationGroup.TYPE_EXTENDED_APPLET) {
		    Logger.verbose("    Removing Applet from Applet Container");
		    AppletMgr.removeApplet(appId);
		} else {

		    Logger.verbose("    Deleting Web Application Instance");
		    Logger.verbose("    Closing Secure Ports");
		    int port = SecureCommunicationInfoRegistry.getPortFromContext(((ApplicationImpl)apps[i]).appURI);
          	    Logger.debug("Removing port from porrtmap and reservedlist");
          	    // -1 means no secure port is recorded for this context, so there is nothing to
          	    // release.
          	    if(port != -1) {
      	              SecureCommunicationInfoRegistry.removeFromPortMap(port);
                      SecureCommunicationInfoRegistry.removeFromReservedList(port);
          	    }
          	    Logger.debug("Removing secure port from redirect tables");
          	    // The static redirect table is tried first. The dynamic table is searched only if
          	    // nothing was removed there.
          	    WebConnector conn = SecureCommunicationInfoRegistry.removeFromRedirectTable(((ApplicationImpl)apps[i]).appURI);
          	    if(conn == null) {
              	        conn = SecureCommunicationInfoRegistry.removeFromDynamicRedirectTable(((ApplicationImpl)apps[i]).appURI);
          	    }
          	    if(conn != null) { 
              		try {
			  	Logger.debug("Closing the connector");
			  	// A failure to stop the connector is ignored, so the rest of the deletion still
			  	// runs.
			  	conn.stop(); 
		    	} catch(Exception e) {}
			}

                    Logger.verbose("    Unregister application instance from Web Container");
                    WebServer.getWebServer().removeHandler(((ApplicationImpl)apps[i]).appURI);
		}
		
//		Get rid of files of the application
                if (bundleType == ApplicationGroup.TYPE_WEB || bundleType == ApplicationGroup.TYPE_EXTENDED_APPLET) {
                   deleteFiles(((ApplicationImpl)apps[i]).appURI);
                }

	// 	Removing SSL sessions of the application from Session Repository
		Logger.verbose("    Removing SSL sessions");
		Handshake.deleteSessions(appId);

	// 	Clear the on-card client authorization sessions for this application instance
		Logger.verbose("    Clearing on-card client authentication sessions");
		// This purges the cached authorizations that every application holds for this one, not
		// just this application's own caches.
		clearAuthorizations((ApplicationImpl)apps[i]);

	// 	delete all of the connection objects of this application.
		ConnectionBaseInterface uc =
		    (ConnectionBaseInterface) NativeMethods.getConnection(((ApplicationImpl)apps[i]).applicationId);

		// The loop ends only once getConnection returns null. A failed close is ignored and the
		// next connection is requested.
		while(uc != null){
		    try{ uc.close(); } catch(IOException ioe){}
		    uc = (ConnectionBaseInterface) NativeMethods.getConnection(((ApplicationImpl)apps[i]).applicationId);
		}

	// 	remove entries and task of this application in ServiceRegistry, EventRegistry and TaskRegistry
		serviceRegistry.deleteEntries(((ApplicationImpl)apps[i]).appURI);
		eventRegistry.deleteEntries(((ApplicationImpl)apps[i]).appURI);
		TaskRegistryAccessor.getTaskRegistryAccessor().unregister(((ApplicationImpl)apps[i]).appURI);

	// 	remove the applications from internal tables or list
		ApplicationImpl.createdApps.removeElement(apps[i]);
		bundleImpl.removeApp(((ApplicationImpl)apps[i]).appURI);	
		IDManager.removeAppId(((ApplicationImpl)apps[i]).applicationId);

	    }
	
	    Logger.verbose("    Finding if any dependency");
	    // These checks run after every listed application's own entries were deleted in the loop.
	    // Only entries still left in the registries can be found here.
	    if (serviceRegistry.containsDependency(appList)){
                CMStatus cmStatus = CMStatus.getInstance();
                cmStatus.setLastError(CMStatus.DELETE_APP_FAILED);
                cmStatus.setLastErrorMsg("Failed to delete application because of dependency from ServiceRegistry Entries");
		// Each failure is recorded in CMStatus first and then raised as a NullPointerException, so
		// callers read the reason from CMStatus.
		throw new NullPointerException("Instance Deletion Failed, Failed to delete application because of dependency from ServiceRegistry Entries ");
	    }
    
	    if (eventRegistry.containsDependency(appList)){
                CMStatus cmStatus = CMStatus.getInstance();
                cmStatus.setLastError(CMStatus.DELETE_APP_FAILED);
                cmStatus.setLastErrorMsg("Failed to delete application because of dependency from EventRegistry Entries");
		throw new NullPointerException("Instance Deletion Failed, Failed to delete application because of dependency from EventRegistry Entries ");
	    }
    
	    if (TaskRegistryAccessor.getTaskRegistryAccessor().containsDependency(appList)){
                CMStatus cmStatus = CMStatus.getInstance();
                cmStatus.setLastError(CMStatus.DELETE_APP_FAILED);
                cmStatus.setLastErrorMsg("Failed to delete application because of dependency from TaskRegistry Entries");
		throw new NullPointerException("Instance Deletion Failed, Failed to delete application because of dependency from TaskRegistry Entries");
	    }

	    if (deleteApp(appList) == 0) {
            // A zero result from the native delete is accepted only for a single application
            // marked for clean-up. Every other case is reported as a failure.
            if ((appList.length != 1) || (((ApplicationImpl)apps[0]).isCleanUp() == false)) {
	        CMStatus cmStatus = CMStatus.getInstance();
	        cmStatus.setLastError(CMStatus.DELETE_APP_FAILED);
	        cmStatus.setLastErrorMsg("Failed to delete application because of dependency");
	        throw new NullPointerException("Instance Deletion Failed, Failed to delete application because of dependency");
	    }
	        System.gc();
	    }

	    Logger.verbose("    Updating Application PD Matrix");
	    int size = appList.length;
	    // The PD matrix reset and the deleted events happen only after all dependency checks and
	    // the native delete have passed.
	    for (int j=0; j<size;j++ ){
		
//	    	reset the privilege matrix and the permission cache
		SecurityUtil.resetAppPDMatrix(appList[j]);
            notifyInRuntimeContext(((ApplicationImpl)apps[j]).appURI, "event:///standard/app/deleted");
            Logger.verbose("Instance " + ((ApplicationImpl)apps[j]).appURI + " removed.");
	    }

	    return true; // 	application deletion success
    	}
    
        private void deleteFiles(String appURI) {
    	// 	delete file-store
	    String fileURI = FileConnection.getFromMap(appURI);
	    FileConnection fc = new FileConnection(fileURI);
	    fc.setPathInternal(appURI);       
    	// 	delete the children.
	    try{
		Enumeration<String> list = fc.list();
		if(list != null){
		    while(list.hasMoreElements()){
			String thisNode = list.nextElement();

	    		// 	cannot delete the docroot
			if(thisNode.equals("docroot")) continue;
			FileConnection child = new FileConnection(fileURI+"/"+thisNode);

	    		// 	do a internal deleting
			child.deleteInternal();
		    }
		}
	    } catch (Exception e){
	        e.printStackTrace();
	    }
        }
// end of deleteFiles method
    
	private static void clearAuthorizations(ApplicationImpl client) {
       Enumeration<Application> e = createdApps.elements();
       while(e.hasMoreElements()) {
    	 ApplicationImpl server = (ApplicationImpl)e.nextElement();
    	 server.clearClientAuthorization(client);
       }
    }
    }

/*    
 *  UNINSTALL METHOD CALL...
 *  This block does not run as part of a transaction.
 */
    @TransactionType(TransactionTypeValue.NOT_SUPPORTED)
    private static void callAppletUninstall(Applet app, int bundleType)
    {
        try{
/*
    	 * Classic JCRE needs to acquire the mutex to prevent conflict with 
    	 * the Classic Bridge so that they don't both try to use an applet 
    	 * context at the same time.  
    	 * After the uninstall() method has run, if a transaction is active,
    	 * it would belong to the applet, so we conservatively abort any
    	 * such transaction here.
    	 */
            if (bundleType == ApplicationGroup.TYPE_CLASSIC_APPLET) {
                synchronized(ClassicSIOProxy.CLASSIC_APPLET_CONTAINER_MUTEX) {        	
        	((AppletEvent)app).uninstall();
        	if (JCSystem.getTransactionDepth() != 0) {
        	    JCSystem.abortTransaction();
        	}                 
                }
            } else {
        	((AppletEvent)app).uninstall();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }                    
    }
    
    public static int deleteApp(short[] appIds) {
        return cardvm.Classes.deleteApp(appIds);
    }

}
