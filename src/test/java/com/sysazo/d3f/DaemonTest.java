/*
 * Checks Daemon's setup rules. create returns the Daemon bean and sets the hostName system
 * property, and it returns null when configPath is unset or a listed properties file is absent. A
 * daemon refuses components before initialize, and initialize refuses a null executor or a null
 * repository. addFetcher needs a processor. run returns false with no component, and with no
 * server-watcher choice.
 */
package com.sysazo.d3f;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysazo.d3f.DaemonFixture.CountingCollector;
import com.sysazo.d3f.DaemonFixture.MemoryRepository;
import com.sysazo.d3f.commander.Commander;
import com.sysazo.d3f.example.MessageFetcher;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaemonTest {

	@TempDir
	Path dir;

	@Test
	void createGivesTheDaemonBeanAndSetsTheHostName() throws Exception {
		// Cleared first so the assertion sees the value create sets, not one left by an earlier
		// test.
		System.clearProperty("hostName");
		assertNotNull(DaemonFixture.create(dir));
		assertFalse(System.getProperty("hostName").isBlank());
	}

	@Test
	void createGivesNullWithoutConfigPathOrWithAMissingPropertiesFile() {
		System.clearProperty("configPath");
		assertNull(Daemon.create(Daemon.class, DaemonFixture.class, null, null));
		System.setProperty("configPath", dir.toString());
		// The fixture writes db.properties for "db", so "missing" names a properties file the temp
		// directory does not have.
		assertNull(Daemon.create(Daemon.class, DaemonFixture.class, null, List.of("missing")));
	}

	@Test
	void refusesWhatItCannotRun() throws Exception {
		Daemon daemon = DaemonFixture.create(dir);
		MemoryRepository repository = new MemoryRepository();
		MessageFetcher fetcher = DaemonFixture.fetcher();
		// init succeeds before the daemon is initialized; only addFetcher checks the daemon's
		// state.
		assertTrue(fetcher.init(daemon, repository, false, 10, 1, false));
		CountingCollector collector = new CountingCollector("c1");
		assertTrue(collector.init(daemon, repository, 1, 1));

		assertFalse(daemon.addFetcher(fetcher), "before initialize");
		assertFalse(daemon.addCollector(collector), "before initialize");
		assertFalse(daemon.initialize(null, repository, null));
		assertFalse(daemon.initialize(DaemonFixture.executor(daemon), null, null));
		assertTrue(daemon.initialize(DaemonFixture.executor(daemon), repository, null));
		assertFalse(daemon.addFetcher(fetcher), "without processor");
		assertFalse(daemon.addFetcher(null));
		assertFalse(daemon.initCommander(new Commander(), 999));
		assertFalse(daemon.run(), "no component");

		assertTrue(daemon.addCollector(collector));
		// One collector passes the component check, but run still fails because no server-watcher
		// choice was made, which other tests make with useServerWatcher(false).
		assertFalse(daemon.run(), "no server watcher");
	}
}
