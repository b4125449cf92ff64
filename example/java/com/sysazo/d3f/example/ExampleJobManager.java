/*
 * Registers two jobs when the scheduler initializes this manager: one on a cron trigger that
 * resets the fetcher's statistics, and one at a fixed rate that logs the message counts per
 * status.
 */
package com.sysazo.d3f.example;

import com.sysazo.d3f.fetcher.Fetcher;
import com.sysazo.d3f.job.ScheduledJobManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Resets the fetcher's statistics at midnight and logs the messages by status every 20 s. */
public class ExampleJobManager extends ScheduledJobManager {

	private static final Logger logger = LoggerFactory.getLogger(ExampleJobManager.class);

	private Fetcher fetcher;
	private MessageRepository repository;

	public ExampleJobManager(Fetcher fetcher, MessageRepository repository) {
		this.fetcher = fetcher;
		this.repository = repository;
	}

	@Override
	public void initialize() {
		// A six-field expression, seconds first, so it fires at 00:00:00 each day.
		addJobWithCronExpr(fetcher::initStatData, "0 0 0 * * *");
		// countByStatus yields strings such as D=5 and W=2, so the log line reads "messages by
		// status : [D=5, W=2]".
		addJobAtFixedRate(() -> logger.info("messages by status : " + repository.countByStatus()), 20_000, 20_000);
	}
}
