/*
 * Starts the example daemon. It builds the context, reads settings from its Environment, and wires
 * a message fetcher with its processor, a collector, scheduled jobs, a health checker and an HTTP
 * commander into the daemon. Setup is one && chain, so the first step that returns false skips
 * every later step, and the process exits with 1. Dual mode and the server watcher are set only
 * after the commander is up. The watcher's result decides whether run is called.
 */
package com.sysazo.d3f.example;

import com.sysazo.d3f.Daemon;
import com.sysazo.d3f.commander.Commander;
import com.sysazo.d3f.task.HealthChecker;
import com.sysazo.d3f.task.ServerWatcher;

import java.util.List;

import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The caller's part: builds the daemon from ExampleConfig, joins a fetcher with its processor, a
 * collector, the scheduled jobs, the health checker, the commander and the server watcher, and
 * runs it until /shutdown. Start it with -DconfigPath=example/config.
 */
public class ExampleDaemon extends Daemon {

	public static void main(String[] args) throws Exception {
		ExampleDaemon daemon = (ExampleDaemon) Daemon.create(ExampleDaemon.class, ExampleConfig.class, "D3F Example", List.of("db", "example"));
		// DaemonTest shows create returns null when configPath is unset or a listed properties
		// file is absent.
		if (daemon == null) {
			System.exit(1);
		}
		Environment env = daemon.context.getEnvironment();
		MessageRepository repository = daemon.context.getBean(MessageRepository.class);

		// The comma-separated setting becomes the list MessageFetcher gives back as its high
		// priorities: "A,B" gives [A, B].
		MessageFetcher fetcher = new MessageFetcher(env.getProperty("fetcher.id"), List.of(env.getProperty("fetcher.highPriorities").split(",")));
		MessageCollector collector = new MessageCollector(env.getProperty("collector.id"));
		Commander commander = new Commander();

		// initialize must come first, because DaemonTest shows addFetcher and addCollector return
		// false before it. The fetcher must also have its processor before addFetcher, which
		// otherwise refuses it.
		boolean ready = daemon.initialize(daemon.context.getBean(ThreadPoolTaskExecutor.class), repository, daemon.context.getBean(DataSourceTransactionManager.class))
				&& fetcher.init(daemon, repository, true, env.getProperty("fetcher.maxItems", Integer.class), env.getProperty("fetcher.interval", Integer.class), true)
				&& fetcher.setProcessor(new MessageProcessor(repository), env.getProperty("fetcher.threads", Integer.class))
				&& daemon.addFetcher(fetcher)
				&& collector.init(daemon, repository, env.getProperty("collector.interval", Integer.class), env.getProperty("collector.checkHours", Integer.class))
				&& daemon.addCollector(collector)
				&& daemon.initJobScheduler(new ExampleJobManager(fetcher, repository))
				&& daemon.initHealthChecker(new HealthChecker(), env.getProperty("healthcheck.interval", Integer.class))
				&& daemon.initCommander(commander, env.getProperty("commander.port", Integer.class));
		if (ready) {
			commander.addDefaultStatusServlet("/status");
			// initDualMode is not part of the ready chain; only the server watcher's result below
			// decides whether the daemon runs.
			daemon.initDualMode(env.getProperty("dual.type"), env.getProperty("dual.port", Integer.class), env.getProperty("dual.id"));
			// Every earlier step was already true to reach this point, so ready now depends only
			// on the watcher.
			ready = daemon.initServerWatcher(new ServerWatcher(), env.getProperty("watcher.interval", Integer.class), env.getProperty("watcher.activeServerIp"));
		}
		// Exits with 1 when the daemon could not be set up or started.
		System.exit(ready && daemon.run() ? 0 : 1);
	}
}
