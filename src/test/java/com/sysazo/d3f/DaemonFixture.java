package com.sysazo.d3f;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysazo.d3f.collector.Collector;
import com.sysazo.d3f.common.Data;
import com.sysazo.d3f.example.MessageFetcher;
import com.sysazo.d3f.fetcher.DataQueue;
import com.sysazo.d3f.fetcher.Fetcher;
import com.sysazo.d3f.processor.ProcessTask;
import com.sysazo.d3f.processor.Processor;
import com.sysazo.d3f.repository.Repository;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The caller's part for the tests: a Spring config with the Daemon bean, a repository of rows in
 * memory, a recording processor and a counting collector; the fetcher is the example's.
 */
@Configuration
public class DaemonFixture {

	@Bean
	public Daemon daemon() {
		return new Daemon();
	}

	@Bean
	public ThreadPoolTaskExecutor taskExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(30);
		executor.setMaxPoolSize(30);
		return executor;
	}

	/** Daemon.create with configPath at dir, which gets the db.properties it asks for. */
	static Daemon create(Path dir) throws IOException {
		Files.writeString(dir.resolve("db.properties"), "");
		System.setProperty("configPath", dir.toString());
		return Daemon.create(Daemon.class, DaemonFixture.class, "Test", List.of("db"));
	}

	static ThreadPoolTaskExecutor executor(Daemon daemon) {
		return daemon.context.getBean(ThreadPoolTaskExecutor.class);
	}

	static CompletableFuture<Boolean> runInBackground(Daemon daemon) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return daemon.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** GET, retried while the commander's server is still starting. */
	static String get(String url) throws Exception {
		for (int i = 0;; i++) {
			try (InputStream in = new URL(url).openStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static class Row implements Data {
		final int id;
		final String priority;
		volatile String status = "W";
		volatile String server;

		Row(int id, String priority) {
			this.id = id;
			this.priority = priority;
		}
	}

	/**
	 * Rows wait (W), are selected (S) by a server, and are done (D). A worker may finish a row
	 * before the fetcher marks it selected, so only waiting rows are marked.
	 */
	static class MemoryRepository implements Repository {
		final List<Row> rows = new CopyOnWriteArrayList<>();
		final AtomicInteger selects = new AtomicInteger();

		Row add(int id, String priority) {
			Row row = new Row(id, priority);
			rows.add(row);
			return row;
		}

		@Override
		public synchronized List<Data> selectData(String tableName, String columnName, int batchSize, String condition) {
			selects.incrementAndGet();
			return rows.stream().filter(r -> "W".equals(r.status) && (condition == null || condition.contains("'" + r.priority + "'")))
					.limit(batchSize).collect(Collectors.toList());
		}

		@Override
		public synchronized int updateSelectedData(String tableName, String server, List<Data> list) {
			int count = 0;
			for (Data data : list) {
				synchronized (data) {
					Row row = (Row) data;
					if ("W".equals(row.status)) {
						row.status = "S";
						row.server = server;
						count++;
					}
				}
			}
			return count;
		}

		@Override
		public synchronized int updateDataRollback(String tableName, String server) {
			int count = 0;
			for (Row row : rows) {
				if ("S".equals(row.status) && server.equals(row.server)) {
					row.status = "W";
					count++;
				}
			}
			return count;
		}
	}

	/** Marks each row done and records the order; the first `failures` calls fail. */
	static class RecordingProcessor extends Processor {
		final List<Integer> processed = new CopyOnWriteArrayList<>();
		final AtomicInteger failures = new AtomicInteger();

		@Override
		public ProcessTask createProcessorTask(DataQueue<Data> queue, DataQueue<Data> highQueue) {
			return new ProcessTask(queue, highQueue) {
				@Override
				public boolean process(String server, Data data) {
					if (failures.getAndDecrement() > 0) {
						return false;
					}
					synchronized (data) {
						((Row) data).status = "D";
					}
					processed.add(((Row) data).id);
					return true;
				}
			};
		}
	}

	/** The example's fetcher, with priority "A" high. */
	static MessageFetcher fetcher() {
		return new MessageFetcher("f1", List.of("A"));
	}

	/** A fetcher over the repository with one worker, added to the daemon. */
	static RecordingProcessor addFetcher(Daemon daemon, MemoryRepository repository, Fetcher fetcher) {
		RecordingProcessor processor = new RecordingProcessor();
		assertTrue(fetcher.init(daemon, repository, true, 10, 1, true));
		assertTrue(fetcher.setProcessor(processor, 1));
		assertTrue(daemon.addFetcher(fetcher));
		return processor;
	}

	/** Collects one row a run and keeps the times it was handed. */
	static class CountingCollector extends Collector {
		final List<Date> lastTimes = new CopyOnWriteArrayList<>();

		CountingCollector(String id) {
			super(id);
		}

		@Override
		protected int updateCollectingData(Repository repository, String id, int checkHours, Date lastTime) {
			lastTimes.add(lastTime);
			return 1;
		}
	}
}
