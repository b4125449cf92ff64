/*
 * Supplies the task each worker runs: it marks the message done in the repository and returns
 * true, or it logs the error and returns false.
 */
package com.sysazo.d3f.example;

import com.sysazo.d3f.common.Data;
import com.sysazo.d3f.example.MessageRepository.Message;
import com.sysazo.d3f.fetcher.DataQueue;
import com.sysazo.d3f.processor.ProcessTask;
import com.sysazo.d3f.processor.Processor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Each worker finishes a message: marks its row done and logs it. */
public class MessageProcessor extends Processor {

	private static final Logger logger = LoggerFactory.getLogger(MessageProcessor.class);

	private MessageRepository repository;

	public MessageProcessor(MessageRepository repository) {
		this.repository = repository;
	}

	@Override
	public ProcessTask createProcessorTask(DataQueue<Data> queue, DataQueue<Data> highQueue) {
		return new ProcessTask(queue, highQueue) {
			@Override
			public boolean process(String server, Data data) {
				try {
					// The cast holds for data that came from MessageRepository.selectData; any
					// other Data type throws ClassCastException, and the catch turns that into
					// false.
					repository.updateDone((Message) data);
					logger.info("process : " + server + " : done " + data);
					return true;
				} catch (Exception e) {
					logger.error("process : " + data, e);
					// false reports a failed attempt; FetcherTest shows a failed item is processed
					// again.
					return false;
				}
			}
		};
	}
}
