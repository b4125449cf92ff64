/*
 * Runs a Daemon whose ScheduledJobManager registers one job of each schedule kind, and counts each
 * job's runs by name. It also checks that the add methods refuse bad arguments and record nothing
 * when they do.
 */
package com.sysazo.d3f;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysazo.d3f.DaemonFixture.MemoryRepository;
import com.sysazo.d3f.job.ScheduledJobManager;

import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduledJobManagerTest {

	@TempDir
	Path dir;

	/**
	 * Jobs run on scheduler threads, so the counts sit in a concurrent map and merge adds one
	 * atomically.
	 */
	final Map<String, Integer> runs = new ConcurrentHashMap<>();

	private Runnable job(String name) {
		return () -> runs.merge(name, 1, Integer::sum);
	}

	@Test
	void theDaemonRunsEachKindOfJobOnItsSchedule() throws Exception {
		ScheduledJobManager manager = new ScheduledJobManager() {
			@Override
			public void initialize() {
				// A start time 200 ms ahead is still in the future when the jobs are registered.
				Date soon = new Date(System.currentTimeMillis() + 200);
				addJobForOnce(job("once"), soon);
				addJobWithFixedDelay(job("delay from date"), soon, 200);
				addJobWithFixedDelay(job("delay after initial"), 200, 200);
				addJobAtFixedRate(job("rate from date"), soon, 200);
				addJobAtFixedRate(job("rate after initial"), 200, 200);
				addJobWithCronExpr(job("cron"), "* * * * * *");
			}
		};
		Daemon daemon = DaemonFixture.create(dir);
		assertTrue(daemon.initialize(DaemonFixture.executor(daemon), new MemoryRepository(), null));
		assertTrue(daemon.initJobScheduler(manager));
		daemon.useServerWatcher(false);
		CompletableFuture<Boolean> run = DaemonFixture.runInBackground(daemon);

		// The cron job is the slowest schedule. While the test waits for its second run, every 200
		// ms job has time to run at least twice.
		DaemonFixture.await(() -> runs.getOrDefault("cron", 0) >= 2);
		// The one-time job must have run exactly once, not repeatedly.
		assertEquals(1, runs.get("once"));
		for (String repeated : new String[] { "delay from date", "delay after initial", "rate from date", "rate after initial" }) {
			assertTrue(runs.get(repeated) >= 2, repeated);
		}
		daemon.stop();
		// After stop, the background run must finish within 15 seconds and report true.
		assertTrue(run.get(15, TimeUnit.SECONDS));
	}

	@Test
	void addRefusesANullJobOrADelayBelowOne() {
		ScheduledJobManager manager = new ScheduledJobManager() {
			@Override
			public void initialize() {
			}
		};
		Date now = new Date();
		assertFalse(manager.addJobForOnce(null, now));
		assertFalse(manager.addJobForOnce(job("once"), null));
		assertFalse(manager.addJobWithFixedDelay(null, now, 1));
		// A delay or period of 0 is refused, as is an initial delay of -1 on the next line. The
		// registration in the first test used 200 ms for both.
		assertFalse(manager.addJobWithFixedDelay(job("delay"), now, 0));
		assertFalse(manager.addJobWithFixedDelay(job("delay"), -1, 1));
		assertFalse(manager.addJobAtFixedRate(job("rate"), now, 0));
		assertFalse(manager.addJobAtFixedRate(job("rate"), -1, 1));
		assertFalse(manager.addJobWithCronExpr(job("cron"), ""));
		// None of the refused calls left a job in the list.
		assertTrue(manager.getJobList().isEmpty());
	}
}
