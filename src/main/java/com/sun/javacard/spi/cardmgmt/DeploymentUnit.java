package com.sun.javacard.spi.cardmgmt;

/**
 * Interface identifying Redeployable Unit on a Java Card Platform.
 * Redeployable software components which can be unloaded and updated.
 * Package implementors need to register with the implemented interfaces
 * after load.
 */
public interface DeploymentUnit {

	/**
	 * This type signals that the DeploymentUnit is a RDU containing
	 * library code.
	 */
	public static final byte LIB_TYPE = 0;

	/**
	 * This type signals that the DeploymentUnit is a RDU associated with
	 * applet type. The applet type is identified by the implementation of 
	 * the DeploymentUnit.
	 */
	public static final byte APP_TYPE = 10;

	/**
	 * Returns the type of Java Card Deployment Unit supported.
	 */
	public byte getType ();

	/**
	* Unloads the DeploymentUnit.This may unregister the 
	* component interfaces, if implementing them. 
	* This may result in freeing the already allocated resources.
	* @param force true if must unload, false to adhere to any constraints imposed 
	* by the implementation (e.g. objects list is null)
	* @return true if success, false if there is a failure
	*/
	public boolean unload (boolean force);
}
