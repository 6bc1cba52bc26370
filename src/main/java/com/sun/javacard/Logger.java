/*
 * Prints tagged log lines to System.out when the message level passes a filter that is fixed at
 * class load from CommandLineOptions. Each public method only supplies its level to checkAndPrint,
 * which applies the filter and hands the padded prefix to printMessage.
 */
package com.sun.javacard;

import com.sun.javacard.impl.CommandLineOptions;
import com.sun.javacard.impl.NativeMethods;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public final class Logger {

	private static final int NONE = 0;

	private static final int FATAL = 1;

	private static final int ERROR = 2;

	private static final int WARN = 3;

	private static final int INFO = 4;

	private static final int VERBOSE = 5;

	private static final int DEBUG = 6;

	private static final int ALL = 7;

	private static final boolean EXACT = CommandLineOptions.isLoggerExact();

	private static final int LEVEL = CommandLineOptions.getLoggerLevel();

	/**
	 * Indexed by level, and each prefix is ten characters wide so the tags line up.
	 */
	private static final String PREFIXES[] = { 
		"   [none] ", 
		"  [fatal] ",
		"  [error] ",
		"   [warn] ",
		"   [info] ",
		"[verbose] ",
		"  [debug] ",
		"    [all] " };

	static {
		NativeMethods.setGloballyAccessible(PREFIXES);
	}
	
	public static void fatal(Object... args) {
		checkAndPrint(FATAL, args);
	}

	public static void error(Object... args) {
		checkAndPrint(ERROR, args);
	}

	public static void warn(Object... args) {
		checkAndPrint(WARN, args);
	}

	public static void info(Object... args) {
		checkAndPrint(INFO, args);
	}

	public static void verbose(Object... args) {
		checkAndPrint(VERBOSE, args);
	}

	public static void debug(Object... args) {
		checkAndPrint(DEBUG, args);
	}

	private static void checkAndPrint(int type, Object... args) {
		// ALL prints everything, and exact mode prints only the configured level. Otherwise a
		// message passes when its level is at most LEVEL, so with INFO (4) a warn (3) prints and a
		// debug (6) does not.
		if (LEVEL != ALL) {
			if (EXACT && LEVEL != type) {
				return;
			} else if (!EXACT && LEVEL < type) {
				return;
			}
		}
		printMessage(PREFIXES[type], args);
	}

	private static void printMessage(String prefix, Object... args){
		System.out.print(prefix);
		System.out.print(": ");
		// A Class argument prints as its name plus " -> ", a throwable as a newline followed by
		// its stack trace, and anything else through print.
		for (Object arg : args) {
			if (arg instanceof Class) {
				System.out.print(((Class) arg).getName());
				System.out.print(" -> ");
			} else if (arg instanceof Throwable) {
				System.out.print('\n');
				((Throwable) arg).printStackTrace();
			} else {
				System.out.print(arg);
			}
		}
		System.out.println();
	}
	
}
