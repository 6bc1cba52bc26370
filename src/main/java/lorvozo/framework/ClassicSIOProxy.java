package lorvozo.framework;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.util.JCSystemAccessor;

import javacard.framework.Shareable;

/**
 * ClassicSIOProxy objects hold a shareable interface object (SIO) so that it
 * can be passed between classic Java Card&trade; applications. Only classic
 * applications may get or set the held SIO.
 * <P>
 * Subclasses typically override <tt>getSIO()</tt> and <tt>setSIO()</tt> to
 * perform type casting to the specific <tt>Shareable</tt> interface.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)

public abstract class ClassicSIOProxy {

	/**
	 * Synchronization point for classic applet containers.
	 * Monitor enter is explicitly allowed on this object.
	 */
	public static final Object CLASSIC_APPLET_CONTAINER_MUTEX = new Object();
	
	
	/**
	 * Single helper instance registered as a JCRE entry point.
	 */
	private static final ClassicSIOProxyHelper helper = new ClassicSIOProxyHelper();
	
	static {
		NativeMethods.allowMonitorEnter(CLASSIC_APPLET_CONTAINER_MUTEX);
		NativeMethods.setJCREentry(helper, false);
	}
	
	private static void flagIllegalCaller() {
		String myUri = JCSystem.getURI();
		if (myUri != null) { // callers without an application URI are not checked
			if (!JCSystemAccessor.getJCSystemAccessor().isAppClassic(myUri))
				throw new SecurityException("Illegal ClassicSIOProxy access");
		}
	}
	
	/**
	 * SIO the proxy represents is placed here
	 */
	private Shareable actual;
	
	/**
	 * Returns the SIO held by this proxy.
	 * 
	 * @return the SIO, <tt>null</tt> if not set.
	 * @throws SecurityException
	 *             if the caller is not a classic application.
	 * 
	 * @see ClassicSIOProxy#setSIO
	 */
	public final Shareable getSIO() {    
		flagIllegalCaller();
		return actual;
	}
	
	/**
	 * Sets the SIO held by this proxy. The SIO can only be set while none is
	 * set yet.
	 * 
	 * @param sio
	 *            object specifying the SIO which will be received in the client
	 * @throws SecurityException
	 *             if the caller is not a classic application.
	 * @throws IllegalStateException
	 *             if the SIO is already set.
	 */
	public final void setSIO(Shareable sio)  {    
		flagIllegalCaller();
		if (actual != null) 
			throw new IllegalStateException("ClassicSIOProxy.setSIO()");
		else
			actual = sio;
	} 

	/**
	 * Helper that translates parameters and return values passed through the
	 * proxy. SIO arrays are rejected, proxies are unwrapped and other SIOs are
	 * looked up.
	 */
	private static class ClassicSIOProxyHelper {
		Object processReturnHelper(Object obj) throws ClassNotFoundException, InstantiationException {
			
			flagIllegalCaller();
			
			if (obj == null) 
				return null;

			if (obj instanceof Shareable[]) {
				throw new SecurityException("Attempt to use SIO array as Shareable parameter");
			} 
			else if (obj instanceof ClassicSIOProxy) {
				return ((ClassicSIOProxy)obj).actual;
			} 
			else if (obj instanceof Shareable) {
				return JCSystemAccessor.getJCSystemAccessor().proxyLookup((Shareable)obj, false, null);
			}
			else {
				return obj;
			}
		}
		
		Object processParamHelper(Object obj) throws ClassNotFoundException, InstantiationException {
			flagIllegalCaller();
			
			if (obj == null) 
				return null;

			if (obj instanceof Shareable[]) {
				throw new SecurityException("Attempt to use SIO array as Shareable parameter");
			} 
			else if (obj instanceof ClassicSIOProxy) {
				return ((ClassicSIOProxy)obj).actual;
			} 
			else if (obj instanceof Shareable) {
				return JCSystemAccessor.getJCSystemAccessor().proxyLookup((Shareable)obj, false, null);
			}
			else {
				return obj;
			}
		}
	}
	
	protected final Object processParam(Object obj) throws ClassNotFoundException, InstantiationException {
		return helper.processParamHelper(obj);
	}
	
	protected final Object processReturn(Object obj) throws ClassNotFoundException, InstantiationException {
		return helper.processReturnHelper(obj);
	}
	

}
