/*
 * Checks the fetcher both under a running daemon and one pass at a time. Under a daemon,
 * high-priority rows are processed first, a failed process is retried, and a worker interrupted
 * mid-retry puts its item back. Driven by hand, init rolls back this server's rows, and each pass
 * marks rows with the host name and commits. A pass does not select once a queue is at queueMax.
 */
package com.sysazo.d3f;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysazo.d3f.DaemonFixture.MemoryRepository;
import com.sysazo.d3f.DaemonFixture.RecordingProcessor;
import com.sysazo.d3f.DaemonFixture.Row;
import com.sysazo.d3f.base.TaskManager.STATUS;
import com.sysazo.d3f.example.MessageFetcher;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.support.DefaultTransactionStatus;

class FetcherTest {

	@TempDir
	Path dir;

	MemoryRepository repository = new MemoryRepository();

	@Test
	void theDaemonFetchesAndProcessesHighRowsFirstAndRetriesAFailedProcess() throws Exception {
		Daemon daemon = DaemonFixture.create(dir);
		assertTrue(daemon.initialize(DaemonFixture.executor(daemon), repository, null));
		repository.add(1, "N");
		repository.add(2, "A");
		RecordingProcessor processor = DaemonFixture.addFetcher(daemon, repository, DaemonFixture.fetcher());
		processor.failures.set(1);
		daemon.useServerWatcher(false);
		CompletableFuture<Boolean> run = DaemonFixture.runInBackground(daemon);

		DaemonFixture.await(() -> processor.processed.size() == 2);
		// Row 2 has priority A, the fixture's high priority, so it is processed before row 1 even
		// though it was added later.
		assertEquals(List.of(2, 1), processor.processed);
		// failures starts at 1 and each call decrements it: 1 to 0 on the failed call, then -1 and
		// -2 on the two successes, three calls in all.
		assertEquals(-2, processor.failures.get(), "three calls: the failed one was retried");

		daemon.stop();
		assertTrue(run.get(15, TimeUnit.SECONDS));
	}

	@Test
	void aWorkerInterruptedWhileRetryingPutsTheItemBackAndEnds() throws Exception {
		Daemon daemon = DaemonFixture.create(dir);
		ThreadPoolTaskExecutor executor = DaemonFixture.executor(daemon);
		assertTrue(daemon.initialize(executor, repository, null));
		MessageFetcher fetcher = DaemonFixture.fetcher();
		RecordingProcessor processor = DaemonFixture.addFetcher(daemon, repository, fetcher);
		processor.failures.set(Integer.MAX_VALUE);
		repository.add(1, "N");
		daemon.useServerWatcher(false);
		CompletableFuture<Boolean> run = DaemonFixture.runInBackground(daemon);
		DaemonFixture.await(() -> processor.failures.get() < Integer.MAX_VALUE);

		// Shutting the executor down interrupts the worker while it keeps retrying the row that
		// always fails.
		executor.shutdown();
		DaemonFixture.await(() -> processor.getProcessList().get(0).getStatus() == STATUS.STOPPED);
		// A count of 1 shows the item went back into the fetcher's queue rather than being
		// dropped.
		assertEquals(1, fetcher.getCount(), "the item is back in its queue");

		daemon.stop();
		assertTrue(run.get(15, TimeUnit.SECONDS));
	}

	@Test
	void eachPassSelectsHighRowsFirstMarksThemAndCommitsUntilTheQueuesAreFull() throws Exception {
		// hostName is the server name the fetcher marks with and rolls back, so it must match
		// left.server.
		System.setProperty("hostName", "host");
		Row left = repository.add(1, "N");
		left.status = "S";
		left.server = "host";
		Row high = repository.add(2, "A");
		repository.add(3, "N");
		AtomicInteger commits = new AtomicInteger();
		MessageFetcher fetcher = DaemonFixture.fetcher();
		assertTrue(fetcher.init(new Activator(), repository, true, 10, 1, false));
		assertEquals("W", left.status, "init rolls back this server's rows");
		assertTrue(fetcher.setProcessor(new RecordingProcessor(), 1));
		fetcher.setTransactionManager(new DataSourceTransactionManager(new DriverManagerDataSource("jdbc:h2:mem:fetch")) {
			@Override
			protected void doCommit(DefaultTransactionStatus status) {
				commits.incrementAndGet();
				super.doCommit(status);
			}
		});
		// With each queue capped at 2, the second pass fills the normal queue and the third pass
		// finds it full.
		fetcher.setQueueMax(2);

		fetcher.getTask().doIt();
		// The first pass took only the high row: one item in the first queue, none in the second,
		// and one commit.
		assertEquals(List.of("1", "0"), currentCounts(fetcher));
		assertEquals("S", high.status);
		assertEquals("W", left.status);
		assertEquals(1, commits.get());

		fetcher.getTask().doIt();
		// The second pass's high pass finds nothing but still commits, then rows 1 and 3 fill the
		// second queue to 2, for 3 commits in all.
		assertEquals(List.of("1", "2"), currentCounts(fetcher));
		assertEquals("host", left.server);
		assertEquals(3, commits.get(), "the empty high pass commits too");

		int selects = repository.selects.get();
		fetcher.getTask().doIt();
		// With a queue at queueMax, the third pass calls no select, so the select count is
		// unchanged.
		assertEquals(selects, repository.selects.get(), "no fetch past queueMax");
	}

	@SuppressWarnings("unchecked")
	private static List<String> currentCounts(MessageFetcher fetcher) {
		// getStatusData lists the queues as maps; current is each queue's item count as a string,
		// e.g. ["1", "2"].
		return ((List<Map<String, String>>) fetcher.getStatusData().get("queues")).stream().map(q -> q.get("current")).toList();
	}
}
