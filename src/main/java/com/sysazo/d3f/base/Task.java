/*
 * One repeatable unit of work; TaskLoop stops when doIt returns false.
 */
package com.sysazo.d3f.base;

public interface Task {
	public boolean doIt();
}
