package com.sun.javacard.spi.cardmgmt;

/**
 * Interface identifying Library on a Java Card Platform.
 */
public interface Library extends DeploymentUnit {

	/**
	 * This type signals that the Library is a classic java card library
	 */
	public static final byte TYPE_CLASSIC_LIB = 0;

	/**
	 * This type signals that the Library is a java card extension
	 */
	public static final byte TYPE_EXTENSION_LIB = 1;
}
