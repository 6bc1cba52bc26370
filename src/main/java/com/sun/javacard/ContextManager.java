/*
 * Keeps the Jetty context and request for the running code, plus one saved snapshot of context and
 * current class loader that restoreState puts back. Every static accessor goes through the
 * singleton cm, so initContextManager must run first; later calls to it do nothing.
 */
package com.sun.javacard;

import com.sun.javacard.impl.NativeMethods;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.ContextHandler;

public class ContextManager {
	private static ContextManager cm;

	private ThreadHashtable<ContextHandler.Context> currentContexts = new ThreadHashtable<ContextHandler.Context>();

	private ThreadHashtable<State> savedStates = new ThreadHashtable<State>();

	private ThreadHashtable<Request> currentRequest = new ThreadHashtable< Request>();

	public static void initContextManager() {
		if (cm != null) {
			return;
		} else {
			cm = new ContextManager();
			NativeMethods.setJCREentry(cm, true);
		}
	}

	private ContextManager() {
	}

	/**
	 * Captures the current class loader from ClassLoader's per-thread table together with the
	 * current context. A second save before a restore replaces the first.
	 */
	void saveCurrentState() {
		ClassLoader oldClassloader = ClassLoader.getCurrentClassLoader();
		ContextHandler.Context oldcontext = cm.currentContexts.get();

		savedStates.set(new State(oldcontext, oldClassloader));
	}

	/**
	 * Needs a prior saveCurrentState, because the saved state is dereferenced without a null
	 * check.
	 */
	void restoreSavedState() {
		State state = savedStates.get();

		cm.currentContexts.set(state.context);
		ClassLoader.setCurrentClassLoader(state.classLoader);
	}

	void setCurrentContextInContextList(ContextHandler.Context context) {
		currentContexts.set(context);

	}

	ContextHandler.Context getConextForCurrentThread() {
		return currentContexts.get();
	}

	Request getRequestForCurrentThread() {
		return currentRequest.get();
	}

	void setCurrentRequestInRequestList(Request request) {
		currentRequest.set(request);
	}

	public static Request getCurrentRequest() {
		return cm.getRequestForCurrentThread();
	}

	public static void setCurrentRequest(Request request) {
		cm.setCurrentRequestInRequestList(request);
	}

	public static ContextHandler.Context getCurrentContext() {
		return cm.getConextForCurrentThread();
	}

	public static void setCurrentContext(ContextHandler.Context context) {
			cm.setCurrentContextInContextList(context);
	}

	public static void saveState() {
		cm.saveCurrentState();
	}

	public static void restoreState() {
		cm.restoreSavedState();
	}

	 public static void resetContexts(ContextHandler.Context context) {
		 cm.resetCons(context.getContextPath());
	 }
	
	 /**
	  * Removes contexts registered under this path and replaces the whole request table, which
	  * drops every stored request, not only those for this path.
	  */
	 void resetCons(String path) {
		 currentContexts.removeContext(path);
		 currentRequest = new ThreadHashtable<Request>();
	 }

	private static class State {
		ContextHandler.Context context;

		ClassLoader classLoader;

		State(ContextHandler.Context ctxt, ClassLoader clLoader) {
			context = ctxt;
			classLoader = clLoader;
		}
	}
}
