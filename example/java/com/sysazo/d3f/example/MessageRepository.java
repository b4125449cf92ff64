package com.sysazo.d3f.example;

import com.sysazo.d3f.common.Data;
import com.sysazo.d3f.repository.Repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The messages table. There is one table, so the table arguments are not used; `where` is the
 * server that selected the rows.
 */
public class MessageRepository implements Repository {

	public static class Message implements Data {
		final long id;
		final String priority;
		final String body;

		Message(long id, String priority, String body) {
			this.id = id;
			this.priority = priority;
			this.body = body;
		}

		@Override
		public String toString() {
			return "message " + id + " (" + priority + ") " + body;
		}
	}

	private JdbcTemplate jdbc;

	public MessageRepository(DataSource dataSource) {
		this.jdbc = new JdbcTemplate(dataSource);
	}

	/** Waiting rows; with a condition, the quoted list of high priorities, only those. */
	@Override
	public List<Data> selectData(String tableName, String columnName, int batchSize, String condition) {
		String sql = "SELECT id, priority, body FROM messages WHERE status = 'W'"
				+ (condition == null ? "" : " AND priority IN (" + condition + ")") + " ORDER BY id LIMIT ?";
		return new ArrayList<>(jdbc.query(sql, (rs, i) -> new Message(rs.getLong(1), rs.getString(2), rs.getString(3)), batchSize));
	}

	/** A worker may have finished a row already, so only waiting rows are marked. */
	@Override
	public int updateSelectedData(String tableName, String where, List<Data> list) {
		int count = 0;
		for (Data data : list) {
			count += jdbc.update("UPDATE messages SET status = 'S', server = ? WHERE id = ? AND status = 'W'", where, ((Message) data).id);
		}
		return count;
	}

	@Override
	public int updateDataRollback(String tableName, String where) {
		return jdbc.update("UPDATE messages SET status = 'W', server = NULL WHERE status = 'S' AND server = ?", where);
	}

	public int updateDone(Message message) {
		return jdbc.update("UPDATE messages SET status = 'D', done = CURRENT_TIMESTAMP WHERE id = ?", message.id);
	}

	/** Marks the rows done since `since` as collected. */
	public int updateCollected(Date since) {
		return jdbc.update("UPDATE messages SET collected = CURRENT_TIMESTAMP WHERE status = 'D' AND collected IS NULL AND done >= ?", since);
	}

	public List<String> countByStatus() {
		return jdbc.queryForList("SELECT status || '=' || COUNT(*) FROM messages GROUP BY status ORDER BY status", String.class);
	}
}
