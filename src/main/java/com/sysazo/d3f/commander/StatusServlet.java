/*
 * Serves status for every task: it gathers the getStatusData map of each fetcher and then each
 * collector, and writes them either as JSON with a SUCCESS code and a DATA list, or as indented
 * plain text. It replaces the inherited doGet, so no name parameter is read and no command runs.
 * makeTextResult builds the text form by choosing a layout from each map's type tag, "F" for
 * fetchers and "C" for collectors.
 */
package com.sysazo.d3f.commander;

import com.sysazo.d3f.base.TaskManager;
import com.sysazo.d3f.collector.Collector;
import com.sysazo.d3f.fetcher.Fetcher;
import com.sysazo.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusServlet extends CommandServlet {

	private static final long serialVersionUID = 1L;

	public StatusServlet(Commander commander) {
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

		List<Fetcher> fetchers = commander.getFetchers();
		// The order is every fetcher first, then every collector, and the text and JSON output
		// follow it.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (fetchers != null && !fetchers.isEmpty()) {
			for (Fetcher f : fetchers) {
				list.add(f.getStatusData());
			}
		}
		List<Collector> collectors = commander.getCollectors();
		if (collectors != null && !collectors.isEmpty()) {
			for (Collector c : collectors) {
				list.add(c.getStatusData());
			}
		}

		makeResult(resp, list, type);
	}

	/**
	 * A private overload that takes the data list; the inherited makeResult takes a CommandResult.
	 */
	private void makeResult(HttpServletResponse resp, List<Map<String, Object>> list, Type type) {
		resp.setStatus(HttpServletResponse.SC_OK);
		switch (type) {
		case JSON: {
			resp.setContentType("application/json");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("RESULT_CODE", CommandResult.SUCCESS.toString());
			map.put("RESULT_MSG", CommandResult.SUCCESS.getDesc());
			// ObjectMapper writes the nested maps and lists as JSON objects and arrays.
			map.put("DATA", list);
			try {
				resp.getWriter().println(new ObjectMapper().writeValueAsString(map));
			} catch (IOException e) {
				logger.error("makeResult : type = " + type.toString(), e);
			}
		}
			break;
		case TEXT:
			String str = makeTextResult(list);
			resp.setContentType("text/plain");
			try {
				resp.getWriter().println(str);
			} catch (IOException e) {
				logger.error("makeResult : type = " + type.toString(), e);
			}
			break;
		}
	}

	public String makeTextResult(List<Map<String, Object>> list) {
		String str = "";
		for (Map<String, Object> map : list) {
			// Maps whose type tag is neither "F" nor "C" add nothing to the text.
			if ("F".equals(map.get(Fetcher.ATTR_TYPE))) {
				str += "Name : " + map.get(Fetcher.ATTR_NAME) + "\n";
				str += "Status : " + map.get(Fetcher.ATTR_STATUS) + "\n";

				// The queue list must be present for a fetcher map, since it is iterated without a
				// null check, unlike the process list below.
				List<Map<String, Object>> qList = (List<Map<String, Object>>) map.get(Fetcher.ATTR_Q_LIST);
				for (Map<String, Object> q : qList) {
					str += "\tQueue name : " + q.get(Fetcher.ATTR_NAME) + "\n";
					str += "\t\tTotal : " + q.get(Fetcher.ATTR_TOTAL) + "\n";
					str += "\t\tCurrent count : " + q.get(Fetcher.ATTR_CURRENT) + "\n";
					str += "\t\tTPS : " + q.get(Fetcher.ATTR_TPS) + "\n";
					str += "\t\tMax TPS : " + q.get(Fetcher.ATTR_MAX_TPS) + "\n";
				}
				str += "\n";

				List<Map<String, Object>> pList = (List<Map<String, Object>>) map.get(Fetcher.ATTR_P_LIST);
				long total = 0;
				if (pList != null && !pList.isEmpty()) {
					for (Map<String, Object> p : pList) {
						str += "\tProcess name : " + p.get(Fetcher.ATTR_NAME) + "\n";
						// The From Q0 line is printed only when the value is a non-empty String.
						String count = (String) p.get(Fetcher.ATTR_FROM_Q0);
						if (!Utils.isEmpty(count)) {
							str += "\t\tFrom Q0 : " + count + "\n";
						}
						str += "\t\tFrom Q1 : " + p.get(Fetcher.ATTR_FROM_Q1) + "\n";
						str += "\t\tProcessed count : " + p.get(Fetcher.ATTR_PROCESSED) + "\n";
						// Each Processed value must be a numeric String, or Long.valueOf throws;
						// for example, "3" and "5" give a Sent Total of 8.
						total += Long.valueOf((String) p.get(Fetcher.ATTR_PROCESSED));
					}
					// Printed only when the fetcher has at least one process entry.
					str += "\tSent Total : " + total + "\n";
				}
				str += "\n";
			} else if ("C".equals(map.get(Collector.ATTR_TYPE))) {
				str += "Name : " + map.get(Collector.ATTR_NAME) + "\n";
				str += "Status : " + map.get(Collector.ATTR_STATUS) + "\n";
				// Collector.getStatusData supplies the count already turned into a string.
				str += "\tCollected : " + map.get(Collector.ATTR_COLLECTED) + "\n";
				str += "\n";
			}
		}
		return str;
	}

}
