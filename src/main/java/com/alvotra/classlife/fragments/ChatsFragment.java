/*
 * Keeps the user's chats in a static list shared through ClassPage.chats. The list is loaded
 * lazily from shared preferences as JSON and written back after changes, next to a static map of
 * each chat's newest message. Static helpers add chats from the server's chat ids or the unread
 * counters, and ask the server for details of untitled ones. The fragment rebuilds its rows on
 * resume and when told to. It takes last messages from the map or the database, unread counts from
 * ClassPage.counters and online state from the activity, then asks the chat service for a fresh
 * list.
 */
package com.alvotra.classlife.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassChatActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.helpers.ChatsAdapter;
import com.alvotra.classlife.util.HLog;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The list of the user's conversations: the class and school chats and the private ones, with
 * their last messages, unread counts and online dots. A tap opens the conversation.
 */
public class ChatsFragment extends BaseFragment {
	private static final String TAG = ChatsFragment.class.getSimpleName();
	private static final String PREFS = "com.alvotra.classlife.chats";
	private static final String KEY_CHATS = "chats";

	/** The newest message of each chat, keyed by the chat id's hash code. */
	public static SparseArray<MessageEvent> lastMsgsMap = new SparseArray<MessageEvent>();

	private ChatsAdapter adapter;

	/** Forgets every chat, as when another user signs in. */
	public static void resetAll() {
		// Clears the in-memory state and the stored copy, so the next chats call starts with an
		// empty list.
		lastMsgsMap.clear();
		ClassPage.chats = null;
		ClassPage.counters.clear();
		// When mContext is null, only the in-memory state is cleared.
		if (ClassmateApplication.mContext != null) {
			prefs(ClassmateApplication.mContext).edit().clear().apply();
		}
	}

	private static SharedPreferences prefs(Context con) {
		return con.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Loads the list once, or again after a reset; a missing or unreadable stored value gives an
	 * empty list, and later calls return the same list object.
	 */
	private static synchronized ArrayList<Chat> chats(ClassmateApplication app) {
		if (ClassPage.chats == null) {
			ArrayList<Chat> stored = null;
			String json = prefs(app).getString(KEY_CHATS, null);
			if (json != null) {
				try {
					stored = app.gson.fromJson(json, new TypeToken<ArrayList<Chat>>() {
					}.getType());
				} catch (Exception e) {
					// A parse failure is logged and treated as no stored chats.
					HLog.e(TAG, "stored chats unreadable", e);
				}
			}
			ClassPage.chats = stored != null ? stored : new ArrayList<Chat>();
		}
		return ClassPage.chats;
	}

	private static void store(ClassmateApplication app) {
		// Writes the whole list each time; apply saves it in the background.
		prefs(app).edit().putString(KEY_CHATS, app.gson.toJson(chats(app))).apply();
	}

	public static synchronized Chat getChat(String id, ClassmateApplication app) {
		if (id == null) {
			return null;
		}
		for (Chat chat : chats(app)) {
			// Compares with equals on the given id, so a chat with a null id never matches.
			if (id.equals(chat.id)) {
				return chat;
			}
		}
		return null;
	}

	/** Adds the chat, or updates the one with its id, and keeps the list. */
	public static synchronized void saveChatInf(Chat chat, ClassmateApplication app) {
		Chat known = getChat(chat.id, app);
		if (known == null) {
			chats(app).add(chat);
		} else if (known != chat) {
			// Merges into the stored object so that other holders of it see the change; a null
			// type in the new data keeps the old type.
			known.updateSelf(chat);
			known.type = chat.type != null ? chat.type : known.type;
		}
		if (chat.lastMsg != null) {
			// Keyed by the id's hash code, matching the lookups in reInitChats and updateMessage.
			lastMsgsMap.put(chat.id.hashCode(), chat.lastMsg);
		}
		store(app);
	}

	/** Adds a chat for each chat id that has a counter but no chat yet. */
	public static synchronized void saveChatsIdsLocally() {
		ClassmateApplication app = (ClassmateApplication) ClassmateApplication.mContext;
		if (app == null || app.getUser_2() == null) {
			return;
		}
		// Only ids that addChatById accepts become chats; the list is stored once, after the loop.
		for (int i = 0; i < ClassPage.counters.size(); i++) {
			addChatById(ClassPage.counters.keyAt(i), app);
		}
		store(app);
	}

	/**
	 * Takes the ids of the user's chats from the server's chats event, and asks the server for
	 * the details of the ones still unknown.
	 */
	public static synchronized void saveChatsIds(JSONArray ids, Context con) {
		ClassmateApplication app = (ClassmateApplication) con.getApplicationContext();
		if (ids == null || app.getUser_2() == null) {
			return;
		}
		for (int i = 0; i < ids.length(); i++) {
			JSONObject obj = ids.optJSONObject(i);
			// Each entry may be an object with an id field or a bare string id.
			String id = obj != null ? obj.optString("id", null) : ids.optString(i, null);
			Chat chat = addChatById(id, app);
			// Only untitled chats get an info request, and only when the context is an activity
			// that can reach the chat service.
			if (chat != null && (chat.title == null || chat.title.isEmpty()) && con instanceof BaseActivity) {
				try {
					JSONObject dataJS = new JSONObject();
					dataJS.put("chatId", chat.id);
					((BaseActivity) con).sendToChatService(new BaseEvent(Events.info, Events.CHAT.name(), dataJS.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		store(app);
		// Refreshes the visible list only when the chats fragment is the current one.
		if (con instanceof ClassPage && ((ClassPage) con).currFrag instanceof ChatsFragment) {
			((ClassPage) con).currFrag.reInitChats(app);
		}
	}

	/** The chat with this id, made and added if missing; null for ids that are not conversations. */
	private static Chat addChatById(String id, ClassmateApplication app) {
		// Accepts "class", "school" and ids starting with "private:".
		if (id == null || !(id.equals("class") || id.equals("school") || id.startsWith("private:"))) {
			return null;
		}
		Chat chat = getChat(id, app);
		if (chat == null) {
			if (id.equals("class")) {
				chat = Chat.ClassChat(app);
			} else if (id.equals("school")) {
				chat = Chat.SchoolChat(app);
			} else {
				chat = new Chat();
				chat.id = id;
				// Callers have already checked that getUser_2 is set before this is reached.
				chat.parseIds(app.getUser_2().getId());
			}
			// Added in memory only; saveChatsIds and saveChatsIdsLocally store the list after
			// their loops.
			chats(app).add(chat);
		}
		return chat;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chats, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainAct.appClassLife.buildActionBar(mainAct, true, true);
		// Takes the title from the second navigation menu entry.
		mainAct.getSupportActionBar().setTitle(getResources().getStringArray(R.array.nav_menu_items)[1]);
		mainAct.getSupportActionBar().setSubtitle(null);
		adapter = new ChatsAdapter(mainAct);
		ListView list = (ListView) getView().findViewById(R.id.chatsListView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Chat chat = adapter.getItem(position);
				Intent i = new Intent(mainAct, ClassChatActivity.class);
				i.putExtra("chat", chat);
				// The source screen is passed as the enum's ordinal.
				i.putExtra("comingFrom", ComingFrom.CLASS_PAGE.ordinal());
				i.putExtra("pairIsOnline", chat.isOnline);
				startActivity(i);
				mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the known chats at once, then asks the chat service for the current list.
		reInitChats(mainAct.appClassLife);
		mainAct.sendToChatService(Events.chats.ordinal(), "{}");
	}

	/** Rebuilds the rows from the known chats, their last messages and the unread counters. */
	@Override
	public void reInitChats(ClassmateApplication app) {
		if (adapter == null || app.getUser_2() == null) {
			return;
		}
		// Makes sure the class chat exists, and the school chat when the class has a school,
		// before the rows are built.
		addChatById("class", app);
		if (app.getCurrClass() != null && app.getCurrClass().school_id > 0) {
			addChatById("school", app);
		}
		// The user id must be numeric text; parseLong throws otherwise.
		long userId = Long.parseLong(app.getUser_2().getId());
		ArrayList<Chat> rows = new ArrayList<Chat>();
		for (Chat chat : chats(app)) {
			// Predefined and custom chats stay in the list but are not shown.
			if (chat.type == ChatType.PREDEFINED || chat.type == ChatType.CUSTOM) {
				continue;
			}
			// The in-memory newest message wins; the database is asked only when the map has none
			// for this chat.
			MessageEvent last = lastMsgsMap.get(chat.id.hashCode());
			if (last == null) {
				last = app.dbProvider.getLastMessage(chat.id, userId);
			}
			if (last != null) {
				chat.lastMsg = last;
			}
			if (chat.photo == null) {
				chat.photo = "";
			}
			Integer unread = ClassPage.counters.get(chat.id);
			chat.unSeensCount = unread != null ? unread : 0;
			// Online state is set only for chats with exactly one contact, from the activity's
			// onlineUsers map; a missing entry reads as offline.
			if (chat.contacts != null && chat.contacts.size() == 1) {
				chat.isOnline = Boolean.TRUE.equals(mainAct.onlineUsers.get(chat.contacts.get(0).getId()));
			}
			rows.add(chat);
		}
		adapter.setNewData(rows);
		// The empty-state label shows only when no row passed the filter.
		getView().findViewById(R.id.emptyChatsTV).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void updateUI(int dataType) {
		if (adapter != null) {
			adapter.updateOnlineUsers();
		}
	}

	@Override
	public void updateMessage(MessageEvent msg) {
		if (adapter != null) {
			// Records the message first, so a later rebuild shows it as the newest.
			lastMsgsMap.put(msg.chatId.hashCode(), msg);
			adapter.updateLastMsgChat(msg);
		}
	}

	@Override
	public void markMessage(long msgId) {
		if (adapter != null) {
			adapter.markMessage(msgId);
		}
	}
}
