/*
 * Tests the start, pause, resume and stop rules of HealthChecker and checks that it runs its check
 * repeatedly on a Spring thread pool. The pool comes from DaemonFixture, is initialized and handed
 * to the checker before each test, and is shut down after each test.
 */
package com.sysazo.d3f;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysazo.d3f.base.TaskManager.STATUS;
import com.sysazo.d3f.task.HealthChecker;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

class HealthCheckerTest {

	/**
	 * JUnit 5 makes a new test instance for each test method, so each test gets its own executor
	 * and checker.
	 */
	ThreadPoolTaskExecutor executor = new DaemonFixture().taskExecutor();
	HealthChecker checker = new HealthChecker();

	@BeforeEach
	void setUp() {
		executor.initialize();
		checker.setTaskExecutor(executor);
	}

	@AfterEach
	void tearDown() {
		executor.shutdown();
	}

	@Test
	void runsTheTaskEveryIntervalEvenWhileInactive() throws Exception {
		AtomicInteger checks = new AtomicInteger();
		long started = System.currentTimeMillis();
		// An interval of 0 is refused.
		assertFalse(checker.start(new Activator(), 0, () -> checks.incrementAndGet() > 0));
		assertTrue(checker.start(new Activator(), 1, () -> checks.incrementAndGet() > 0));
		DaemonFixture.await(() -> checks.get() >= 2);
		// The test expects two checks with an interval of 1 to take at least 2000 ms, so the
		// interval counts in seconds and even the first check waits one interval.
		assertTrue(System.currentTimeMillis() - started >= 2000);
		checker.stop();
		assertEquals(STATUS.STOPPED, checker.getStatus());
	}

	@Test
	void pauseResumeStartAndStopRefuseTheWrongStatus() throws Exception {
		assertFalse(checker.pause());
		assertFalse(checker.resume());
		checker.stop();
		assertEquals(STATUS.INIT, checker.getStatus());

		assertTrue(checker.start(new Activator(), 1, () -> true));
		// start can return before the status reaches STARTED, so the test waits for it, and it
		// waits for PAUSED after pause the same way.
		DaemonFixture.await(() -> checker.getStatus() == STATUS.STARTED);
		assertFalse(checker.start(new Activator(), 1, () -> true));
		assertFalse(checker.resume());
		assertTrue(checker.pause());
		DaemonFixture.await(() -> checker.getStatus() == STATUS.PAUSED);
		assertFalse(checker.pause());
		assertTrue(checker.resume());
		checker.stop();
		// stop is checked with no wait, so it must set STOPPED before returning.
		assertEquals(STATUS.STOPPED, checker.getStatus());
	}
}
