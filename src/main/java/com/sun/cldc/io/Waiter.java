/*
 * Exposes a static hook that passes straight to cardvm.Network.waitForIO.
 */
package com.sun.cldc.io;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class Waiter  {


	  public static void waitForIO() {
		  cardvm.Network.waitForIO();
	  }

}
