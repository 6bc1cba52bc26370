package lorvozo.facilities;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcre.TaskRegistryAccessor;

import com.sun.javacard.security.AccessController;
import java.util.Enumeration;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A task registry is used to register {@link Runnable} task objects for
 * execution by the Java Card platform runtime environment.
 * <p>
 * Each Java Card platform has a single global task registry. Tasks can only be
 * registered and unregistered by the context that owns them, and
 * {@link #list()} only returns the tasks owned by the calling context.
 *
 * @see ServiceRegistry
 * @ForwardDeclared
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class TaskRegistry {
	private static TaskRegistry taskRegistry = new TaskRegistry();
	private TaskRegistryAccessor taskRegistryAccessor;

	static{
		// Static initializers run in textual order, so taskRegistry is already set when this block
		// runs.
		NativeMethods.setJCREentry(taskRegistry, false); 
	}
	/**
	 * Returns the singleton <code>TaskRegistry</code> object.
	 * 
	 * @return the singleton <code>TaskRegistry</code> object.
	 */
	public final static TaskRegistry getTaskRegistry() {
		return taskRegistry;
	}

	private TaskRegistry() {
		taskRegistryAccessor = TaskRegistryAccessor.getTaskRegistryAccessor();
	}

	/**
	 * Registers a task for execution.
	 * <p>
	 * The {@link TaskRegistryPermission#NAME_TASK_REGISTER register} permission
	 * is required for accessing this method.
	 * 
	 * @param task
	 *            task runnable object.
	 * 
	 * @exception NullPointerException
	 *                if task is <code>null</code>.
	 * @exception SecurityException
	 *                if a security violation occurred or the task owner is not
	 *                the same application as the registerer.
	 */
	public void register(Runnable task) {
		// Null is skipped here. doRegister checks the permission before null, so a caller without
		// permission gets SecurityException even for a null task.
		if (task != null)
		{
			NativeMethods.checkPreviousContextAccess(task);
		}
		doRegister(task, false);
	}

	/**
	 * Registers a task for execution.
	 * <p>
	 * The {@link TaskRegistryPermission#NAME_TASK_REGISTER register} permission
	 * is required for accessing this method.
	 * 
	 * @param task :  task runnable object.
	 * @param eager :  passed on to the runtime together with the task.
	 *
	 * @exception NullPointerException
	 *                if task is <code>null</code>.
	 * @exception SecurityException
	 *                if a security violation occurred or the task owner is not
	 *                the same application as the registerer.
	 */
	public void register(Runnable task, boolean eager) {
		if (task != null)
		{
			NativeMethods.checkPreviousContextAccess(task);
		}
		doRegister(task, eager);
	}

	private void doRegister(Runnable task, boolean eager) {

		AccessController.checkPermission(new TaskRegistryPermission(
				TaskRegistryPermission.NAME_TASK_REGISTER));

		if (task == null) {
			throw new NullPointerException();
		}
		// Only tasks owned by the calling context may be registered; the eager flag is not checked
		// here and goes to the runtime unchanged.
		int previousContext = NativeMethods.getPreviousContext(); 
		// get the objects context
		int  objectContext= NativeMethods.objectContext(task) ;
		// the task must belong to the caller's context
		if(previousContext != objectContext){
			throw new SecurityException();
		}
		else{
			this.taskRegistryAccessor.register(task, eager);
		}
	}

	/**
	 * Lists the tasks that are registered by the current application context.
	 * 
	 * @return an enumeration of the registered {@link Runnable}
	 *         instances owned by the calling context.
	 */
	public Enumeration<Runnable> list() {
		int previousContext = NativeMethods.getPreviousContext(); 

		// the result vector is owned by the caller's context
		Vector<Runnable> useableView = new Vector<Runnable>();

		// Ownership is transferred before filling; later additions only change the vector's
		// contents.
		NativeMethods.transferOwnershipToPreviousContext(useableView); 

		Enumeration<Runnable> enumeration = this.taskRegistryAccessor.list();
		while (enumeration.hasMoreElements()) {
			Runnable element = enumeration.nextElement(); 
			// get the objects context
			int  objectContext= NativeMethods.objectContext(element) ;
			// Tasks of other contexts are left out, so an empty enumeration means the caller owns
			// no registered task.
			if(previousContext == objectContext) {
				useableView.addElement(element);
			}
		}
		return useableView.elements();
	}

	/**
	 * Unregisters a previously registered task. The permission
	 * {@link TaskRegistryPermission#NAME_TASK_UNREGISTER unregister} is required
	 * for accessing this method.
	 * 
	 * @param task
	 *            the previously registered <code>Runnable</code>.
	 * 
	 * @exception NullPointerException
	 *                if task is <code>null</code>.
	 * @exception SecurityException
	 *                if a security violation occurred or the task registerer is
	 *                not the same as unregisterer.
	 */
	public void unregister(Runnable task) {
		if (task != null)
		{
			NativeMethods.checkPreviousContextAccess(task);
		}
		doUnregister(task, false);
	}

	/**
	 * Unregisters a previously registered task. The permission
	 * {@link TaskRegistryPermission#NAME_TASK_UNREGISTER unregister} is required
	 * for accessing this method.
	 * 
	 * @param task
	 *            the previously registered <code>Runnable</code>.
	 * 
	 * @param eager
	 *            passed on to the runtime together with the task.
	 * 
	 * @exception NullPointerException
	 *                if task is <code>null</code>.
	 * @exception SecurityException
	 *                if a security violation occurred.
	 */
	public void unregister(Runnable task, boolean eager) {
		if (task != null)
		{
			NativeMethods.checkPreviousContextAccess(task);
		}
		doUnregister(task, eager);
	}

	private void doUnregister(Runnable task, boolean eager) {

		AccessController.checkPermission(new TaskRegistryPermission(
				TaskRegistryPermission.NAME_TASK_UNREGISTER));

		if (task == null) {
			throw new NullPointerException();
		}
		// The same ownership rule as registration. A task owned by another context raises
		// SecurityException even if it is registered.
		int previousContext = NativeMethods.getPreviousContext(); 
		// get the objects context
		int  objectContext= NativeMethods.objectContext(task) ;
		// the task must belong to the caller's context
		if(previousContext != objectContext){
			throw new SecurityException();
		}
		else{
			this.taskRegistryAccessor.unregister(task, eager);
		}
	}
}
