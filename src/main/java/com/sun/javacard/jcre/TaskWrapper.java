/*
 * Runs one task on its own thread under the context and owner of the task object, and removes it
 * from the registry's running table when run ends, even by exception.
 */
package com.sun.javacard.jcre;

import com.sun.javacard.impl.NativeMethods;

public class TaskWrapper extends java.lang.Thread{
	
	private Runnable taskToRun;

	public TaskWrapper(Runnable task){
		this.taskToRun = task;
	}
       
	@Override
	public void run(){
            
		// The task runs in its owner's context.
		NativeMethods.switchContext(NativeMethods.objectContext(taskToRun), NativeMethods.objectOwner(taskToRun));
		try {
			taskToRun.run();
		} finally {
			TaskRegistryAccessor.getTaskRegistryAccessor().removeFromRunningList(taskToRun);
		}

	}
}
