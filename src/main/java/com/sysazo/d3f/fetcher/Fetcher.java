/*
 * Periodic task manager that pulls batches of data from a repository into one or two DataQueues
 * and drives a Processor that consumes them. init builds the queues, rolls back earlier claims and
 * installs FetchTask. setProcessor must come after init because it hands those queues to the
 * processor, and start, stop, setTaskExecutor and getStatusData then call that processor. Each
 * FetchTask run first tries a high-priority selection into highQueue and only falls through to a
 * normal selection into queue when that finds nothing. Each selection and its update are wrapped
 * in a transaction when a manager was set, and subclasses supply the selection, marking, rollback
 * and priority list.
 */
package com.sysazo.d3f.fetcher;

import com.sysazo.d3f.Activator;
import com.sysazo.d3f.base.Task;
import com.sysazo.d3f.base.TaskManager;
import com.sysazo.d3f.common.Data;
import com.sysazo.d3f.processor.ProcessTask;
import com.sysazo.d3f.processor.Processor;
import com.sysazo.d3f.repository.Repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public abstract class Fetcher extends TaskManager {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_Q_LIST = "queues";
	public static final String ATTR_TOTAL = "total";
	public static final String ATTR_CURRENT = "current";
	public static final String ATTR_TPS = "tps";
	public static final String ATTR_MAX_TPS = "maxTps";
	public static final String ATTR_P_LIST = "processes";
	public static final String ATTR_FROM_Q0 = "fromQ0";
	public static final String ATTR_FROM_Q1 = "fromQ1";
	public static final String ATTR_PROCESSED = "processed";

	/**
	 * Default for queueMax until setQueueMax replaces it.
	 */
	private static final int DEFAULT_Q_MAX = 10000;

	private Logger logger;

	private final static String TASK_NAME = Fetcher.class.getSimpleName();

	/**
	 * An inner class, so it reads the fetcher's queues, repository, limits and transaction manager
	 * directly.
	 */
	class FetchTask implements Task {

		String highPriorities;

		FetchTask() {
			// builds a quoted, comma-separated list of high priorities
			List<String> priorityList = getHighPriorityList();
			// Example: a list of HIGH and URGENT gives 'HIGH','URGENT'; a null or empty list
			// leaves highPriorities null, which turns off the high-priority pass in doIt.
			if (priorityList == null || priorityList.isEmpty()) {
				return;
			}
			highPriorities = "'" + priorityList.get(0) + "'";
			for (int i = 1; i < priorityList.size(); i++) {
				highPriorities += ",'" + priorityList.get(i) + "'";
			}
		}

		/**
		 * Every path returns true.
		 */
		@Override
		public boolean doIt() {

			// The check is strictly greater-than and runs before selecting, so the queues can pass
			// queueMax: with queueMax 10000, count 9999 and maxItems 500, a fetch still runs and
			// can reach 10499.
			if (getCount() > queueMax) {
				logger.warn("doIt : Queues are full. count = " + getCount());
				return true;
			}

			String fetcherId = getFetcherId();

			// The high pass needs both a high queue from init and a non-empty priority list.
			if (highQueue != null && highPriorities != null) {

				DefaultTransactionDefinition def = null;
				TransactionStatus status = null;

				// Without a transaction manager, selection and update run with no transaction from
				// this class.
				if (tm != null) {
					def = new DefaultTransactionDefinition();
					def.setName("d3f-fetcher-high");
					status = tm.getTransaction(def);
				}

				List<Data> list = null;

				try {
					list = selectData(repository, fetcherId, serverName,
							maxItems, highPriorities);
					if (list != null && !list.isEmpty()) {
						// The batch is queued before the repository is updated, and this path
						// commits only after both calls return.
						highQueue.add(list);
						// After a high-priority hit the next poll comes in 1 second, so backlogged
						// high items drain quickly.
						setInterval(1000);
						updateSelectedData(repository, fetcherId, serverName,
								list);
						if (tm != null) {
							tm.commit(status);
						}
						// Skips the normal pass entirely for this run.
						return true;
					} else {
						logger.debug("doIt : high : list == null or list.isEmpty()");
					}
				} catch (Exception e) {
					logger.error("doIt : ", e);
				}
				// Reached after an empty result or an exception; the transaction is committed
				// either way, and the normal pass follows.
				if (tm != null) {
					tm.commit(status);
				}
			}

			// Restores the configured period in seconds, undoing the 1 second set by a high hit.
			setInterval(interval * 1000);

			DefaultTransactionDefinition def = null;
			TransactionStatus status = null;

			if (tm != null) {
				def = new DefaultTransactionDefinition();
				def.setName("d3f-fetcher-high");
				status = tm.getTransaction(def);
			}

			List<Data> list = null;

			try {
				list = selectData(repository, fetcherId, serverName, maxItems,
						null);
				if (list != null && !list.isEmpty()) {
					queue.add(list);
					updateSelectedData(repository, fetcherId, serverName, list);
				} else {
					logger.debug("doIt : normal : list == null or list.isEmpty()");
				}
			} catch (Exception e) {
				logger.error("doIt : ", e);
				// The finally block still commits before this return.
				return true;
			} finally {
				if (tm != null) {
					tm.commit(status);
				}
			}
			return true;
		}
	}

	private String id;
	private String serverName;
	private Processor processor;
	private int maxItems;
	private int interval;
	private boolean initialized;

	protected DataQueue<Data> queue;
	protected DataQueue<Data> highQueue;
	protected Repository repository;
	protected Activator activator;
	private DataSourceTransactionManager tm;

	private int queueMax;

	public Fetcher(String id) {
		super(TASK_NAME + "-" + id);
		this.id = id;
		// hostName is a JVM system property; when it is unset, serverName is null and is passed as
		// null to every repository call.
		serverName = System.getProperty("hostName");
		queueMax = DEFAULT_Q_MAX;
		logger = LoggerFactory.getLogger(Fetcher.class);
	}

	public void setTransactionManager(DataSourceTransactionManager tm) {
		this.tm = tm;
	}

	public boolean init(Activator activator, Repository repository,
			boolean useHighQueue, int maxItems, int interval, boolean needTps) {
		// interval is in seconds (times 1000 for setInterval); a value below 1 rejects the whole
		// init and leaves the fetcher uninitialized.
		if (interval < 1) {
			logger.error("init : Cannot init fetcher. interval = " + interval);
			return false;
		}
		queue = new DataQueue<>();
		if (useHighQueue) {
			highQueue = new DataQueue<>();
		}
		this.repository = repository;
		this.maxItems = maxItems;
		this.interval = interval;
		this.activator = activator;
		setActivator(activator);
		setInterval(interval * 1000);
		// FetchTask is built here, so getHighPriorityList is read once per init and stays fixed
		// until the next init.
		setTask(new FetchTask());

		try {
			// Releases what this fetcher id and server left claimed before any fetch runs; a
			// failure is only logged and init still succeeds.
			updateDataRollback(repository, getFetcherId(), serverName);
		} catch (Exception e) {
			logger.warn("init : updateDataRollback(); failed.");
		}

		if (needTps) {
			queue.useTpsInfo();
			if (useHighQueue) {
				highQueue.useTpsInfo();
			}
		}
		initialized = true;
		return true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean setProcessor(Processor processor, int threadCount) {
		if (!initialized) {
			logger.error("setProcessor : fetcher not initialized.");
			return false;
		}

		if (processor == null) {
			logger.error("setProcessor : processor == null");
			return false;
		}
		this.processor = processor;
		// highQueue is null here when init ran with useHighQueue false.
		processor.init(activator, threadCount, queue, highQueue);
		return true;
	}

	public Processor getProcessor() {
		return processor;
	}

	public int getCount() {
		// The sum of both queues, which FetchTask compares against queueMax.
		int size = queue.size();
		if (highQueue != null) {
			size += highQueue.size();
		}
		return size;
	}

	public void setQueueMax(int max) {
		this.queueMax = max;
	}

	public Map<String, Object> getStatusData() {
		Map<String, Object> map = new HashMap<>();
		map.put(ATTR_NAME, getName());
		map.put(ATTR_TYPE, "F");
		map.put(ATTR_STATUS, getStatus().toString());

		List<Map<String, String>> list = new ArrayList<>();

		Map<String, String> sub = null;

		if (highQueue != null) {
			sub = new HashMap<>();
			sub.put(ATTR_NAME, "Q0");
			sub.put(ATTR_TOTAL, String.valueOf(highQueue.getTotal()));
			sub.put(ATTR_CURRENT, String.valueOf(highQueue.size()));
			sub.put(ATTR_TPS, String.valueOf(highQueue.getTps()));
			sub.put(ATTR_MAX_TPS, String.valueOf(highQueue.getMaxTps()));
			list.add(sub);
		}
		sub = new HashMap<>();
		sub.put(ATTR_NAME, "Q1");
		sub.put(ATTR_TOTAL, String.valueOf(queue.getTotal()));
		sub.put(ATTR_CURRENT, String.valueOf(queue.size()));
		sub.put(ATTR_TPS, String.valueOf(queue.getTps()));
		sub.put(ATTR_MAX_TPS, String.valueOf(queue.getMaxTps()));
		list.add(sub);
		map.put(ATTR_Q_LIST, list);
		list = new ArrayList<>();

		// Needs setProcessor to have run, and each process task is cast to ProcessTask to read its
		// counters.
		List<com.sysazo.d3f.processor.Process> processes = processor
				.getProcessList();

		if (processes != null && !processes.isEmpty()) {
			for (com.sysazo.d3f.processor.Process p : processes) {
				sub = new HashMap<>();
				sub.put(ATTR_NAME, p.getName());
				ProcessTask t = (ProcessTask) p.getTask();

				if (highQueue != null) {
					// fromQ0 appears only when there is a high queue, matching the Q0 entry above.
					sub.put(ATTR_FROM_Q0, String.valueOf(t.getDataFromQ0()));
				}
				sub.put(ATTR_FROM_Q1, String.valueOf(t.getDataFromQ1()));
				sub.put(ATTR_PROCESSED, String.valueOf(t.getProcessed()));

				list.add(sub);
			}
		}
		map.put(ATTR_P_LIST, list);

		return map;
	}

	@Override
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		super.setTaskExecutor(taskExecutor);
		// The processor gets the same executor, keyed by this fetcher's id.
		processor.setTaskExecutor(id, taskExecutor);
	}

	@Override
	public boolean start() {
		boolean result = super.start();
		if (result) {
			// The processor starts only if the fetch task started, and the combined result is
			// returned.
			result = processor.start();
		}
		return result;
	}

	@Override
	public void stop() {
		super.stop();
		processor.stop();
	}

	@Override
	public String healthCheck() {
		String str = super.healthCheck() + "\n";
		str += processor.getHealthData();
		return str;
	}

	@Override
	public void activeAlways(boolean run) {
		super.activeAlways(run);
		if (processor != null) {
			processor.activeAlways(run);
		}
	}

	/**
	 * Resets the totals and peak rates of both queues and of the processor, logging the values
	 * being discarded; current rates and queue contents are left alone.
	 */
	public void initStatData() {
		if (queue != null) {
			long data = queue.initTotal();
			int tps = queue.initMaxTps();
			logger.info(String.format(
					"initStatData : queue : data = %d,  max TPS = %d", data,
					tps));
		}
		if (highQueue != null) {
			long data = highQueue.initTotal();
			int tps = highQueue.initMaxTps();
			logger.info(String.format(
					"initStatData : highQueue : data = %d,  max TPS = %d",
					data, tps));
		}
		if (processor != null) {
			processor.initStatData();
			logger.info("initStatData : processor stat initialized");
		}
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	private String getFetcherId() {
		// The same string given to the TaskManager constructor, passed as fetcherName to every
		// repository call.
		return TASK_NAME + "-" + id;
	}

	/**
	 * highPriorities is null for the normal pass and the quoted list for the high pass.
	 */
	protected abstract List<Data> selectData(Repository repository,
			String fetcherName, String serverName, int maxItems,
			String highPriorities) throws Exception;

	protected abstract void updateSelectedData(Repository repository,
			String fetcherName, String serverName, List<Data> list);

	protected abstract void updateDataRollback(Repository repository,
			String fetcherName, String serverName) throws Exception;

	/**
	 * A null or empty result turns off the high-priority pass.
	 */
	protected abstract List<String> getHighPriorityList();
}
