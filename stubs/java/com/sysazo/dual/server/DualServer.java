/*
 * Stand-in for com.sysazo.dual.server.DualServer, from the maker's separate dual-server library,
 * which no registry serves. The active daemon's side of a TCP heartbeat: it answers a client's
 * HOST request with its host name and a PING with its active flag.
 */
package com.sysazo.dual.server;

import com.sysazo.dual.Packet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DualServer {

	private static final Logger logger = LoggerFactory.getLogger(DualServer.class);

	private String serverId;
	private boolean active;
	private String hostName;
	private ServerSocket serverSocket;
	private List<Socket> clients = new CopyOnWriteArrayList<>();
	private CountDownLatch stopped = new CountDownLatch(1);

	/**
	 * Binds the port (0: any free port); false when it can't.
	 */
	public boolean initialize(String serverId, int port, boolean active, String hostName) {
		this.serverId = serverId == null ? "" : serverId;
		this.active = active;
		this.hostName = hostName;
		try {
			serverSocket = new ServerSocket(port);
			logger.info("initialize : listening on port " + serverSocket.getLocalPort());
			return true;
		} catch (IOException e) {
			logger.error("initialize : port " + port, e);
			return false;
		}
	}

	public boolean start() {
		if (serverSocket == null || serverSocket.isClosed()) {
			return false;
		}
		Thread thread = new Thread(this::accept, "DualServer");
		thread.setDaemon(true);
		thread.start();
		return true;
	}

	/**
	 * Blocks until stop().
	 */
	public void running() {
		try {
			stopped.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			logger.warn("stop : ", e);
		}
		for (Socket client : clients) {
			try {
				client.close();
			} catch (IOException e) {
				logger.warn("stop : ", e);
			}
		}
		stopped.countDown();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket client = serverSocket.accept();
				clients.add(client);
				Thread thread = new Thread(() -> serve(client), "DualServer-" + client.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				logger.debug("accept : ", e);
			}
		}
	}

	private void serve(Socket client) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				Packet request = Packet.parse(line);
				Packet response;
				if (request == null || !serverId.equals(request.getServerId())) {
					response = new Packet(Packet.Type.ERROR, serverId, "unknown request : " + line);
				} else if (request.getType() == Packet.Type.HOST) {
					response = new Packet(Packet.Type.HOST, serverId, hostName);
				} else if (request.getType() == Packet.Type.PING) {
					response = new Packet(Packet.Type.PING_ACK, serverId, String.valueOf(active));
				} else {
					response = new Packet(Packet.Type.ERROR, serverId, "unexpected packet : " + line);
				}
				out.println(response);
			}
		} catch (IOException e) {
			logger.debug("serve : ", e);
		} finally {
			clients.remove(client);
		}
	}
}
