/*
 * Wraps a ProcessTask in the TaskManager base: init supplies name, activator, task and executor,
 * and initStatData forwards the counter reset to that task.
 */
package com.sysazo.d3f.processor;

import com.sysazo.d3f.Activator;
import com.sysazo.d3f.base.TaskManager;

import org.springframework.core.task.TaskExecutor;

public class Process extends TaskManager {
	
	public void init(Activator activator, String name, ProcessTask task, TaskExecutor taskExecutor) {
		setName(name);
		setActivator(activator);
		setTask(task);
		setTaskExecutor(taskExecutor);
	}

	public void initStatData() {
		((ProcessTask)getTask()).initStatData();
	}
}
