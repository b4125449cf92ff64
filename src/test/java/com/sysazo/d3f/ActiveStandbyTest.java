/*
 * Checks the standby side of dual mode. While a DualServer answers as active on the same port and
 * name, the standby stays inactive, never selects, and leaves the active host's selected row
 * alone. Once the active server stops, the standby becomes active and takes that row over to done.
 */
package com.sysazo.d3f;

import static com.sysazo.d3f.DaemonFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysazo.d3f.DaemonFixture.MemoryRepository;
import com.sysazo.d3f.DaemonFixture.Row;
import com.sysazo.d3f.task.ServerWatcher;
import com.sysazo.dual.server.DualServer;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActiveStandbyTest {

	@TempDir
	Path dir;

	@Test
	void standbyStaysIdleWhileTheActiveAnswersThenTakesOverItsRows() throws Exception {
		int port = DaemonFixture.freePort();
		DualServer active = new DualServer();
		assertTrue(active.initialize("d3f", port, true, "active-host"));
		assertTrue(active.start());

		Daemon standby = DaemonFixture.create(dir);
		MemoryRepository repository = new MemoryRepository();
		Row row = repository.add(1, "N");
		row.status = "S";
		row.server = "active-host";
		assertTrue(standby.initialize(DaemonFixture.executor(standby), repository, null));
		DaemonFixture.addFetcher(standby, repository, DaemonFixture.fetcher());
		standby.initDualMode(ServerWatcher.DUAL_TYPE_STANDBY, port, "d3f");
		assertTrue(standby.initServerWatcher(new ServerWatcher(), 1, "127.0.0.1"));
		CompletableFuture<Boolean> run = DaemonFixture.runInBackground(standby);

		// The watcher checks every 1, so 2.5 s gives the standby several chances to act if it
		// wrongly took over.
		Thread.sleep(2500);
		assertFalse(standby.isActive());
		assertEquals(0, repository.selects.get());
		assertEquals("S", row.status);

		active.stop();
		// selectData returns only waiting rows, so reaching D shows the standby first put the
		// active host's row back to W.
		await(() -> "D".equals(row.status));
		assertTrue(standby.isActive());

		standby.stop();
		// After stop, run must return true within 15 s.
		assertTrue(run.get(15, TimeUnit.SECONDS));
	}
}
