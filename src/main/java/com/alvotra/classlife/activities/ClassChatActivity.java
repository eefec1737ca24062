/*
 * Runs one chat screen (private, class, school or group) and keeps it in step with the local
 * message database, an HTTP chat endpoint and the socket chat service. Older history is paged from
 * the database in blocks of 20, then from the network with a beforeDate bound. Newer messages are
 * fetched with an afterDate bound on resume and when the list nears its end. Outgoing text,
 * sticker and photo messages go out through sendToChatService and are tracked by countdown timers
 * until the service echoes them back. Socket events arrive in handleMessage and update the list,
 * the read marker, the typing footer and the online status. The loading flags, end-reached flags,
 * the two message timestamps (in seconds) and lastMarkingMsgId are shared by all of these paths,
 * and onCreate must finish before the first onResume so that the first resume skips the
 * new-message fetch.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.parse.ParsePush;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.GcmIntentService;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.MessageListView;
import com.alvotra.classlife.customviews.RobotoEditText;
import com.alvotra.classlife.customviews.TypingTimer;
import com.alvotra.classlife.customviews.emojistickers.Emojicon;
import com.alvotra.classlife.customviews.emojistickers.EmojiconGridView;
import com.alvotra.classlife.customviews.emojistickers.EmojiconsPopup;
import com.alvotra.classlife.customviews.emojistickers.StickerSpan;
import com.alvotra.classlife.customviews.emojistickers.StickersGridView;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageStatus;
import com.alvotra.classlife.entities.MessageType;
import com.alvotra.classlife.entities.MsgContentType;
import com.alvotra.classlife.entities.NotifTypes;
import com.alvotra.classlife.fragments.BesedkaFragment;
import com.alvotra.classlife.fragments.ChatsFragment;
import com.alvotra.classlife.helpers.ChatAdapter;
import com.alvotra.classlife.helpers.CommonHttpService;
import com.alvotra.classlife.helpers.NotificationService;
import com.alvotra.classlife.helpers.ToolTipManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.services.image.ChosenImage;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields that the lifecycle callbacks, list listeners, HTTP
 * callbacks and handleMessage all read and write; the static openedInstances map is shared across
 * every instance of this screen.
 */
@SuppressLint("InflateParams")
public class ClassChatActivity extends BaseActivity {

	/**
	 * In smoothScrollToEnd, when more than 20 rows lie between the last visible row and the
	 * target, the list jumps with setSelection instead of animating.
	 */
	private static final int MAX_ITEMS_TO_INVOKE_SCROLL_SHORTCUT = 20;
	/**
	 * A list height change larger than 200 px, such as the soft keyboard opening or closing, makes
	 * smoothScrollToEnd jump to the end instead of animating.
	 */
	private static final int SMOOTH_SCROLL_THRESHOLD = 200;
	private static final String TAG = ClassChatActivity.class.getName();
	/** Coins Moreta MagazinItem */
	private MagazinItem magCoinsItem;
	/**
	 * Registered with CommonHttpService in onCreate and unregistered in onDestroy; it keeps only
	 * the shop item whose id is 1 in magCoinsItem.
	 */
	private BroadcastReceiver updateCommonDataReceiver;
	private Chat chat;
	private ComingFrom comFrom;
	public ClassmateApplication app;
	/**
	 * Counts open screens per chat id: incremented at the end of onCreate and removed in
	 * onDestroy. loadMsgsHistInRange clears the adapter and restarts database paging whenever the
	 * count for this chat is above 1.
	 */
	public static final ArrayMap<String, Integer> openedInstances = new ArrayMap<String, Integer>();
	/**
	 * Classmates request started in onCreate; onDestroy cancels it if it is still set.
	 */
	private RequestHandle classmatesReqHandle;
	private DisplayImageOptions dispOptions;
	private RobotoEditText msgEditText;
	private TextView typingBodyTV;
	private View sendMessageButton;
	private View addPhotoToChatButton;
	public MessageListView chatList;
	private EmojiconsPopup emojiStickPopup;
	private ImageView emojiBtn;
	private Timer statTimer;
	/**
	 * Set from network availability in onCreate and flipped by the network receiver in onStart.
	 * Typing events go out only while it is true.
	 */
	private boolean onlineMode;
	private ProgressDialog pd;
	/**
	 * Timestamp in seconds of the oldest loaded message; it is the beforeDate bound for network
	 * history, and 0 means it is not known yet.
	 */
	private long firstMsgDate = 0;
	/**
	 * Timestamp in seconds of the newest known message, used as the afterDate bound; 0 means
	 * unknown, and the callers then fall back to the database or the current time.
	 */
	private long lastMsgDate = 0;
	/**
	 * Id of the newest incoming message still to be reported as read; 0 means nothing is pending.
	 * sendNotSentMarkers clears it after sending.
	 */
	private long lastMarkingMsgId = 0;
	/**
	 * Offset for the next database page; it also grows by the count of network history messages,
	 * which are written to the database as well.
	 */
	private int offsetDB = 0;
	private boolean pairIsNewUser = false;
	private boolean pairIsOnline = false;
	/**
	 * True while outgoingTyping runs, so sendTypingEvent emits at most one typing event per
	 * 3-second window.
	 */
	private boolean sendingTyping = false;
	/**
	 * Set by the joinGroup event; joinLeaveGroup(true) skips the request while it is true. It is
	 * cleared when the photo picker opens and in onStop, so the group is joined again on return.
	 */
	private boolean joinGroupIsSucc = false;
	private boolean preCheckSocket = false;
	/**
	 * True from onCreate until the end of the first onResume, so that resume does not repeat the
	 * load onCreate already did.
	 */
	private boolean fromOnCreate = false;
	/**
	 * Read from shared preferences in onResume; when true, sending a sticker stores
	 * needShow=false.
	 */
	private boolean needStickerHeader = false;
	/**
	 * True when the chat title is unknown; the chat info request is then sent now or on socket
	 * auth, and the info event clears it.
	 */
	private boolean hardSendChatInfo = false;
	public boolean openedBrowsePhoto = false;
	/**
	 * Set once a database page returns fewer than 20 rows, after which history comes only from the
	 * network.
	 */
	public boolean dbCacheReached = false;
	/**
	 * Set when network history returns fewer than 19 messages or none.
	 */
	public boolean apiHistCacheReached = false;
	/**
	 * Set when a new-message fetch returns fewer than 20 messages or none; onResume clears it.
	 */
	public boolean unreadEndReached = false;
	/**
	 * Guards against overlapping history loads that scrolling could trigger.
	 */
	public boolean loadingCache = false;
	/**
	 * Guards against overlapping afterDate fetches.
	 */
	public boolean loadingUnreads = false;
	private ChatAdapter chatAdapter;
	/**
	 * Pending HTTP request handles; onDestroy cancels and removes each of them.
	 */
	private ArrayList<RequestHandle> handlers = new ArrayList<RequestHandle>();
	/**
	 * Image ids whose upload has started; resendMsg checks it so that it does not start a second
	 * upload for the same image.
	 */
	private HashMap<String, Boolean> existsHandlers = new HashMap<String, Boolean>();
	/**
	 * Delivery timers keyed by the hash of a message's customId; the OUTGOING echo in
	 * handleMessage cancels and removes them.
	 */
	private SparseArrayCompat<CountDownTimer> timers = new SparseArrayCompat<CountDownTimer>();
	/** Out GOING TYPING */
	private CountDownTimer outgoingTyping = null;
	private View typingView = null;
	private TextView userStatusActionTextView;
	private View userStatusImageActionBar;
	private View userWritingStatusIcon;
	/**
	 * Target of the last animated scroll; a repeat request for the same target with no size change
	 * is skipped unless it is forced.
	 */
	private int mLastSmoothScrollPosition;
	/**
	 * Seconds since the chat partner was last online, as reported by the status event; 0 means
	 * unknown.
	 */
	private long mUserLastOnlineTime = 0;

	/**
	 * Builds the screen in a fixed order: user check, shop receiver, chat restore, optional
	 * classmates fetch, action bar, input, list and emoji popup. It ends with the first history
	 * load and the instance count.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_chat_new);
		registerBaseActivityReceiver();

		app = (ClassmateApplication) getApplication();
		HLog.d(TAG, "onCreate ClassChatActivity ...");
		// Both user objects are needed for ids and tokens in the code below, so without them the
		// app restarts at MainActivity and this screen finishes.
		if (app.getUserByPref() == null || app.getUser_2() == null) {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
			return;
		}
		app.buildActionBar(this, true, false);
		fromOnCreate = true;
		// Keeps the shop item with id 1; the sticker flow needs it to open the coin purchase page
		// when the balance is too low.
		updateCommonDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra("updateShopItems", false)) {
					ArrayList<MagazinItem> list = intent
							.getParcelableArrayListExtra("shop_items");
					for (int i = 0, isize = list.size(); i < isize; i++) {
						if (list.get(i).getId() == 1) {
							magCoinsItem = list.get(i);
							return;
						}
					}
					return;
				}
			}
		};
		CommonHttpService.getInstance().regMeToUpdateShopItems(this,
				updateCommonDataReceiver);
		// The refresh is requested after the receiver is registered, so an updated item list can
		// reach magCoinsItem.
		CommonHttpService.getInstance()
				.updateShopItems(app, true, false);

		// Saved state takes priority over the launching intent. comingFrom is an index into
		// ComingFrom.values() and defaults to 0.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("chat")) {
			chat = savedInstanceState.getParcelable("chat");
			comFrom = ComingFrom.values()[savedInstanceState.getInt(
					"comingFrom", 0)];
		} else {
			chat = getIntent().getParcelableExtra("chat");
			comFrom = ComingFrom.values()[getIntent().getIntExtra("comingFrom",
					0)];
		}

		// Opening a private chat clears the pending private-message counts. For other chats a
		// non-null contacts list is guaranteed, which the currentUsers handler treats as a group
		// chat.
		if (chat.type == ChatType.OPPONENT) {
			GcmIntentService.privMsgsCounts.clear();
		} else {
			if (chat.id != null && chat.contacts == null) {
				chat.contacts = new ArrayList<>();
			}
		}
		HLog.d(TAG, "CHAT:" + chat);
		if (savedInstanceState != null) {
			pairIsNewUser = savedInstanceState
					.getBoolean("pairIsNewUser", false);
			hardSendChatInfo = savedInstanceState.getBoolean(
					"hardSendChatInfo", false);
		} else {
			pairIsNewUser = getIntent().getBooleanExtra("newStudNeedRefresh",
					false);
		}

		// The public community chat always shows a localized title, so it never counts as having
		// an unknown title.
		if (chat.id != null && chat.id.equals("public:classlife")) {
			chat.title = getString(R.string.community_classlife);
		}
		/** Chat info has to be requested from the server when the chat title is unknown */
		hardSendChatInfo = chat.title == null || chat.title.trim().isEmpty();

		// Chat info is requested at once only if a socket already exists; otherwise the auth event
		// in handleMessage sends it later.
		if (pairIsNewUser || hardSendChatInfo) {
			if (SocketManager.getInstance().haveASocket())
				sendChatInfo();

			if (pairIsNewUser) {
				// For a new pair user the classmates list is refreshed. On success the app
				// classmates, class parts and student count are replaced and the action bar is
				// rebuilt.
				if (NetworkUtils.isNetworkAvailable(ClassChatActivity.this)) {
					String url = String.format("%s%s/mates?token=%s",
							"http://app.schoolchat.example/api/klass/", app.getUser_2().getClassId(),
							app.getUser_2().getUserToken());
					// The logged URL has its token masked by maskToken.
					HLog.d(TAG, "Get Classmates Url:" + maskToken(url));
					classmatesReqHandle = app.getHttpClient().get(
							ClassChatActivity.this, url,
							new JsonRespHandler() {
								@Override
								public void onFail(int statusCode, String error) {
									showGeneralErrorTxt();
									HLog.d(TAG,
											"Error on getting classmates:"
													+ error);
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									HLog.d(TAG,
											"GET Classmates ReqResp:"
													+ response.length());
									// An "errors" object means failure and shows the general
									// error; a response with no "data" array is ignored without a
									// message.
									JSONObject errorsObj = response
											.optJSONObject("errors");
									if (errorsObj == null) {
										JSONArray matesJS = response
												.optJSONArray("data");
										if (matesJS != null) {
											try {
												ArrayList<Master> masters = new ArrayList<Master>();
												for (int i = 0; i < matesJS
														.length(); i++)
													masters.add(JsonUtils
															.parseMasterJson(matesJS
																	.optJSONObject(i)));

												// The previous id-to-master map is read before
												// setClassmates replaces the list, and both are
												// passed to generateClassParts.
												ConcurrentHashMap<String, Master> idsMasters = app
														.getMastersPoses();
												app.setClassmates(masters);
												GeneralUtils.generateClassParts(
														app, idsMasters,
														masters);
												app.getCurrClass()
														.setStudentsCount(
																masters.size());
												// The same class object is passed back to
												// setCurrClass after its student count changes.
												app.setCurrClass(app
														.getCurrClass());
												showMainActionBar();

											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									} else {
										showGeneralErrorTxt();
									}
								}
							});
				} else
					app.showMessage(ClassChatActivity.this,
							getString(R.string.offline_mode));
			}
		}
		// Online status comes only from the intent and is not restored from saved state; status
		// polling and socket events correct it later.
		pairIsOnline = getIntent().getBooleanExtra("pairIsOnline", false);
		dispOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ava_square)
				.showImageForEmptyUri(R.drawable.ava_square)
				.showImageOnFail(R.drawable.ava_square).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		showMainActionBar();

		// Three-second window that throttles outgoing typing events; finishing it lets the next
		// keystroke send again.
		outgoingTyping = new CountDownTimer(3000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				sendingTyping = false;
			}
		};
		msgEditText = (RobotoEditText) findViewById(R.id.messageChatEditText);
		// Shows the send button while there is text and the photo button while the field is empty.
		// In an online private chat every edit asks sendTypingEvent to notify the partner.
		msgEditText.addTextChangedListener(new TextWatcher() {

			// Guards against re-entry while sendTypingEvent runs.
			boolean changedReceive = false;

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void afterTextChanged(Editable s) {
				if (msgEditText.getText().length() > 0) {
					sendMessageButton.setVisibility(View.VISIBLE);
					addPhotoToChatButton.setVisibility(View.INVISIBLE);
					if (!changedReceive && onlineMode
							&& chat.type == ChatType.OPPONENT) {
						changedReceive = true;
						sendTypingEvent();
						changedReceive = false;
					}
				} else {
					sendMessageButton.setVisibility(View.INVISIBLE);
					addPhotoToChatButton.setVisibility(View.VISIBLE);
				}
			}
		});

		sendMessageButton = findViewById(R.id.sendMessageButton);
		sendMessageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs an analytics event that depends on the chat type before sending.
				if (chat.type == ChatType.OPPONENT) {
					/** Sending messages in private chat */
					Amplitude.getInstance().logEvent("sendMsg63");
				} else if (chat.type == ChatType.CLASS) {
					/** Sending messages in Class general chat */
					Amplitude.getInstance().logEvent("sendMsgClass64");
				} else if (chat.type == ChatType.SCHOOL) {
					/** Sending messages in Schools general chat */
					Amplitude.getInstance().logEvent("sendMsgSchool65");
				} else if (chat.type == ChatType.PREDEFINED || chat.type == ChatType.CUSTOM) {
					/** Sending message in Besedka */
					Amplitude.getInstance().logEvent("sendMesBesedka114");
				}
				// Removes the new-messages header, sends only non-empty text, then clears the
				// field.
				chatAdapter.removeNewMsgsNotifHeader();
				String text = msgEditText.getText().toString();
				if (!text.isEmpty())
					sendMessage(text, false, MsgContentType.TEXT);
				msgEditText.setText("");
				// Stores the now-empty draft, so the onResume draft restore does not bring the
				// sent text back.
				ToolTipManager.getInstance().setChatLastText(ClassChatActivity.this, chat.id, msgEditText.getText().toString());
			}
		});

		addPhotoToChatButton = findViewById(R.id.addPhotoToChatButton);
		addPhotoToChatButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Chooses the photo source from the chat id prefix, falling back to GENRAL_MENU
				// for ids with no known prefix.
				ComingFrom cFrom = ComingFrom.GENRAL_MENU;
				if (chat.id.startsWith("private:")) {
					Amplitude.getInstance().logEvent("sendMsgPhotoPlus206");
					cFrom = ComingFrom.CHAT_PHOTO_PRIVATE;
				} else if (chat.id.startsWith("class")) {
					Amplitude.getInstance().logEvent("sendMsgClassPhotoPlus209");
					cFrom = ComingFrom.CHAT_PHOTO_CLASS;
				} else if (chat.id.startsWith("school")) {
					Amplitude.getInstance().logEvent("sendMsgSchoolPhotoPlus212");
					cFrom = ComingFrom.CHAT_PHOTO_SCHOOL;
				} else if (chat.id.startsWith("public:") || chat.id.startsWith("custom:")) {
					Amplitude.getInstance().logEvent("sendMesBesedkaPhotoPlus230");
					cFrom = ComingFrom.CHAT_PHOTO_PREDEFINED;
				}
				// openedBrowsePhoto tells onStop to keep the socket alive for a predefined chat
				// while the picker is open; the reset join flag makes onResume join the group
				// again.
				ClassChatActivity.this.joinGroupIsSucc = false;
				openedBrowsePhoto = true;
				openImageService(arg0, cFrom);
			}
		});

		// The third argument is true for every chat type except a private chat.
		chatAdapter = new ChatAdapter(this, new ArrayList<MessageEvent>(),
				(chat.type != ChatType.OPPONENT), app.imageLoader);
		chatList = (MessageListView) findViewById(R.id.messagesListView);
		// When the list is resized, for example by the keyboard, it scrolls to the end with the
		// height difference; a keyboard taking 600 px gives -600, which exceeds the threshold and
		// causes a jump.
		chatList.setOnSizeChangedListener(new MessageListView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				smoothScrollToEnd(true, h - oldh, false);
			}
		});

		// The typing footer is inflated once, added after all message rows and hidden until
		// showTyping.
		typingView = LayoutInflater.from(this).inflate(
				R.layout.chat_item_incoming_typing, null, false);
		chatList.addFooterView(typingView);
		typingView.setVisibility(View.GONE);
		chatList.setAdapter(chatAdapter);
		chatList.setSelector(R.color.transparent);

		chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapteView, View v, int pos, long id) {
				// Positions at or beyond the adapter count belong to the footer and are not
				// handled. Notification rows consume the long press but open no menu.
				if (pos < chatAdapter.getCount()) {
					MessageEvent msg = chatAdapter.getItem(pos);
					if (msg.directionType != MessageType.NOTIFICATION) {
						HLog.d(TAG, "ITEM_LONG_CLICK pos:" + pos + " id:" + id	+ " msg:" + msg);
						openMessageServiceUI(msg, v);
					}
					return true;
				} else {
					return false;
				}
			}
		});

		chatList.setOnTouchListener(new MyTouchListener(this));

		chatList.setDivider(null);
		chatList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			// Near the top (first visible row 1 to 4) it loads older history while some source
			// remains. Within 6 rows of the end it fetches newer messages, except in predefined
			// chats.
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0) {
					// Row 0 does not trigger a load; the history load only fires when rows 1 to 4
					// are first visible.
					if (firstVisibleItem != 0) {
						if (firstVisibleItem <= 4) {
							HLog.w(TAG,	"Loading messages from cache by scroll ----------> " + "firstVisibleItem: "
											+ firstVisibleItem + " visibleItemCount : " + visibleItemCount + " totalItemCount : " + totalItemCount);
							HLog.w(TAG, "loadingCache: " + loadingCache + " apiHistCacheReached : " + apiHistCacheReached + " dbCacheReached : " + dbCacheReached);
							// Setting loadingCache here as well as inside loadMsgsHistInRange
							// stops the next scroll callback from starting a second load.
							if (!loadingCache && (!apiHistCacheReached || !dbCacheReached)) {
								loadingCache = true;
								loadMsgsHistInRange(true, false, false);
							}
						}
					}
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 6) {
						HLog.w(TAG, "Load next new msgs by scroll ------------> ....."
								+ "firstVisibleItem: " + firstVisibleItem
								+ " visibleItemCount : " + visibleItemCount
								+ " totalItemCount : " + totalItemCount);
						if (!unreadEndReached && !loadingUnreads && chat.type != ChatType.PREDEFINED) {
							// When the newest timestamp is unknown, it takes the newest stored
							// message for this chat and user, or else the current time in seconds.
							if (lastMsgDate == 0) {
								lastMsgDate = app.dbProvider.getLastMessageTS(
										chat.id, Long.parseLong(app.getUser_2().id));
							}
							if (lastMsgDate == 0) {
								lastMsgDate = System.currentTimeMillis() / 1000;
							}
							loadNewMessages(String.format(Locale.US, "afterDate=%d",
									lastMsgDate), false, true);
						}
					}
				}
			}
		});

		// Emoji
		emojiBtn = (ImageView) findViewById(R.id.smilesButton);
		// The popup is anchored to the activity root and sized for the soft keyboard.
		emojiStickPopup = new EmojiconsPopup(findViewById(R.id.activityRoot),
				this);
		emojiStickPopup.setSizeForSoftKeyboard();
		//If the emoji popup is dismissed, change emojiButton to smiley icon
		emojiStickPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				emojiBtn.setImageResource(R.drawable.ic_msg_panel_smiles);
			}
		});
		//If the text keyboard closes, also dismiss the emoji popup
		emojiStickPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
			}

			@Override
			public void onKeyboardClose() {
				if (emojiStickPopup.isShowing())
					emojiStickPopup.dismiss();
			}
		});
		//On emoji clicked, add it to edittext
		emojiStickPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				if (msgEditText == null || emojicon == null) {
					return;
				}
				// With no cursor (start < 0) the emoji is appended; otherwise it replaces the
				// selection, whose ends are ordered with min and max because selection start may
				// exceed end.
				int start = msgEditText.getSelectionStart();
				int end = msgEditText.getSelectionEnd();
				if (start < 0) {
					msgEditText.append(emojicon.getEmoji());
				} else {
					msgEditText.getText().replace(Math.min(start, end),	Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
				}
			}
		});
		//On backspace clicked, emulate the KEYCODE_DEL key event
		emojiStickPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// A synthetic DEL key event lets the edit text delete one character, or an emoji,
				// the same way a keyboard backspace would.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				msgEditText.dispatchKeyEvent(event);
			}
		});
		//SEND STICKER TO SERVER
		emojiStickPopup.setOnStickerClickedListener(new StickersGridView.OnStickerClickedListener() {

			@Override
			public void onStickerClicked(StickerSpan sticker) {
				// Each sticker costs one coin. The message body is "<:" followed by JSON with the
				// sticker id and type "sticker", the same prefix that parseMsgBody strips.
				try {
					//check balance of coins
					if (app.getUser_2().getCoins() >= 1) { // check if user has 1+ coins
						if (needStickerHeader) {
							SharedPreferences.Editor edit = ClassmateApplication.mContext.getSharedPreferences("com.alvotra.classlifestickermonet", Context.MODE_PRIVATE).edit();
							edit.putBoolean("needShow", false);
							edit.commit();
						}
						JSONObject stickerJS = new JSONObject();
						// Underscores in the sticker id become hyphens in the sent id, so "cat_1"
						// is sent as "cat-1".
						stickerJS.putOpt("id", sticker.id.replace("_","-"));
						stickerJS.putOpt("type", "sticker");
						sendMessage(String.format("<:%s", stickerJS.toString()), false, MsgContentType.STICKER);
						Amplitude.getInstance().logEvent(sticker.getStickerAmpl());
						//reduce coin by 1
						app.getUser_2().setCoins(app.getUser_2().getCoins() - 1);
						// The coin balance is lowered by one locally before it is saved; with 3
						// coins the user has 2 afterwards.
						app.savingCurrentUser();
					} else {
						// user has lack of coins to send sticker, redirect to Shop
						if (magCoinsItem != null){
							// Shows the shortfall as 1 minus the balance; a balance of 0 asks for
							// 1 coin. Without the coins shop item only an error is logged.
							showNotEnoughAlert(1 - app.getUser_2().getCoins());
						} else
							HLog.e("MainGamePage", "Moneta MagazineItem not found");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		emojiBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the keyboard is open the popup shows at once. Otherwise the field is
				// focused, the popup is queued with showAtBottomPending and the keyboard is
				// requested. A second tap dismisses it.
				if (!emojiStickPopup.isShowing()) {
					if (emojiStickPopup.isKeyBoardOpen()) { //If keyboard is visible, simply show the emoji popup
						emojiStickPopup.showAtBottom();
						emojiBtn.setImageResource(R.drawable.ic_keyboard);
					} else {
						msgEditText.setFocusableInTouchMode(true);
						msgEditText.requestFocus();
						emojiStickPopup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(msgEditText,   InputMethodManager.SHOW_IMPLICIT);
						emojiBtn.setImageResource(R.drawable.ic_keyboard);
					}
				} else {
					emojiStickPopup.dismiss();
				}
			}
		});

		// The unread count is read before the first load, which runs with accessToClear true and
		// so marks the loaded messages read.
		Integer newMsgs = ClassPage.counters.get(chat.id);
		onlineMode = NetworkUtils.isNetworkAvailable(this);
		loadMsgsHistInRange(false, false, true);
		chatAdapter.updateNewMsgsHeader(newMsgs);
		// The instance count for this chat is raised only after the first load, so that load never
		// sees this screen's own increment.
		int currCount = openedInstances.get(chat.id) != null ? openedInstances.get(chat.id) : 0;
		openedInstances.put(chat.id, ++currCount);
	}

	/** Hides the user token when a request url is logged */
	private static String maskToken(String url) {
		// Keeps everything up to and including "token=" and replaces the rest with "***";
		// "x?token=abc" becomes "x?token=***". A URL without "token=" is returned unchanged.
		int tokenIdx = url.indexOf("token=");
		return tokenIdx < 0 ? url : url.substring(0, tokenIdx + "token=".length()) + "***";
	}

	/**
	 * Sends an info event carrying {"chatId": id}; the reply arrives as the info case in
	 * handleMessage, which replaces chat.
	 */
	private void sendChatInfo() {
		try {
			JSONObject dataJS = new JSONObject();
			dataJS.put("chatId", chat.id);
			sendToChatService(new BaseEvent(Events.info, Events.CHAT.name(),
					dataJS.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a typing event only when the 3-second window is closed, then reopens the window.
	 */
	protected void sendTypingEvent() {
		if (!sendingTyping) {
			sendToChatService(Events.service.ordinal(),
					LifeService.generateTyping(chat));
			sendingTyping = true;
			outgoingTyping.start();
		}
	}

	/**
	 * Unless the typing footer is showing while online, it restores the private chat's status
	 * line: the online label when the partner is online, otherwise the last-online time.
	 */
	private void stopTypingAndCheckOnline() {
		if (typingView == null) {
			HLog.i(TAG, "stopTypingAndCheckOnline, isShown: null, isGroupChat:"
					+ (chat.type == ChatType.OPPONENT ? false : true) + " pairIsOnline:" + pairIsOnline);
		} else {
			HLog.i(TAG, "stopTypingAndCheckOnline, isShown:" + typingView.isShown()
							+ " isGroupChat:" + (chat.type == ChatType.OPPONENT ? false : true) + " pairIsOnline:" + pairIsOnline);
		}
		// typingView is set in onCreate; the null check only changes the log line and this
		// condition.
		if ((typingView == null || (!typingView.isShown() || !onlineMode))) {
			if (chat.type == ChatType.OPPONENT) {// private chat
				userWritingStatusIcon.setVisibility(View.GONE);
				if (pairIsOnline) {
					userStatusImageActionBar.setVisibility(View.VISIBLE);
					userStatusActionTextView.setText(getString(R.string.online_text));
					if (!userStatusActionTextView.isShown())
						userStatusActionTextView.setVisibility(View.VISIBLE);
				} else {
					userStatusImageActionBar.setVisibility(View.INVISIBLE);
					showLastOnlineTime();
				}
			}
		}
	}

	/**
	 * Shows the typing footer, scrolling to it if the last visible row is within two of the end.
	 * It then records a 3-second timer for this sender, keyed by the hash of the sender id.
	 */
	private void showTyping(String from, String displayName) {
		if (!typingView.isShown()) {
			boolean doScroll = chatList.getLastVisiblePosition() == chatAdapter.getCount()
					|| chatList.getLastVisiblePosition() == chatAdapter.getCount() - 1
					|| chatList.getLastVisiblePosition() == chatAdapter.getCount() - 2;

			typingView.setVisibility(View.VISIBLE);
			if (doScroll)
				smoothScrollToEnd(true, 0, true);
		}
		if (chat.type == ChatType.OPPONENT) { // private chat
			userWritingStatusIcon.setVisibility(View.VISIBLE);
			userStatusActionTextView.setText(getString(R.string.typing_text));
		}
		// A new event from the same sender replaces its map entry with a new timer; the old timer
		// still finishes later.
		TypingTimer typingTimer = new TypingTimer(3000, 1000, from.hashCode()) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				Pair<String, TypingTimer> current = typingTimersNames.get(getOwnerHashcode());
				// Only removes the entry if it still holds this timer, so an older timer cannot
				// remove a newer one for the same sender.
				if (current != null && current.second == this)
					typingTimersNames.delete(getOwnerHashcode());
				prepareTypingTextAndShow();
			}
		};
		typingTimersNames.put(from.hashCode(), new Pair<String, TypingTimer>(
				displayName, typingTimer));
		prepareTypingTextAndShow();
		typingTimer.start();
	}

	/**
	 * Typing senders keyed by the hash of their id, each holding the display name and its running
	 * timer.
	 */
	private SparseArray<Pair<String, TypingTimer>> typingTimersNames = new SparseArray<Pair<String, TypingTimer>>();

	@SuppressWarnings("deprecation")
	private void prepareTypingTextAndShow() {
		HLog.i(TAG, "Checking typingNamesTimers:" + typingTimersNames);
		if (typingTimersNames.size() != 0) {
			if (typingBodyTV == null)
				typingBodyTV = (TextView) typingView
						.findViewById(R.id.messageContentText);
			StringBuilder sb = new StringBuilder();
			for (int i = 0, isize = typingTimersNames.size(); i < isize; i++) {
				sb.append(typingTimersNames.get(typingTimersNames.keyAt(i)).first);
				if (i != isize - 1)
					sb.append(",");
			}
			sb.append(" ");
			if (typingTimersNames.size() == 1) // one timer
				sb.append(getString(R.string.typing_text_to_one));
			else
				sb.append(getString(R.string.typing_text2_to_more));

			typingBodyTV.setText(sb.toString());
		} else {
			typingView.setVisibility(View.GONE);
			stopTypingAndCheckOnline();
		}
	}

	/**
	 * Finishes every typing entry by calling onFinish directly, which deletes the entry, so index
	 * 0 always points at the next one. A failing onFinish deletes that entry so the loop still
	 * shrinks.
	 */
	private void destroyTimer() {
		int safeIndex = 0;
		while (typingTimersNames.size() > 0) {
			try {
				// The timers themselves keep running; when one fires later it finds no matching
				// entry and only refreshes the footer.
				typingTimersNames.get(typingTimersNames.keyAt(safeIndex)).second.onFinish();
				HLog.i(TAG, "typingNamesTimers:" + typingTimersNames);
			} catch (Exception e) {
				e.printStackTrace();
				if (typingTimersNames.size() > 0)
					typingTimersNames.delete(typingTimersNames.keyAt(safeIndex));
			}
		}
		prepareTypingTextAndShow();
	}

	/**
	 * Polls the partner's status right away and every 10 seconds on a java.util.Timer thread,
	 * replacing any earlier timer.
	 */
	private void startCheckStatusTime() {
		stopStatusTimer();
		statTimer = new Timer();
		statTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkUserStatus(chat.pairId);
			}
		}, 0, 10000);
	}

	/**
	 * Cancels and drops the polling timer; calling it with no timer is a no-op.
	 */
	private void stopStatusTimer() {
		if (statTimer != null) {
			statTimer.cancel();
			statTimer.purge();
			statTimer = null;
		}
	}

	/**
	 * Sends a status event with {"userId": id}; the reply is handled by the status case in
	 * handleMessage.
	 */
	public void checkUserStatus(long userId) {
		try {
			BaseEvent be = BaseEvent.STATUS();
			be.event = Events.status;
			JSONObject dataJS = new JSONObject();
			dataJS.put("userId", userId);
			be.data = dataJS.toString();
			sendToChatService(be);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("pairIsNewUser", pairIsNewUser);
		outState.putBoolean("hardSendChatInfo", hardSendChatInfo);
		outState.putParcelable("chat", chat);
		outState.putLong("lastMarkedTextId", lastMarkingMsgId);
		// firstMsgDate is stored under the key "lastMsgDate" and read back into firstMsgDate in
		// onRestoreInstanceState.
		outState.putLong("lastMsgDate", firstMsgDate);
		outState.putInt("offsetDB", offsetDB);
		outState.putBoolean("openedBrowsePhoto", openedBrowsePhoto);
		outState.putBoolean("dbCacheReached", dbCacheReached);
		outState.putBoolean("cacheEndReached", apiHistCacheReached);
		outState.putBoolean("unreadEndReached", unreadEndReached);
		if (comFrom != null)
			outState.putInt("comingFrom", comFrom.ordinal());
		// The current draft is stored per chat id and restored in onResume.
		ToolTipManager.getInstance().setChatLastText(this, chat.id, msgEditText.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle sInsState) {
		super.onRestoreInstanceState(sInsState);
		if (sInsState != null) {
			// A missing value defaults to the current time in seconds. The other flags restore the
			// paging position so loads continue where they stopped.
			firstMsgDate = sInsState.getLong("lastMsgDate", System.currentTimeMillis() / 1000);
			offsetDB = sInsState.getInt("offsetDB", offsetDB);
			openedBrowsePhoto = sInsState.getBoolean("openedBrowsePhoto", false);
			dbCacheReached = sInsState.getBoolean("dbCacheReached", false);
			apiHistCacheReached = sInsState.getBoolean("cacheEndReached", false);
			unreadEndReached = sInsState.getBoolean("unreadEndReached", false);
		}
	}

	/**
	 * Scrolls to the newest row, or to the typing footer. It always scrolls when forced. Otherwise
	 * it scrolls when the size changed or the target moved, and the last visible row's bottom plus
	 * the size change still fits above the list padding. An oversized last row is also handled.
	 */
	private void smoothScrollToEnd(boolean force, int listSizeChange, boolean fromTyping) {
		int lastItemVisible = chatList.getLastVisiblePosition();
		int lastItemInList = chatAdapter.getCount() - 1;
		// Before the list has laid out rows, or while it is empty, the positions are negative and
		// nothing is done.
		if (lastItemVisible < 0 || lastItemInList < 0) {
			HLog.v(TAG, "smoothScrollToEnd: lastItemVisible="
					+ lastItemVisible + ", lastItemInList="
					+ lastItemInList + ", mMsgListView not ready");
			return;
		}

		View lastChildVisible = chatList.getChildAt(lastItemVisible - chatList.getFirstVisiblePosition());
		int lastVisibleItemBottom = 0;
		int lastVisibleItemHeight = 0;
		int typingHeight = 0;
		int typingBottom = 0;
		// With a multi-line draft or a typing footer, the target becomes the footer at position
		// count, and the footer's height and bottom are added to the last row's values.
		if (msgEditText.getLineCount() > 1 || fromTyping) {
			typingBottom = typingView.getBottom();
			typingHeight = typingView.getHeight();
			lastItemInList += 1;
		}
		if (lastChildVisible != null) {
			lastVisibleItemBottom = lastChildVisible.getBottom() + typingBottom;
			lastVisibleItemHeight = lastChildVisible.getHeight() + typingHeight;
		}
		HLog.v(TAG, "smoothScrollToEnd newPosition: " + lastItemInList
						+ " mLastSmoothScrollPosition: " + mLastSmoothScrollPosition
						+ " first: " + chatList.getFirstVisiblePosition() + " lastItemVisible: " + lastItemVisible
						+ " lastVisibleItemBottom: " + lastVisibleItemBottom + " lastVisibleItemBottom + listSizeChange: " + (lastVisibleItemBottom + listSizeChange)
						+ " chatList.getHeight() - chatList.getPaddingBottom(): " + (chatList.getHeight() - chatList.getPaddingBottom()) + " listSizeChange: " + listSizeChange);

		int listHeight = chatList.getHeight();
		// A row taller than the list is aligned by its bottom: a 1200 px row in a 1000 px list is
		// set 1000 - 1200 = -200 px from the top.
		boolean lastItemTooTall = lastVisibleItemHeight > listHeight;
		// Because && binds tighter than ||, force alone is enough. Example: list 1000 px, last row
		// bottom 900, keyboard change -300 gives 600 <= 1000, so it scrolls.
		boolean willScroll = force
				|| (listSizeChange != 0 || lastItemInList != mLastSmoothScrollPosition)
				&& lastVisibleItemBottom + listSizeChange <= listHeight - chatList.getPaddingBottom();
		if (willScroll || (lastItemTooTall && lastItemInList == lastItemVisible)) {
			if (Math.abs(listSizeChange) > SMOOTH_SCROLL_THRESHOLD) {
				HLog.v(TAG, "keyboard state changed. setSelection=" + lastItemInList);
				if (lastItemTooTall)
					chatList.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
				else
					chatList.setSelection(lastItemInList);
			} else if ((lastItemInList - lastItemVisible) > MAX_ITEMS_TO_INVOKE_SCROLL_SHORTCUT) {
				// More than 20 rows away, the list jumps instead of animating.
				HLog.v(TAG, "too many to scroll, setSelection=" + lastItemInList);
				chatList.setSelection(lastItemInList);
			} else {
				HLog.v(TAG, "smooth scroll to " + lastItemInList + " lastItemTooTall:" + lastItemTooTall);
				if (lastItemTooTall)
					chatList.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
				else
					chatList.smoothScrollToPosition(lastItemInList);
				// Only the animated branch records the target, so a later identical request is
				// skipped unless forced or resized.
				mLastSmoothScrollPosition = lastItemInList;
			}
		}
	}

	/**
	 * Highlights the pressed row and opens a popup menu. The first item saves a photo or copies
	 * text and is hidden for stickers; the third item (resend) shows only for NOT_SENT messages.
	 * If PopupMenu is unavailable, an AlertDialog list is used instead.
	 */
	public void openMessageServiceUI(final MessageEvent msg,
			final View target) {
		HLog.d(TAG, "MSG:" + msg);
		target.setBackgroundColor(getResources().getColor(R.color.transparent_actionbar_color));
		try {

			// Creating the instance of PopupMenu
			PopupMenu popup = new PopupMenu(ClassChatActivity.this, target);
			// Inflating the Popup using xml file
			popup.getMenuInflater().inflate(R.menu.message_popup, popup.getMenu());
			if (msg.conType == MsgContentType.PHOTO)
				popup.getMenu().getItem(0).setTitle(getString(R.string.copy_img_msg_text));
			else if (msg.conType == MsgContentType.STICKER)
				popup.getMenu().getItem(0).setVisible(false);
			if (msg.delStatus != MessageStatus.NOT_SENT)
				popup.getMenu().getItem(2).setVisible(false);

			// registering popup with OnMenuItemClickListener
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Any item other than copy and delete resends the message through the adapter.
					switch (item.getItemId()) {
					case R.id.copyMsgText: {
						if (msg.conType == MsgContentType.PHOTO)
							GeneralUtils.galleryAddPic(msg.getImageItem(), app, ClassChatActivity.this);
						else
							copyMsgTextToBuffer(msg.getMsgTextBody());
					}
						break;
					case R.id.deleteMsg:
						removeMsg(msg);
						break;
					default:
						chatAdapter.checkAndReSendMsg(msg);
						break;
					}
					return true;
				}
			});
			popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu arg0) {
					target.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
			});
			popup.show(); // showing popup menu
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
			// Dialog options: NOT_SENT messages get copy, delete and resend; sent stickers only
			// delete, so position 0 deletes them; other messages get copy and delete. Photos
			// relabel the first option.
			CharSequence[] options = null;
			if (msg.delStatus == MessageStatus.NOT_SENT)
				options = new String[] {getString(R.string.copy_msg_text), getString(R.string.delete_msg_text), getString(R.string.re_send_msg_text) };
			// If message already send just copy to buffer
			else {
				if (msg.conType == MsgContentType.STICKER)
					options = new String[] { getString(R.string.delete_msg_text) };
				else
					options = new String[] {getString(R.string.copy_msg_text), getString(R.string.delete_msg_text) };
			}
			if (msg.conType == MsgContentType.PHOTO)
				options[0] = getString(R.string.copy_img_msg_text);

			AlertDialog.Builder builder = new AlertDialog.Builder(ClassChatActivity.this);
			builder.setItems(options, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int position) {
					switch (position) {
					case 0: {
						if (msg.conType == MsgContentType.PHOTO)
							GeneralUtils.galleryAddPic(msg.getImageItem(), app, ClassChatActivity.this);
						else if (msg.conType == MsgContentType.STICKER) {
							removeMsg(msg);
						} else
							copyMsgTextToBuffer(msg.getMsgTextBody());
					}
						break;
					case 1:
						removeMsg(msg);
						break;
					case 2:
						chatAdapter.checkAndReSendMsg(msg);
						break;
					default:
						break;
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * Messages the service has assigned an id (non-zero) are deleted by msgId; unsent local
	 * messages still have msgId 0 and are deleted by customId. Only local storage and the list
	 * change.
	 */
	public void removeMsg(final MessageEvent item) {
		if (item.msgId != 0)
			app.dbProvider.deleteMessage(item.msgId);
		else
			app.dbProvider.deleteMsgByCustomId(item.customId);
		chatAdapter.removeItem(item);
	}

	/**
	 * Sends the pending read marker once as a mark event and clears it; predefined chats never
	 * send, so their marker stays set.
	 */
	private void sendNotSentMarkers() {
		if ((lastMarkingMsgId != 0) && chat.type != ChatType.PREDEFINED) {
			HLog.w(TAG, "Marking id:" + convertToMarkMsg()
					+ " <<<<-----------------------");
			sendMessageToServer(Events.mark.ordinal(), convertToMarkMsg().toString());
			lastMarkingMsgId = 0;
		}
	}

	public void hideTheKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
	}

	/**
	 * Inflates a new custom action bar on each call, which happens in onCreate, after classmates
	 * load and on the info event. The avatar opens the partner's profile, a leave-group prompt,
	 * the class profile or the school profile depending on the chat type.
	 */
	private void showMainActionBar() {
		View customActionBarView = LayoutInflater.from(this).inflate(R.layout.private_chat_header, null, false);
		customActionBarView.findViewById(R.id.backBUtton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		customActionBarView.findViewById(R.id.chatMainLayout).setBackgroundResource(R.color.actionbar_background_new);
		// The custom view is widened to the full screen width.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		android.widget.LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		viewPars.width = metrics.widthPixels;
		customActionBarView.setLayoutParams(viewPars);

		final RoundedImageView actionBarRightIV = (RoundedImageView) customActionBarView.findViewById(R.id.userAvatarActionBar);
		final TextView actionBarTitleTV = (TextView) customActionBarView.findViewById(R.id.userNameActionBar);
		actionBarTitleTV.setTextColor(getResources().getColor(R.color.city_unselected_color));
		userStatusActionTextView = (TextView) customActionBarView.findViewById(R.id.userStatusActionBar);
		userStatusActionTextView.setTextColor(getResources().getColor(R.color.city_unselected_color));

		if (chat.type == ChatType.OPPONENT) { // private chat
			userStatusActionTextView.setVisibility(View.VISIBLE);
			userWritingStatusIcon = customActionBarView.findViewById(R.id.userWritingStatusIcon);
			userStatusImageActionBar = customActionBarView.findViewById(R.id.userStatusImageActionBar);
			actionBarRightIV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (chat != null) {
						Intent i = new Intent(ClassChatActivity.this, ProfileViewPage.class);
						// pairId 0 means the ids were not parsed from the chat id yet, so they are
						// parsed against the current user id first.
						if (chat.pairId == 0)
							chat.parseIds(app.getUser_2().id);
						Master m = new Master();
						m.id = Long.toString(chat.pairId);
						m.name = chat.title;
						m.photo = chat.photo;
						i.putExtra("master", m);
						i.putExtra("comingFrom", ComingFrom.CHAT_PAGE.ordinal());
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right,	R.anim.slide_out_left);
					} else {
						HLog.d(TAG, "CHAT is null or is empty:" + chat);
					}
				}
			});
			stopTypingAndCheckOnline();
		} else {
			if (chat.type == ChatType.PREDEFINED || chat.type == ChatType.CUSTOM) {
				chat.photo = "drawable://2130838757";

				actionBarRightIV
						.setBorderColor(getResources().getColor(R.color.transparent));
				actionBarRightIV.setBorderWidth(0f);
				actionBarRightIV.setCornerRadius(0f);
				actionBarRightIV.setOval(false);

				((FrameLayout) actionBarRightIV.getParent()).setPadding(0, 0,
						GeneralUtils.dp(4), 0);
				final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				actionBarRightIV.setLayoutParams(lp);

				actionBarRightIV.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						HLog.d(TAG, "Leave group button ...");

						AlertDialog.Builder b = new AlertDialog.Builder(ClassChatActivity.this);
						b.setMessage(getString(R.string.dou_you_want_close_besedka));
						// if user confirm leaving available group to user
						b.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Amplitude.getInstance().logEvent("exitBesedka115");
										joinLeaveGroup(false);
										// Goes back 200 ms after sending the leave event, unless
										// the activity has stopped in the meantime.
										new Handler().postDelayed(new Runnable() {

											@Override
											public void run() {
												if (!isActivityStopped) {
													onBackPressed();
												}
											}
										}, 200
										);
									}

								});

						b.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						b.setCancelable(true);
						b.show();
					}
				});
			} else if (chat.type == ChatType.CLASS) {
				actionBarRightIV.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent i = new Intent(ClassChatActivity.this, ClassProfilePage.class);
						i.putExtra("klass", app.getCurrClass());
						i.putExtra("comingFrom", ComingFrom.CHAT_PAGE.ordinal());
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			} else if (chat.type == ChatType.SCHOOL) {
				actionBarRightIV.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent i = new Intent(ClassChatActivity.this, SchoolProfilePage.class);
						i.putExtra("school", app.getCurrClass().school);
						i.putExtra("comingFrom", ComingFrom.CHAT_PAGE.ordinal());
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			}
		}
		actionBarTitleTV.setText(chat.title != null ? chat.title : "");

		if (chat.photo.startsWith("drawable://"))
			app.imageLoader.displayImage(chat.photo,	actionBarRightIV, dispOptions);
		else
			app.imageLoader.displayImage(chat.photo + "~small",	actionBarRightIV, dispOptions);
		getSupportActionBar().setCustomView(customActionBarView);
	}

	/**
	 * Adds the message to the list and database, then sends it. With notSend set (photos awaiting
	 * upload) the local file name comes from the body and is marked as uploading, and
	 * sendAndUpdatePhotos sends it later. Otherwise a 6-second delivery timer starts.
	 */
	private void sendMessage(String msg, boolean notSend, MsgContentType msgContentType) {
		MessageEvent newItem = new MessageEvent(chat.id, Long.parseLong(app
				.getUser_2().getId()), msg);
		newItem.conType = msgContentType;
		if (notSend) {
			newItem.localImageFileName = parseMsgBody(newItem.body).getPhoto();
			newItem.upPhotoStatus = MessageStatus.PHOTO_UPLOADING;
		} else
			setTimer(newItem.customId.hashCode(), 6000, MessageStatus.IN_PROCESS);
		chatAdapter.addItem(newItem);
		// The selection is applied 500 ms later through scrollListViewToBottom.
		scrollListViewToBottom(chatAdapter.getCount() - 1);
		app.dbProvider.addMessage(newItem);
		if (!notSend)
			sendMessageToServer(Events.message.ordinal(), newItem.toJson().toString());
	}

	/**
	 * Two-stage delivery watch: after 6 s the message is marked IN_PROCESS, and a new 25 s timer
	 * then marks it NOT_SENT, 31 s in total. The OUTGOING echo cancels whichever stage is running.
	 */
	private void setTimer(final int key, long millsFinish, final MessageStatus status) {
		CountDownTimer ct = new CountDownTimer(millsFinish, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				// The adapter finds the message by key; only a found message is written to the
				// database.
				MessageEvent msg = chatAdapter.updateItem(key, status);
				if (msg != null)
					app.dbProvider.updateMessage(msg);
				if (status == MessageStatus.IN_PROCESS)
					setTimer(key, 25000, MessageStatus.NOT_SENT);
			}
		};
		timers.put(key, ct);
		ct.start();
	}

	private void sendMessageToServer(int eventCode, String args) {
		sendToChatService(eventCode, args);
	}

	/**
	 * Sets the list selection to pos after a 500 ms delay posted on the list.
	 */
	public void scrollListViewToBottom(final int pos) {
		chatList.postDelayed(new Runnable() {
			public void run() {
				chatList.setSelection(pos);
			}
		}, 500);
	}

	/**
	 * Adds a placeholder photo message without sending it; the upload that follows sends the real
	 * message.
	 */
	private void sendMediaMessage(ImageItem imgItem) {
		sendMessage(imgItem.toMessageJsonString(), true, MsgContentType.PHOTO);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On disconnect it closes the socket if the screen was online, goes offline and clears
		// typing in a private chat. On reconnect it asks SocketManager to check the socket with
		// mMessenger, so events reach handleMessage. onStop unregisters the receiver.
		regNetAvailableReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				boolean net_available = intent.getBooleanExtra("net_available", false);
				HLog.e(TAG, "Network available receiver:" + net_available);
				if (!net_available) { // On network disconnected go to offline mode and remove typingChecker
					if (onlineMode)
						SocketManager.getInstance().closeSocket();
					onlineMode = false;
					pairIsOnline = false;
					if (chat.type == ChatType.OPPONENT)
						destroyTimer();
				} else {
					if (!onlineMode) {
						onlineMode = true;
						//CHECKING_STOPPED SOCKET
						SocketManager.getInstance().checkSocket(app.getUser_2().getUserToken(),
								app.getUser_2().getId(), mMessenger);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records the open chat id, checks for a socket and asks the service to check it.
		chatUsedId = chat.id;
		preCheckSocket = SocketManager.getInstance().haveASocket();
		sendToChatService(Events.check_socket.ordinal(), "ClassChatAct -------> do_check_socket");

		app = (ClassmateApplication) getApplication();
		// A predefined chat with a live socket stops the socket close timer that onStop may have
		// started.
		if (chat.type == ChatType.PREDEFINED && preCheckSocket) {
			SocketManager.getInstance().forceStopSocketCloseTimer();
		}
		if (chat.type == ChatType.PREDEFINED || chat.type == ChatType.CUSTOM) {
			joinLeaveGroup(true);
		}
		// Private chats poll the partner status now and every 10 seconds until onPause.
		if (chat.type == ChatType.OPPONENT) {
			checkUserStatus(chat.pairId);
			startCheckStatusTime();
		}

		HLog.d(TAG, "onResuming ..., openedBrowsePhoto:" + openedBrowsePhoto + " fromOnCreate : " + fromOnCreate + " lastMsgDate : " + lastMsgDate);
		// On a later resume it clears unreadEndReached and fetches messages after lastMsgDate. The
		// timestamp falls back to the chats list cache, then the database, then now minus 1000 s
		// (now 5000 gives afterDate=4000).
		if (!fromOnCreate) {
			unreadEndReached = false;
			if (lastMsgDate == 0) {
				MessageEvent mLastMsg = ChatsFragment.lastMsgsMap.get(chat.id.hashCode());
				if (mLastMsg != null)
					lastMsgDate = mLastMsg.created_at_ts;
			}
			if (lastMsgDate == 0) {
				lastMsgDate = app.dbProvider.getLastMessageTS(chat.id, Long.parseLong(app.getUser_2().id));
			}
			if (lastMsgDate == 0) {
				lastMsgDate = (System.currentTimeMillis() / 1000) - 1000;
			}
			HLog.i(TAG, "CHAT_ADAPTER POS : " + chatList.getLastVisiblePosition() + " allCount : " + chatAdapter.getCount());
			if (chat.type != ChatType.PREDEFINED) {
				// fromOnCreate is false here, so a successful fetch also refreshes the
				// new-messages header from the counters.
				loadNewMessages(String.format(Locale.US, "afterDate=%d", lastMsgDate), false, fromOnCreate);
			}
		}
		fromOnCreate = false;
		if (openedBrowsePhoto) {
			openedBrowsePhoto = false;
		}
		// The draft is restored with the cursor at its end.
		setAccessToGame(false);
		sendToChatService(Events.get_last_online_users.ordinal(), "GET_LAST_ONLINE_USERS");
		msgEditText.setText(ToolTipManager.getInstance().getChatLastText(this, chat.id));
		msgEditText.setSelection(msgEditText.length());
		needStickerHeader = ClassmateApplication.mContext.
				getSharedPreferences("com.alvotra.classlifestickermonet", Context.MODE_PRIVATE)
				.getBoolean("needShow", true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends typing display and status polling so no timers run while paused.
		destroyTimer();
		stopStatusTimer();
		chatAdapter.removeNewMsgsNotifHeader();
		chatAdapter.notifyDataSetChanged();
		HLog.e(TAG, "REMOVED_NOTIFICATION_BAR -------->");
	}

	@Override
	protected void onStop() {
		// If a predefined chat stops because the photo picker or camera is open, the socket is
		// kept alive with a close timer. Otherwise the join flag and the unread counter are reset.
		if (chat.type == ChatType.PREDEFINED
				&& (openedBrowsePhoto || isCameraOpened)) {
			myAccessToClose = false;
			SocketManager.getInstance().startStopSocketTimer(chat.id);
		} else {
			joinGroupIsSucc = false;
			resetChatCounter();
		}
		super.onStop();
		unRegNetAvailableReceiver();
		HLog.i(TAG, "OnSTOP offsetDB : " + offsetDB + " openedBrowsePhoto : "
				+ openedBrowsePhoto + " isCameraOpened : " + isCameraOpened);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the classmates request and every pending request, removing each from the front
		// of the list.
		if (classmatesReqHandle != null) {
			classmatesReqHandle.cancel(true);
			classmatesReqHandle = null;
		}
		RequestHandle rh;
		while (handlers.size() > 0) {
			rh = handlers.get(0);
			if (rh != null)
				rh.cancel(true);
			handlers.remove(0);
		}
		existsHandlers.clear();

		unRegisterBaseActivityReceiver();
		CommonHttpService.getInstance().unRegMeToUpdateShopItems(this, updateCommonDataReceiver);
		// Removes the whole count entry for this chat, whatever its value.
		if (chat != null)
			openedInstances.remove(chat.id);
		HLog.i(TAG, "onDestroy CHAT ====> openedInstances:" + openedInstances);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GeneralUtils.hideSoftKeyboard(msgEditText, this);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		ToolTipManager.getInstance().setChatLastText(this, chat.id, msgEditText.getText().toString());
		// Before finishing, it saves the draft and resets the unread counter. With no previous
		// activity in the stack the class page is opened.
		resetChatCounter();
		if (!GeneralUtils.havePrevActs(this))
			app.openClassPage(this);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Loads the previous block of messages from the database and, once the
	 * database is exhausted, from the network.
	 *
	 * @param scrollToUserVisibleItem
	 *            passed to the adapter when the block is added.
	 * @param accessToLoadNews
	 *            not used.
	 * @param accessToClear
	 *            marks the loaded messages as read.
	 */
	private void loadMsgsHistInRange(boolean scrollToUserVisibleItem,
			boolean accessToLoadNews, boolean accessToClear) {
		// Marks a history load as running. Each branch below clears it, or the network callback
		// does when it hands off to loadNewMessages.
		loadingCache = true;
		int loadedMsgsSize = 0;
		if (!dbCacheReached) {
			HLog.d(TAG, "Loaded from Database userId:" + app.getUser_2().getId()
					+ " chatId:" + chat.id + " openedInstances:"
					+ openedInstances + " lastMarkingTextId:" + lastMarkingMsgId);
			// With more than one screen open for this chat, paging restarts at offset 0 and the
			// list is emptied.
			if (openedInstances.get(chat.id) != null
					&& openedInstances.get(chat.id) > 1) {
				// NEED_RESTORE_THE_MESSAGE_FROM_CACHE
				offsetDB = 0;
				chatAdapter.clear();
			}
			// Reads the next 20 stored messages from offsetDB; with offset 40 it gets rows 40 to
			// 59 and the offset becomes 60.
			ArrayList<MessageEvent> loadedMsgs = app.dbProvider.getMessages(
					chat.id, Long.parseLong(app.getUser_2().getId()), offsetDB, 20);
			loadedMsgsSize = loadedMsgs.size();
			offsetDB += loadedMsgsSize;
			if (loadedMsgsSize > 0) {
				// The first element is treated as the oldest and the last as the newest of the
				// block.
				firstMsgDate = loadedMsgs.get(0).created_at_ts;
				if (accessToClear) {
					lastMsgDate = loadedMsgs.get(loadedMsgsSize - 1).created_at_ts;
					// Finds the last incoming message newer than the current marker
					MessageEvent msg;
					// Walks from the newest message back and takes the first incoming one whose id
					// exceeds the current marker.
					for (int i = loadedMsgsSize - 1; i >= 0; i--) {
						msg = loadedMsgs.get(i);
						HLog.i(TAG, "msgId : " + msg.msgId + " lastMarkingMsgId : " + lastMarkingMsgId);
						if (msg.directionType == MessageType.INCOMING && msg.msgId > lastMarkingMsgId) {
							lastMarkingMsgId = msg.msgId;
							break;
						}
					}
					HLog.w(TAG, "LAST_UNREAD_MSG_TEXT_ID:" + lastMarkingMsgId + " lastMsgDate : " + lastMsgDate);
				}
				chatAdapter.addHistoryBlock(loadedMsgs, scrollToUserVisibleItem);
				// Marks the loaded messages read: all of them in a predefined chat, otherwise
				// those up to the marker. The marker is then sent.
				if (accessToClear) {
					if (chat.type == ChatType.PREDEFINED) {
						app.dbProvider
								.markMessagesByChatUserId(chat.id, Long
										.parseLong(app.getUser_2().id));
					} else {
						app.dbProvider.markMessagesAbove(lastMarkingMsgId,
								chat.id, Long.parseLong(app.getUser_2().id));
					}
					sendNotSentMarkers();
				}
			}
			HLog.i(TAG, "LOADED fromDB loadedMsgsSize: " + loadedMsgsSize
					+ " accessToClear : " + accessToClear
					+ " scrollToUserVisibleItem : " + scrollToUserVisibleItem);
		}
		// Fewer than 20 rows, including 0 when the database was already exhausted, moves loading
		// to the network.
		if (loadedMsgsSize < 20) {
			dbCacheReached = true;
			if (!apiHistCacheReached && chat.type != ChatType.PREDEFINED) {
				// An unknown oldest timestamp is taken from the first real message in the list
				// (not a notification or typing row), or else the current time.
				if (firstMsgDate < 1) {
					int countAdap = chatAdapter.getCount();
					for (int i = 0; i < countAdap; i++) {
						if (chatAdapter.getItem(  i).directionType != MessageType.NOTIFICATION
							&& chatAdapter.getItem(i).directionType != MessageType.TYPING) {
							firstMsgDate = chatAdapter.getItem(i).created_at_ts;
							break;
						}
					}
				}
				if (firstMsgDate < 1)
					firstMsgDate = System.currentTimeMillis() / 1000;

				// Requests messages before firstMsgDate as history; the callback clears
				// loadingCache.
				loadNewMessages(String.format(Locale.US, "beforeDate=%d", firstMsgDate), true, true);
			} else {
				loadingCache = false;
			}
		} else {
			loadingCache = false;
		}
	}

	/**
	 * Fetches messages for this chat with an optional "afterDate=" or "beforeDate=" bound. History
	 * results are prepended; new ones are appended as unread. Nothing happens once the activity
	 * has stopped, and offline only the matching loading flag is cleared.
	 */
	private void loadNewMessages(String dateWithPrefix, final boolean fromHistory, final boolean comingFromOnCreate) {
		HLog.d(TAG, "Preparing load msgs from Network, userId:"	+ app.getUser_2().getId());
		if (!isActivityStopped) {
			if (NetworkUtils.isNetworkAvailable(this)) {
				// Only new-message fetches set loadingUnreads; history fetches rely on
				// loadingCache, which the caller set.
				loadingUnreads = !fromHistory;
				RequestParams rp = new RequestParams();
				String url;
				rp.put("chat_id", chat.id);
				if (dateWithPrefix != null) {
					url = String.format("%s?%s&%s&token=%s", "http://app.schoolchat.example/api/chat", rp.toString(), dateWithPrefix, app.getUser_2().getUserToken());
				} else {
					url = String.format("%s?%s&token=%s", "http://app.schoolchat.example/api/chat", rp.toString(), app.getUser_2().getUserToken());
				}
				HLog.d(TAG, "Loading msgs history:" + maskToken(url));
				RequestHandle newMsgsReq = app.getHttpClient().get(
						ClassChatActivity.this, url, new JsonRespHandler() {
							@Override
							public void onFail(int statusCode,	String error) {
								HLog.d(TAG, "Loading new msgs fail, statusCode:"
										+ statusCode + " ErrResp:" + error);
								showGeneralErrorTxt();
								if (fromHistory) {
									loadingCache = false;
								} else {
									loadingUnreads = false;
								}
							}

							@Override
							public void onCancel() {
								HLog.d(TAG, "Loading new msgs is cancelled!");
								if (fromHistory) {
									loadingCache = false;
								} else {
									loadingUnreads = false;
								}
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers,	JSONObject response) {
								HLog.d(TAG, "Loading msgs :" + response.toString());

								JSONObject errorsObj = response.optJSONObject("errors");
								JSONObject data = response.optJSONObject("data");
								JSONArray messagesJSONArr = data != null ? data.optJSONArray("messages") : null;
								if (errorsObj == null) {
									if (data != null) {
										int adapCount = chatAdapter.getCount();
										// True when the list ends with a real message; it is
										// passed to the parser only for history loads.
										boolean haveElems = (adapCount > 0) && chatAdapter.getItem(adapCount - 1).directionType != MessageType.NOTIFICATION
														&& chatAdapter.getItem(adapCount - 1).directionType != MessageType.TYPING;
										ArrayList<MessageEvent> msgsHis = JsonUtils.parseHistoryJson(
												messagesJSONArr, Long.parseLong(app.getUser_2().getId()),
												fromHistory && haveElems);
										int apiMsgsSize = msgsHis.size();
										HLog.i(TAG, "HTTP NEW MSGS:" + msgsHis);
										if (apiMsgsSize > 0) {
											int i;
											if (fromHistory) {
												// The first message of the block becomes the new
												// oldest timestamp.
												firstMsgDate = msgsHis.get(0).created_at_ts;
												offsetDB += apiMsgsSize;
												chatAdapter.addHistoryBlock(msgsHis, true);
												// A history block under 19 ends network history; a
												// new-message block under 20 ends the unread fetch.
												// A block of 18 ends either.
												if (apiMsgsSize < 19)
													apiHistCacheReached = true;
											} else {
												for (i = 0; i < apiMsgsSize; i++)
													msgsHis.get(i).seeStatus = MessageSeeStatus.UN_READ;
												lastMsgDate = msgsHis.get(apiMsgsSize -1).created_at_ts;
												chatAdapter.addNewMessages(msgsHis);
												// The header is refreshed from the counters except
												// on the load requested from onCreate.
												if (!comingFromOnCreate) {
													chatAdapter.updateNewMsgsHeader(ClassPage.counters.get(chat.id));
												}
												if (apiMsgsSize < 20) {
													unreadEndReached = true;
												}
											}
											// If the newest id in the block exceeds the marker it
											// becomes the marker and is sent; new-message loads
											// also reset the unread counter.
											long histLastMsgId = msgsHis.get(apiMsgsSize - 1).msgId;
											if (histLastMsgId > lastMarkingMsgId) {
												lastMarkingMsgId = histLastMsgId;
												HLog.w(TAG, "LAST_UNREAD_MSG_TEXT_ID:" + lastMarkingMsgId);
												sendNotSentMarkers();
												if (!fromHistory) {
													resetChatCounter();
												}
											}
											long addedRes;
											MessageEvent msgEvet;
											// Stores every message and raises lastMsgDate to the
											// largest timestamp seen.
											for (i = 0; i < apiMsgsSize; i++) {
												msgEvet = msgsHis.get(i);
												if (msgEvet.created_at_ts > lastMsgDate) {
													lastMsgDate = msgEvet.created_at_ts;
												}
												addedRes = app.dbProvider.addMessage(msgEvet);
												HLog.d(TAG, "Trying to add MSG Id:" + msgEvet.msgId	+ " addedResult:" + addedRes);
											}
											// Marks the block read in the database, the whole chat
											// for predefined chats, otherwise up to the block's
											// newest id.
											if (chat.type == ChatType.PREDEFINED) {
												app.dbProvider.markMessagesByChatUserId(chat.id,
														Long.parseLong(app.getUser_2().getId()));
											} else {
												app.dbProvider.markMessagesAbove(msgsHis.get(apiMsgsSize - 1).msgId,
														chat.id, Long.parseLong(app.getUser_2().getId()));
											}
										} else if (apiMsgsSize == 0) { // Zero network messages
											// An empty result ends whichever direction was
											// requested.
											if (fromHistory) {
												apiHistCacheReached = true;
											} else {
												unreadEndReached = true;
											}
											HLog.d(TAG, "New messages is EMPTY -------> unreadEndReached:" + unreadEndReached + " cacheEndReached : " + apiHistCacheReached);
										}
									}
								} else {
									HLog.w(TAG, "Error on loading new msgs from network -------------->");
								}
								// Clears the matching loading flag on every success path,
								// including an "errors" response.
								if (fromHistory) {
									loadingCache = false;
								} else
									loadingUnreads = false;
							}
						});
				// Kept so onDestroy can cancel the request.
				handlers.add(newMsgsReq);
			} else {
				if (fromHistory) {
					loadingCache = false;
				} else
					loadingUnreads = false;
				HLog.d(TAG, "Offline mode stopping load msgs from network haveAccessToNext:");
			}
		} else {
			HLog.e(TAG, "Activity stopped not need load new msgs ------------->");
		}
	}

	/**
	 * Uploads the photo file as multipart "file[]" on its own client with a 30 s timeout. On
	 * success the message body becomes the uploaded image JSON and, if online, the message is sent
	 * with a delivery timer. Failure marks it NOT_SENT.
	 */
	private void sendAndUpdatePhotos(final ImageItem oldImageItem) {
		final File imageFile = new File(oldImageItem.photo);
		RequestParams rp = new RequestParams();
		try {
			// The MIME type comes from the file extension and may be null.
			rp.put("file[]", imageFile, getMimeType(imageFile.getAbsolutePath()));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file marks the message NOT_SENT and shows the general error without making
			// a request.
			chatAdapter.updateImageItemAndReturnMsg(oldImageItem.id, MessageStatus.PHOTO_UPLOADED, MessageStatus.NOT_SENT, null, true);
			showGeneralErrorTxt();
			return;
		}
		String url = String.format("%s?token=%s", "http://app.schoolchat.example/api/media", app.getUser_2().getUserToken());
		HLog.d(TAG, "UPLOAD CHAT MESSAGE IMAGE, URL:" + maskToken(url) + " params:"
				+ rp.toString());
		AsyncHttpClient mHttpClient = new AsyncHttpClient();
		mHttpClient.setTimeout(30 * 1000);
		RequestHandle r = mHttpClient.post(this, url, rp, new JsonRespHandler() {

			@Override
			public void onFail(int statusCode, String error) {
				HLog.i(TAG, "UPLOAD_CHAT_IMAGE onFail statusCode:" + statusCode	+ " error:" + error);
				chatAdapter.updateImageItemAndReturnMsg(oldImageItem.id, MessageStatus.PHOTO_UPLOADED, MessageStatus.NOT_SENT, null, true);
			}

			@Override
			public void onCancel() {
				HLog.i(TAG, "UPLOAD_CHAT_IMAGE cancelled");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				HLog.i(TAG, "UPLOAD_CHAT_IMAGE Resp:" + response);
				MessageEvent msg = null;
				try {
					// Only the first element of the response "data" array is used.
					JSONObject fileObjJson = response.getJSONArray("data").getJSONObject(0);
					ImageItem imageItem = new ImageItem(fileObjJson);
					HLog.d(TAG, "Uploaded file object:" + fileObjJson.toString()	+ " added:" + imageItem);
					// If the network dropped during the upload, the message keeps the uploaded
					// body but is marked NOT_SENT so the user can resend it.
					if (!NetworkUtils.isNetworkAvailable(ClassChatActivity.this)) {
						msg = chatAdapter.updateImageItemAndReturnMsg(oldImageItem.id,
								MessageStatus.PHOTO_UPLOADED,
								MessageStatus.NOT_SENT,
								imageItem.toMessageJsonString(), true);
					} else {
						msg = chatAdapter.updateImageItemAndReturnMsg(oldImageItem.id,
								MessageStatus.PHOTO_UPLOADED,
								MessageStatus.WAITING,
								imageItem.toMessageJsonString(), false);
						if (msg != null) {
							sendMessageToServer(Events.message.ordinal(), msg.toJson().toString());
							msg.upPhotoStatus = MessageStatus.PHOTO_UPLOADED;
							setTimer(msg.customId.hashCode(), 6000, MessageStatus.IN_PROCESS);
						} else {
							HLog.w(TAG, "ChatAdapter not found imgItem ---->");
						}
						chatAdapter.notifyDataSetChanged();
					}
					// The database gets the updated body in both branches.
					app.dbProvider.updateOnlyBodyOutgoingMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					app.showMessage(ClassChatActivity.this, e.getMessage());
				}
			}
		});
		handlers.add(r);
		// Records that this image id has an upload started, which resendMsg checks.
		existsHandlers.put(oldImageItem.id, true);
	}

	/**
	 * Strips every "<:" and reads "id" and "url" from the JSON that remains. Invalid JSON gives an
	 * item with empty id and url.
	 */
	public ImageItem parseMsgBody(String body) {
		ImageItem item;
		try {

			JSONObject obj = new JSONObject(body.replace("<:", ""));
			item = new ImageItem(obj.optString("id"), obj.optString("url"));
		} catch (JSONException e) {
			e.printStackTrace();
			item = new ImageItem("", "");
		}
		return item;
	}

	/**
	 * Returns null when the file has no extension or the extension has no known MIME type.
	 */
	private String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Builds {"ids": lastMarkingMsgId, "chat_id": chat.id}. The put calls with a long and a string
	 * never throw here, so the catch is not reached.
	 */
	public JSONObject convertToMarkMsg() {
		JSONObject markJson = new JSONObject();
		try {
			markJson.put("ids", lastMarkingMsgId);
			markJson.put("chat_id", chat.id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return markJson;
	}

	/**
	 * Dispatches socket events by using message.what as an Events ordinal, with the payload under
	 * "args". UI work is posted with runOnUiThread; unhandled events go to the base class, and the
	 * method always returns true.
	 */
	@Override
	public boolean handleMessage(Message message) {
		final Events mEvent = Events.values()[message.what];
		HLog.d(TAG, "Received event:" + mEvent + " msg:" + message.getData());
		switch (mEvent) {

		case auth: {
			// After authentication it flushes queued messages, requests chat info if pending,
			// rejoins a predefined group and sends any pending read marker.
			sendWaitedMessages();
			if (pairIsNewUser || hardSendChatInfo)
				sendChatInfo();

			message.getData().getString("args");
			HLog.d(TAG, "AUTHED This is general chat, checking not mark msgTextId: " + lastMarkingMsgId);
			if (chat.type == ChatType.PREDEFINED) {
				SocketManager.getInstance().forceStopSocketCloseTimer();
				joinLeaveGroup(true);
			}

			this.runOnUiThread(new Runnable() {
				public void run() {
					sendNotSentMarkers();
				}
			});
			break;
		}
		case mark: {
			final String msgString = message.getData().getString("args");
			HLog.d(TAG, "mark args: " + msgString);
			this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject firstElem = new JSONObject(msgString);
						// When "success" is absent or null, the ids value in "data" is applied;
						// every stored and listed message up to that id is marked. Otherwise only
						// the success value is logged.
						if (firstElem.isNull("success")) {
							long id = firstElem.getJSONObject("data").optLong("ids", 0);
							if (id != 0) {
								if (chat.type == ChatType.OPPONENT) {
									app.dbProvider.markMessagesAbove(id, chat.id, Long.parseLong(app.getUser_2().getId()));
								} else {
									app.dbProvider.markMessagesAbove(id, chat.id, Long.parseLong(app.getUser_2().getId()));
								}
								chatAdapter.markMessagesAbove(id);
							} else
								HLog.e(TAG, "INVALID MARKING MESSAGE: --------> id:" + id);
						} else {
							HLog.e(TAG, "RESULT sendMarkEventsNews: --------> success : "
									+ firstElem.optInt("success", 0));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		}
		case message: {
			String msgString = message.getData().getString("args");
			try {
				MessageEvent msg = JsonUtils.parseMessageJson(new JSONObject(msgString), Long.parseLong(app.getUser_2().getId()));
				// A game message with a stored copy replaces that copy in the database and list.
				// An outgoing one is marked read and its chat counter lowered, never below 0 (3
				// becomes 2). The break then leaves the switch and skips normal handling.
				if (msg.gameDirection.ordinal() != 0) {
					// Message is service game message. Finds data by msgId from local storage and update marker value
					MessageEvent gameMsg = appClassLife.dbProvider.getMessage(msg.msgId);
					if (gameMsg != null) {
						HLog.i(TAG, "FINDED GAME MESSAGE, REPLACING... msgOld.body: " + gameMsg.body + " newMsg.body : " + msg.body);
						if (msg.directionType == MessageType.OUTGOING) {
							msg.seeStatus = MessageSeeStatus.READ;
						}
						appClassLife.dbProvider.updateMessage(msg);
						chatAdapter.updateItem(msg);
						ChatsFragment.lastMsgsMap.put(msg.chatId.hashCode(), msg);
						if (msg.directionType == MessageType.OUTGOING) {
							Integer counter = ClassPage.counters.get(msg.chatId);
							if (counter == null) {
								counter = 0;
							} else if (counter > 0) {
								counter = --counter;
							}
							ClassPage.counters.put(msg.chatId, counter);
						}
						break;
					}
				}

				// An incoming message for another chat raises that chat's counter; a chat seen for
				// the first time also saves the chat id list.
				if (msg.directionType == MessageType.INCOMING) {
					if (!msg.chatId.equals(chat.id)) {
						Integer counter = ClassPage.counters.get(msg.chatId);
						boolean changesInIds = false;
						if (counter == null) {
							counter = 0;
							changesInIds = true;
						}
						ClassPage.counters.put(msg.chatId, ++counter);
						if (changesInIds) {
							ChatsFragment.saveChatsIdsLocally();
						}
					}
					// For non-group chats it creates a chat entry when none exists, with title and
					// photo from the sender for private chats, or else updates the last-message
					// cache.
					if (msg.type != ChatType.PREDEFINED && msg.type != ChatType.CUSTOM) {
						if (ChatsFragment.getChat(msg.chatId, appClassLife) == null) {
							Chat chat = new Chat();
							chat.id = msg.chatId;
							chat.parseIds(ClassPage.app.getUser_2().getId());
							chat.type = msg.type;
							if (chat.type == ChatType.OPPONENT) {
								chat.title = msg.senderDispName;
								chat.photo = msg.senderImage;
								chat.unSeensCount = 1;
								chat.lastMsg = msg;
							}
							ChatsFragment.saveChatInf(chat, appClassLife);
						} else
							ChatsFragment.lastMsgsMap.put(msg.chatId.hashCode(), msg);
					}
				}
				if (msg.chatId.equals(chat.id)) {
					switch (msg.directionType) {
					case INCOMING:
						// An incoming message in this chat becomes the read marker, is appended
						// and auto-scrolls when the user is within two rows of the end. It is
						// stored as read and resets the unread counter.
						lastMarkingMsgId = msg.msgId;
						int lastVisiblePos = chatList.getLastVisiblePosition();
						int lastItemsCount = chatAdapter.getCount();
						chatAdapter.removeNewMsgsNotifHeader();
						chatAdapter.addItem(msg);
						HLog.i(TAG, "lastVisiblePos : " + lastVisiblePos + " lastItemsCount : "	+ lastItemsCount);
						if (lastVisiblePos == lastItemsCount	|| lastVisiblePos == lastItemsCount - 1
								|| lastVisiblePos == lastItemsCount - 2)
							smoothScrollToEnd(true, 0, false);

						msg.seeStatus = MessageSeeStatus.READ;
						app.dbProvider.addMessage(msg);
						resetChatCounter();
						break;
					case OUTGOING:
						// The service echo of our own message cancels its delivery timer and marks
						// it SENT.
						CountDownTimer ct = timers.get(msg.customId.hashCode());
						if (ct != null) {
							ct.cancel();
							timers.remove(msg.customId.hashCode());
						}
						msg.delStatus = MessageStatus.SENT;
						chatAdapter.updateItem(msg);
						app.dbProvider.updateMessage(msg);
						ChatsFragment.lastMsgsMap.put(msg.chatId.hashCode(), msg);
						break;
					default:
						break;
					}

					lastMsgDate = msg.created_at_ts;
					HLog.i(TAG, "lastMsgDate =---------------> : " + lastMsgDate);
				} else {
					// Messages for other chats are stored; predefined chats also show a
					// notification, with a default master when the sender is not a classmate.
					if (msg.type == ChatType.PREDEFINED) {
						Master mas = app.getClassMateById(Long.toString(msg.senderId));
						if (mas == null) mas = new Master(true);
						NotificationService.showNewMessageNotification(this, mas, msg, NotifTypes.GENERAL_MESSAGE);
					}
					if (msg.type == ChatType.CLASS || msg.type == ChatType.SCHOOL ||
							msg.type == ChatType.CUSTOM || msg.type == ChatType.PREDEFINED)
						msg.seeStatus = MessageSeeStatus.UN_READ;
					app.dbProvider.addMessage(msg);
				}
				HLog.d(TAG, "Connection.MESSAGES markMsg:" + lastMarkingMsgId);
				// Sends the read marker set by an incoming message in this chat, if any.
				sendNotSentMarkers();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			break;
		}

		// Payload is a JSON array of online user ids; null or "{}" counts as empty. Only private
		// chats (contacts null) use it: the partner is online if listed, otherwise offline and
		// typing display is cleared.
		case currentUsers: {
			String msgString = message.getData().getString("args");
			HLog.d(TAG, "currentUsers args: " + msgString +" isGroupChat:"+(chat.contacts != null));

			try {

				JSONArray dataJSArr;
				if (msgString != null && !msgString.equals("{}"))
					dataJSArr = new JSONArray(msgString);
				else
					dataJSArr = new JSONArray();

				HLog.d(TAG, "onlineUsers: " + dataJSArr.toString()
						+ " isGroupChat:" + (chat.contacts != null)
						+ " pairID:" + chat.pairId);
				// private chat
				if (chat.contacts == null) {
					boolean pairStatusChnaged = false;
					for (int i = 0; i < dataJSArr.length(); i++) {
						if (dataJSArr.getString(i).equalsIgnoreCase(Long.toString(chat.pairId))) {
							pairIsOnline = true;
							pairStatusChnaged = true;
							HLog.d(TAG, "Changing pair status is online:" + chat.id + " master.id:" + dataJSArr.getString(i));
							this.runOnUiThread(new Runnable() {
								public void run() {
									stopTypingAndCheckOnline();
								}
							});
							break;
						}
					}
					if (!pairStatusChnaged) {
						pairIsOnline = false;
						HLog.d(TAG, "Changing pair status is offline:"
								+ chat.id);
						this.runOnUiThread(new Runnable() {
							public void run() {
								destroyTimer();
							}
						});
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;
		}

		case service: {
			final String msgString = message.getData().getString("args");
			this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						LifeServiceEntity lfe = JsonUtils.parseLifeServiceJson(new JSONObject(msgString));
						// A service payload is one of: another login (log out), typing in this
						// private chat (show the footer), a kick of the current user (leave
						// class), or this chat's partner leaving the class (dialog, then back).
						if (lfe.isAnotherLogin())
							appClassLife.logOutUser(ClassChatActivity.this, true);
						else if (lfe.isTyping()) {
							if (chat.id.equals(lfe.getChatId())	&& chat.type == ChatType.OPPONENT) {
								String pairDispName = "";
								// With no chat title the typing name comes from the classmate
								// list, and stays empty if the sender is unknown.
								if (chat.title == null) {
									Master m = app.getClassMateById(lfe.getSender());
									if (m != null)
										pairDispName = m.name;
								} else {
									pairDispName = chat.title;
								}
								showTyping(lfe.getSender(), pairDispName);
							}
						} else if (lfe.isKickUser() && appClassLife.getUser_2().getId().equals(lfe.getUserIdData()))
							leaveClassAction(appClassLife, true);
						else if (lfe.isLeaveKlass()	&& lfe.getSender().equalsIgnoreCase(chat.id)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ClassChatActivity.this);
							builder.setMessage(getString(R.string.pair_leave_class_text))
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													onBackPressed();
												}
											})
									.setCancelable(true).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		}

		case status: {
			BaseEvent be = message.getData().getParcelable("args");
			// Game status events go to handleGameStatus with a master built from the chat partner;
			// a STATUS event for a private chat reads the partner's lastOnline value, keyed by
			// pair id in the data.
			if (be.isHM() || be.isTTT()) {
				Master m = new Master();
				m.id = Long.toString(chat.pairId);
				m.name = chat.title;
				m.photo = chat.photo;
				handleGameStatus(be, m);
			} else if (be.isSTATUS() && chat.type == ChatType.OPPONENT) {
				try {
					JSONObject dataJS = new JSONObject(be.data);
					JSONObject masInfJS = dataJS.optJSONObject(Long.toString(chat.pairId));
					if (masInfJS != null)
						updateUserStatus(masInfJS.optLong("lastOnline", 0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else
				super.handleMessage(message);
			break;
		}

		case joinGroup:
			try {
				BaseEvent be = message.getData().getParcelable("args");
				JSONObject dataJS = new JSONObject(be.data);
				String gChatId = dataJS.optString("group_id", "");
				// The join counts only when success is 1 and the group id matches this chat.
				joinGroupIsSucc = dataJS.optInt("success", 0) == 1 && gChatId.equals(chat.id);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;

		case info: {
			// The base class handles the info event first; the chat is then looked up in the chats
			// list, with tempChatInfo as fallback for group chats.
			super.handleMessage(message);
			Chat mChat = ChatsFragment.getChat(chat.id, appClassLife);
			if (mChat == null && (chat.type == ChatType.PREDEFINED || chat.type == ChatType.CUSTOM)) {
				mChat = tempChatInfo;
			}
			// A found chat replaces the current one and rebuilds the action bar, ending the
			// pending info requests. tempChatInfo is cleared either way.
			if (mChat != null) {
				chat = mChat;
				HLog.e(TAG, "HARD_UPDATING CHAT ------------>: " + chat);
				showMainActionBar();
				pairIsNewUser = false;
				hardSendChatInfo = false;
			} else {
				HLog.e(TAG,	"HARD_UPDATING FAIL CHAT NOT FOUND ------------>: " + chat);
			}
			tempChatInfo = null;
			break;
		}
		case counters: {
			super.handleMessage(message);
			Integer newMsgs = ClassPage.counters.get(chat.id);
			chatAdapter.updateNewMsgsHeader(newMsgs);
			break;
		}
		default:
			super.handleMessage(message);
			break;
		}
		return true;
	}

	/**
	 * lastOnlineTime is seconds since the partner was last online, split into 30-day months, days,
	 * hours, minutes and seconds. Online means under one minute or exactly 60 s: 45 s is online,
	 * 60 s is online, 75 s (1 min 15 s) is offline. 0 counts as offline.
	 */
	private void updateUserStatus(long lastOnlineTime) {
		HLog.i(TAG, "Updating user lastOnlineTime: " + lastOnlineTime);
		mUserLastOnlineTime = lastOnlineTime;
		if (lastOnlineTime != 0) {
			int oneMinSecs = 60;
			int oneHourSecs = oneMinSecs * 60;
			long oneDaySecs = oneHourSecs * 24;
			long oneMonSecs = oneDaySecs * 30;

			int mMon = (int) (lastOnlineTime / oneMonSecs);
			lastOnlineTime %= oneMonSecs;
			int mDay = (int) (lastOnlineTime / oneDaySecs);
			lastOnlineTime %= oneDaySecs;
			int mHour = (int) (lastOnlineTime / oneHourSecs);
			lastOnlineTime %= oneHourSecs;
			int mMin = (int) (lastOnlineTime / oneMinSecs);
			lastOnlineTime %= oneMinSecs;

			if (mMon == 0 && mDay == 0 && mHour == 0) {
				pairIsOnline = (mMin < 1 || (mMin == 1 && lastOnlineTime == 0)); // Less than 1 min
			} else {
				pairIsOnline = false;
			}
		} else {
			pairIsOnline = false;
		}
		//checking: the user isn't currently typing
		if (!typingView.isShown()) {
			// Changes the status only while the typing footer is hidden, so the typing label is
			// not overwritten.
			if (pairIsOnline) {// if user is online
				userStatusImageActionBar.setVisibility(View.VISIBLE);
				userStatusActionTextView.setText(getString(R.string.online_text));
				if (!userStatusActionTextView.isShown())
					userStatusActionTextView.setVisibility(View.VISIBLE);
			} else { //if offline for > 1 minute
				userStatusImageActionBar.setVisibility(View.INVISIBLE);
				showLastOnlineTime();
			}
		}
	}

	private void showLastOnlineTime() {
		// With no known time the status text is hidden. Otherwise the last-online moment is now
		// minus the stored seconds; 3600 shows the moment one hour ago as dd.MM.yyyy HH:mm:ss.
		if (mUserLastOnlineTime == 0) {
			userStatusActionTextView.setVisibility(View.INVISIBLE);
		} else {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, (int) (-1 * mUserLastOnlineTime));
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
			userStatusActionTextView.setText(String.format(getString(R.string.was_online_format), sdf.format(c.getTime())));
			userStatusActionTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (image != null) {
					HLog.d(TAG, "ImagePageOriginal:" + image.getFilePathOriginal());
					HLog.d(TAG, "ImagePageThubnail:" + image.getFileThumbnail());
					// The image gets a random UUID id and its thumbnail path. The placeholder
					// message is added before the upload starts, and the original file is deleted
					// when a thumbnail was created.
					ImageItem addedImageItem = new ImageItem(UUID.randomUUID()
							.toString(), image.getFileThumbnail());
					sendMediaMessage(addedImageItem);
					sendAndUpdatePhotos(addedImageItem);

					if (image.isCreatedThumbnail())
						image.deleteOriginalFile();
				}
			}
		});
	}

	/**
	 * After confirmation the message is set to WAITING. Text is sent again with a delivery timer.
	 * A photo whose body has no "http" is uploaded again unless an upload for that id already
	 * started. A photo that already has a URL only restarts the delivery timer.
	 */
	public void resendMsg(final MessageEvent msg,
			final boolean isMediaImage) {
		HLog.i(TAG, "RE_SENDING_MSG id:" + msg.customId + " status:"+ msg.delStatus.name());
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(R.string.re_send_msg_text2);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				msg.delStatus = MessageStatus.WAITING;
				if (isMediaImage) {
					if (!msg.body.contains("http")) {
						ImageItem oldImageItem = parseMsgBody(msg.body);
						if (existsHandlers.get(oldImageItem.id) == null) {
							msg.upPhotoStatus = MessageStatus.PHOTO_UPLOADING;
							sendAndUpdatePhotos(oldImageItem);
						} else {
							HLog.d(TAG,	"Image already started to upload ------------>" + oldImageItem.id);
						}
					} else {
						msg.upPhotoStatus = MessageStatus.PHOTO_UPLOADED;
						setTimer(msg.customId.hashCode(), 6000, MessageStatus.IN_PROCESS);
					}
				} else {
					sendMessageToServer(Events.message.ordinal(), msg.toJson().toString());
					setTimer(msg.customId.hashCode(), 6000, MessageStatus.IN_PROCESS);
				}
				chatAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		b.setCancelable(true);
		b.show();
	}

	/**
	 * Zeroes the local unread count for this chat and sends a resetCounter event with {"value_id":
	 * chat id}.
	 */
	void resetChatCounter() {
		ClassPage.counters.put(chat.id, 0);

		try {
			JSONObject dataJS = new JSONObject();
			dataJS.put("value_id", chat.id);
			sendToChatService(Events.resetCounter.ordinal(), dataJS.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joining sends joinGroup only while no join has succeeded. Leaving sends leaveGroup,
	 * unsubscribes the push channel with ":" replaced by "_" ("custom:abc" becomes "custom_abc")
	 * and records the left group id.
	 */
	private void joinLeaveGroup(boolean doJoin) {
		try {
			JSONObject dataJS = new JSONObject();
			dataJS.putOpt("group_id", chat.id);
			BaseEvent be = BaseEvent.CHAT();
			be.data = dataJS.toString();
			if (doJoin) {
				if (!joinGroupIsSucc) {
					be.event = Events.joinGroup;
					sendToChatService(be);
				}
			} else {
				be.event = Events.leaveGroup;
				sendToChatService(be);
				ParsePush.unsubscribeInBackground(chat.id.replace(":", "_"));
				BesedkaFragment.currLeavedGroupId = chat.id;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a non-cancelable ProgressDialog used as a custom dialog; its content view is set after
	 * show. nMoneta fills both texts, the refill button opens the coin purchase page with
	 * magCoinsItem, and "later" just closes it.
	 */
	protected void showNotEnoughAlert(int nMoneta) {
		pd = new ProgressDialog(ClassChatActivity.this);
		pd.setCancelable(false);
		pd.show();
		pd.setContentView(R.layout.not_enough_alert);
		((TextView)pd.findViewById(R.id.refill_balance_toTV)).setText(String.format(getString(R.string.refill_balance_to), nMoneta));
		((TextView)pd.findViewById(R.id.toEndPurchaseTV)).setText(String.format(getString(R.string.to_access_send_stickers), nMoneta));
		pd.findViewById(R.id.refillBalanceBtn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(ClassChatActivity.this, BuyMonetaPage.class);
				intent.putExtra("magazinItem", magCoinsItem);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				pd.dismiss();
			}
		});
		pd.findViewById(R.id.laterBtn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pd.dismiss();
			}
		});
	}

	/**
	 * Passes list touches to a gesture detector so that a confirmed single tap hides the keyboard.
	 */
	private final class MyTouchListener implements View.OnTouchListener {
		private GestureDetector mGestureDetector;
		public MyTouchListener(Context con) {
			mGestureDetector = new GestureDetector(con ,new CusGesture());
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}

		private final class CusGesture extends
				GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Only a confirmed single tap hides the keyboard, so taps that begin a double tap
				// or a scroll do not.
				hideTheKeyboard();
				return super.onSingleTapConfirmed(e);
			}
		}
	}
}
