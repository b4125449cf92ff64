/*
 * Checks the time a collector hands to updateCollectingData. With no saved file it is today at
 * 00:00. After runs, a new collector reads it back from collector-<id>.dat under configPath. An
 * unreadable file falls back to today at 00:00. It also checks that the collected count adds up
 * what each run returns.
 */
package com.sysazo.d3f;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysazo.d3f.DaemonFixture.CountingCollector;
import com.sysazo.d3f.DaemonFixture.MemoryRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectorTest {

	@TempDir
	Path dir;

	@Test
	void countsWhatItCollectsAndKeepsItsLastRunTimeInItsFile() throws Exception {
		System.setProperty("configPath", dir.toString());
		// Today's date as yyyyMMdd followed by 000000, the same form time() prints.
		String today = LocalDate.now().toString().replace("-", "") + "000000";
		CountingCollector first = start();
		first.getTask().doIt();
		first.getTask().doIt();
		// CountingCollector returns 1 per run, so two runs give 2.
		assertEquals("2", first.getStatusData().get("collected"));
		assertEquals(today, time(first.lastTimes.get(0)), "no file: today 00:00");

		String saved = Files.readString(dir.resolve("collector-c1.dat"));
		CountingCollector again = start();
		again.getTask().doIt();
		// The file's text equals the formatted first time the new collector receives, so the file
		// stores the time as yyyyMMddHHmmss.
		assertEquals(saved, time(again.lastTimes.get(0)));

		Files.writeString(dir.resolve("collector-c1.dat"), "\nnot a time\n");
		CountingCollector unreadable = start();
		unreadable.getTask().doIt();
		assertEquals(today, time(unreadable.lastTimes.get(0)));
	}

	private static String time(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}

	private static CountingCollector start() {
		CountingCollector collector = new CountingCollector("c1");
		// Interval and checkHours are both 1; the test calls doIt itself instead of waiting on the
		// interval.
		assertTrue(collector.init(new Activator(), new MemoryRepository(), 1, 1));
		return collector;
	}
}
