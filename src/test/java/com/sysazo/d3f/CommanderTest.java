/*
 * Drives a running daemon through the commander's HTTP port. Before each test a fresh daemon gets
 * the example fetcher with a recording processor, a counting collector, and a commander serving
 * /status. After each test the daemon is stopped and run must return true. The tests read /status
 * as text and as JSON, pause and resume the fetcher by name, shut down over HTTP, and call the
 * shutdown servlet directly from a remote address. Every test must set run, because the AfterEach
 * waits on it.
 */
package com.sysazo.d3f;

import static com.sysazo.d3f.DaemonFixture.await;
import static com.sysazo.d3f.DaemonFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysazo.d3f.DaemonFixture.CountingCollector;
import com.sysazo.d3f.DaemonFixture.MemoryRepository;
import com.sysazo.d3f.DaemonFixture.RecordingProcessor;
import com.sysazo.d3f.DaemonFixture.Row;
import com.sysazo.d3f.base.TaskManager.STATUS;
import com.sysazo.d3f.commander.Commander;
import com.sysazo.d3f.commander.ShutdownServlet;
import com.sysazo.d3f.example.MessageFetcher;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An active daemon with one fetcher, one collector and a commander, driven over HTTP. */
class CommanderTest {

	@TempDir
	Path dir;

	/**
	 * JUnit creates a new test instance for each test, so rows never carry over between tests.
	 */
	MemoryRepository repository = new MemoryRepository();
	Daemon daemon;
	MessageFetcher fetcher;
	RecordingProcessor processor;
	Commander commander;
	String base;
	CompletableFuture<Boolean> run;

	@BeforeEach
	void start() throws Exception {
		daemon = DaemonFixture.create(dir);
		assertTrue(daemon.initialize(DaemonFixture.executor(daemon), repository, null));
		fetcher = DaemonFixture.fetcher();
		processor = DaemonFixture.addFetcher(daemon, repository, fetcher);
		CountingCollector collector = new CountingCollector("c1");
		assertTrue(collector.init(daemon, repository, 1, 1));
		assertTrue(daemon.addCollector(collector));
		int port = DaemonFixture.freePort();
		commander = new Commander();
		assertTrue(daemon.initCommander(commander, port));
		commander.addDefaultStatusServlet("/status");
		// DaemonTest shows run returns false until the server-watcher choice is made.
		daemon.useServerWatcher(false);
		base = "http://127.0.0.1:" + port;
	}

	@AfterEach
	void stop() throws Exception {
		daemon.stop();
		assertTrue(run.get(15, TimeUnit.SECONDS));
	}

	@Test
	void statusShowsEachQueueWithItsRatesAndEachWorkerInTextAndJson() throws Exception {
		// Rows of priority A and N go to separate queues, so Q0 and Q1 each end with a total of 1.
		repository.add(1, "A");
		repository.add(2, "N");
		run = DaemonFixture.runInBackground(daemon);
		await(() -> processor.processed.size() == 2);

		String text = get(base + "/status");
		for (String queue : new String[] { "Q0", "Q1" }) {
			// The rates depend on timing, so only digits are matched; the totals and current
			// counts are fixed by the two rows.
			String lines = "\tQueue name : " + queue + "\n\t\tTotal : 1\n\t\tCurrent count : 0\n\t\tTPS : \\d+\n\t\tMax TPS : \\d+\n";
			assertTrue(text.matches("(?s).*" + lines + ".*"), text);
		}
		// The only worker counts one item from each queue, two in all.
		assertTrue(text.contains("\tProcess name : Processor-f1-1\n\t\tFrom Q0 : 1\n\t\tFrom Q1 : 1\n\t\tProcessed count : 2\n"), text);
		assertTrue(text.contains("Name : Collector-c1\n"), text);

		// The JSON answer wraps the same data under DATA: element 0 is the fetcher and element 1
		// the collector.
		JsonNode data = new ObjectMapper().readTree(get(base + "/status?type=json")).get("DATA");
		JsonNode queues = data.get(0).get("queues");
		assertEquals("Q0", queues.get(0).get("name").asText());
		assertEquals("Q1", queues.get(1).get("name").asText());
		for (JsonNode queue : queues) {
			assertEquals("1", queue.get("total").asText());
			assertEquals("0", queue.get("current").asText());
			assertTrue(queue.get("tps").asText().matches("\\d+"));
			assertTrue(queue.get("maxTps").asText().matches("\\d+"));
		}
		JsonNode worker = data.get(0).get("processes").get(0);
		assertEquals("Processor-f1-1", worker.get("name").asText());
		assertEquals("2", worker.get("processed").asText());
		// The collector runs on its own interval, so its count depends on timing and any positive
		// number passes.
		assertTrue(data.get(1).get("collected").asText().matches("[1-9]\\d*"));
	}

	@Test
	void pauseStopsTheFetcherUntilResumeAndAnswersInTextOrJson() throws Exception {
		run = DaemonFixture.runInBackground(daemon);
		await(() -> fetcher.getStatus() == STATUS.RUNNING);
		// Code 00 means success; the text form puts each key on its own "KEY : value" line.
		assertEquals("RESULT_CODE : 00\nRESULT_MSG : Success\n", get(base + "/pause?name=Fetcher-f1"));
		await(() -> fetcher.getStatus() == STATUS.PAUSED);
		Row row = repository.add(1, "N");
		// The wait gives a running fetcher time to take the row, so W shows the paused one did
		// not.
		Thread.sleep(1500);
		assertEquals("W", row.status);

		String resumed = get(base + "/resume?name=Fetcher-f1&type=json");
		assertTrue(resumed.contains("\"RESULT_CODE\":\"00\"") && resumed.contains("\"RESULT_MSG\":\"Success\""), resumed);
		await(() -> "D".equals(row.status));
		// Resuming a fetcher that is not paused answers 03.
		assertTrue(get(base + "/resume?name=Fetcher-f1").startsWith("RESULT_CODE : 03\n"), "not paused");

		// A request with no name answers 01, and a type other than json still answers in text.
		assertTrue(get(base + "/pause").startsWith("RESULT_CODE : 01\n"));
		assertTrue(get(base + "/pause?type=xml").startsWith("RESULT_CODE : 01\n"), "an unknown type answers in text");
		// An unknown name answers 02.
		assertTrue(get(base + "/resume?name=Nobody&type=json").contains("\"RESULT_CODE\":\"02\""));
	}

	@Test
	void shutdownRollsBackThisHostsRowsAndEndsRun() throws Exception {
		// Every process call fails, so the row stays selected and never reaches done.
		processor.failures.set(Integer.MAX_VALUE);
		Row row = repository.add(1, "N");
		run = DaemonFixture.runInBackground(daemon);
		// The counter falls below MAX_VALUE once the worker has tried the row, which by then has
		// been marked S.
		await(() -> processor.failures.get() < Integer.MAX_VALUE);
		assertEquals("S", row.status);

		assertTrue(get(base + "/shutdown?type=json").contains("\"RESULT_CODE\":\"00\""));
		assertTrue(run.get(15, TimeUnit.SECONDS));
		// Shutdown put this host's selected row back to waiting before run returned.
		assertEquals("W", row.status);
	}

	@Test
	void shutdownFromAnotherMachineIsRefused() throws Exception {
		run = DaemonFixture.runInBackground(daemon);
		await(() -> fetcher.getStatus() == STATUS.RUNNING);
		int[] error = new int[1];
		// The proxy request answers GET and a non-local remote address; every other method returns
		// null.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getMethod" -> "GET";
				case "getRemoteAddr" -> "192.0.2.7";
				default -> null;
				});
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> {
					if (method.getName().equals("sendError")) {
						error[0] = (int) args[0];
					}
					// getWriter returns a throwaway writer, so the servlet can write a body
					// without a null writer.
					return method.getName().equals("getWriter") ? new PrintWriter(new StringWriter()) : null;
				});
		new ShutdownServlet(commander).service(req, resp);
		// The servlet answers 403, and the fetcher and run carry on untouched.
		assertEquals(HttpServletResponse.SC_FORBIDDEN, error[0]);
		assertEquals(STATUS.RUNNING, fetcher.getStatus());
		assertFalse(run.isDone());
	}
}
