package com.sun.javacard.impl;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This class is used to represent information about component of an
 * application.
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
class ComponentInfo {

  /**
   * Both fields are signed 16-bit values, e.g. a size of 40000 stored here reads back as -25536.
   */
  public short size;
  public short address;

  /**
   * Constructor of the class.
   */
  public ComponentInfo(short compSize, short compAddr) {
    size = compSize;
    address = compAddr;
  }
}
