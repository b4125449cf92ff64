/*
 * Runs a supplied Task periodically through the TaskManager base, with activeAlways set in the
 * constructor. start converts the interval from seconds to milliseconds and installs the activator
 * and task before starting the base loop.
 */
package com.sysazo.d3f.task;

import com.sysazo.d3f.Activator;
import com.sysazo.d3f.base.Task;
import com.sysazo.d3f.base.TaskManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;

public class HealthChecker extends TaskManager {

	private static final Logger logger = LoggerFactory
			.getLogger(HealthChecker.class);
	
	private static final String TASK_NAME = HealthChecker.class.getSimpleName();
	
	public HealthChecker() {
		super(TASK_NAME);
		activeAlways(true);
	}
	
	/**
	 * An interval below 1 is rejected before any state is set; e.g. 5 becomes a 5000 ms interval.
	 */
	public boolean start(Activator activator, int interval, Task task) {
		if(interval < 1) {
			logger.error("start : Cannot start healthChecker. interval = " + interval);
			return false;
		}
		logger.info("start : Health check started.");
		setInterval(interval * 1000);
		setActivator(activator);
		setTask(task);
		return super.start();
	}
	
	@Override
	public void stop() {
		super.stop();
		logger.info("stop : Health check stopped.");
	}
	
	/*
	 * Methods
	 */

	@Override
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		super.setTaskExecutor(taskExecutor);
	}
}
