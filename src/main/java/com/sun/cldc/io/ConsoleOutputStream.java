/*
 * Sends every byte written here to the card VM console, one call per byte, with writes serialized
 * by the synchronized method.
 */
package com.sun.cldc.io;

import java.io.IOException;
import java.io.OutputStream;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class ConsoleOutputStream extends OutputStream {

	public ConsoleOutputStream() {
	}

	public synchronized void write(int ch) throws IOException {
		cardvm.CardState.consoleWrite(ch);
	}

}
