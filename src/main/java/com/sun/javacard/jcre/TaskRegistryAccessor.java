/*
 * Tracks background tasks that applications register, recording for each task the URI of the
 * application that registered it and, for each running task, its thread. register and unregister
 * compare the caller's URI with that record. register starts an idle task when eager is set and
 * interrupts a running one when it is not. TaskWrapper removes its task from the running table
 * when it finishes. The running table sits behind a TransientReference and is created on first
 * use.
 */
package com.sun.javacard.jcre;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.util.URIUtils;

import java.util.Enumeration;
import java.util.Hashtable;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.framework.TransientReference;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class TaskRegistryAccessor {
	
	private static TaskRegistryAccessor taskRegistryAccessor = new TaskRegistryAccessor();
	public static final TaskRegistryAccessor getTaskRegistryAccessor() {
	    return taskRegistryAccessor;
	}

        static{
           // This runs after the taskRegistryAccessor field initializer above, because static
           // initializers execute in textual order, so the instance passed here is not null.
           NativeMethods.setJCREentry(taskRegistryAccessor, false);    
        }

	// Hashtable<Runnable, String uri>
	private Hashtable<Runnable, String> tasks;
	// Threads of the currently running tasks, kept behind a transient reference
	private TransientReference<Hashtable<Runnable, Thread>> runningTasks;
	
	public TaskRegistryAccessor(){
		tasks = new Hashtable<Runnable, String>();
		runningTasks = new TransientReference<Hashtable<Runnable, Thread>>(null);
	}
	
	public void register(Runnable task, boolean eager) throws SecurityException{
		if(!tasks.containsKey(task)){
			// The first registration records the calling application's URI as owner; a later
			// register of the same task from a different URI throws SecurityException.
			tasks.put(task, URIUtils.getAppURI());
		}else{
			if(!URIUtils.getAppURI().equals(tasks.get(task))){
				throw new SecurityException();
			}
		}
		// Only two cases act: running and not eager interrupts the thread, and idle and eager
		// starts it; the other two combinations leave the thread as it is.
		if(this.isRunning(task) && !eager){
			// The task may have ended since the check.
			Thread running = runningTasks.get().get(task);
			if(running != null){
				running.interrupt();
			}
		}else if(!this.isRunning(task) && eager){
			this.runIt(task);
		}
	}
	
	public void removeFromRunningList(Runnable task){
		Hashtable<Runnable, Thread> rts = this.getRunningTasksTable();
		rts.remove(task);
	}
	
	public void runIt(final Runnable task){
		Hashtable<Runnable, Thread> rts = this.getRunningTasksTable();
		TaskWrapper thread = new TaskWrapper(task);
		// The entry is added before start, so the wrapper's removal in its finally block cannot
		// run first and leave a stale entry behind.
		rts.put(task, thread);
		thread.start();
	}
	
	private boolean isRunning(Runnable task){
		Hashtable<Runnable, Thread> rts = this.getRunningTasksTable();
		return (rts.get(task) != null);
	}
	
	private Hashtable<Runnable, Thread> getRunningTasksTable(){
		Hashtable<Runnable, Thread> rts = runningTasks.get();
		// Create the table lazily when the transient reference holds none
		if(rts == null){
		    rts = new Hashtable();
		    runningTasks.set(rts);
		}
		return rts;
	}
	
	public Enumeration<Runnable> list(){
		return tasks.keys();
	}

	public void unregister(Runnable task, boolean eager) throws SecurityException{
		String appURI = tasks.get(task);
		if(appURI == null){
			return;
		}else if(!URIUtils.getAppURI().equals(appURI)){
			throw new SecurityException();
		}
		Hashtable<Runnable, Thread> rts = this.getRunningTasksTable();
		Thread thread = rts.get(task);
		// A non-eager unregister leaves a running thread going but still drops its entry from both
		// tables.
		if(eager){
			if(thread != null){
				thread.interrupt();
			}
		}
		tasks.remove(task);
		rts.remove(task);
	}

	public void unregister(String appUri){
		Runnable task;
		Thread thread;

		Enumeration<Runnable> taskKeys = tasks.keys();
		Hashtable<Runnable, Thread> rts = this.getRunningTasksTable();
		
		while(taskKeys.hasMoreElements()){
			task = taskKeys.nextElement();
			// Every task registered under appUri is removed, and each one that is running is
			// interrupted.
			if(tasks.get(task).equals(appUri)){
				thread = rts.get(task);
				if(thread != null){
					thread.interrupt();
				}
				tasks.remove(task);
				rts.remove(task);
			}
		}
	}

	// Checks whether any registered task is owned by one of the given applications
	public boolean containsDependency(short[] appList){
		Runnable task;
		Enumeration<Runnable> taskKeys = tasks.keys();
		while(taskKeys.hasMoreElements()) {
			task = taskKeys.nextElement();
			if(contains(appList, NativeMethods.objectOwner(task))){
				return true;
			}
		}
		return false;
	}

/** checks whether the value 'appId' is in the short array 'appList' 
  *
  */
	private boolean contains(short[] appList, int appId){
		// A null appList matches no id.
		if(appList != null) {
			for(int i=0;i<appList.length;i++) {
				if(appList[i]==appId)
					return true;
			}
		}
		return false;
	}	
}
