/*
 * An EventObject carrying only its source; ServerT0Protocol passes itself.
 */
package com.sun.javacard.apduio;

import java.util.EventObject;

public class CadEvent extends EventObject {
	  public CadEvent (Object source) {
	    super (source);
	  }
	}
