package com.alvotra.classlife;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.activities.MainActivity;
import com.alvotra.classlife.activities.ProfilePage;
import com.alvotra.classlife.db.DbProvider;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.DairyItem;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.entities.TimeTable;
import com.alvotra.classlife.entities.User;
import com.alvotra.classlife.fragments.ChatsFragment;
import com.alvotra.classlife.services.Connection;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.Settings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application: the signed-in user and their class, the stores the screens share (classmates
 * and their seats, class photos, diaries per year-week, subjects, lesson times), the HTTP client,
 * the image loader, the local database, and the common UI helpers.
 */
public class ClassmateApplication extends Application implements Connection {
	private static final String TAG = ClassmateApplication.class.getSimpleName();

	private static final String USERS_STORE = "com.alvotra.classlife.usersstore";
	private static final String CLASS_STORE = "com.alvotra.classlife.classstore";
	private static final String DIARIES_STORE = "com.alvotra.classlife.dairies";
	private static final String FLAGS_STORE = "com.alvotra.classlife.flags";
	private static final String DATE_FORMAT = "MMM dd, yyyy HH:mm:ss";
	private static final String PARSE_APP_ID = "PARSE_APP_ID_PLACEHOLDER";
	private static final String PARSE_CLIENT_KEY = "PARSE_CLIENT_KEY_PLACEHOLDER";

	public static Context mContext;
	public static AtomicInteger newsClass = new AtomicInteger(0);
	public static AtomicInteger newsAnswers = new AtomicInteger(0);
	public static boolean visibleClassPage = false;
	public static UUID currSockUsedId;

	public ImageLoader imageLoader;
	public DbProvider dbProvider;
	public Gson gson;

	private AsyncHttpClient httpClient;
	private final Map<Integer, AsyncHttpClient> timedClients = new HashMap<Integer, AsyncHttpClient>();

	private User user;
	private ClassEntity currClass;
	private ArrayList<Master> classmates;
	private ArrayList<ImageItem> classPhotos;
	private ArrayList<Subject> subjects;
	private ArrayList<TimeTable> timetables;
	/** The week on screen; getDairyByPos and getWeekDairyJSONString refer to it. */
	private int currentYearWeek = 0;
	private final HashMap<Integer, ArrayList<DairiesItem>> dairies = new HashMap<Integer, ArrayList<DairiesItem>>();
	private final HashMap<Integer, ArrayList<DairiesItem>> nativeDairies = new HashMap<Integer, ArrayList<DairiesItem>>();
	private final HashMap<Integer, ArrayList<DairiesItem>> changedDairies = new HashMap<Integer, ArrayList<DairiesItem>>();
	private final HashMap<Integer, JSONObject> dairiesExtData = new HashMap<Integer, JSONObject>();

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
		dbProvider = new DbProvider(this);
		Settings.initSettings(this);

		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).threadPoolSize(3).build();
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();

		try {
			VKSdk.initialize(this);
		} catch (RuntimeException e) {
			HLog.e(TAG, "VK initialisation failed", e);
		}
		try {
			Parse.initialize(this, PARSE_APP_ID, PARSE_CLIENT_KEY);
		} catch (RuntimeException e) {
			HLog.e(TAG, "Parse initialisation failed", e);
		}
		startService(new Intent(this, GcmRegistrationService.class));
	}

	// ---------------------------------------------------------------- UI helpers

	/** A short message for the user, from any thread. */
	public static void showMessage(final Context con, final String message) {
		if (con == null || message == null) {
			return;
		}
		final Context appCon = con.getApplicationContext();
		onMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appCon, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Shows or hides a screen's progress overlay, from any thread. */
	public void showProgressBar(Activity act, final View progressView, final boolean show) {
		if (progressView == null) {
			return;
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	/** Runs the task now on the main thread, or posts it there from another thread. */
	private static void onMainThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	/**
	 * Sets up a page's action bar: the Up arrow when homeAsUp, the title shown. In drawer mode
	 * (the class page's fragments) the Up arrow opens the drawer.
	 */
	public void buildActionBar(AppCompatActivity act, boolean homeAsUp, boolean drawerMode) {
		ActionBar bar = act.getSupportActionBar();
		if (bar == null) {
			return;
		}
		bar.setDisplayShowCustomEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(homeAsUp || drawerMode);
		bar.setHomeButtonEnabled(homeAsUp || drawerMode);
		if (act instanceof ClassPage && ((ClassPage) act).mDrawerToggle != null) {
			((ClassPage) act).mDrawerToggle.setDrawerIndicatorEnabled(drawerMode);
		}
	}

	public void hideKeyboard(Activity act) {
		View focus = act.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public synchronized AsyncHttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new AsyncHttpClient();
			httpClient.setTimeout(30000);
		}
		return httpClient;
	}

	/** A client whose requests give up after timeoutSec seconds. */
	public synchronized AsyncHttpClient getHttpClient(int timeoutSec) {
		AsyncHttpClient client = timedClients.get(timeoutSec);
		if (client == null) {
			client = new AsyncHttpClient();
			client.setTimeout(timeoutSec * 1000);
			timedClients.put(timeoutSec, client);
		}
		return client;
	}

	// ---------------------------------------------------------------- navigation

	public void openClassPage(Activity act) {
		Intent i = new Intent(act, ClassPage.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(i);
		act.finish();
	}

	/** The profile form for a user who has not given a name yet. */
	public void openProfile(Activity act) {
		Intent i = new Intent(act, ProfilePage.class);
		i.putExtra("comingFrom", ComingFrom.REGISTRATION.ordinal());
		act.startActivity(i);
		act.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Forgets the signed-in user and everything of theirs kept on the device, and goes to the
	 * welcome screen; concurrentLogin tells it that another device signed in.
	 */
	public void logOutUser(Activity act, boolean concurrentLogin) {
		unregisterParseChannels();
		SocketManager.getInstance().closeSocket();
		ChatsFragment.resetAll();
		dbProvider.deleteClassSchoolMessages(getUser_2().id);
		Settings.clearSettings(this);
		user = null;
		currClass = null;
		classmates = null;
		classPhotos = null;
		subjects = null;
		timetables = null;
		setDairies(null, 0);
		usersStore().edit().clear().apply();
		classStore().edit().clear().apply();
		Intent i = new Intent(act, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("fromConCurrLogin", concurrentLogin);
		act.startActivity(i);
		act.finish();
	}

	// ---------------------------------------------------------------- user

	private SharedPreferences usersStore() {
		return getSharedPreferences(USERS_STORE, MODE_PRIVATE);
	}

	/** The signed-in user, or null. */
	public synchronized User getUser_2() {
		if (user == null) {
			user = getUserByPref();
		}
		return user;
	}

	/** The user kept on the device, or null when nobody is signed in. */
	public synchronized User getUserByPref() {
		String json = usersStore().getString("user", null);
		if (json == null || !usersStore().contains("token")) {
			return null;
		}
		try {
			User stored = gson.fromJson(json, User.class);
			if (user != null && user.getId() != null && user.getId().equals(stored.getId())) {
				return user;
			}
			return stored;
		} catch (RuntimeException e) {
			HLog.e(TAG, "stored user unreadable", e);
			return null;
		}
	}

	public synchronized void setUser(User newUser) {
		user = newUser;
		savingCurrentUser();
	}

	/** Keeps the user, and their token where the widget reads it. */
	public synchronized void savingCurrentUser() {
		if (user == null) {
			usersStore().edit().clear().apply();
			return;
		}
		usersStore().edit().putString("user", gson.toJson(user)).putString("token", user.getUserToken()).apply();
	}

	/** The push registration id sent to the server as deviceToken. */
	public String getDeviceToken() {
		return GcmRegistrationService.getRegistrationId(this);
	}

	/** Subscribes the device to the pushes of the user's school. */
	public void saveParseInsParams() {
		try {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			if (getUser_2() != null) {
				installation.put("userId", getUser_2().getId());
			}
			if (getCurrClass() != null) {
				installation.put("klassId", getCurrClass().getId());
				if (getCurrClass().school_id > 0) {
					ParsePush.subscribeInBackground(String.format(Locale.US, "school_%d", getCurrClass().school_id));
				}
			}
			installation.saveInBackground();
		} catch (RuntimeException e) {
			HLog.e(TAG, "push channels not saved", e);
		}
	}

	/** Leaves every push channel the device is subscribed to. */
	public void unregisterParseChannels() {
		try {
			List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
			if (channels != null) {
				for (String channel : new ArrayList<String>(channels)) {
					ParsePush.unsubscribeInBackground(channel);
				}
			}
		} catch (RuntimeException e) {
			HLog.e(TAG, "push channels not left", e);
		}
	}

	// ---------------------------------------------------------------- class

	private SharedPreferences classStore() {
		return getSharedPreferences(CLASS_STORE, MODE_PRIVATE);
	}

	private <T> T readStore(SharedPreferences store, String key, Type type) {
		String json = store.getString(key, null);
		if (json == null) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (RuntimeException e) {
			HLog.e(TAG, key + " unreadable", e);
			return null;
		}
	}

	private void writeStore(SharedPreferences store, String key, Object value) {
		if (value == null) {
			store.edit().remove(key).apply();
		} else {
			store.edit().putString(key, gson.toJson(value)).apply();
		}
	}

	public synchronized ClassEntity getCurrClass() {
		if (currClass == null) {
			currClass = readStore(classStore(), "class", ClassEntity.class);
		}
		return currClass;
	}

	public synchronized void setCurrClass(ClassEntity klass) {
		currClass = klass;
		writeStore(classStore(), "class", klass);
	}

	private synchronized ArrayList<Master> classmatesList() {
		if (classmates == null) {
			classmates = readStore(classStore(), "classmates", new TypeToken<ArrayList<Master>>() {
			}.getType());
			if (classmates == null) {
				classmates = new ArrayList<Master>();
			}
		}
		return classmates;
	}

	/** A copy of the classmates; onlyReal leaves out placeholder entries. */
	public synchronized ArrayList<Master> getClassmates(boolean onlyReal) {
		ArrayList<Master> copy = new ArrayList<Master>();
		for (Master m : classmatesList()) {
			if (!onlyReal || !m.isStub) {
				copy.add(m);
			}
		}
		return copy;
	}

	/** A copy of the classmates without placeholder or invite entries. */
	public synchronized ArrayList<Master> getOnlyNativeMates() {
		ArrayList<Master> copy = new ArrayList<Master>();
		for (Master m : classmatesList()) {
			if (!m.isStub && !m.isGrandSendInvite()) {
				copy.add(m);
			}
		}
		return copy;
	}

	public synchronized void setClassmates(ArrayList<Master> mates) {
		classmates = mates != null ? new ArrayList<Master>(mates) : null;
		saveCurrentClassmates();
	}

	public synchronized void saveCurrentClassmates() {
		writeStore(classStore(), "classmates", classmates);
	}

	public synchronized Master getClassMateById(String id) {
		if (id == null) {
			return null;
		}
		for (Master m : classmatesList()) {
			if (id.equals(m.getId())) {
				return m;
			}
		}
		return null;
	}

	/** Takes a classmate's new name and photo. */
	public synchronized void updateClassmates(Master changed) {
		Master m = getClassMateById(changed.getId());
		if (m != null) {
			m.name = changed.name;
			m.photo = changed.photo;
			saveCurrentClassmates();
		}
	}

	public synchronized void kickClassmate(String userId) {
		Master m = getClassMateById(userId);
		if (m != null) {
			classmatesList().remove(m);
			saveCurrentClassmates();
		}
	}

	/** Marks as online the classmates the map names, the others as offline. */
	public synchronized void updateStatusClassmates(ConcurrentHashMap<String, Boolean> online) {
		for (Master m : classmatesList()) {
			Boolean on = online.get(m.getId());
			m.isOnline = on != null && on;
		}
	}

	public synchronized void classmatesOffline() {
		for (Master m : classmatesList()) {
			m.isOnline = false;
		}
	}

	/**
	 * The seats of the class grid as last kept: the classmates and the invite button, keyed by
	 * id, with their row (itemPos) and column (selfPos).
	 */
	public synchronized ConcurrentHashMap<String, Master> getMastersPoses() {
		ConcurrentHashMap<String, Master> poses = new ConcurrentHashMap<String, Master>();
		String inviteId = classStore().getString("inviteId", null);
		for (Map.Entry<String, int[]> seat : seats().entrySet()) {
			Master m;
			if (seat.getKey().equals(inviteId)) {
				m = new Master(true, inviteId);
				m.setGrandSendInvite(true);
			} else {
				m = getClassMateById(seat.getKey());
				if (m == null) {
					continue;
				}
			}
			m.setPositions(seat.getValue()[0], seat.getValue()[1]);
			poses.put(seat.getKey(), m);
		}
		return poses;
	}

	/** Keeps the seats of the classmates and the invite button; empty seats are not kept. */
	public synchronized void syncClassmatesPoses(ConcurrentHashMap<String, Master> poses) {
		HashMap<String, int[]> seats = new HashMap<String, int[]>();
		for (Master m : poses.values()) {
			if (!m.isStub || m.isGrandSendInvite()) {
				seats.put(m.getId(), new int[]{m.getItemPos(), m.getSelfPos()});
			}
		}
		writeStore(classStore(), "seats", seats);
	}

	public synchronized void saveInviteButtonPos(int itemPos, int selfPos, String id) {
		classStore().edit().putString("inviteId", id).apply();
		HashMap<String, int[]> seats = seats();
		seats.put(id, new int[]{itemPos, selfPos});
		writeStore(classStore(), "seats", seats);
	}

	/** The kept seats, {row, column} by id; empty when none are kept. */
	private HashMap<String, int[]> seats() {
		HashMap<String, int[]> seats = readStore(classStore(), "seats", new TypeToken<HashMap<String, int[]>>() {
		}.getType());
		return seats == null ? new HashMap<String, int[]>() : seats;
	}

	// ---------------------------------------------------------------- class board photos

	public synchronized ArrayList<ImageItem> getClassPhotos() {
		if (classPhotos == null) {
			classPhotos = readStore(classStore(), "photos", new TypeToken<ArrayList<ImageItem>>() {
			}.getType());
			if (classPhotos == null) {
				classPhotos = new ArrayList<ImageItem>();
			}
		}
		return classPhotos;
	}

	public synchronized void setClassPhotos(ArrayList<ImageItem> photos) {
		classPhotos = photos;
		writeStore(classStore(), "photos", photos);
	}

	public synchronized void removeClassPhoto(ImageItem item) {
		ArrayList<ImageItem> photos = getClassPhotos();
		for (int i = 0; i < photos.size(); i++) {
			if (photos.get(i).id != null && photos.get(i).id.equals(item.id)) {
				photos.remove(i);
				break;
			}
		}
		setClassPhotos(photos);
	}

	/** The ids of the items, comma separated, leaving out the one with exclude's id. */
	public String getImageItemsIds(ArrayList<ImageItem> items, ImageItem exclude) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (ImageItem item : items) {
				if (item.id == null || (exclude != null && item.id.equals(exclude.id))) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(item.id);
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- subjects and lesson times

	public synchronized ArrayList<Subject> getSubjects() {
		if (subjects == null) {
			subjects = readStore(classStore(), "subjects", new TypeToken<ArrayList<Subject>>() {
			}.getType());
		}
		return subjects == null ? null : new ArrayList<Subject>(subjects);
	}

	public synchronized void saveSubjects(ArrayList<Subject> list) {
		subjects = list != null ? new ArrayList<Subject>(list) : null;
		writeStore(classStore(), "subjects", subjects);
	}

	/** A copy of the lesson times; never null. */
	public synchronized ArrayList<TimeTable> getTimetables() {
		if (timetables == null) {
			timetables = readStore(classStore(), "timetables", new TypeToken<ArrayList<TimeTable>>() {
			}.getType());
		}
		return timetables == null ? new ArrayList<TimeTable>() : new ArrayList<TimeTable>(timetables);
	}

	public synchronized void saveTimetables(ArrayList<TimeTable> list) {
		timetables = list != null ? new ArrayList<TimeTable>(list) : null;
		writeStore(classStore(), "timetables", timetables);
	}

	// ---------------------------------------------------------------- diaries

	private SharedPreferences diariesStore() {
		return getSharedPreferences(DIARIES_STORE, MODE_PRIVATE);
	}

	/** A deep copy, so an editor's changes never reach the stored week. */
	private ArrayList<DairiesItem> copyOf(ArrayList<DairiesItem> week) {
		if (week == null) {
			return null;
		}
		ArrayList<DairiesItem> copy = gson.fromJson(gson.toJson(week), new TypeToken<ArrayList<DairiesItem>>() {
		}.getType());
		// isTableHeader is kept by Gson, the parity header's flags with it.
		return copy;
	}

	/** The week shown for yearWeek (weekyear * 100 + week), with its parity header if any. */
	public synchronized ArrayList<DairiesItem> getDairies(int yearWeek) {
		ArrayList<DairiesItem> week = dairies.get(yearWeek);
		if (week == null) {
			week = readStore(diariesStore(), "daires_" + yearWeek, new TypeToken<ArrayList<DairiesItem>>() {
			}.getType());
			if (week != null) {
				dairies.put(yearWeek, week);
			}
		}
		return week;
	}

	/** Keeps the week shown; it becomes the current week. null forgets all weeks. */
	public synchronized void setDairies(ArrayList<DairiesItem> week, int yearWeek) {
		if (week == null) {
			dairies.clear();
			nativeDairies.clear();
			changedDairies.clear();
			dairiesExtData.clear();
			diariesStore().edit().clear().apply();
			currentYearWeek = 0;
			return;
		}
		currentYearWeek = yearWeek;
		dairies.put(yearWeek, week);
		writeStore(diariesStore(), "daires_" + yearWeek, week);
	}

	/** The day at posDairies of the current week. */
	public synchronized DairiesItem getDiariesByPos(int posDairies) {
		ArrayList<DairiesItem> week = getDairies(currentYearWeek);
		return week == null ? null : week.get(posDairies);
	}

	/** Lesson posDairy of the day at posDairies of the current week. */
	public synchronized DairyItem getDairyByPos(int posDairies, int posDairy) {
		DairiesItem day = getDiariesByPos(posDairies);
		return day == null ? null : day.getItems().get(posDairy);
	}

	/** A copy of the week for the schedule editor: the last one saved or loaded. */
	public synchronized ArrayList<DairiesItem> getNativeDairies(int yearWeek) {
		ArrayList<DairiesItem> week = nativeDairies.get(yearWeek);
		if (week == null) {
			week = changedDairies.get(yearWeek);
		}
		if (week == null) {
			week = getDairies(yearWeek);
		}
		return copyOf(week);
	}

	/** Keeps a copy of the week as the editor saved it. */
	public synchronized void setNativeDairies(ArrayList<DairiesItem> week, int yearWeek) {
		nativeDairies.put(yearWeek, copyOf(week));
	}

	/** Keeps a copy of the week as the server last sent or accepted it. */
	public synchronized void setChangesToNewDairies(ArrayList<DairiesItem> week, int yearWeek) {
		nativeDairies.remove(yearWeek);
		changedDairies.put(yearWeek, copyOf(week));
	}

	/** {parityEnabled, parity} of the week, or null when unknown. */
	public synchronized JSONObject getNatDairiesExtData(int yearWeek) {
		JSONObject ext = dairiesExtData.get(yearWeek);
		if (ext == null) {
			String stored = diariesStore().getString("extradata_" + yearWeek, null);
			if (stored != null) {
				try {
					ext = new JSONObject(stored);
					dairiesExtData.put(yearWeek, ext);
				} catch (JSONException e) {
					return null;
				}
			}
		}
		return ext;
	}

	public synchronized void setNatDairiesExtData(int yearWeek, int parityEnabled, String parity) {
		JSONObject ext = new JSONObject();
		try {
			ext.put("parityEnabled", parityEnabled);
			ext.put("parity", parity);
		} catch (JSONException e) {
			return;
		}
		dairiesExtData.put(yearWeek, ext);
		diariesStore().edit().putString("extradata_" + yearWeek, ext.toString()).apply();
	}

	private String userName() {
		return getUser_2() != null ? getUser_2().getName() : "";
	}

	/** The tasks of the week's days as the server takes them, leaving out the parity header. */
	public String prepareAndGetWeekDairyJSONString(ArrayList<DairiesItem> week) {
		JSONArray tasks = new JSONArray();
		if (week != null) {
			for (DairiesItem day : week) {
				if (!day.isTableHeader && day.getItems() != null) {
					tasks.put(day.toTaskJson(userName()));
				}
			}
		}
		return tasks.toString();
	}

	/** The tasks of the current week. */
	public synchronized String getWeekDairyJSONString() {
		return prepareAndGetWeekDairyJSONString(getDairies(currentYearWeek));
	}

	/**
	 * The tasks of the week with one photo added to lesson posDairy of day posDairies: type 1
	 * adds it to the task's solutions, type 2 to its homework photos. The stored week is left as
	 * it is.
	 */
	public synchronized String getNativeTaskJSStrWithChanges(ImageItem img, int taskNum, int posDairies, int posDairy, int yearWeek, int type) {
		ArrayList<DairiesItem> week = copyOf(getDairies(yearWeek));
		if (week == null) {
			return new JSONArray().toString();
		}
		DairyItem item = week.get(posDairies).getItems().get(posDairy);
		ArrayList<ImageItem> list = type == 1 ? item.getMatchedTaskSols(taskNum) : item.getMatchedTaskImgs(taskNum);
		list.add(img);
		return prepareAndGetWeekDairyJSONString(week);
	}

	/**
	 * The tasks of the week with the answer-book exercises linked to the task replaced by links
	 * (type 3). The stored week is left as it is.
	 */
	public synchronized String getNativeTaskJSStrWithChanges(ArrayList<ImageItem> links, int taskNum, int posDairies, int posDairy, int yearWeek, int type) {
		ArrayList<DairiesItem> week = copyOf(getDairies(yearWeek));
		if (week == null) {
			return new JSONArray().toString();
		}
		DairyItem item = week.get(posDairies).getItems().get(posDairy);
		ArrayList<ImageItem> list = item.getMatchedTaskGdzLinks(taskNum);
		list.clear();
		if (links != null) {
			list.addAll(links);
		}
		return prepareAndGetWeekDairyJSONString(week);
	}

	// ---------------------------------------------------------------- flags

	private SharedPreferences flags() {
		return getSharedPreferences(FLAGS_STORE, MODE_PRIVATE);
	}

	public boolean getToolTip(String key) {
		return flags().getBoolean("tooltip_" + key, false);
	}

	public void saveToolTip(String key, boolean shown) {
		flags().edit().putBoolean("tooltip_" + key, shown).apply();
	}

	/** A new user sees every help bubble again. */
	public void removeToolTipFlags() {
		SharedPreferences.Editor editor = flags().edit();
		for (String key : flags().getAll().keySet()) {
			if (key.startsWith("tooltip_")) {
				editor.remove(key);
			}
		}
		editor.apply();
		getSharedPreferences("com.alvotra.classlife.wizardsclass", MODE_PRIVATE).edit().clear().apply();
		getSharedPreferences("com.alvotra.classlife.wizardstimes", MODE_PRIVATE).edit().clear().apply();
		getSharedPreferences("com.alvotra.classlife.wizardsgdz", MODE_PRIVATE).edit().clear().apply();
	}

	public boolean isAppAssessed() {
		return flags().getBoolean("appAssessed", false);
	}

	public void saveAssessApp(boolean assessed) {
		flags().edit().putBoolean("appAssessed", assessed).apply();
	}

	public void removeAssessAppFlag() {
		flags().edit().remove("appAssessed").apply();
	}

	// ---------------------------------------------------------------- realtime channel

	@Override
	public void onConnect(boolean reconnect) {
		HLog.i(TAG, reconnect ? "realtime channel back" : "realtime channel open");
	}

	@Override
	public void onDisconnect(boolean disconnected) {
		HLog.i(TAG, "realtime channel lost");
		classmatesOffline();
	}

	@Override
	public void startReconnection() {
		HLog.i(TAG, "realtime channel reconnecting");
	}
}
