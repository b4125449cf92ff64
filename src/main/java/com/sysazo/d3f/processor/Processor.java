/*
 * Builds and drives a group of Process workers that all read the same two queues, each with its
 * own ProcessTask from createProcessorTask. The order of use is init, then setTaskExecutor, which
 * creates the workers, then start. start, stop, health data, statistics and the activeAlways flag
 * all fan out over the worker list.
 */
package com.sysazo.d3f.processor;

import com.sysazo.d3f.Activator;
import com.sysazo.d3f.common.Data;
import com.sysazo.d3f.fetcher.DataQueue;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.task.TaskExecutor;

public abstract class Processor {	

	private static final String TASK_NAME = Processor.class.getSimpleName();
	private String taskName = TASK_NAME;
	private int	threadCount;
	private List<Process> processList;
	private Activator activator;
	private DataQueue<Data> queue, highQueue;
	private boolean activeAlways;
	
	public void setTaskName(String name) {
		this.taskName = name;
	}
	
	/**
	 * Resets the worker list, so it must run before setTaskExecutor.
	 */
	public void init(Activator activator, int threadCount, DataQueue<Data> queue, DataQueue<Data> highQueue) {
		
		processList = new ArrayList<Process>();
		this.activator = activator;
		this.threadCount = threadCount;
		this.queue = queue;
		this.highQueue = highQueue;
	}
	
	/**
	 * Each call adds threadCount more workers; e.g. the default taskName, fetcherId "f1" and i = 0
	 * give the name "Processor-f1-1".
	 */
	public void setTaskExecutor(String fetcherId, TaskExecutor taskExecutor) {

		for(int i = 0; i < threadCount; i++) {
			ProcessTask task = createProcessorTask(queue, highQueue);			
			task.init(this);
			Process process = new Process();

			process.init(activator, String.format(taskName + "-" + fetcherId + "-%d", i + 1), task, taskExecutor);
			// A flag set before the workers exist is applied here to each new one.
			process.activeAlways(activeAlways);
			processList.add(process);
		}
	}

	public abstract ProcessTask createProcessorTask(DataQueue<Data> queue, DataQueue<Data> highQueue);
	
	/**
	 * Stops at the first worker that fails to start, then calls stop on every worker, including
	 * those never started.
	 */
	public boolean start() {

		boolean result = true;
		
		for(Process p : processList) {
			if(p.start() == false) {
				result = false;
				break;
			}
		}
		
		if(result == false) {
			for(Process p : processList) {
				p.stop();
			}
		}
		
		return result;
	}
	
	public void stop() {
		for(Process p : processList)
			p.stop();
	}

	/**
	 * Joins each worker's health text in brackets, e.g. "[a] [b] "; empty when there are no
	 * workers.
	 */
	public String getHealthData() {
		String healthData = "";
		for(Process p : processList)
			healthData += "[" + p.healthCheck() + "] ";
		return healthData;
	}
	
	public List<Process> getProcessList() {
		return processList;
	}
	
	public void initStatData() {
		for(Process p : processList)
			p.initStatData();
	}

	/**
	 * Stores the flag so workers created later by setTaskExecutor inherit it.
	 */
	public void activeAlways(boolean active) {
		activeAlways = active;
		for(Process p : processList)
			p.activeAlways(active);
	}
}
