/*
 * A blocking deque that counts the items added through add(Collection) and, once useTpsInfo has
 * been called, recomputes a throughput rate every second on a background thread. The rate is
 * derived from how many items left the queue between two runs: the previous size plus the items
 * added, minus the current size. Callers can read and reset the running total and the peak rate.
 */
package com.sysazo.d3f.fetcher;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DataQueue<E> extends LinkedBlockingDeque<E> {

	private static final long serialVersionUID = 1L;

	private ScheduledExecutorService service;

	private int lastQueueSize;
	private AtomicInteger inputCount = new AtomicInteger();
	private int tps;
	private int maxTps;
	private long time;
	private AtomicLong total = new AtomicLong();

	private Runnable calcTps = new Runnable() {
		@SuppressWarnings("synthetic-access")
		@Override
		public void run() {
			int currentSize = size();
			// getAndSet(0) makes sure each added item is counted in exactly one interval.
			int input = inputCount.getAndSet(0);

			long now = new Date().getTime();

			// items taken out of the queue since the last run
			long processed = lastQueueSize + input - currentSize;

			// Example: lastQueueSize 50, 30 added, 20 left now, 1000 ms elapsed gives processed 60
			// and tps 60.
			tps = Math.round(processed * 1000L / (now - time));

			if (tps > maxTps) {
				maxTps = tps;
			}
			time = now;
			lastQueueSize = currentSize;
		}
	};

	public void useTpsInfo() {
		// A daemon thread, so that it does not keep the JVM alive.
		service = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		time = new Date().getTime();
		// The first run comes 3 seconds after time was set, so the first rate averages over about
		// 3 seconds.
		service.scheduleAtFixedRate(calcTps, 3, 1, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	public boolean add(Collection<? extends E> c) {
		// Only items added through this method enter inputCount and total; items enqueued any
		// other way are not counted.
		boolean added = addAll(c);
		if (added) {
			inputCount.addAndGet(c.size());
			total.addAndGet(c.size());
		}
		return added;
	}

	public int getTps() {
		return tps;
	}

	public int getMaxTps() {
		return maxTps;
	}

	public long getTotal() {
		return total.get();
	}

	/**
	 * Returns the peak from before the reset.
	 */
	public int initMaxTps() {
		int temp = maxTps;
		maxTps = 0;
		return temp;
	}

	public long initTotal() {
		return total.getAndSet(0);
	}
}
