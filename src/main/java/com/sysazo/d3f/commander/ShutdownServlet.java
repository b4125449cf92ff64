/*
 * Handles /shutdown: it rejects clients that are not on loopback with 403, pauses every fetcher,
 * waits up to about five seconds for all fetcher counts to reach zero, then stops the daemon and
 * replies SUCCESS. It replaces the inherited doGet, so no name parameter is read.
 */
package com.sysazo.d3f.commander;

import com.sysazo.d3f.base.TaskManager;
import com.sysazo.d3f.fetcher.Fetcher;
import com.sysazo.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShutdownServlet extends CommandServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Maximum number of one-second checks of the fetcher counts.
	 */
	private static final int SHUTDOWN_WAIT = 5;

	public ShutdownServlet(Commander commander) {
		super(commander);
	}

	@Override
	protected boolean command(TaskManager tm) {
		return true;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String strType = req.getParameter("type");
		Type type = Type.TEXT;
		if (!Utils.isEmpty(strType)) {
			Type t = Arrays.stream(Type.values()).filter(v -> v.name().equalsIgnoreCase(strType)).findFirst().orElse(null);
			if (t != null) {
				type = t;
			}
		}
		// Only a client on this machine may shut the daemon down.
		if (!InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress()) {
			// Returns before any task is touched.
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		CommandResult cr = CommandResult.SUCCESS;
		List<Fetcher> fetchers = commander.getFetchers();
		if (fetchers != null && !fetchers.isEmpty()) {
			for (Fetcher f : fetchers) {
				// The pause result is ignored; fetchers that are not STARTED or RUNNING keep their
				// current state.
				f.pause();
			}
		}

		/*
		 * Wait up to SHUTDOWN_WAIT seconds until every fetcher count is zero
		 */
		for (int retry = 0; retry < SHUTDOWN_WAIT; retry++) {
			// A null fetcher list counts as empty, so the wait ends at once.
			boolean empty = true;
			if (fetchers != null) {
				for (Fetcher f : fetchers) {
					if (f.getCount() != 0) {
						empty = false;
						break;
					}
				}
			}
			if(empty) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		// The daemon is stopped even if some counts are still above zero when the wait runs out.
		commander.getDaemon().stop();

		// The reply is written only after stop() returns.
		makeResult(resp, cr, type);
	}

}
