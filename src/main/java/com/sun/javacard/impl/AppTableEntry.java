package com.sun.javacard.impl;

import javacard.framework.AID;
import javacard.framework.Applet;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This class represents an Applet table entry. Each Applet on card will
 * have an entry for it in the applet table.
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public class AppTableEntry {

  public Applet theApplet;

  /** the AID used to select this applet */
  public AID    theAID;

  /**
   * Byte lookups in AppletMgr compare this with a sign-extended byte, so they find only ids from
   * -128 to 127.
   */
  public int appID;

  byte appState;

  // Flag to indicate whether the applet is a classic applet or extended.
  boolean isClassic;
}
