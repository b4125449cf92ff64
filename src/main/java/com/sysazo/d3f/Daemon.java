/*
 * Boots a daemon from a Spring context and runs its fetchers, collectors, server watcher,
 * commander and scheduled jobs until shutdown. create resolves the host name, checks the
 * configPath property and the properties files for each prefix, then pulls the main bean and keeps
 * it in a static field that the shared health-check task uses. Callers then call initialize,
 * register components through the init and add methods, and call run. run starts everything; an
 * active server serves a DualServer and blocks, while a standby server loops on health checks
 * until stop clears the loop flag. When the wait ends, terminate stops the components and the
 * context is closed.
 */
package com.sysazo.d3f;

import com.sysazo.d3f.base.Task;
import com.sysazo.d3f.collector.Collector;
import com.sysazo.d3f.commander.Commander;
import com.sysazo.d3f.fetcher.Fetcher;
import com.sysazo.d3f.job.ScheduledJobManager;
import com.sysazo.d3f.repository.Repository;
import com.sysazo.d3f.task.HealthChecker;
import com.sysazo.d3f.task.ServerWatcher;
import com.sysazo.dual.server.DualServer;
import com.sysazo.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

public class Daemon extends Activator {
	private static final Logger logger = LoggerFactory.getLogger(Daemon.class);

	/**
	 * Seconds; run raises any smaller configured interval to this value.
	 */
	private static final int DEFAULT_HEALTHCHECK_INTERVAL = 5;    // sec
	/**
	 * Spaces on each side of the banner title, so every banner line is title length + 2*15 + 2
	 * wide; a 10-character title gives 42-character lines.
	 */
	private static int HEADER_BLANK_LENGTH = 15;

	private static int MINIMUM_PORT_VALUE = 1000;

	private static Daemon daemon;
	/**
	 * Shared by the health checker and the standby loop in run; it calls healthCheck on the static
	 * daemon set by create, so create must have produced that instance first.
	 */
	private static Task task = new Task() {
		@Override
		public boolean doIt() {
			daemon.healthCheck();
			return true;
		}
	};

	/**
	 * Returns null when configPath is empty, when any prefix has no properties file, or when the
	 * bean lookup gives null; mainCls must be Daemon or a subclass for the cast to hold.
	 */
	public static Daemon create(Class<?> mainCls, Class<?> configCls, String title, List<String> propPrefixList) {
		if (Utils.isEmpty(title))
			title = "D3F Daemon";

		printHeader(title);

		String host = null;

		try {
			// The output of the hostname command is tried first; InetAddress is the fallback only
			// when that output is null or blank after trimming.
			host = Utils.execute("hostname");

			if (host != null)
				host = host.trim();

			if (Utils.isEmpty(host)) {
				logger.info("create : hostname from InetAddress");
				host = InetAddress.getLocalHost().getHostName();

				if (host != null)
					host = host.trim();
			}

			// Published as a system property before the Spring context below is built.
			System.setProperty("hostName", host);
			logger.info("create : host = " + host);

		} catch (UnknownHostException e) {
			logger.warn("create : getHostName : ", e);
		}

		String path = System.getProperty("configPath");

		if (Utils.isEmpty(path)) {
			logger.error("create : config path not defined.");
			return null;
		}
		logger.info("create : config path = " + path);

		// The first prefix without a properties file aborts before any Spring context exists, so
		// nothing needs closing.
		if (propPrefixList != null && !propPrefixList.isEmpty()) {
			for (String prefix : propPrefixList) {
				String propsFilePath = Utils.getPropsFilePath(prefix);
				if (Utils.isEmpty(propsFilePath)) {
					logger.error("create : [" + prefix + "] properties file not found.");
					return null;
				}
			}
		}

		// This constructor registers configCls and refreshes the context at once, so bean creation
		// happens here.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(configCls);
		daemon = (Daemon) context.getBean(mainCls);

		if (daemon == null) {
			logger.error("create : pushSender == null");
			context.close();
			return null;
		}

		// run closes this context on every exit path, and stop uses hostName for its rollback.
		daemon.context = context;
		daemon.hostName = host;

		return daemon;
	}

	private static void printHeader(String title) {
		int length = HEADER_BLANK_LENGTH * 2 + 2;
		logger.info("\n\n\n\n\n");
		printLine(1, title.length() + length, null);
		printLine(2, title.length() + length, null);
		printLine(3, title.length() + length, title);
		printLine(2, title.length() + length, null);
		printLine(1, title.length() + length, null);
		logger.info("\n\n");
	}

	/**
	 * Type 1 is a full row of '*', type 2 a bordered blank row, and type 3 the title row: 1 + 15 +
	 * title + 15 + 1 characters, which equals the length the other types receive.
	 */
	private static void printLine(int type, int length, String title) {
		String text = "";
		switch (type) {
			case 1:
				for (int i = 0; i < length; i++)
					text += "*";
				break;
			case 2:
				text = "*";
				for (int i = 0; i < length - 2; i++)
					text += " ";
				text += "*";
				break;
			case 3:
				text = "*";
				for (int i = 0; i < HEADER_BLANK_LENGTH; i++)
					text += " ";
				text += title;
				for (int i = 0; i < HEADER_BLANK_LENGTH; i++)
					text += " ";
				text += "*";
				break;
		}
		logger.info(text);
	}

	/////////////////////////////////////////////////////////////////////////////

	protected AnnotationConfigApplicationContext context;
	/**
	 * The Commander gets these same list objects in initCommander.
	 */
	protected List<Fetcher> fetchers = new ArrayList<Fetcher>();
	protected List<Collector> collectors = new ArrayList<Collector>();

	// DESC : System
	private DataSourceTransactionManager transactionManager;
	private ServerWatcher serverWatcher;
	private HealthChecker healthChecker;
	private Commander commander;
	private ScheduledJobManager jobManager;

	private TaskExecutor taskExecutor;

	// DESC : Managers
	private Listener listener;

	// DESC : Health Check
	private int checkerInterval;

	// DESC : Server Mode
	private String serverType;
	private String serverId;
	private int serverPort;

	// DESC : Watcher
	private int watcherInterval;
	private String watcherActiveServerIp;

	// DESC : initialize flags
	private boolean initWatcher;
	private boolean initDual;
	/**
	 * While true, initialized also requires both initServerWatcher and initDualMode to have been
	 * called.
	 */
	private boolean useServerWatcher = true;

	// DESC : repository
	private Repository repository;

	// DESC : keeps the standby health check loop in run() going until stop() clears it
	private volatile boolean loop;

	// DESC : server daemon
	private String hostName;
	private DualServer dualServer;

	/////////////////////////////////////////////////////////////////////////////

	public void useServerWatcher(boolean use) {
		useServerWatcher = use;
	}

	/**
	 * Must come before initHealthChecker, addFetcher, addCollector and initServerWatcher, which
	 * all reject calls while taskExecutor is null. transactionManager may be null. The listener
	 * built here is attached only in run, and only on a standby server.
	 */
	public boolean initialize(TaskExecutor taskExecutor, Repository repository, DataSourceTransactionManager transactionManager) {
		if (taskExecutor == null || repository == null) {
			logger.error("initialize : Parameters cannot be null.");
			return false;
		}

		this.taskExecutor = taskExecutor;
		this.repository = repository;
		this.transactionManager = transactionManager;

		this.listener = new Listener() {
			@Override
			public void onActiveStatusChanged(Activator activator, boolean active, String server) {
				// DESC : 이중화 스위칭 시 발송중지 되었던 것을 일괄 대기 처리함
				if (active) {
					try {
						repository.updateDataRollback(null, server);
					} catch (Exception e) {
						logger.error("onActiveStatusChanged : updateDataRollbackAll : ", e);
					}
				}
			}
		};

		return true;
	}

	/**
	 * The interval is in seconds; run raises values below 5 to 5.
	 */
	public boolean initHealthChecker(HealthChecker healthChecker, int interval) {
		if (this.taskExecutor == null) {
			logger.warn("Call initalize() first.");
			return false;
		}

		if (healthChecker == null) {
			logger.error("initHealthChecker : checker == null");
			return false;
		}

		this.healthChecker = healthChecker;
		this.healthChecker.setTaskExecutor(this.taskExecutor);
		this.checkerInterval = interval;

		return true;
	}

	public boolean addFetcher(Fetcher fetcher) {
		if (this.taskExecutor == null) {
			logger.warn("Call initalize() first.");
			return false;
		}

		if (fetcher == null) {
			logger.error("addFetcher : fetcher == null");
			return false;
		}

		// Only an initialized fetcher with a processor is accepted; the shared executor and
		// transaction manager are injected after it joins the list.
		if (!fetcher.isInitialized()) {
			logger.error("addFetcher : fetcher.isInitialized() == false");
			return false;
		}

		if (fetcher.getProcessor() == null) {
			logger.error("addFetcher : fetcher doesn't has a processor.");
			return false;
		}

		this.fetchers.add(fetcher);
		fetcher.setTaskExecutor(this.taskExecutor);
		fetcher.setTransactionManager(this.transactionManager);

		return true;
	}

	public boolean addCollector(Collector collector) {
		if (this.taskExecutor == null) {
			logger.warn("Call initalize() first.");
			return false;
		}

		if (collector == null) {
			logger.error("addCollector : collector == null");
			return false;
		}

		if (!collector.isInitialized()) {
			logger.error("addCollector : collector.isInitialized() == false");
			return false;
		}

		this.collectors.add(collector);
		collector.setTaskExecutor(this.taskExecutor);

		return true;
	}

	/**
	 * Stores the values without checking them; it only satisfies the initDual check in
	 * initialized.
	 */
	public void initDualMode(String serverType, int serverPort, String serverId) {
		this.serverType = serverType;
		this.serverPort = serverPort;
		this.serverId = serverId;

		this.initDual = true;
	}

	public boolean initServerWatcher(ServerWatcher watcher, int interval, String activeServerIp) {
		if (this.taskExecutor == null) {
			logger.warn("Call initalize() first.");
			return false;
		}

		if (watcher == null) {
			logger.error("initServerWatcher : watcher == null");
			return false;
		}

		this.serverWatcher = watcher;
		this.serverWatcher.setTaskExecutor(this.taskExecutor);
		this.watcherInterval = interval;
		this.watcherActiveServerIp = activeServerIp;
		this.initWatcher = true;

		return true;
	}

	/**
	 * Does not need initialize; ports below 1000 are rejected, so a rejected commander is never
	 * started by run.
	 */
	public boolean initCommander(Commander commander, int port) {
		if (commander == null) {
			logger.error("initCommander : commander == null");
			return false;
		}

		if (port < MINIMUM_PORT_VALUE) {
			commander = null;
			logger.error(String.format("initialize : commander port must be greater than %d.", MINIMUM_PORT_VALUE));
			return false;
		}

		this.commander = commander;
		this.commander.initialize(this, port);
		this.commander.setComponentList(this.fetchers, this.collectors);

		return true;
	}

	public boolean initJobScheduler(ScheduledJobManager jobManager) {
		if (jobManager == null) {
			logger.error("initJobScheduler : jobManager == null");
			return false;
		}

		this.jobManager = jobManager;

		return true;
	}

	/**
	 * Returns false if the components are not ready or start fails. Otherwise it returns true only
	 * after the blocking phase ends and everything has been shut down.
	 */
	public boolean run() throws Exception {
		logger.info("run : Daemon starting ...");

		// DESC : 초기화 미실행 시 오류
		if (!initialized()) {
			logger.error("run : Components not initialized.");
			return false;
		}

		// On a standby server the rollback listener is attached, so a later setActive that flips
		// the flag with a server name rolls back that server's data.
		if (!isActiveServer()) {
			setListener(listener);
		}

		// DESC : 각 컴포넌트 초기화
		// DESC : 수신 지정(이중화)
		if (!start()) {
			logger.error("run : start() failed.");
			this.context.close();
			return false;
		}

		// DESC : Commander 가동
		if (commander != null) {
			commander.start();
		}

		// DESC : Job Scheduler 시작
		if (jobManager != null) {
			jobManager.registerJobs();
		}

		// DESC : health check interval MINIMUM 5sec
		if (checkerInterval < DEFAULT_HEALTHCHECK_INTERVAL) {
			checkerInterval = DEFAULT_HEALTHCHECK_INTERVAL;
		}
		logger.info("run : health check interval = " + checkerInterval + " sec");

		// DESC : Health Check Thread 가동
		logger.info("run : isActiveServer = " + isActiveServer());
		// Active when there is no watcher or the watcher reports it is not needed.
		if (isActiveServer()) {
			// DESC : Dual Socket Create
			dualServer = new DualServer();

			if (dualServer.initialize(serverId, serverPort, true, hostName)) {
				if (dualServer.start()) {
					// A failed health-check start is only logged; serving continues.
					if (!startHealthCheck(task)) {
						logger.warn("run : HealthCheckThread not working.");
					}

					// DESC : blocking
					dualServer.running();
				} else {
					logger.error("run : DualServer start() failed.");
				}
			} else {
				logger.error("run : DualServer initialize() failed.");
			}

		} else {
			// DESC : 반복주기를 ms로 변환
			checkerInterval = checkerInterval * 1000;
			loop = true;

			try {
				// stop clears the volatile flag, which is read only after each sleep, so shutdown
				// can lag by up to one interval; an interrupt ends the loop at once.
				while (loop) {
					Thread.sleep(checkerInterval);
					task.doIt();
				}
			} catch (InterruptedException e) {
				logger.info("run : finish : ", e);
			}
		}

		// DESC : 수신 종료
		terminate();

		// DESC : spring context 종료
		this.context.close();

		// DESC : Stop message log
		logger.info("\n\n");
		logger.info(">>>>>>>>>>>>>>>>>>>> Daemon stopped. <<<<<<<<<<<<<<<<<<<<<<<");
		logger.info("************************************************************");
		logger.info("\n\n");

		return true;
	}

	/**
	 * Does not stop the components itself: it rolls back, stops the DualServer and clears the
	 * loop, and run then calls terminate. A null repository throws inside the try and is only
	 * logged.
	 */
	public void stop() {
		// DESC : roll back this host's data
		try {
			repository.updateDataRollback(null, hostName);
		} catch (Exception e) {
			logger.info(String.format("stop : repository.updateDataRollback(null, %s) failed.", hostName));
		}

		// DESC : Dual Mode Stop
		if (dualServer != null) {
			dualServer.stop();
		}

		this.loop = false;
	}

	/////////////////////////////////////////////////////////////////////////////

	protected boolean start() throws Exception {
		// DESC : 수신 지정(서버 이중화)
		if (this.serverWatcher != null) {
			// A watcher init failure returns before any fetcher or collector starts, so terminate
			// is not called.
			if (!this.serverWatcher.init(this, this.serverType, this.serverId, this.serverPort, this.watcherInterval, this.watcherActiveServerIp)) {
				logger.error("start : watcher.init() failed.");
				return false;
			}
		}

		// DESC : Fetchers
		boolean fStarted = false;
		boolean cStarted = false;
		boolean wStarted = false;

		// The first fetcher that fails to start ends this loop; the fetchers after it are not
		// started, but collectors and the watcher are still started before the combined check.
		if (!this.fetchers.isEmpty()) {
			for (Fetcher fetcher : fetchers) {
				fStarted = fetcher.start();
				if (!fStarted)
					break;
			}
		} else {
			fStarted = true;
		}

		// DESC : Collectors
		if (!this.collectors.isEmpty()) {
			for (Collector collector : collectors) {
				cStarted = collector.start();
				if (!cStarted)
					break;
			}
		} else {
			cStarted = true;
		}

		// DESC : serverWatcher
		if (this.serverWatcher != null) {
			wStarted = serverWatcher.start();
		} else {
			wStarted = true;
		}

		// A null server name means the listener is never notified here; only the flag is recorded.
		if (fStarted && cStarted && wStarted) {
			setActive(isActiveServer(), null);
			return true;
		} else {
			logger.error("start : component failed to start.");
			// Stops every component, including ones that never started.
			terminate();
			return false;
		}
	}

	/**
	 * Stops the health checker and watcher first, then jobs, fetchers, collectors and finally the
	 * commander.
	 */
	protected void terminate() {
		// DESC : 주기적 이중화 상태 체크
		if (this.healthChecker != null) {
			this.healthChecker.stop();
		}

		// DESC : 이중화에서 Active 로 전환된 서버를 체크함.
		if (this.serverWatcher != null) {
			this.serverWatcher.stop();
		}

		// DESC : Job Scheduler 종료
		if (this.jobManager != null) {
			this.jobManager.unregisterJobs();
		}

		// DESC : Fetchers
		if (!this.fetchers.isEmpty()) {
			for (Fetcher fetcher : fetchers) {
				fetcher.stop();
			}
		}

		// DESC : Collectors
		if (!this.collectors.isEmpty()) {
			for (Collector collector : collectors) {
				collector.stop();
			}
		}

		// DESC : Commander 종료
		if (commander != null) {
			commander.terminate();
		}
	}

	/**
	 * At least one fetcher, one collector or a job manager must be registered.
	 */
	protected boolean initialized() {
		if (this.taskExecutor == null) {
			logger.error("initialized : taskExecutor == null");
			return false;
		}

		if (this.fetchers.isEmpty() && this.collectors.isEmpty() && jobManager == null) {
			logger.error("initialized : fetchers.isEmpty() && collectors.isEmpty() && jobManager == null");
			return false;
		}

		if (this.useServerWatcher && !this.initWatcher) {
			logger.error("initialized : initWatcher == false");
			return false;
		}

		if (this.useServerWatcher && !this.initDual) {
			logger.error("initialized : initServer == false");
			return false;
		}

		return true;
	}

	/**
	 * Logs each component's healthCheck text; the watcher is included only while it reports it is
	 * needed.
	 */
	private void healthCheck() {
		logger.info("<<< Health Check >>>");

		// DESC : Fetchers
		if (!fetchers.isEmpty()) {
			for (Fetcher fetcher : fetchers) {
				logger.info(fetcher.healthCheck());
			}
		}

		// DESC : Collectors
		if (!collectors.isEmpty()) {
			for (Collector collector : collectors) {
				logger.info(collector.healthCheck());
			}
		}

		// DESC : serverWatcher
		if (this.serverWatcher != null && this.serverWatcher.isNeeded()) {
			logger.info(this.serverWatcher.healthCheck());
		}
	}

	private boolean isActiveServer() {
		if (serverWatcher == null) {
			return true;
		} else {
			return !serverWatcher.isNeeded();
		}
	}

	/**
	 * No health checker counts as success, so run logs no warning.
	 */
	private boolean startHealthCheck(Task task) {
		if (this.healthChecker == null)
			return true;

		return this.healthChecker.start(this, this.checkerInterval, task);
	}
}
