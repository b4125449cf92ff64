/*
 * Stand-in for com.sysazo.dual.client.DualClient, from the maker's separate dual-server library,
 * which no registry serves. The standby's side of the TCP heartbeat with a DualServer: what the
 * server sends reaches the Listener from a reader thread.
 */
package com.sysazo.dual.client;

import com.sysazo.dual.Packet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DualClient {

	private static final int CONNECT_TIMEOUT = 3000;

	public interface Listener {
		boolean onPingAckReceived(boolean active);

		void onConnectionClosed(Throwable cause);

		boolean onResponseReceived(Packet packet);

		void onErrorReceived(String msg);
	}

	private String serverId;
	private String host;
	private int port;
	private Listener listener;
	private volatile Socket socket;
	private PrintWriter out;

	public void init(String serverId, String host, int port, Listener listener) {
		this.serverId = serverId;
		this.host = host;
		this.port = port;
		this.listener = listener;
	}

	/**
	 * A connect that fails is thrown as an InterruptedException, the failure this API declares.
	 */
	public synchronized void connect() throws InterruptedException {
		close();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new InterruptedException("connect to " + host + ":" + port + " failed : " + e.getMessage());
		}
		socket = s;
		Thread reader = new Thread(() -> read(s), "DualClient-" + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	public boolean isConnect() {
		return socket != null;
	}

	public boolean sendHostRequest() {
		return send(Packet.Type.HOST);
	}

	public boolean sendPing() {
		return send(Packet.Type.PING);
	}

	/**
	 * Closes the connection without telling the listener.
	 */
	public synchronized void close() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public void disconnect() {
		close();
	}

	private synchronized boolean send(Packet.Type type) {
		if (socket == null) {
			return false;
		}
		out.println(new Packet(type, serverId, null));
		return !out.checkError();
	}

	private void read(Socket s) {
		Throwable cause = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				Packet packet = Packet.parse(line);
				if (packet == null) {
					continue;
				}
				switch (packet.getType()) {
				case PING_ACK:
					listener.onPingAckReceived(Boolean.parseBoolean(packet.getExt()));
					break;
				case ERROR:
					listener.onErrorReceived(packet.getExt());
					break;
				default:
					listener.onResponseReceived(packet);
					break;
				}
			}
		} catch (IOException e) {
			cause = e;
		}
		// Only a connection that is still ours was lost; one closed by close() is not reported.
		if (socket == s) {
			listener.onConnectionClosed(cause == null ? new IOException("connection closed by server") : cause);
		}
	}
}
