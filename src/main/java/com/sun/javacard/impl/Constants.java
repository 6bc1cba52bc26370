package com.sun.javacard.impl;

/**
 * Constants shared by the APDU transport connections.
 */
public interface Constants {
}
