package com.sysazo.d3f.example;

import com.sysazo.d3f.collector.Collector;
import com.sysazo.d3f.repository.Repository;

import java.util.Date;

/** Collects the messages done since the last run, looking back checkHours at the most. */
public class MessageCollector extends Collector {

	public MessageCollector(String id) {
		super(id);
	}

	@Override
	protected int updateCollectingData(Repository repository, String id, int checkHours, Date lastTime) {
		Date earliest = new Date(System.currentTimeMillis() - checkHours * 3600_000L);
		return ((MessageRepository) repository).updateCollected(lastTime.after(earliest) ? lastTime : earliest);
	}
}
