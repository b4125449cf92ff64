/*
 * Stand-in for com.sysazo.dual.Packet, from the maker's separate dual-server library, which no
 * registry serves. One packet is one line on the socket: type, server id and ext, split by tabs.
 */
package com.sysazo.dual;

public class Packet {

	public enum Type {
		HOST, PING, PING_ACK, ERROR
	}

	private Type type;
	private String serverId;
	private String ext;

	public Packet(Type type, String serverId, String ext) {
		this.type = type;
		this.serverId = serverId == null ? "" : serverId;
		this.ext = ext == null ? "" : ext;
	}

	/**
	 * Reads a line written by toString(); null when it is not a packet.
	 */
	public static Packet parse(String line) {
		String[] parts = line.split("\t", 3);
		try {
			return new Packet(Type.valueOf(parts[0]), parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public Type getType() {
		return type;
	}

	public String getServerId() {
		return serverId;
	}

	public String getExt() {
		return ext;
	}

	@Override
	public String toString() {
		return type + "\t" + serverId + "\t" + ext;
	}
}
