/*
 * Keeps one shared record of the last card-management error, as a numeric code and a message, for
 * the whole runtime. Failing operations store the code and the message before throwing, and
 * callers read them afterwards through the single instance returned by getInstance. Both values
 * live in static fields, so every holder of the instance sees the same values and each new set
 * overwrites the last. The static initializer registers the instance as a privileged entry; it
 * runs after the instance field is initialized because it comes later in the class, so the
 * instance is never null at that point.
 */
package com.sun.javacard.cm.impl;

import com.sun.javacard.impl.NativeMethods;

public final class CMStatus {

    //  Status codes for successful completion of CMActuator API calls
    
    public static final int OK = 2000;
    /**
     * Codes in the 2000 range report success, while the 4000 range and up report failures grouped
     * by operation.
     */
    public static final int CREATE_OK = 2010;
    public static final int CREATE_FAILED = 2011;

//	These return codes are for the HttpOnCardReceiver
    
    public static final int FORMDATA_ERROR                          = 4001;
    public static final int BOUNDARY_ERROR                          = 4002;
    public static final int CONTENT_DISPOSITION_ERROR               = 4003;
    public static final int BUNDLE_ID_ERROR                         = 4004;
    public static final int BUNDLE_FILE_ERROR                       = 4005;
    public static final int INSTANCE_ID_ERROR                       = 4006;
    public static final int FORCE_ERROR                             = 4007;
    public static final int IS_DETAILED_ERROR                       = 4008;

//  Load status codes
    
    public static final int CERTIFICATE_NOT_TRUSTED                 = 4009;
    public static final int BUNDLE_SIGNATURE_DID_NOT_VERIFY         = 4010;
    public static final int BUNDLE_ALREADY_LOADED                   = 4011;
    public static final int BAD_BASE64_STRING                       = 4012;
    public static final int COULD_NOT_DESERIALIZE_CERTIFICATE       = 4013;
    public static final int COULD_NOT_INITIALIZE_SIGNATURE          = 4014;
    public static final int UNABLE_TO_VERIFY_BUNDLE_SIGNATURE       = 4015;
    public static final int LOAD_FAILED                             = 4016;

//  Instantiation status codes
    
    public static final int BUNDLE_NOT_LOADED_YET                   = 4021;
    public static final int MODULE_ID_REQUIRED                      = 4022;
    public static final int MODULE_NOT_EXISTED                      = 4023;
    public static final int DESCRIPTOR_INVALID                      = 4024;
    public static final int RESERVED_INSTANCE_ID                    = 4025;
    public static final int SAME_INSTANCE_ID                        = 4026;
    public static final int MULTIINSTANTIATION_UNSUPPORTED          = 4027;
    public static final int OVERLAPING_INSTANCE_ID                  = 4028;

    public static final int INSTANCE_NOT_FOUND                      = 4031;

//  Delete status codes
    
    public static final int FOUND_ACTIVE_INSTANCE                   = 4041;
    public static final int BUNDLE_NOT_FOUND                        = 4042;
    public static final int DELETE_APP_FAILED                       = 4043;
    public static final int BUNDLE_DEPENDENCY                       = 4046;
    public static final int BUNDLE_UNLOAD_FAILED                    = 4045;
    public static final int MULTI_APP_DELETION_FAILED               = 4048;

//  Applet load error codes
    public static final int APPLET_CLASS_WITH_AID_NOT_FOUND         = 4100;
    public static final int INVALID_INSTANCE_AID                    = 4105;
    public static final int DUPLICATE_INSTANCE_AID                  = 4106;
    public static final int CLASS_AID_REQUIRED                      = 4107;
    public static final int MISSING_SIGANTURE_OR_CERT               = 4109;
    
    public static final int BUNDLE_TYPE_NOT_SUPPORTED               = 4311;

//  The card may not be ready yet for CM commands.
    public static final int CARD_MAY_NOT_BE_READY_YET               = 8888;
    public static final int NOT_YET_IMPLEMEMTED                     = 9999;

    // last error code
    private static int lastError = -1;

    // last error message
    private static String lastErrorStr;
    
// Singleton instance of this class.
    private static CMStatus instance = new CMStatus();

    /**
     * Always returns the same instance; the error state is static, so the instance itself carries
     * no state.
     */
    public static CMStatus getInstance(){
	return instance;
    }

    static {
// 	Mark the instance as privileged        
        NativeMethods.setJCREentry(instance, false);
    }

    /**
     * Code and message are stored independently, so callers set both, as the deletion path does,
     * or a reader may pair a new code with a stale message.
     */
    public void setLastError(int errorCode){
	lastError = errorCode;
    }

    public void setLastErrorMsg(String msg){
	lastErrorStr = msg;
    }

    /**
     * Returns -1 until some caller has set an error, and nothing here resets it.
     */
    public int getLastError(){
	return lastError;
    }

    public String getLastErrorMsg(){
        String str = lastErrorStr;
	// hand a copy owned by the calling context when called from outside the JCRE context
	if (lastErrorStr != null && NativeMethods.getPreviousContext() != 0) {
            str = new String(lastErrorStr);
            NativeMethods.transferOwnershipToPreviousContext(str);
	}
	return str;
    }
} // end of class CMStatus
