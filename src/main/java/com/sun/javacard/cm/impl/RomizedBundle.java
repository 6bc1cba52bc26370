/*
 * A plain holder of public fields that links a bundle name and its ApplicationBundleImpl to its
 * signature, certificate and key bytes.
 */
package com.sun.javacard.cm.impl;

public class RomizedBundle {
	public String bundleName;
	public ApplicationBundleImpl appBundle;
	public String signature;
	public String signingCert;
	public byte[] serverCARootCertBytes;
	public byte[] serverSelfIdCertBytes;
	public byte[] privateKeyModBytes;
	public byte[] privateKeyExpBytes;
	public byte[] acceptedIssuerBytes;
}
