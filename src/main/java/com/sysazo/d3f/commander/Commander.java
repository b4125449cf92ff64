/*
 * A thread that hosts an embedded Jetty server serving pause, resume and shutdown servlets under
 * the context path "/". initialize must be called before start() and before addServlet or
 * addDefaultStatusServlet, because it creates the server and the context. run starts Jetty and
 * blocks in join until terminate stops it. It also holds the fetcher and collector lists and the
 * Daemon, which the servlets reach through getters.
 */
package com.sysazo.d3f.commander;

import com.sysazo.d3f.Daemon;
import com.sysazo.d3f.collector.Collector;
import com.sysazo.d3f.fetcher.Fetcher;

import java.util.List;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commander extends Thread {

	private final static Logger logger = LoggerFactory.getLogger(Commander.class);
	private static final String TASK_NAME = Commander.class.getSimpleName();

	private Server server;
	private ServletContextHandler context;
	private List<Fetcher> fetchers;
	private List<Collector> collectors;
	private Daemon daemon;

	public Commander() {
		// Names the thread "Commander".
		super(TASK_NAME);
	}

	@Override
	public void run() {
		try {
			// Any exception from start or join is logged, and then the thread ends.
			server.start();
			server.join();
		} catch (Exception e) {
			logger.error("run : ", e);
		}
	}

	public void initialize(Daemon daemon, int port) {
		this.daemon = daemon;

		server = new Server(port);
		// The SESSIONS option enables HTTP session support on this context.
		context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(getContextPath());
		server.setHandler(context);

		context.addServlet(new ServletHolder(new PauseServlet(this)), "/pause");
		context.addServlet(new ServletHolder(new ResumeServlet(this)), "/resume");
		context.addServlet(new ServletHolder(new ShutdownServlet(this)), "/shutdown");
	}

	public void terminate() {
		try {
			server.stop();
		} catch (Exception e) {
			logger.error("terminate : ", e);
		}
	}

	/**
	 * The lists are stored as given, not copied, so the servlets see their contents at the time of
	 * each request.
	 */
	public void setComponentList(List<Fetcher> fetchers, List<Collector> collectors) {
		this.fetchers = fetchers;
		this.collectors = collectors;
	}

	public List<Fetcher> getFetchers() {
		return fetchers;
	}

	public List<Collector> getCollectors() {
		return collectors;
	}

	public Daemon getDaemon() {
		return daemon;
	}

	public String getContextPath() {
		return "/";
	}

	public void addServlet(HttpServlet servlet, String uri) {
		context.addServlet(new ServletHolder(servlet), uri);
	}

	/**
	 * Mounts the status servlet at the caller's uri, while the three command servlets use fixed
	 * paths.
	 */
	public void addDefaultStatusServlet(String uri) {
		context.addServlet(new ServletHolder(new StatusServlet(this)), uri);
	}
}
