/*
 * Adapts the generic Fetcher hooks to MessageRepository. Each hook passes null for the table,
 * because the repository has one table, and passes the server name as the repository's where. The
 * list given at construction is what getHighPriorityList returns.
 */
package com.sysazo.d3f.example;

import com.sysazo.d3f.common.Data;
import com.sysazo.d3f.fetcher.Fetcher;
import com.sysazo.d3f.repository.Repository;

import java.util.List;

/** Fetches the messages that wait; the listed priorities first. */
public class MessageFetcher extends Fetcher {

	private List<String> highPriorities;

	public MessageFetcher(String id, List<String> highPriorities) {
		super(id);
		this.highPriorities = highPriorities;
	}

	@Override
	protected List<Data> selectData(Repository repository, String fetcherName, String serverName, int maxItems, String highPriorities) throws Exception {
		// Here highPriorities is the string the Fetcher passes in, not the field.
		// MessageRepository puts it inside IN (...), and null selects waiting rows of every
		// priority.
		return repository.selectData(null, null, maxItems, highPriorities);
	}

	@Override
	protected void updateSelectedData(Repository repository, String fetcherName, String serverName, List<Data> list) {
		// Rows are marked with serverName, so updateDataRollback with the same name can return
		// them to waiting.
		repository.updateSelectedData(null, serverName, list);
	}

	@Override
	protected void updateDataRollback(Repository repository, String fetcherName, String serverName) throws Exception {
		repository.updateDataRollback(null, serverName);
	}

	@Override
	protected List<String> getHighPriorityList() {
		return highPriorities;
	}
}
