/*
 * Base servlet for GET commands aimed at one named task. doGet reads the name and type parameters,
 * looks for the name first among the commander's fetchers and then among its collectors, and calls
 * the subclass's command() on the first match. The outcome becomes a CommandResult that makeResult
 * writes as plain text or JSON. A type value it does not recognise falls back to TEXT.
 */
package com.sysazo.d3f.commander;

import com.sysazo.d3f.base.TaskManager;
import com.sysazo.d3f.collector.Collector;
import com.sysazo.d3f.fetcher.Fetcher;
import com.sysazo.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommandServlet extends HttpServlet {

	protected final static Logger logger = LoggerFactory.getLogger(CommandServlet.class);

	private static final long serialVersionUID = 1L;

	protected Commander commander;

	protected enum Type {
		TEXT, JSON
	}

	public CommandServlet(Commander commander) {
		this.commander = commander;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String name = req.getParameter("name");
		String strType = req.getParameter("type");
		Type type = Type.TEXT;
		if (!Utils.isEmpty(strType)) {
			// The match ignores case, so "json" or "Json" select JSON, and any other value leaves
			// TEXT.
			Type t = Arrays.stream(Type.values()).filter(v -> v.name().equalsIgnoreCase(strType)).findFirst().orElse(null);
			if (t != null) {
				type = t;
			}
		}
		CommandResult cr = CommandResult.SUCCESS;
		if (Utils.isEmpty(name)) {
			cr = CommandResult.ERR_NAME;
		} else {
			boolean found = false;
			{
				// Fetchers are searched first, so when a fetcher and a collector share a name,
				// only the fetcher gets the command.
				List<Fetcher> fetchers = commander.getFetchers();
				if (fetchers != null && !fetchers.isEmpty()) {
					for (Fetcher f : fetchers) {
						if (f.getName().equals(name)) {
							// A refusal still counts as found, so the reply is ERR_STATUS and not
							// ERR_NOT_FOUND.
							if (!command(f)) {
								cr = CommandResult.ERR_STATUS;
							}
							found = true;
							break;
						}
					}
				}
			}
			List<Collector> collectors = commander.getCollectors();
			if (!found) {
				if (collectors != null && !collectors.isEmpty()) {
					for (Collector c : collectors) {
						if (c.getName().equals(name)) {
							if (!command(c)) {
								cr = CommandResult.ERR_STATUS;
							}
							found = true;
							break;
						}
					}
				}
			}
			// Also reached when both lists are null or empty.
			if (!found) {
				cr = CommandResult.ERR_NOT_FOUND;
			}
		}

		makeResult(resp, cr, type);
	}

	protected abstract boolean command(TaskManager tm);

	protected void makeResult(HttpServletResponse resp, CommandResult result, Type type) {
		// The HTTP status is always 200, even for errors; the outcome is carried only in the body.
		resp.setStatus(HttpServletResponse.SC_OK);
		switch (type) {
		case JSON: {
			resp.setContentType("application/json");
			Map<String, String> map = new HashMap<String, String>();
			// RESULT_CODE holds the CommandResult's toString output, which is built from its
			// numeric code.
			map.put("RESULT_CODE", result.toString());
			map.put("RESULT_MSG", result.getDesc());
			try {
				resp.getWriter().println(new ObjectMapper().writeValueAsString(map));
			} catch (IOException e) {
				logger.error("makeResult : type = " + type.toString(), e);
			}
		}
			break;
		case TEXT:
			resp.setContentType("text/plain");
			try {
				resp.getWriter().println("RESULT_CODE : " + result.toString());
				resp.getWriter().println("RESULT_MSG : " + result.getDesc());
			} catch (IOException e) {
				logger.error("makeResult : type = " + type.toString(), e);
			}
			break;
		}
	}

}
