package com.alvotra.classlife.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.util.HLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * The connection of the realtime channel: a TCP socket carrying one JSON object a line,
 * {"event":NAME,"data":PAYLOAD}, both ways. It signs in with the user's token, hands what arrives
 * to the SocketManager, and reconnects after a drop until it is closed. Lines sent while it is
 * not connected wait for the connection.
 */
public class SocketThread extends Thread {
	private static final String TAG = SocketThread.class.getSimpleName();
	private static final String PREFS = "com.alvotra.classlife.socket";
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final long MAX_BACKOFF_MS = 10000;

	/** The group chats joined, joined again after every sign-in. */
	public static Set<String> joinedGroups = Collections.synchronizedSet(loadJoinedGroups());

	private final String host;
	private final int port;
	private final String token;
	private final SocketManager manager;
	private final LinkedList<String> outbox = new LinkedList<String>();
	private volatile boolean closed = false;
	private volatile boolean authed = false;
	private Socket socket;
	private Writer writer;

	SocketThread(String host, int port, String token, SocketManager manager) {
		super("SocketThread");
		this.host = host;
		this.port = port;
		this.token = token;
		this.manager = manager;
		setDaemon(true);
	}

	private static HashSet<String> loadJoinedGroups() {
		HashSet<String> groups = new HashSet<String>();
		if (ClassmateApplication.mContext != null) {
			groups.addAll(ClassmateApplication.mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
					.getStringSet("joinedGroups", new HashSet<String>()));
		}
		return groups;
	}

	public static void saveJoinedGroups() {
		if (ClassmateApplication.mContext == null) {
			return;
		}
		HashSet<String> copy;
		synchronized (joinedGroups) {
			copy = new HashSet<String>(joinedGroups);
		}
		SharedPreferences.Editor editor = ClassmateApplication.mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putStringSet("joinedGroups", copy).apply();
	}

	String getToken() {
		return token;
	}

	boolean isAuthed() {
		return authed && !closed;
	}

	boolean isClosed() {
		return closed;
	}

	/** Queues one event for the server; data is a JSON text, plain text or null. */
	void send(String event, String data) {
		JSONObject line = new JSONObject();
		try {
			line.put("event", event);
			line.put("data", toJsonValue(data));
		} catch (JSONException e) {
			return;
		}
		synchronized (outbox) {
			outbox.add(line.toString());
		}
		flush();
	}

	/** JSON text becomes the value it spells; other text stays a string. */
	static Object toJsonValue(String data) {
		if (data == null) {
			return JSONObject.NULL;
		}
		String t = data.trim();
		if (t.startsWith("{") || t.startsWith("[")) {
			try {
				return new JSONTokener(t).nextValue();
			} catch (JSONException e) {
				return data;
			}
		}
		return data;
	}

	private void flush() {
		synchronized (outbox) {
			if (writer == null) {
				return;
			}
			try {
				while (!outbox.isEmpty()) {
					writer.write(outbox.peek());
					writer.write('\n');
					outbox.poll();
				}
				writer.flush();
			} catch (IOException e) {
				HLog.w(TAG, "send failed: " + e.getMessage());
				dropConnection();
			}
		}
	}

	private void dropConnection() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
		}
	}

	/** Ends the connection for good. */
	void close() {
		closed = true;
		authed = false;
		dropConnection();
		interrupt();
	}

	@Override
	public void run() {
		long backoff = 1000;
		boolean reconnect = false;
		while (!closed) {
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				synchronized (outbox) {
					socket = s;
					writer = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
					// The sign-in goes before anything queued.
					outbox.addFirst(new JSONObject().put("event", "set_user_id").put("data", token).toString());
				}
				flush();
				backoff = 1000;
				String line;
				while (!closed && (line = reader.readLine()) != null) {
					JSONObject obj;
					try {
						obj = new JSONObject(line);
					} catch (JSONException e) {
						HLog.w(TAG, "unreadable line: " + line);
						continue;
					}
					String event = obj.optString("event", "");
					Object data = obj.opt("data");
					String dataStr = data == null || data == JSONObject.NULL ? null : data.toString();
					if (event.equals("auth")) {
						authed = true;
						rejoinGroups();
						manager.onConnected(reconnect);
					} else if (event.equals("socket_handshake_error")) {
						HLog.e(TAG, "the server refused the token");
						closed = true;
					}
					trackGroups(event, data);
					manager.onEvent(event, dataStr);
				}
			} catch (IOException | JSONException e) {
				HLog.w(TAG, "connection lost: " + e.getMessage());
			} finally {
				synchronized (outbox) {
					writer = null;
				}
				dropConnection();
				if (authed) {
					manager.onDisconnected();
				}
				authed = false;
			}
			if (closed) {
				break;
			}
			reconnect = true;
			manager.onReconnecting();
			try {
				Thread.sleep(backoff);
			} catch (InterruptedException e) {
				break;
			}
			backoff = Math.min(MAX_BACKOFF_MS, backoff * 2);
		}
	}

	private void rejoinGroups() {
		synchronized (joinedGroups) {
			for (String group : joinedGroups) {
				try {
					send("CHAT:joinGroup", new JSONObject().put("group_id", group).toString());
				} catch (JSONException ignored) {
				}
			}
		}
	}

	/** Keeps joinedGroups in step with the group chats the server confirms joined or left. */
	private void trackGroups(String event, Object data) {
		if (!(data instanceof JSONObject) || ((JSONObject) data).optInt("success", 0) != 1) {
			return;
		}
		String group = ((JSONObject) data).optString("group_id", null);
		if (group == null) {
			JSONObject created = ((JSONObject) data).optJSONObject("group");
			group = created != null ? created.optString("id", null) : null;
		}
		if (group == null) {
			return;
		}
		if (event.equals("CHAT:joinGroup") || event.equals("CHAT:createGroup")) {
			joinedGroups.add(group);
			saveJoinedGroups();
		} else if (event.equals("CHAT:leaveGroup")) {
			joinedGroups.remove(group);
			saveJoinedGroups();
		}
	}
}
