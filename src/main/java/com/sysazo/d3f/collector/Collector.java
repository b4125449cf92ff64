/*
 * A TaskManager whose task, every interval seconds, calls the subclass's updateCollectingData with
 * the last collection time, adds any positive result to a running collected count, and stores the
 * new time in collector-<id>.dat under the configPath system property. init must run before start:
 * it loads the stored time, falling back to today's midnight, sets the activator, converts the
 * interval to milliseconds and installs the CollectTask. getStatusData reports the count for
 * status pages and initCollected reads it and resets it.
 */
package com.sysazo.d3f.collector;

import com.sysazo.d3f.Activator;
import com.sysazo.d3f.base.Task;
import com.sysazo.d3f.base.TaskManager;
import com.sysazo.d3f.repository.Repository;
import com.sysazo.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;

public abstract class Collector extends TaskManager {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_COLLECTED = "collected";

	private static final String TASK_NAME = Collector.class.getSimpleName();

	/**
	 * The per-collector file that holds the time; an id of "a" gives "collector-a.dat".
	 */
	private static final String TIME_FILE_FRMT = "collector-%s.dat";

	/**
	 * doIt always returns true, so this loop ends only through stop() or an interrupt. When the
	 * update throws, the exception is logged and lastTime is not moved forward, so the next run
	 * tries the same window again.
	 */
	class CollectTask implements Task {
		@Override
		public boolean doIt() {
			logger.info("collect : last time = " + Utils.dateToStr(lastTime, "yyyyMMddHHmmss"));
			// now is taken before the update, so the next run's lastTime is the time this run
			// started.
			Date now = new Date();
			int result = 0;
			try {
				result = updateCollectingData(repository, getCollectorId(), checkHours, lastTime);
				if (result > 0) {
					logger.info("updateCollectingData : result = " + result);
					// Zero or negative results leave the count unchanged.
					collected += result;
				}
				updateLastTime(now);
			} catch (Exception e) {
				logger.error("updateCollectingData : ", e);
			}
			return true;
		}

	}

	private Repository repository;
	private boolean initialized;
	private String id;
	private int checkHours;
	private Date lastTime;
	/**
	 * Running total since the last initCollected call.
	 */
	private long collected;

	/**
	 * Set for each instance and can be replaced through setLogger.
	 */
	private Logger logger;

	public Collector(String id) {
		super(TASK_NAME + "-" + id);
		this.id = id;
		logger = LoggerFactory.getLogger(Collector.class);
	}

	public boolean init(Activator activator, Repository repository, int interval, int checkHours) {
		// The interval is in seconds and must be at least 1; for example, 5 becomes 5000 ms at the
		// setInterval call below.
		if (interval < 1) {
			logger.error("init : Cannot init collector. interval = " + interval);
			return false;
		}
		this.repository = repository;
		this.checkHours = checkHours;
		// loadLastTime needs id and logger, which the constructor has already set.
		loadLastTime();
		setActivator(activator);
		setInterval(interval * 1000);
		setTask(new CollectTask());
		initialized = true;
		return true;
	}

	@Override
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		super.setTaskExecutor(taskExecutor);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public Map<String, Object> getStatusData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ATTR_NAME, getName());
		// The type tag that StatusServlet.makeTextResult looks for to print collector lines.
		map.put(ATTR_TYPE, "C");
		map.put(ATTR_STATUS, getStatus().toString());
		map.put(ATTR_COLLECTED, String.valueOf(collected));
		return map;
	}

	/**
	 * Returns the count gathered since the previous call and starts it again at zero.
	 */
	public long initCollected() {
		long temp = collected;
		collected = 0;
		return temp;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Subclasses do the real collecting here and return how many items they handled; anything they
	 * throw is logged by CollectTask.
	 */
	protected abstract int updateCollectingData(Repository repository, String id, int checkHours, Date lastTime)
			throws Exception;

	private void loadLastTime() {
		// If configPath is unset, the null parent makes File resolve the name against the working
		// directory.
		String path = System.getProperty("configPath");
		File file = new File(path, String.format(TIME_FILE_FRMT, id));
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			// skip empty lines, stop at the first non-empty one
			while ((line = reader.readLine()) != null) {
				if (!Utils.isEmpty(line)) {
					break;
				}
			}
			reader.close();
			// line is null when the file is empty or blank; a null parse result falls back to the
			// default below.
			lastTime = Utils.strToDate(line);
		} catch (FileNotFoundException e) {
			logger.debug("loadLastTime : ", e);
			logger.info("loadLastTime : file not found. (" + file.getAbsolutePath() + ")");
		} catch (IOException e) {
			logger.error("loadLastTime : " + e);
		}
		// Covers a missing, empty or unparsable file.
		if (lastTime == null) {
			lastTime = getDefaultTime();
		}
	}

	private void updateLastTime(Date date) {
		String path = System.getProperty("configPath");
		File file = new File(path, String.format(TIME_FILE_FRMT, id));
		try {
			// FileWriter replaces the file with one timestamp in yyyyMMddHHmmss form.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(Utils.dateToStr(date, "yyyyMMddHHmmss"));
			writer.close();
		} catch (IOException e) {
			logger.error("updateLastTime : ", e);
		}
		// Set even when the write failed, so the in-memory time moves forward while the file keeps
		// the older value.
		lastTime = date;
	}

	/**
	 * Midnight today in the default time zone, used when no saved time is available.
	 */
	private Date getDefaultTime() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTime();
	}

	/**
	 * Same string that the constructor passes to super as the task name, so it matches getName().
	 */
	private String getCollectorId() {
		return TASK_NAME + "-" + id;
	}

}
