/*
 * Worker task: each doIt call takes at most one Data item, preferring the high-priority queue, and
 * passes it to the subclass's process, retrying every few seconds until it succeeds. It counts
 * items taken from each queue and items finished. If interrupted, the unfinished item goes back to
 * the front of the queue it came from.
 */
package com.sysazo.d3f.processor;

import com.sysazo.d3f.base.Task;
import com.sysazo.d3f.common.Data;
import com.sysazo.d3f.fetcher.DataQueue;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProcessTask implements Task {
	
	/**
	 * Seconds to wait on the normal queue for an item; FAIL_DELAY_TIME is the seconds slept
	 * between retries.
	 */
	private final static int WAIT_TIME = 1;
	private final static int FAIL_DELAY_TIME = 3;
	
	private DataQueue<Data> queue;
	private DataQueue<Data> highQueue;
	private String serverName;
	/**
	 * Items taken from the high queue, from the normal queue, and finished successfully.
	 */
	private long dataFromQ0, dataFromQ1, processed;
	private Logger logger;
	
	public ProcessTask(DataQueue<Data> queue, DataQueue<Data> highQueue) {
		this.queue = queue;
		this.highQueue = highQueue;
		// Read from the system property hostName, null when unset; passed to every process call.
		this.serverName = System.getProperty("hostName");
		this.logger = LoggerFactory.getLogger(ProcessTask.class);	
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/*
	 * Task implementation
	 */
	public boolean doIt() {
		Data data = null;
		// Remembers which queue the item came from so the interrupt handler can return it there.
		DataQueue<Data> source = highQueue;
		try {
			boolean done;
			// The high queue is polled without a timeout and may be absent; only when it yields
			// nothing does the worker wait up to WAIT_TIME on the normal queue.
			if(highQueue != null)
				data = highQueue.poll();
			if(data == null) {
				source = queue;
				data = queue.poll(WAIT_TIME, TimeUnit.SECONDS);
				if(data != null)
					dataFromQ1++;
			} else {
				logger.info("doIt : data from high");
				dataFromQ0++;
			}
			if(data != null) {
				done = false;
				// The same item is retried until process returns true, so this worker stays on it
				// for as long as it keeps failing.
				while(done == false) {
					if(!process(serverName, data)) {
						logger.error("doIt : process failed. Retry after " + FAIL_DELAY_TIME + " seconds.");
						Thread.sleep(FAIL_DELAY_TIME * 1000);
					} else {
						done = true;
						processed++;
					}
				}
			}					
		} catch(InterruptedException ie) {
			// An interrupt (the executor shutting down) during the wait or a retry sleep puts the
			// unfinished item back at the head of its queue, keeps the interrupt and ends the worker.
			logger.info("doIt : interrupt occurred. !!!");
			if(data != null)
				source.addFirst(data);
			Thread.currentThread().interrupt();
			return false;
		}   
		// Also reached when no item arrived within the wait, so the caller keeps looping.
		return true;
	}
	
	/**
	 * Empty hook called by Processor right after it creates the task.
	 */
	public void init(Processor processor) {
	}

	/**
	 * Return true when the item is done; false makes doIt sleep FAIL_DELAY_TIME seconds and call
	 * again with the same item.
	 */
	public abstract boolean process(String server, Data data);
	
	/*
	 * Statistics
	 */
	public long getDataFromQ0()	{	return dataFromQ0;	}	
	public long getDataFromQ1()	{	return dataFromQ1;	}	
	public long getProcessed()	{	return processed;	}	
	
	public void initStatData() {
		processed = dataFromQ1 = dataFromQ0 = 0;			
	}
}
