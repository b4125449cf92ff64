/*
 * Runs one Task over and over on a thread taken from a Spring ThreadPoolTaskExecutor, sleeping
 * interval milliseconds before each call, and publishes its lifecycle as a STATUS value. start
 * submits a TaskLoop, pause and resume flip a flag that the loop checks on each pass, and stop
 * clears the run flag and then polls until the loop reports STOPPED. The loop also idles while the
 * Activator reports inactive, unless activeAlways(true) was set. The task, interval, activator and
 * executor must all be set before start, which casts the executor and hands the task to the loop.
 */
package com.sysazo.d3f.base;

import com.sysazo.d3f.Activator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class TaskManager {

	private final static Logger logger = LoggerFactory.getLogger(TaskManager.class);

	/**
	 * stop() polls every SHUTDOWN_CHECK_INTERVAL ms while waitTime is below this, so it makes at
	 * most 10 checks (0, 300, ..., 2700) before it gives up.
	 */
	private final static int MAX_SHUTDOWN_TIME = 3 * 1000;
	private final static int SHUTDOWN_CHECK_INTERVAL = 300;

	public enum STATUS {
		INIT, STARTED, RUNNING, PAUSED, IDLE, STOPPING, STOPPED
	}

	/**
	 * Runs on the executor thread and reads the outer run, paused, interval, forceRun and
	 * activator fields; it writes status and clears taskLoop when it exits.
	 */
	public class TaskLoop implements Runnable {
		Task task;

		public TaskLoop(Task task) {
			this.task = task;
		}

		@Override
		public void run() {
			while (run) {
				// An interval of zero or less calls doIt back to back with no delay.
				if (interval > 0) {
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						// An interrupt ends the loop, which still falls through to the STOPPED
						// status below.
						logger.error("run", e);
						break;
					}
				}
				// Paused wins over idle, so a paused manager shows PAUSED even while the activator
				// is inactive.
				if (paused || (!activator.isActive() && !forceRun)) {
					status = paused ? STATUS.PAUSED : STATUS.IDLE;
					/*
					 * 대기 중 짧은 주기로 반복하지 않도록 최소 1초 대기
					 */
					if (interval < 1000) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							logger.error("run", e);
							break;
						}
					}
					continue;
				}
				status = STATUS.RUNNING;
				// run is checked again after the sleep, so a stop() issued during the sleep does
				// not trigger one more doIt; a false result from doIt also ends the loop.
				if (!run || !task.doIt()) {
					status = STATUS.STOPPING;
					break;
				}
			}
			// Setting STOPPED lets start() run again and ends the wait loop in stop().
			taskLoop = null;
			status = STATUS.STOPPED;
		}

	}

	private Activator activator;
	private String name;
	private Task task;
	private TaskExecutor taskExecutor;

	private int interval;
	/**
	 * run, paused and status are volatile because the loop thread and the caller's thread both
	 * read and write them.
	 */
	private volatile boolean run;
	private volatile boolean paused;
	private boolean forceRun;
	private volatile STATUS status;
	private TaskLoop taskLoop;

	protected TaskManager() {
		status = STATUS.INIT;
		forceRun = false;
	}

	protected TaskManager(String name) {
		this();
		setName(name);
	}

	protected void setName(String name) {
		this.name = name;
	}

	protected void setInterval(int interval) {
		this.interval = interval;
	}

	protected void setTask(Task task) {
		this.task = task;
	}

	protected void setActivator(Activator activator) {
		this.activator = activator;
	}

	protected Activator getActivator() {
		return activator;
	}

	public String getName() {
		return name;
	}

	public Task getTask() {
		return task;
	}

	public STATUS getStatus() {
		return status;
	}

	public void activeAlways(boolean run) {
		forceRun = run;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	public boolean start() {
		// A start is accepted only from INIT or STOPPED; every other state is refused and logged.
		if (status.compareTo(STATUS.INIT) == 0 || status.compareTo(STATUS.STOPPED) == 0) {
			// The executor must be a ThreadPoolTaskExecutor, or this cast throws
			// ClassCastException.
			ThreadPoolTaskExecutor executor = (ThreadPoolTaskExecutor) taskExecutor;
			// This needs at least one free thread: with a max pool of 4, 3 active threads pass (3
			// <= 3) and 4 fail.
			if (executor.getActiveCount() <= executor.getMaxPoolSize() - 1) {
				// Set before the loop is submitted, so that a second start() is refused.
				run = true;
				status = STATUS.STARTED;
				taskLoop = new TaskLoop(task);
				taskExecutor.execute(taskLoop);
				return true;
			} else {
				logger.error("start : taskExecutor pool size is not enough.");
			}
		} else {
			logger.error("start : Cannot start task. status = " + status.toString());
		}
		return false;
	}

	public void stop() {
		// stop is refused in INIT, STOPPING and STOPPED, so a second stop() while the first is
		// still waiting only logs.
		if (status.compareTo(STATUS.INIT) == 0 || status.compareTo(STATUS.STOPPING) == 0
				|| status.compareTo(STATUS.STOPPED) == 0) {
			logger.error("stop : Cannot stop task. status = " + status.toString());
			return;
		}
		status = STATUS.STOPPING;
		run = false;
		// Returns once the loop reports STOPPED or after about 3 s, whichever comes first; an
		// interrupted sleep is logged and the polling goes on.
		for (int waitTime = 0; waitTime < MAX_SHUTDOWN_TIME; waitTime += SHUTDOWN_CHECK_INTERVAL) {
			if (status.compareTo(STATUS.STOPPED) == 0) {
				break;
			}
			try {
				Thread.sleep(SHUTDOWN_CHECK_INTERVAL);
			} catch (InterruptedException e) {
				logger.error("stop", e);
			}
		}
	}

	public String healthCheck() {
		String str = name + " : " + status;
		// The interval is shown only while the task is RUNNING.
		if (status == STATUS.RUNNING && interval > 0) {
			str += " (interval = " + interval + ")";
		}
		return str;
	}

	public boolean pause() {
		// Accepted only in STARTED or RUNNING; the loop shows PAUSED only on its next pass, after
		// its interval sleep.
		if (status.compareTo(STATUS.STARTED) == 0 || status.compareTo(STATUS.RUNNING) == 0) {
			paused = true;
			return true;
		}
		logger.error("start : Cannot pause task. status = " + status.toString());
		return false;
	}

	public boolean resume() {
		// Only the loop itself sets PAUSED, so a resume() sent before the loop has seen the pause
		// is refused.
		if (status.compareTo(STATUS.PAUSED) == 0) {
			paused = false;
			return true;
		}
		logger.error("start : Cannot resume task. status = " + status.toString());
		return false;
	}

}
