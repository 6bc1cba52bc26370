package com.sun.javacard.jcre;

/**
 * Runs a single task on its own thread, then drops that task from the registry's running table.
 */
public class TaskWrapper extends java.lang.Thread{
	
	private Runnable taskToRun;

	public TaskWrapper(Runnable task){
		this.taskToRun = task;
	}
       
	@Override
	public void run(){
            
		taskToRun.run();
		TaskRegistryAccessor.getTaskRegistryAccessor().removeFromRunningList(taskToRun);

	}
}
