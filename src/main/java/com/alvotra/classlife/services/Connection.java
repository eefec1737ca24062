/*
 * Callback contract for connection loss, connection and starting reconnection.
 */
package com.alvotra.classlife.services;

public interface Connection {
	public final boolean accessBreakSocket=false;
	void onDisconnect(boolean disconnected);
	void onConnect(boolean reconnect);
	void startReconnection();
}
