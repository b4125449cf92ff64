/*
 * Keeps a standby node in touch with the active server through a DualClient and makes this node
 * active when the peer cannot be reached or reports itself inactive. start connects, asks for the
 * peer's host name and installs WatchTask, which the base runs every interval to reconnect if
 * needed and ping. The listener turns ping acknowledgements and closed connections into activator
 * state and records the peer host name. isNeeded gates start and stop, so a node configured as
 * ACTIVE does none of this.
 */
package com.sysazo.d3f.task;

import com.sysazo.d3f.Activator;
import com.sysazo.d3f.base.Task;
import com.sysazo.d3f.base.TaskManager;
import com.sysazo.dual.Packet;
import com.sysazo.dual.client.DualClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;

public class ServerWatcher extends TaskManager {

	private final static Logger	logger = LoggerFactory.getLogger(ServerWatcher.class);	
	private static final String TASK_NAME = ServerWatcher.class.getSimpleName();
	
	public static final String DUAL_TYPE_ACTIVE = "ACTIVE";
	public static final String DUAL_TYPE_STANDBY = "STANDBY";

	private String	dualServerType;
	private int	aliveCheckPort;
	private String activeServerIp;
	private String serverId;
	/**
	 * Created once in the constructor and configured in start through client.init.
	 */
	private DualClient client;
	/**
	 * Set from the HOST response and passed along with every setActive call; null until that
	 * response arrives.
	 */
	private String serverHostName;
	
	/**
	 * Runs each interval: reconnects when disconnected, then pings; a failed connect or ping makes
	 * this node active.
	 */
	class WatchTask implements Task {
		public boolean doIt() {
			if(client.isConnect() == false) {
				try {
					client.connect();
					client.sendHostRequest();
				} catch(InterruptedException ie) {
					logger.debug("doIt", ie);
					logger.info("doIt : client.connect() failed.");	
					getActivator().setActive(true, serverHostName); 
				}
			}
			// The ping is attempted even right after a failed reconnect, so a failure there also
			// reports.
			if(client.sendPing() == false) {
				logger.warn("doIt : sendPing failed.");
				getActivator().setActive(true, serverHostName);
			}
			return true;
		}
	}
	
	private DualClient.Listener listener = new DualClient.Listener() {
		@Override
		public boolean onPingAckReceived(boolean serverActive) {
			logger.debug("onPingAckReceived : active = " + serverActive);
			// This node's state is the opposite of the peer's: an active peer makes it inactive,
			// and vice versa.
			getActivator().setActive(!serverActive, serverHostName);
			return true;
		}
		@Override
		public void onConnectionClosed(Throwable cause) {
			logger.warn("onConnectionClosed", cause);
			// Closes the client and takes over; the next WatchTask run sees it disconnected and
			// reconnects.
			client.close();
			getActivator().setActive(true, serverHostName);
		}
		@Override
		public boolean onResponseReceived(Packet packet) {
			switch(packet.getType()) {
			case HOST:
				serverHostName = packet.getExt();
				break;
			default:
				break;
			}
			return false;
		}
		@Override
		public void onErrorReceived(String msg) {
			logger.error("onErrorReceived : " + msg);
		}			
	};

	public ServerWatcher() {
		super(TASK_NAME);
		this.client = new DualClient();
	}
	
	/**
	 * Rejects an interval below 1 before storing anything; otherwise the seconds are converted to
	 * milliseconds, e.g. 3 becomes 3000.
	 */
	public boolean init(Activator activator, String type, String serverId, int port, int interval, String activeServerIp) {
		if(interval < 1) {
			logger.error("init : Cannot init serverWatcher. interval = " + interval);
			return false;
		}
		dualServerType = type;
		this.serverId = serverId;
		aliveCheckPort = port;
		this.activeServerIp = activeServerIp;
		activeAlways(true);
		setInterval(interval * 1000);
		setActivator(activator);
		return true;
	}
	
	@Override
	public void stop() {
		// When not needed, start never initialised the client, so there is nothing to disconnect.
		if(isNeeded() == false )
			return;
		client.disconnect();
		super.stop();
	}
	
	@Override
	public boolean start() {
		// A node configured as ACTIVE reports success without connecting or starting the task.
		if(isNeeded() == false)
			return true;
		// The client must be initialised before connect; if the first connect fails the node
		// becomes active, but WatchTask is still installed so it keeps trying to reach the peer.
		client.init(serverId, activeServerIp, aliveCheckPort, listener);
        try {
			client.connect();
			client.sendHostRequest();
		} catch(InterruptedException ie) {
			logger.debug("start", ie);
			logger.info("start : client.connect() failed.");
			getActivator().setActive(true, serverHostName);
		}
		setTask(new WatchTask());
		return super.start();
	}
	
	/*
	 * Methods
	 */

	@Override
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		super.setTaskExecutor(taskExecutor);
	}
	
	public boolean isNeeded() {
		// True for any type other than "ACTIVE" in any letter case, including a null type.
		return DUAL_TYPE_ACTIVE.equalsIgnoreCase(dualServerType) == false;
	}
}
