/*
 * Mapped to /resume; resumes the named task, and a refusal gives ERR_STATUS.
 */
package com.sysazo.d3f.commander;

import com.sysazo.d3f.base.TaskManager;

public class ResumeServlet extends CommandServlet {

	private static final long serialVersionUID = 1L;

	public ResumeServlet(Commander commander) {
		super(commander);
	}

	@Override
	protected boolean command(TaskManager tm) {
		return tm.resume();
	}
}
