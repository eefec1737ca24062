package com.alvotra.classlife.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.Constants;
import com.alvotra.classlife.utils.JsonUtils;

import org.json.JSONObject;

/**
 * The app's end of the realtime channel. Screens talk to it through the Messenger that
 * checkSocket returns: msg.what is an Events ordinal and the Bundle's "args" holds a String or a
 * BaseEvent. It turns those into events on the wire, and hands every event that arrives to the
 * screen registered last (msg_register_client), in the same form.
 */
public class SocketManager {
	private static final String TAG = SocketManager.class.getSimpleName();
	/** How long a channel left open for a group chat's camera or gallery stays open. */
	private static final long STOP_SOCKET_DELAY_MS = 60000;

	private static SocketManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			fromScreen(msg);
			return true;
		}
	});
	private final Messenger messenger = new Messenger(handler);
	private final Runnable stopSocketTask = new Runnable() {
		@Override
		public void run() {
			closeSocket();
		}
	};

	private Connection appConn;
	private SocketThread thread;
	private Messenger client;
	private String token;

	public static synchronized SocketManager getInstance() {
		if (instance == null) {
			instance = new SocketManager();
		}
		return instance;
	}

	public void setAppConn(ClassmateApplication app) {
		appConn = app;
	}

	/**
	 * Opens the channel for this user unless it is already open for them, and registers replyTo
	 * as the screen to hand events to. Returns the Messenger that takes the screens' events.
	 */
	public synchronized Messenger checkSocket(String userToken, String userId, Messenger replyTo) {
		if (replyTo != null) {
			client = replyTo;
		}
		if (userToken != null && (thread == null || thread.isClosed() || !thread.isAlive() || !userToken.equals(thread.getToken()))) {
			token = userToken;
			restart();
		}
		return messenger;
	}

	private synchronized void restart() {
		if (thread != null) {
			thread.close();
		}
		thread = new SocketThread(Constants.SOCKET_HOST, Constants.SOCKET_PORT, token, this);
		thread.start();
	}

	public synchronized boolean haveASocket() {
		return thread != null && !thread.isClosed();
	}

	public synchronized boolean userIsOnline() {
		return thread != null && thread.isAuthed();
	}

	public synchronized void closeSocket() {
		handler.removeCallbacks(stopSocketTask);
		if (thread != null) {
			thread.close();
			thread = null;
		}
	}

	/** Closes the channel after a while, unless the screen comes back first. */
	public void startStopSocketTimer(String chatId) {
		handler.removeCallbacks(stopSocketTask);
		handler.postDelayed(stopSocketTask, STOP_SOCKET_DELAY_MS);
	}

	public void forceStopSocketCloseTimer() {
		handler.removeCallbacks(stopSocketTask);
	}

	/** Signs in again, so the server takes a change of the user's class into account. */
	public synchronized void safeCallInterpThread() {
		if (token != null) {
			restart();
		}
	}

	private void fromScreen(Message msg) {
		if (msg.what < 0 || msg.what >= Events.values().length) {
			return;
		}
		Events event = Events.values()[msg.what];
		Bundle data = msg.getData();
		switch (event) {
			case msg_register_client:
				if (msg.replyTo != null) {
					client = msg.replyTo;
				}
				return;
			case check_socket:
				if (token != null && !haveASocket()) {
					restart();
				}
				return;
			case close_socket:
			case force_close_socket:
				closeSocket();
				return;
			case set_user_id: {
				String newToken = data != null ? data.getString("args") : null;
				if (newToken != null && !newToken.equals(token)) {
					token = newToken;
					restart();
				}
				return;
			}
			default:
				break;
		}
		SocketThread t;
		synchronized (this) {
			t = thread;
		}
		if (t == null) {
			HLog.w(TAG, "no channel, dropped " + event);
			return;
		}
		Object args = data != null ? data.get("args") : null;
		if (args instanceof BaseEvent) {
			BaseEvent be = (BaseEvent) args;
			if (be.event == Events.leaveGroup && be.data != null) {
				try {
					SocketThread.joinedGroups.remove(new JSONObject(be.data).optString("group_id"));
					SocketThread.saveJoinedGroups();
				} catch (Exception ignored) {
				}
			}
			t.send(be.eModule(), be.data);
		} else {
			t.send(event.name(), args != null ? args.toString() : null);
		}
	}

	/** Called by the SocketThread for each event that arrives. */
	void onEvent(String name, String data) {
		Events event;
		String module = null;
		int colon = name.indexOf(':');
		String eventName = name;
		if (colon > 0) {
			module = name.substring(0, colon);
			eventName = name.substring(colon + 1);
		} else if (name.equals(BaseEvent.STATUS)) {
			module = BaseEvent.STATUS;
		}
		try {
			event = Events.valueOf(eventName);
		} catch (IllegalArgumentException e) {
			HLog.w(TAG, "unknown event " + name);
			return;
		}
		if (event == Events.service && module == null && appConn instanceof ClassmateApplication) {
			// the class's shared state (members, elder, rights) follows the event before any screen sees it
			final ClassmateApplication app = (ClassmateApplication) appConn;
			final String service = data;
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						LifeService.handleServiceEvent(app, JsonUtils.parseLifeServiceJson(new JSONObject(service)));
					} catch (Exception e) {
						HLog.w(TAG, "service event: " + e);
					}
				}
			});
		}
		Message msg = Message.obtain(null, event.ordinal());
		Bundle bundle = new Bundle();
		if (module != null) {
			bundle.putParcelable("args", new BaseEvent(event, module, data));
		} else {
			bundle.putString("args", data);
		}
		msg.setData(bundle);
		deliver(msg);
	}

	private void deliver(Message msg) {
		Messenger target = client;
		if (target == null) {
			return;
		}
		try {
			target.send(msg);
		} catch (RemoteException e) {
			HLog.w(TAG, "screen gone: " + e.getMessage());
		}
	}

	void onConnected(boolean reconnect) {
		if (appConn != null) {
			appConn.onConnect(reconnect);
		}
	}

	void onDisconnected() {
		if (appConn != null) {
			appConn.onDisconnect(true);
		}
		Message msg = Message.obtain(null, Events.disconnect.ordinal());
		Bundle bundle = new Bundle();
		bundle.putString("args", "");
		msg.setData(bundle);
		deliver(msg);
	}

	void onReconnecting() {
		if (appConn != null) {
			appConn.startReconnection();
		}
	}
}
