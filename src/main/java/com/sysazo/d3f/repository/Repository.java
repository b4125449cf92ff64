/*
 * Declares data access: selectData reads up to batchSize rows as Data from a table column under a
 * condition, and the two update methods act on rows matched by a where clause and return a count.
 */
package com.sysazo.d3f.repository;

import com.sysazo.d3f.common.Data;

import java.util.List;

public interface Repository {
		
	List<Data> selectData(
			String tableName, String columnName, int batchSize, String condition) throws Exception;

	int updateSelectedData(String tableName, String where, List<Data> list);
	
	int updateDataRollback(String tableName, String where) throws Exception;
		
}
