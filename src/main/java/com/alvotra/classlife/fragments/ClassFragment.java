/*
 * Shows the current class as a grid of classmates placed two to a row, with a shared board text, a
 * class photo count and an unread badge for the class chat. Socket events reach handleMessage as
 * Message objects whose what is an Events ordinal; they update stored messages, the per-chat
 * unread counters in ClassPage.counters, online status and the grid adapter, and anything not
 * handled here is forwarded to the activity. onResume requests classmates and the board over HTTP,
 * asks the chat service for online users and starts a chain of guide popups, while onStop cancels
 * the HTTP requests and unregisters the network receiver. Shared state lives in the static
 * ClassPage.app and ClassPage.counters and in host-activity fields such as onlineUsers, newPopup
 * and pWindow. The inner adapter keeps idsMasters (id to Master) and gridItems (row to pair of
 * ids), so idsMasters is refreshed with generateMastersPoses before setNewData rebuilds the rows.
 */
package com.alvotra.classlife.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.ClassChatActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.activities.ClassPhotosActivity;
import com.alvotra.classlife.activities.ClasslifeNewsPage;
import com.alvotra.classlife.activities.MainGamePage;
import com.alvotra.classlife.activities.ProfileViewPage;
import com.alvotra.classlife.activities.SendInvitePage;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Bonus;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageStatus;
import com.alvotra.classlife.entities.MessageType;
import com.alvotra.classlife.entities.NotifTypes;
import com.alvotra.classlife.helpers.DailyBonusBattleResultManager;
import com.alvotra.classlife.helpers.NotificationService;
import com.alvotra.classlife.helpers.ToolTipManager;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mainAct is inherited and is assigned in onViewCreated; every later callback, socket handler and
 * adapter method dereferences it, so none of them may run before the view is created.
 */
public class ClassFragment extends BaseFragment {

	private static final String TAG = ClassFragment.class.getName();
	/**
	 * Passed with the contact-pick intent and matched in onActivityResult; it is public and not
	 * final, so other code can read or change it.
	 */
	public static int REQUEST_CODE_PICK_CONTACTS = 9966;
	private TextView generalChatBadgeCountView;
	private View generalChatBadgeCountContainer;
	private Menu mMenu;
	private GridView gridView;
	private RequestHandle classmatesReqHandle;
	private ClassmatesImagesAdapter gridAdapter;
	private AlertDialog aDialog;
	private EditText board;
	/**
	 * Last known network state; the receiver registered in onStart closes or reopens the socket
	 * only when the broadcast differs from this value, so repeated broadcasts of the same state do
	 * nothing.
	 */
	private boolean onlineMode;
	private String className;
	private RequestHandle boardReqHandler, boardReqHandler2;
	/**
	 * True from a long press on an avatar until the next tap on any seat; while it is set a tap
	 * swaps seats instead of opening a profile, and empty seats are drawn with a visible
	 * placeholder so they can be chosen.
	 */
	private boolean changingUserImgPosMode = false;
	private View editDeskButtton;
	/**
	 * Set when a service event changes the current user's access mask; the next click on the edit
	 * button then leaves edit mode without posting the board, and the click handler clears it
	 * again.
	 */
	private boolean forceCloseEditing = false;
	private Chat classChat = null;
	/**
	 * Unread count shown on the class chat badge; socket CLASS messages add one, while
	 * loadClassmates and updateCountersMates overwrite it from the "class" counter key.
	 */
	private int classNewMessagesCount;

	private View classPhotoCountContainer;
	private TextView classPhotosCountTV;

	/**
	 * One-shot guide flags armed by the adapter's accessToShowWizard and accessToShowBlueWizard
	 * and cleared in showElems when the matching seat is drawn and its popup is shown;
	 * accessToPartNextString holds that popup's text.
	 */
	private boolean accessToPartNext = false;
	private String accessToPartNextString = "";
	private boolean accessToBlueNext = false;

	@Override
	/**
	 * SOCKET EVENT HANDLE 
	 * 
	 */
	public boolean handleMessage(Message msg) {
		// msg.what must be an Events ordinal, because it indexes Events.values() directly; a value
		// outside the enum throws ArrayIndexOutOfBoundsException before any handling.
		Events mEvent = Events.values()[msg.what];
		HLog.d(TAG, "Received event :" + mEvent + " data:" + msg.getData());
		String msgString = null;
		switch (mEvent) {
		case message:
			msgString = msg.getData().getString("args");
			HLog.e(TAG, "messages args: " + msgString);
			try {
				JSONObject mJson = new JSONObject(msgString);
				// The current user's id is parsed as a long for the parser; a non-numeric id would
				// throw NumberFormatException, which the JSONException catch below does not
				// handle.
				MessageEvent newMsg = JsonUtils.parseMessageJson(mJson, Long.parseLong(ClassPage.app.getUser_2().getId()));
				// A game message (any gameDirection other than the first constant) that is already
				// stored locally is an update: the stored copy is replaced and the break skips the
				// incoming path, so the echo is neither counted nor inserted again.
				if (newMsg.gameDirection.ordinal() != 0) {
					MessageEvent msgOld = ClassPage.app.dbProvider.getMessage(newMsg.msgId);
					if (msgOld != null) {
						// обновляем сообщение в игре если оно пришло с сервера
						HLog.i(TAG, "FINDED GAME MESSAGE, REPLACING... msgOld.body: " + msgOld.body + " newMsg.body : " + newMsg.body);
						if (newMsg.directionType == MessageType.OUTGOING) {
							newMsg.seeStatus = MessageSeeStatus.READ;
						}
						ClassPage.app.dbProvider.updateMessage(newMsg);
						ChatsFragment.lastMsgsMap.put(newMsg.chatId.hashCode(), newMsg);

						// For an outgoing game update the chat counter goes down by one but never
						// below zero, and a missing entry is stored as 0; for example 2 becomes 1,
						// while 0 stays 0.
						if (newMsg.directionType == MessageType.OUTGOING) {
							Integer val = ClassPage.counters.get(newMsg.chatId);
							if (val == null) {
								val = 0;
							} else {
								if (val > 0) {
									val -= 1;
								}
							}
							ClassPage.counters.put(newMsg.chatId, val);
						}
						break;
					}
				}
				// Incoming path: a badge or icon change chosen by chat type, then the counter,
				// then registration in the chat list, then the database insert.
				if (newMsg.directionType == MessageType.INCOMING) {
					switch (newMsg.type) {
					case CLASS:
						classNewMessagesCount++;
						generalChatBadgeCountView.setText(classNewMessagesCount + "");
						generalChatBadgeCountContainer.setVisibility(View.VISIBLE);
						break;
					case OPPONENT:
						gridAdapter.updateNewMessageIcon(Long.toString(newMsg.senderId), true, 1);
						break;
					case PREDEFINED:
						// The sender of a predefined message is looked up among classmates with a
						// case-insensitive id match; if none matches, a placeholder Master(true)
						// is used so the notification is still shown.
						Master mst = null;
						for (Master master : ClassPage.app.getClassmates(false)) {
							if (master.getId().equalsIgnoreCase(Long.toString(newMsg.senderId))) {
								mst = master;
								break;
							}
						}
						if (mst == null) {
							mst = new Master(true);
						}
						NotificationService.showNewMessageNotification(mainAct, mst, newMsg, NotifTypes.GENERAL_MESSAGE);
						break;
					default:
						break;
					}
					// counter sync
					Integer val = ClassPage.counters.get(newMsg.chatId);
					boolean needSave = false;
					if (val == null) {
						val = 0;
						needSave = true;
					}
					val++;
					ClassPage.counters.put(newMsg.chatId, val);
					if(needSave){
						ChatsFragment.saveChatsIdsLocally();
					}
					mainAct.updateNavMenu();
					// Chats of other types than PREDEFINED and CUSTOM get a Chat record on their
					// first message, with title, photo, one unseen message and the last message
					// filled in only for OPPONENT chats; a chat already known just has its last
					// message cached under chatId.hashCode().
					if (newMsg.type != ChatType.PREDEFINED && newMsg.type != ChatType.CUSTOM) {// add
																								// chat
						Chat ch = ChatsFragment.getChat(newMsg.chatId, ClassPage.app);
						if (ch == null) {
							ch = new Chat();
							ch.id = newMsg.chatId;
							ch.parseIds(ClassPage.app.getUser_2().getId());
							ch.type = newMsg.type;
							if (ch.type == ChatType.OPPONENT) {
								ch.title = newMsg.senderDispName;
								ch.photo = newMsg.senderImage;
								ch.unSeensCount = 1;
								ch.lastMsg = newMsg;
							}
							ChatsFragment.saveChatInf(ch, ClassPage.app);
						} else {
							ChatsFragment.lastMsgsMap.put(newMsg.chatId.hashCode(), newMsg);
						}
					}
					// save newMessage also to database
					if (newMsg.type == ChatType.CLASS || newMsg.type == ChatType.SCHOOL || newMsg.type == ChatType.CUSTOM || newMsg.type == ChatType.PREDEFINED) {
						newMsg.seeStatus = MessageSeeStatus.UN_READ;
					}
					ClassPage.app.dbProvider.addMessage(newMsg);
				} else if (newMsg.directionType == MessageType.OUTGOING) {// sending
					newMsg.delStatus = MessageStatus.SENT;
					ClassPage.app.dbProvider.updateMessage(newMsg);
					ChatsFragment.lastMsgsMap.put(newMsg.chatId.hashCode(), newMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case currentUsers: {
			msgString = msg.getData().getString("args");
			HLog.e(TAG, "ClassFragment_CurrentUsers args: " + msgString);
			JSONArray dataJSArr = null;
			try {
				// A null payload or "{}" is taken as an empty online list, since "{}" is an object
				// and new JSONArray would reject it.
				if (msgString == null || msgString.equals("{}")) {
					dataJSArr = new JSONArray();
				} else {
					dataJSArr = new JSONArray(msgString);
				}
				HLog.e(TAG, "CurrentUsers dataJSArr: " + dataJSArr);
				final JSONArray finalDataJson = dataJSArr;
				// Posted to the UI thread because it changes the adapter and views; the parsed
				// array is captured through a final local.
				mainAct.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							// The online map is rebuilt from scratch, so any user not in this list
							// reads as null and updateUsersStatus marks them offline.
							mainAct.onlineUsers.clear();
							int l = finalDataJson.length();
							int i;
							for (i = 0; i < l; i++) {
								mainAct.onlineUsers.put(finalDataJson.getString(i), true);
							}

							ClassPage.app.updateStatusClassmates(mainAct.onlineUsers);

							gridAdapter.updateUsersStatus();
							l = finalDataJson.length();

							// If any online id has no entry in idsMasters the local class list is
							// out of date, so one reload is requested and the loop stops at the
							// first such id.
							Set<String> userIds = gridAdapter.idsMasters.keySet();
							for (i = 0; i < l; i++) {
								if (!userIds.contains(finalDataJson.getString(i))) {
									loadClassmates();
									break;
								}
							}

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						mainAct.updateUserProfile();
					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
			break;
		case daily_bonus: {
			msgString = msg.getData().getString("args");
			try {
				// The bonus payload is nested under the "bonus" key of the event JSON.
				JSONObject bonusData = new JSONObject(msgString).optJSONObject("bonus");
				Bonus be = JsonUtils.parseBonus(bonusData);
				new DailyBonusBattleResultManager(mainAct).showDailyBonusPopup(be);
				mainAct.updateUserProfile();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			break;
		case battleRatingResult:
			// Unlike the other events this one carries a Parcelable BaseEvent rather than a JSON
			// string.
			BaseEvent be = msg.getData().getParcelable("args");
			new DailyBonusBattleResultManager(mainAct).showBattleRatingResultPopup(be);
			break;

		case service:
			msgString = msg.getData().getString("args");
			try {
				LifeServiceEntity lfe = JsonUtils.parseLifeServiceJson(new JSONObject(msgString));
				HLog.d(TAG, "LFE:" + lfe);
				HLog.d(TAG, "isBoardEvent:" + lfe.isBoardEvent() + " chMaster:" + lfe.isChangeMaster() + " upMask" + lfe.isAccessMaskUpdated());
				// Another login logs the user out, and a kick aimed at the current user leaves the
				// class; both return at once so nothing below runs.
				if (lfe.isAnotherLogin()) {
					ClassPage.app.logOutUser(mainAct, true);
					return true;
				}
				if (lfe.isKickUser() && ClassPage.app.getUser_2().getId().equals(lfe.getUserIdData())) {
					mainAct.leaveClassAction(ClassPage.app, true);
					return true;
				}
				// Events whose sender is the current user stop here, so the user's own board
				// update does not trigger a reload.
				if (ClassPage.app.getUser_2().getId().equalsIgnoreCase((lfe.getSender()))) {
					break;
				}
				if (lfe.isBoardEvent() && !lfe.getSender().equals(ClassPage.app.getUser_2().getId())) {
					loadBoard();
				} else if (lfe.isChangeMaster() || lfe.isAccessMaskUpdated()) {
					// update adapter data
					if (lfe.isAccessMaskUpdated()) {
						if (lfe.getUserIdData().equals(ClassPage.app.getUser_2().getId())) {
							ClassPage.app.getUser_2().setAccessMask(lfe.getAccessMask());
							forceCloseEditing = true;
							checkToStarosta();
						}
					} else {
						// A change of class master re-checks the user's rights and redraws so the
						// red border moves to the new master.
						checkToStarosta();
						gridAdapter.notifyDataSetChanged();
					}
				} else if (lfe.isLeaveKlass() || lfe.isKickUser()) {
					// update adapter date
					gridAdapter.generateMastersPoses();
					gridAdapter.setNewData(ClassPage.app.getClassmates(false));
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			break;
		case finish:
		case cancel:
		case decline:
			// For finish, cancel and decline the other player's pending-games count drops by one;
			// the event is then passed on to the activity in every case.
			BaseEvent beeff = (BaseEvent) msg.getData().getParcelable("args");
			try {
				JSONObject json = new JSONObject(beeff.data);
				final String sId = json.optString("sender_id");
				if (!sId.equalsIgnoreCase(ClassPage.app.getUser_2().getId())) {
					gridAdapter.updateNewMessageIcon(sId, false, -1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mainAct.sendToSuper(msg);
			break;
		case invite:
			BaseEvent beee = (BaseEvent) msg.getData().getParcelable("args");
			try {
				JSONObject json = new JSONObject(beee.data);
				// The inviter's id is read from game.userId; getJSONObject throws if "game" is
				// missing, and the catch then skips the icon update but still forwards the event.
				String sId = json.getJSONObject("game").optString("userId");
				if (!sId.equalsIgnoreCase(ClassPage.app.getUser_2().getId())) {
					gridAdapter.updateNewMessageIcon(sId, false, 1);
				} else {
					HLog.e(TAG, "invite, this is response invite event, not need refresh classmates");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mainAct.sendToSuper(msg);
			break;
		case counters:
			// The activity handles the counters first, and the adapter then re-reads
			// ClassPage.counters for per-classmate icons and the class badge.
			mainAct.sendToSuper(msg);
			gridAdapter.updateCountersMates();
			mainAct.updateNavMenu();
			break;
		default:
			mainAct.sendToSuper(msg);
		}
		// Every event returns true, including those only forwarded to the activity in the default
		// branch.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		needMessages = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_class, container, false);
		return view;
	}

	private View mProgressBarBlock;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		needMessages = true;

		// The host activity must be a ClassPage or this cast throws; the static app reference is
		// filled from the Application only when it is still null.
		mainAct = (ClassPage) getActivity();
		if (ClassPage.app == null) {
			ClassPage.app = (ClassmateApplication) mainAct.getApplication();
		}
		ClassmateApplication.newsClass.set(0);
		// Runs before the board text is read below; it creates a placeholder class when none is
		// set, so getCurrClass is non-null from here on.
		updateClassNameId();

		mProgressBarBlock = getView().findViewById(R.id.progress_bar_block);

		// The constructor already loads positions; they are loaded again right before setNewData
		// so the rows are built from the current map.
		gridAdapter = new ClassmatesImagesAdapter();
		gridView = ((GridView) getView().findViewById(R.id.classmates_gridView_id));
		gridView.setOnItemClickListener(null);
		gridView.setAdapter(gridAdapter);
		gridAdapter.generateMastersPoses();
		gridAdapter.setNewData(ClassPage.app.getClassmates(false));
		generalChatBadgeCountContainer = getView().findViewById(R.id.generalChatBadgeCountContainer);
		generalChatBadgeCountView = (TextView) getView().findViewById(R.id.generalChatBadgeCount);

		// The badge count is a fragment field, so a recreated view shows the value held from
		// before.
		if (classNewMessagesCount > 0) {
			generalChatBadgeCountView.setText(classNewMessagesCount + "");
			generalChatBadgeCountContainer.setVisibility(View.VISIBLE);
		} else {
			generalChatBadgeCountContainer.setVisibility(View.INVISIBLE);
		}

		getView().findViewById(R.id.speachLinearId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Amplitude.getInstance().logEvent("chatVklasse17");
				Intent i = new Intent(mainAct, ClassChatActivity.class);
				// The stored class chat is used when present, otherwise one is built when a
				// current class exists; notNeedCloseSocket is set before starting the chat screen,
				// and a toast is shown when no chat can be obtained.
				classChat = ChatsFragment.getChat("class", ClassPage.app);
				if (classChat == null && ClassPage.app.getCurrClass() != null) {
					classChat = Chat.ClassChat(mainAct);
					classChat.photo = "";
				}

				if (classChat != null) {
					mainAct.notNeedCloseSocket = true;
					i.putExtra("chat", classChat);
					mainAct.startActivity(i);
					mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				} else {
					Toast.makeText(mainAct, "Чать класс не загружен", Toast.LENGTH_SHORT).show();
				}
			}
		});

		board = (EditText) getView().findViewById(R.id.classBoardEditTextView);
		// The board starts read-only with LinkMovementMethod so links are clickable; the
		// long-click handler uses this movement method to tell read mode from edit mode.
		board.setMovementMethod(LinkMovementMethod.getInstance());
		board.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// In read mode a long click copies the whole board text and shows a toast; after
				// 100 ms the selection collapses back to the start so the highlight does not stay.
				// In edit mode it returns false and the default handling runs.
				if (board.getMovementMethod() instanceof LinkMovementMethod) {
					board.selectAll();
					mainAct.copyMsgTextToBuffer(board.getText().toString());
					Toast.makeText(mainAct, getString(R.string.board_text_copied), Toast.LENGTH_SHORT).show();
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							board.setSelection(0);
						}
					}, 100);
					return true;
				}
				return false;
			}
		});

		if (ClassPage.app.getCurrClass().getClassDeskText() != null) {
			board.setText(ClassPage.app.getCurrClass().getClassDeskText());
		}
		// A tap on the read-only board behaves like a tap on the edit button; the listener is
		// removed while editing so taps place the cursor, and it is restored on leaving edit mode.
		final View.OnClickListener boardClickList = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editDeskButtton.performClick();
			}
		};
		board.setTextIsSelectable(false);
		board.setFocusable(false);
		board.setFocusableInTouchMode(false);
		board.setOnClickListener(boardClickList);

		classPhotoCountContainer = getView().findViewById(R.id.classPhotoCountContainer);
		classPhotosCountTV = (TextView) getView().findViewById(R.id.classPhotosCount);
		// camera button on board bar pressed
		getView().findViewById(R.id.cameraLinearId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Amplitude.getInstance().logEvent("photoDoska14");
				Intent i = new Intent(mainAct, ClassPhotosActivity.class);
				i.putExtra("content", board.getText().toString());
				mainAct.startActivity(i);
				mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		// show current online mode or offline
		onlineMode = NetworkUtils.isNetworkAvailable(mainAct);
		editDeskButtton = getView().findViewById(R.id.editLinearId);
		editDeskButtton.setOnClickListener(new View.OnClickListener() {

			// The editing state lives in this listener, not in the fragment, so other code can
			// only force an exit through forceCloseEditing and performClick.
			private boolean editing = false;
			private ImageView deskBtnIcon;

			@Override
			public void onClick(View buttonView) {
				HLog.i(TAG, "ON_CLICK _ BOARD ------------->");
				LinearLayout linear = (LinearLayout) buttonView;
				deskBtnIcon = (ImageView) linear.getChildAt(0);
				// Leaving edit mode restores link mode and the pen icon; the board is posted only
				// on a normal exit, while a forced exit just hides the keyboard and posts nothing.
				// forceCloseEditing is cleared afterwards in both branches.
				if (editing || forceCloseEditing) {
					Amplitude.getInstance().logEvent("redDoska16");
					board.setMovementMethod(LinkMovementMethod.getInstance());
					board.setCursorVisible(false);
					editing = false;
					deskBtnIcon.setImageResource(R.drawable.pen);
					if (!forceCloseEditing) {
						updateBoardChange();
					} else {
						InputMethodManager imm = (InputMethodManager) board.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(board.getWindowToken(), 0);
					}
					board.setFocusable(false);
					board.setFocusableInTouchMode(false);
					board.setOnClickListener(boardClickList);
				} else {
					// Entering edit mode: ArrowKeyMovementMethod with a visible cursor makes the
					// text editable, the keyboard is shown and all text is selected, and the icon
					// switches to ok.
					board.setMovementMethod(ArrowKeyMovementMethod.getInstance());
					board.setCursorVisible(true);
					board.setFocusable(true);
					board.setFocusableInTouchMode(true);
					board.requestFocus();
					GeneralUtils.showSoftKeyboard(mainAct);
					board.setSelection(board.getText().length());
					board.selectAll();
					editing = true;
					deskBtnIcon.setImageResource(R.drawable.ok);
					board.setOnClickListener(null);
				}
				forceCloseEditing = false;
			}
		});
		// Runs with forceCloseEditing still false, so on first display it only shows or hides the
		// pen and never clicks it.
		checkToStarosta();
	}

	/**
	 * Ensures a current class exists by creating one titled with the app name, then shows the
	 * class name as the action bar title and its id in the subtitle; a null name skips both, and
	 * any exception is only printed.
	 */
	private void updateClassNameId() {
		if (ClassPage.app.getCurrClass() == null) {
			ClassPage.app.setCurrClass(new ClassEntity("", getString(R.string.app_name), null, 0));
		}
		HLog.d(TAG, "Class:" + ClassPage.app.getCurrClass());
		try {
			className = ClassPage.app.getCurrClass().getName();
			if (className != null) {
				mainAct.getSupportActionBar().setTitle(className);
				mainAct.getSupportActionBar().setSubtitle(getString(R.string.id_class_text) + ClassPage.app.getCurrClass().getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An owner or a user with the access flag keeps the pen visible and any pending forced exit is
	 * dropped; otherwise a pending forced exit first clicks the button, which runs the exit branch
	 * of the edit listener, and then the pen is hidden.
	 */
	private void checkToStarosta() {
		HLog.d(TAG, "USER_ACCESS_MASK =========>:" + ClassPage.app.getUser_2().getAccessMask());
		if (ClassPage.app.getUser_2().isOwner() || ClassPage.app.getUser_2().checkAccessToFlag(true)) {
			forceCloseEditing = false;
			editDeskButtton.setVisibility(View.VISIBLE);
		} else {
			if (forceCloseEditing) {
				editDeskButtton.performClick();
			}
			editDeskButtton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered on start and removed on stop. Losing the network while online closes the
		// socket and marks every classmate offline; regaining it while offline asks SocketManager
		// to check the socket with the user's token, id and the activity's messenger.
		mainAct.regNetAvailableReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent arg1) {
				long netAvailableReceiverStart = System.currentTimeMillis();
				boolean net_available = arg1.getBooleanExtra("net_available", false);
				HLog.e(TAG, "Network available receiver:" + net_available + " currMode:" + onlineMode);
				if (!net_available) {
					if (onlineMode) {
						SocketManager.getInstance().closeSocket();
						onlineMode = false;
						ClassPage.app.classmatesOffline();
						gridAdapter.allIsOffline();
					}
				} else {
					if (!onlineMode) {
						onlineMode = true;
						SocketManager.getInstance().checkSocket(ClassPage.app.getUser_2().getUserToken(), ClassPage.app.getUser_2().getId(), mainAct.mMessenger);
					}
				}
				long netAvailableReceiverEnd = System.currentTimeMillis();
				// Milliseconds are divided by 1000 with integer division, so any run shorter than
				// a second logs 0.
				HLog.d(TAG, "Net Receiver handled time:" + (netAvailableReceiverEnd - netAvailableReceiverStart) / 1000l + " secs");
			}
		});
	}

	@Override
	public void onResume() {
		// The action bar is built before super.onResume; the class title and subtitle are applied
		// again at the end of this method.
		ClassPage.app.buildActionBar(mainAct, true, true);// update
															// actionbar
		super.onResume();

		long startResume = System.currentTimeMillis();
		HLog.d(TAG, "OnResuming Class fragment");
		// Classmates and board load asynchronously; the photo count, online status and counters
		// are first drawn from cached data, and the online-user request sent to the chat service
		// comes back later as a currentUsers event.
		loadClassmates();
		updateClassPhotosCount();
		loadBoard();
		mainAct.sendToChatService(Events.get_last_online_users.ordinal(), "GET_LAST_ONLINE_USERS");
		gridAdapter.updateUsersStatus();
		gridAdapter.updateCountersMates();
		beginShowingWizards();

		long endResume = System.currentTimeMillis();
		HLog.d(TAG, "OnResume startedTime:" + (endResume - startResume) / 1000l + " secs");
		updateClassNameId();
	}

	/**
	 * Same visibility rule as checkToStarosta but without touching forceCloseEditing; used after
	 * the user's mask is refreshed from the classmate list.
	 */
	void updateEditBoardPen() {
		if (ClassPage.app.getUser_2().isOwner() || ClassPage.app.getUser_2().checkAccessToFlag(true)) {
			editDeskButtton.setVisibility(View.VISIBLE);
		} else {
			editDeskButtton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismisses the game-choice dialog if it is showing; the rating dialog in aDialog is not
		// touched here.
		destroyADIfExists();
		mainAct.unRegNetAvailableReceiver();
		HLog.d(TAG, "Class Fragment onStop");
		// Leaves seat-swap mode and clears the highlight on the long-pressed avatar.
		gridAdapter.removeFlightMode();
		// Pending board and classmate requests are cancelled so their callbacks no longer update
		// views after the fragment stops; a null handle is skipped.
		stopNetHandler(boardReqHandler);
		stopNetHandler(boardReqHandler2);
		stopNetHandler(classmatesReqHandle);
	}

	private void updateClassPhotosCount() {
		ArrayList<ImageItem> currClassPhotos = ClassPage.app.getClassPhotos();
		// A null or empty photo list hides the count badge; otherwise it shows the list size.
		if (currClassPhotos == null || currClassPhotos.size() <= 0) {
			classPhotoCountContainer.setVisibility(View.INVISIBLE);
		} else {
			classPhotoCountContainer.setVisibility(View.VISIBLE);
			classPhotosCountTV.setText("" + currClassPhotos.size());
		}
	}

	/**
	 * Loading classmates from server if network is available
	 * 
	 */
	private void loadClassmates() {
		if (NetworkUtils.isNetworkAvailable(mainAct)) {
			// The class id and the user token go into the URL; without a network only an offline
			// message is shown.
			String url = String.format("%s%s/mates?token=%s", "http://api.campus-hub.example/api/klass/", ClassPage.app.getUser_2().getClassId(), ClassPage.app.getUser_2().getUserToken());
			HLog.d(TAG, "Get Classmates, class:" + ClassPage.app.getUser_2().getClassId());
			classmatesReqHandle = ClassPage.app.getHttpClient().get(mainAct, url, new JsonRespHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					HLog.d(TAG, "GET Classmates ReqResp:" + response.toString());
					JSONObject errorsObj = response.optJSONObject("errors");
					if (errorsObj == null) {
						JSONArray matesJS = response.optJSONArray("data");
						if (matesJS != null) {
							try {
								ArrayList<Master> masters = new ArrayList<Master>();
								Master m;
								long userId = Long.parseLong(ClassPage.app.getUser_2().getId());
								for (int i = 0; i < matesJS.length(); i++) {
									m = JsonUtils.parseMasterInfoJS(matesJS.optJSONObject(i));
									// getting counters
									int sizeCounters = ClassPage.counters.size();
									for (int j = 0; j < sizeCounters; j++) {
										String key = ClassPage.counters.keyAt(j);
										if (key.contains(m.getId())) {
											Integer val = ClassPage.counters.get(Chat.generateId(userId, Long.parseLong(m.getId())));
											if (val == null) {
												val = 0;
											}
											m.setNewMessagesCount(val);
										}
									}

									masters.add(m);
									// The server's entry for the current user refreshes the stored
									// access mask, saves the user and updates the pen.
									if (m.getId().equals(ClassPage.app.getUser_2().getId())) {// update
																							// user
																							// access
																							// mask
										ClassPage.app.getUser_2().setAccessMask(m.accessMask);
										ClassPage.app.savingCurrentUser();
										updateEditBoardPen();
									}
								}
								// The student count is updated and the class set again; positions
								// are regenerated before the new list is stored and before the
								// rows are rebuilt further down.
								ClassPage.app.getCurrClass().setStudentsCount(masters.size());
								ClassPage.app.setCurrClass(ClassPage.app.getCurrClass());
								gridAdapter.generateMastersPoses();
								ClassPage.app.setClassmates(masters);
								// counter sync
								Integer val = ClassPage.counters.get("class");
								if (val == null) {
									classNewMessagesCount = 0;
								} else {
									classNewMessagesCount = val;
								}
								// Views are changed only while this fragment is the activity's
								// current fragment; the stored data above is updated either way.
								if (mainAct.currFrag != null && mainAct.currFrag instanceof ClassFragment) {
									if (classNewMessagesCount > 0) {
										generalChatBadgeCountView.setText(classNewMessagesCount + "");
										generalChatBadgeCountContainer.setVisibility(View.VISIBLE);
									} else {
										generalChatBadgeCountContainer.setVisibility(View.INVISIBLE);
									}

									// also update info about class
									gridAdapter.setNewData(ClassPage.app.getClassmates(false));
									try {
										mainAct.getSupportActionBar().setSubtitle(getString(R.string.id_class_text) + ClassPage.app.getCurrClass().getId());
										mainAct.getSupportActionBar().setTitle(className);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						mainAct.showGeneralErrorTxt();
					}
				}

				@Override
				public void onFail(int statusCode, String error) {
					mainAct.showGeneralErrorTxt();
					HLog.d(TAG, "Error on getting classmates:" + error);
				}
			});
		} else {
			ClassPage.app.showMessage(mainAct, getString(R.string.offline_mode));
		}
	}

	private void loadBoard() {
		if (NetworkUtils.isNetworkAvailable(mainAct)) {
			// Locale.US keeps the formatted URL independent of the device locale.
			String url = String.format(Locale.US, "%stoken=%s", "http://api.campus-hub.example/api/board?", ClassPage.app.getUser_2().getUserToken());
			HLog.d(TAG, "Get Board request");
			boardReqHandler = ClassPage.app.getHttpClient().get(mainAct, url, new JsonRespHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					JSONObject errorsObj = response.optJSONObject("errors");
					if (errorsObj == null) {
						JSONObject parentData = response.optJSONObject("data");
						if (parentData != null) {
							// The board sits at data.data[0] with "content" and "files"; an empty
							// array leaves content null, and that null is still stored and set on
							// the view, clearing the board.
							JSONArray data = parentData.optJSONArray("data");
							String content = null;
							try {
								JSONObject data1 = data.optJSONObject(0);
								if (data1 != null) {// board may be empty
									content = data1.optString("content");
									JSONArray filesJsonArr = data1.optJSONArray("files");
									// Photos are replaced with the parsed list, or with an empty
									// list when there are no files, so the count badge hides.
									if (filesJsonArr != null && filesJsonArr.length() > 0) {
										ArrayList<ImageItem> filesList = JsonUtils.parseFilesJsons(filesJsonArr, true);
										ClassPage.app.setClassPhotos(filesList);
									} else {
										ClassPage.app.setClassPhotos(new ArrayList<ImageItem>());
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
							ClassPage.app.getCurrClass().setClassDeskText(content);
							ClassPage.app.setCurrClass(ClassPage.app.getCurrClass());
							if (mainAct.currFrag != null && mainAct.currFrag instanceof ClassFragment) {
								board.setText(content);
								updateClassPhotosCount();
							}
						} else {
							HLog.e(TAG, "NO BOARD CONTENT --------->");
						}
					} else {
						mainAct.showGeneralErrorTxt();
					}
				}

				@Override
				public void onFail(int statusCode, String error) {
					HLog.d(TAG, "Get BOARD fail, statusCode:" + statusCode + " ErrResp:" + error);
				}

				@Override
				public void onCancel() {
					HLog.d(TAG, "Get BOARD is cancelled!");
				}

			});
		}
	}

	/**
	 * cancel(true) allows the running request to be interrupted; a null handle is ignored.
	 */
	private void stopNetHandler(RequestHandle handle) {
		if (handle != null) {
			handle.cancel(true);
		}
	}

	/**
	 * Shows the array under the first key of the errors object joined with commas; JSONArray.join
	 * quotes strings, so ["a","b"] becomes "a","b". A JSONException falls back to a fixed message.
	 */
	private void showError(JSONObject errorsObj) {
		try {
			String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
			HLog.d(TAG, "Error:" + err);
			ClassPage.app.showMessage(mainAct, err);
		} catch (JSONException e) {
			e.printStackTrace();
			ClassPage.app.showMessage(mainAct, "Error on joining to class");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		// The pen item of the options menu is hidden; board editing goes through the on-screen
		// button instead.
		menu.findItem(R.id.ac_pen).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Posts the board text together with the ids of the cached class photos while the progress
	 * block is shown. Only on success is the cached text updated and a "boardUpdated" service
	 * event sent, which other clients' handleMessage turns into a board reload. Focus is dropped
	 * at once, without waiting for the reply.
	 */
	private void updateBoardChange() {
		board = (EditText) getView().findViewById(R.id.classBoardEditTextView);
		InputMethodManager imm = (InputMethodManager) board.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(board.getWindowToken(), 0);
		RequestParams rp = new RequestParams("content", board.getText().toString());

		rp.put("files", ClassPage.app.getImageItemsIds(ClassPage.app.getClassPhotos(), null));
		ClassPage.app.showProgressBar(mainAct, mProgressBarBlock, true);
		HLog.d(TAG, "Update board REQ, Param:" + rp.toString());
		ClassPage.app.getHttpClient().post(mainAct, "http://api.campus-hub.example/api/board?token=" + ClassPage.app.getUser_2().getUserToken(), rp, new JsonRespHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				HLog.d(TAG, "Update BOARD:" + response.toString());
				ClassPage.app.showProgressBar(mainAct, mProgressBarBlock, false);
				ClassPage.app.getCurrClass().setClassDeskText(board.getText().toString());
				ClassPage.app.setCurrClass(ClassPage.app.getCurrClass());
				mainAct.sendToChatService(Events.service.ordinal(), LifeService.generateServiceEvent("boardUpdated"));
			}

			@Override
			public void onFail(int statusCode, String error) {
				HLog.d(TAG, "Update BOARD fail, statusCode:" + statusCode + " ErrResp:" + error);
				ClassPage.app.showProgressBar(mainAct, mProgressBarBlock, false);
			}

			@Override
			public void onCancel() {
				HLog.d(TAG, "Update BOARD is cancelled!");
				ClassPage.app.showProgressBar(mainAct, mProgressBarBlock, false);
			}

		});
		board.setFocusable(false);
		board.setFocusableInTouchMode(false);
		board.setCursorVisible(false);
	}

	/**
	 * Closes the rating dialog and marks the app assessed, so later long presses enter seat-swap
	 * mode instead. A mailto intent with the encoded subject is tried first, and any exception
	 * falls back to ACTION_SEND to the same address.
	 */
	private void openDeveloperWindow() {
		aDialog.dismiss();
		ClassPage.app.saveAssessApp(true);
		try {
			String s = Uri.encode(getString(R.string.assess_email_theme_text));
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@campus-hub.example?subject=" + s + "&body="));
			startActivity(emailIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@campus-hub.example" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.assess_email_theme_text));
			emailIntent.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(emailIntent);
		}
	}

	/**
	 * Closes the rating dialog, marks the app assessed and opens the app's store page through the
	 * market scheme, falling back to the store's web page when no activity handles that scheme.
	 */
	private void sendReqToGoogleStore() {
		aDialog.dismiss();
		ClassPage.app.saveAssessApp(true);
		final String appPackageName = mainAct.getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alvotra.classlife")));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		HLog.d(TAG, "onActivity Res: resultCode:" + resultCode + " requestCode:" + requestCode);
		// Only RESULT_OK for the contact picker is handled: the picked contact and the saved
		// invite text, with the class id substituted, go to the activity's SMS window.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (requestCode == REQUEST_CODE_PICK_CONTACTS) {
				SharedPreferences pref = getActivity().getSharedPreferences("com.alvotra.classlife.vksettings", Context.MODE_PRIVATE);
				mainAct.openSmsWindowToContactNumber(data, GeneralUtils.changeClassId(pref.getString("InviteSMSMessage", ""), ClassPage.app));
			}
			break;
		}

	}

	/**
	 * Show Guide Pages {@link ChromeHelpPopup}
	 */
	@Override
	public void beginShowingWizards() {
		HLog.d(TAG, "accessToBlueNext:" + accessToBlueNext + " accessToPartNext:" + accessToPartNext);
		try {
			if (mainAct.newPopup == null) {
				ToolTipManager ttm = ToolTipManager.getInstance();
				String userId = ClassPage.app.getUser_2().getId();
				if (!ttm.checkClassWizardtoShowed(mainAct, "wizard_edit_desk_" + userId)) {
					showNext(R.id.editLinearId, null, getString(R.string.wizard_edit_desk), false);
				} else if (!ttm.checkClassWizardtoShowed(mainAct, "wizard_desk_" + userId)) {
					showNext(R.id.cameraLinearId, null, getString(R.string.wizard_desk), false);
				} else if (!accessToBlueNext && !ttm.checkClassWizardtoShowed(mainAct, "wizard_blue_icon_" + userId)) {
					gridAdapter.accessToShowBlueWizard();
				} else if (!accessToPartNext && !ttm.checkClassWizardtoShowed(mainAct, "wizard_move_place_" + userId)) {
					gridAdapter.accessToShowWizard(mainAct.getString(R.string.wizard_move_place));
				} else if (!ttm.checkClassWizardtoShowed(mainAct, "wizard_chat_class_" + userId)) {
					showNext(R.id.speachLinearId, null, getString(R.string.wizard_chat_class), false);
				}
			} else {
				HLog.w(TAG, "HAVE_A_SHOWING_POPUP ---------> press it");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View anchorView = null;

	/**
	 * The anchor is the given view, or the view found by id when none is given; showing is posted
	 * to the anchor's queue so it happens after layout. The popup is kept in mainAct.newPopup, and
	 * dismissal clears it before asking for the next step.
	 */
	private void showNext(final int id, final View v, final String text, final boolean withoutArrow) {
		anchorView = v;
		if (anchorView == null) {
			anchorView = getView().findViewById(id);
		}
		anchorView.post(new Runnable() {
			public void run() {
				mainAct.newPopup = new ChromeHelpPopup(mainAct.getApplicationContext(), text, true);
				mainAct.newPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						mainAct.newPopup = null;
						beginShowingWizards();
					}
				});
				if (withoutArrow) {
					mainAct.newPopup.hideArrow();
				}
				mainAct.newPopup.show(anchorView);
			};
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inviteToXOTV:
			HLog.i(TAG, "inviteToXOTV pressed ...");
			jumpToGamePages(2);
			break;
		case R.id.inviteToHMTV:
			HLog.i(TAG, "inviteToHMTV pressed ...");
			jumpToGamePages(1);
			break;
		case R.id.cancelInviteDialogTV:
			HLog.i(TAG, "cancelInviteDialogTV pressed ...");
			destroyADIfExists();
			break;
		}
	}

	private void jumpToGamePages(int gameOrder) {
		Intent i = new Intent(mainAct, MainGamePage.class);
		i.putExtra("gameOrder", gameOrder);
		// The source screen is passed as the ComingFrom ordinal, so the receiver must map it back
		// through the same enum.
		i.putExtra("comingFrom", ComingFrom.CLASS_FRAGMENT.ordinal());
		startActivity(i);
		mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Dismisses and clears pd only when it is showing; a dialog that is not showing stays
	 * referenced.
	 */
	private void destroyADIfExists() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}

	ProgressDialog pd;

	/**
	 * Each grid cell is one row holding two seats, with gridItems[row][0] and gridItems[row][1] as
	 * master ids resolved through idsMasters. Seats are drawn and wired in showElems, so grid item
	 * clicks are not used.
	 */
	class ClassmatesImagesAdapter extends BaseAdapter {
		private final LayoutInflater inflater = LayoutInflater.from(mainAct);

		/**
		 * Empty until setNewData runs, so getCount is 0 and nothing is drawn.
		 */
		private String[][] gridItems = new String[0][0];// no data
		private ConcurrentHashMap<String, Master> idsMasters;
		/**
		 * A missing or failing image falls back to ava_square, and loaded images are cached in
		 * memory and on disk.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ava_square).showImageOnFail(R.drawable.ava_square).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		/**
		 * The avatar long-pressed to start a seat swap; its tag holds that master's id.
		 */
		private View currView;

		public void generateMastersPoses() {
			idsMasters = ClassPage.app.getMastersPoses();
		}

		public ClassmatesImagesAdapter() {
			generateMastersPoses();
		}

		public void removeFlightMode() {
			changingUserImgPosMode = false;
			if (currView != null) {
				((ImageView) currView).clearColorFilter();
				currView = null;
			}
		}

		/**
		 * Keeps every known user in the online map but marks each one offline, then redraws.
		 */
		public void allIsOffline() {
			Enumeration<String> es = mainAct.onlineUsers.keys();
			while (es.hasMoreElements()) {
				mainAct.onlineUsers.put(es.nextElement(), false);
			}
			updateUsersStatus();
		}

		/**
		 * Rebuilds the rows from idsMasters and the given list, then refreshes online flags and
		 * redraws.
		 */
		public synchronized void setNewData(ArrayList<Master> newData) {
			// server data, convert to grid data
			synchronized (gridItems) {
				gridItems = GeneralUtils.generateClassParts(ClassPage.app, idsMasters, newData);
			}
			updateUsersStatus();
		}

		/**
		 * Changes only real classmates other than the current user, and only when the map entry's
		 * id matches; isMessage chooses the message or the games count. The value has no lower
		 * bound, and showElems shows the icon only for counts above 0.
		 */
		public void updateNewMessageIcon(String senderId, boolean isMessage, int incVal) {
			Master master = idsMasters.get(senderId);
			if (master != null && !master.isStub && master.getId().equalsIgnoreCase(senderId) && !ClassPage.app.getUser_2().getId().equalsIgnoreCase(senderId)) {
				if (isMessage) {
					master.newMessagesCount += incVal;
				} else {
					master.newGamesCount += incVal;
				}
				HLog.d(TAG, "updateNewMessageIcon, senderId:" + senderId + " incVal:" + incVal + " isMessage:" + isMessage);
				idsMasters.put(senderId, master);
				notifyDataSetChanged();
			} else {
				HLog.e(TAG, "updateNewMessageIcon, master not found, senderId:" + senderId + " incVal:" + incVal);
			}
		}

		/**
		 * For each master, any counter key containing its id sets its message count from the
		 * direct chat key with the current user, or 0. The class count changes only when the
		 * "class" key exists, otherwise the previous value is kept, and the badge is then redrawn
		 * from it.
		 */
		public void updateCountersMates() {
			Enumeration<String> es = idsMasters.keys();
			while (es.hasMoreElements()) {
				String masterId = es.nextElement();
				int sizeCounters = ClassPage.counters.size();
				for (int i = 0; i < sizeCounters; i++) {
					String key = ClassPage.counters.keyAt(i);
					if (key.contains(masterId)) {
						Integer val = ClassPage.counters.get(Chat.generateId(Long.parseLong(ClassPage.app.getUser_2().getId()), Long.parseLong(masterId)));
						if (val == null) {
							val = 0;
						}
						Master m = idsMasters.get(masterId);
						m.setNewMessagesCount(val);
					}
				}
			}
			Integer val = ClassPage.counters.get("class");
			if (val != null) {
				classNewMessagesCount = val;
			}
			if (classNewMessagesCount > 0) {
				generalChatBadgeCountView.setText(Integer.toString(classNewMessagesCount));
				generalChatBadgeCountContainer.setVisibility(View.VISIBLE);
			} else {
				generalChatBadgeCountContainer.setVisibility(View.INVISIBLE);
			}
			HLog.e(TAG, "updateEventsNews classNewMessagesCount : " + classNewMessagesCount);
		}

		@Override
		public int getCount() {
			return gridItems.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled cells keep a Pair of ViewHolders in their tag; both are reset before binding so
		 * no listener or badge from an earlier row stays. Both seats are bound in one try, so an
		 * exception on the left seat also leaves the right seat in its reset state.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Pair<ViewHolder, ViewHolder> holder = null;
			View part = convertView;
			if (part == null) {
				part = inflater.inflate(R.layout.classmates_gridview_item_orig, parent, false);
				// left
				RoundedImageView userImgLeft = (RoundedImageView) part.findViewById(R.id.userAvatarLeft);
				ImageView userNewMsgLeft = (ImageView) part.findViewById(R.id.userNewMsgLeft);
				ImageView userOnlineLeft = (ImageView) part.findViewById(R.id.userOnlineLeft);
				ViewHolder vH1 = new ViewHolder(mainAct, userImgLeft, userNewMsgLeft, userOnlineLeft);
				// right
				RoundedImageView userImgRight = (RoundedImageView) part.findViewById(R.id.userAvatarRight);
				ImageView userNewMsgRight = (ImageView) part.findViewById(R.id.userNewMsgRight);
				ImageView userOnlineRight = (ImageView) part.findViewById(R.id.userOnlineRight);
				ViewHolder vH2 = new ViewHolder(mainAct, userImgRight, userNewMsgRight, userOnlineRight);
				holder = new Pair<ViewHolder, ViewHolder>(vH1, vH2);
				part.setTag(holder);
			} else {
				holder = (Pair<ViewHolder, ViewHolder>) part.getTag();
			}

			if (holder.first != null) {
				holder.first.reset();
			}
			if (holder.second != null) {
				holder.second.reset();
			}
			try {
				showElems(idsMasters.get(gridItems[position][0]), holder.first, options, position);
				showElems(idsMasters.get(gridItems[position][1]), holder.second, options, position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return part;
		}

		/**
		 * A user missing from the online map is treated as offline, then the grid redraws.
		 */
		public void updateUsersStatus() {
			Enumeration<String> ids = idsMasters.keys();
			String id;
			Master master;
			while (ids.hasMoreElements()) {
				id = ids.nextElement();
				master = idsMasters.get(id);
				if (mainAct.onlineUsers.get(id) != null) {
					master.setOnLine(mainAct.onlineUsers.get(id));
				} else {
					master.setOnLine(false);
				}
				idsMasters.put(id, master);
			}
			notifyDataSetChanged();
			HLog.d(TAG, "Updating online usering complete");
		}

		/**
		 * Every item is disabled so the grid neither selects nor highlights cells; the avatar
		 * listeners do all the handling.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * Swaps row and side between two masters; for example from (row 3, side 0) and to (row 5,
		 * side 1) end as (5,1) and (3,0), and gridItems[3][0] then holds to's id while
		 * gridItems[5][1] holds from's. If either is the invite button, its new seat is saved.
		 */
		public void updateMasterPositions(Master fromMaster, Master toMaster) {
			int fromPos = fromMaster.itemPos;
			int fromSelfPos = fromMaster.selfPos;

			int toPos = toMaster.itemPos;
			int toSelfPos = toMaster.selfPos;

			fromMaster.setItemPos(toPos);
			fromMaster.setSelfPos(toSelfPos);
			idsMasters.put(fromMaster.getId(), fromMaster);

			toMaster.setItemPos(fromPos);
			toMaster.setSelfPos(fromSelfPos);
			idsMasters.put(toMaster.getId(), toMaster);

			// changing position of master in array for grid and notify about
			// dataChanging
			ClassPage.app.syncClassmatesPoses(idsMasters);

			if (fromMaster.isGrandSendInvite()) {
				ClassPage.app.saveInviteButtonPos(fromMaster.getItemPos(), fromMaster.getSelfPos(), fromMaster.getId());
			} else if (toMaster.isGrandSendInvite()) {
				ClassPage.app.saveInviteButtonPos(toMaster.getItemPos(), toMaster.getSelfPos(), toMaster.getId());
			}
			// update local positions
			synchronized (gridItems) {
				gridItems[fromPos][fromSelfPos] = toMaster.getId();
				gridItems[toPos][toSelfPos] = fromMaster.getId();
			}
			notifyDataSetChanged();
		}

		/**
		 * Binds one seat in this order: border, click listener, the early exit for empty seats,
		 * badges, photo, long press, online dot and the grid guide steps.
		 */
		private void showElems(Master mItem, ViewHolder vH, DisplayImageOptions opts, int adaptPos) {

			vH.userOnlineImageView.setVisibility(View.INVISIBLE);

			// In swap mode the avatar is visible from the start so empty seats show their
			// placeholder; otherwise it stays hidden until a real or invite seat sets it visible
			// further down.
			if (changingUserImgPosMode) {
				vH.userImageView.setVisibility(View.VISIBLE);
			} else {
				vH.userImageView.setVisibility(View.INVISIBLE);
			}

			// The seat of the class's master gets a red border and every other seat a white one.
			if (ClassPage.app.getCurrClass() != null && ClassPage.app.getCurrClass().getMasterId() != null && mItem.getId() != null && ClassPage.app.getCurrClass().getMasterId().equals(mItem.getId())) { // староста
																																																															// класса
																																																															// красная
																																																															// рамка
				vH.userImageView.setBorderColor(mainAct.getResources().getColor(R.color.color_red_app));
			} else {
				vH.userImageView.setBorderColor(mainAct.getResources().getColor(R.color.white));
			}

			// The id in the tag lets the click listener fetch the current Master from idsMasters
			// when the tap happens rather than when the view was bound.
			vH.userImageView.setTag(mItem.getId());
			vH.userImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String viewId = (String) v.getTag();
					Master viewMaster = idsMasters.get(viewId);
					mainAct.destroyExistingPopup();
					// In swap mode a tap ends the mode and swaps only when the two seats differ;
					// tapping the long-pressed seat again just redraws. The pressed avatar loses
					// its highlight either way.
					if (changingUserImgPosMode) {
						Amplitude.getInstance().logEvent("pereSadka22");
						String currId = (String) currView.getTag();
						Master currMaster = idsMasters.get(currId);
						HLog.d(TAG, "changingUserImgPosMode:" + changingUserImgPosMode + " viewMaster:" + viewMaster + " currMaster:" + currMaster);
						changingUserImgPosMode = false;
						// Parsed as (same row and other side) or other row, that is, any other
						// seat.
						if (viewMaster.itemPos == currMaster.itemPos && viewMaster.selfPos != currMaster.selfPos || viewMaster.itemPos != currMaster.itemPos) {
							gridAdapter.updateMasterPositions(currMaster, viewMaster);
							((ImageView) currView).setImageResource(R.drawable.ava_square);
						} else {
							gridAdapter.notifyDataSetChanged();
						}
						((ImageView) currView).clearColorFilter();
						currView = null;
					} else {
						// A tap on a real seat compares its id with two fixed values: one opens
						// the news page, the other opens the game-choice dialog, and any other id
						// opens that classmate's profile.
						if (!mItem.isStub) {
							mainAct.notNeedCloseSocket = true;
							Intent i = null;
							if (mItem.id.equals("-99998888")) {
								Amplitude.getInstance().logEvent("evrikVklasse18");
								i = new Intent(mainAct, ClasslifeNewsPage.class);
							} else if (mItem.id.equals("-99997777")) {
								// The ProgressDialog serves as a custom dialog: its content is
								// replaced after show, and its buttons are routed to this
								// fragment's onClick.
								pd = new ProgressDialog(mainAct);
								pd.setCancelable(false);
								pd.show();
								pd.setContentView(R.layout.game_invite_alert);
								pd.findViewById(R.id.inviteToHMTV).setOnClickListener(ClassFragment.this);
								pd.findViewById(R.id.inviteToXOTV).setOnClickListener(ClassFragment.this);
								pd.findViewById(R.id.cancelInviteDialogTV).setOnClickListener(ClassFragment.this);
								((TextView) pd.findViewById(R.id.gameInviteDialogHeaderTV)).setText(R.string.choose_game_txt);
							} else {
								Amplitude.getInstance().logEvent("clickAva29");
								i = new Intent(mainAct, ProfileViewPage.class);
								i.putExtra("master", mItem);
							}
							if (i != null) {
								mainAct.startActivity(i);
								mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
						} else {
							// An empty seat that is the invite button offers a choice: the first
							// item opens the invite page, any other picks a phone contact whose
							// result is handled in onActivityResult. Other empty seats do nothing
							// on tap.
							if (mItem.isGrandSendInvite()) {
								Amplitude.getInstance().logEvent("priglosVklasse19");
								CharSequence[] items = getResources().getStringArray(R.array.choose_invite_type);

								AlertDialog.Builder builder = new AlertDialog.Builder(mainAct);
								builder.setTitle(getString(R.string.invite_to_friends));
								builder.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int itemPos) {
										dialog.dismiss();
										// through vk
										if (itemPos == 0) {
											Amplitude.getInstance().logEvent("priglosVk21");
											Intent i = new Intent(mainAct, SendInvitePage.class);
											mainAct.startActivity(i);
											mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
										} else {// through sms
											Amplitude.getInstance().logEvent("priglosSms20");
											NetworkUtils.sendStaticsRequest(ClassPage.app, NetworkUtils.STAT_TYPE.SMSINVITE.ordinal());
											Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
											pickContactIntent.setType("vnd.android.cursor.dir/phone_v2"); // Show user
																							// only
																							// contacts
																							// w/
																							// phone
																							// numbers
											startActivityForResult(pickContactIntent, REQUEST_CODE_PICK_CONTACTS);
										}
									}
								});
								AlertDialog alert = builder.create();
								alert.show();

							}
						}
					}
				}
			});
			// show flight image
			if (mItem.isStub) {
				// Other empty seats are drawn transparent, with the ava_square_transparent
				// drawable in swap mode and a plain transparent colour otherwise, and return
				// early, so they get no badges or long press but keep the click listener needed to
				// act as swap targets.
				if (!mItem.isGrandSendInvite()) {
					if (changingUserImgPosMode) {
						vH.userImageView.setImageResource(R.drawable.ava_square_transparent);
						return;
					} else {
						vH.userImageView.setImageResource(R.color.transparent);
						return;
					}

				} else {
					vH.userImageView.setVisibility(View.VISIBLE);
					vH.userImageView.setImageResource(R.drawable.send_invite);
					// While the blue guide step is armed and no popup is open, the flag is cleared
					// and the popup is anchored to the left avatar of the first visible cell.
					if (accessToBlueNext) {
						if (mainAct.newPopup == null) {
							accessToBlueNext = false;
							showNext(0, gridView.getChildAt(0).findViewById(R.id.userAvatarLeft), mainAct.getString(R.string.wizard_blue_icon), false);
						} else {
							HLog.w(TAG, "Adapter1 EXISTS_NOT_CLOSED_POPUP, please click to first");
						}
					}
				}
			}
			// users img new mesages count
			if (mItem.getId().equals(ClassPage.app.getUser_2().getId())) {
				vH.userNewMsgImageView.setVisibility(View.INVISIBLE);

			} else if (mItem.newGamesCount > 0) {
				vH.userNewMsgImageView.setVisibility(View.VISIBLE);
				vH.userNewMsgImageView.setImageResource(R.drawable.new_games);
			} else if (mItem.newMessagesCount > 0) {
				vH.userNewMsgImageView.setImageResource(R.drawable.new_message);
				vH.userNewMsgImageView.setVisibility(View.VISIBLE);
			} else {
				vH.userNewMsgImageView.setVisibility(View.INVISIBLE);
			}

			vH.userImageView.setVisibility(View.VISIBLE);
			// try to load foto
			if (!mItem.isGrandSendInvite()) {
				if (mItem.photo != null && !mItem.photo.isEmpty() && !mItem.photo.contains("drawable://")) {
					ClassPage.app.imageLoader.displayImage(new StringBuilder(mItem.photo).append("~small").toString(), vH.userImageView, opts);
				} else {
					ClassPage.app.imageLoader.displayImage(mItem.photo, vH.userImageView, opts);
				}
			}
			vH.userImageView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					// A long press outside swap mode shows the rating dialog until the app is
					// assessed (grades 1 to 3 lead to email, 4 and 5 to the store page, cancel
					// just closes it); once assessed it starts swap mode. The event is always
					// consumed.
					if (!changingUserImgPosMode) {
						if (!ClassPage.app.isAppAssessed()) {
							View assesContent = LayoutInflater.from(mainAct).inflate(R.layout.asses_app_popup, null, false);
							View.OnClickListener devClickListener = new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									switch (view.getId()) {

									case R.id.assessimg1:
										Amplitude.getInstance().logEvent("pereEdinica27");
										break;

									case R.id.assessimg2:
										Amplitude.getInstance().logEvent("pereNeud26");
										break;
									case R.id.assessimg3:
										Amplitude.getInstance().logEvent("pereUdovl25");
										break;
									}
									openDeveloperWindow();
								}
							};
							View.OnClickListener sendGoogClickListener = new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									switch (view.getId()) {
									case R.id.assessimg4:
										Amplitude.getInstance().logEvent("pereHor24");
										break;
									case R.id.assessimg5:
										Amplitude.getInstance().logEvent("pereOtlichno23");
										break;
									}
									sendReqToGoogleStore();
								}
							};
							assesContent.findViewById(R.id.assessimg1).setOnClickListener(devClickListener);
							assesContent.findViewById(R.id.assessimg2).setOnClickListener(devClickListener);
							assesContent.findViewById(R.id.assessimg3).setOnClickListener(devClickListener);
							assesContent.findViewById(R.id.assessimg4).setOnClickListener(sendGoogClickListener);
							assesContent.findViewById(R.id.assessimg5).setOnClickListener(sendGoogClickListener);
							assesContent.findViewById(R.id.cancel_assess).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Amplitude.getInstance().logEvent("pereOtmena28");
									aDialog.dismiss();
								}
							});
							AlertDialog.Builder builder = new AlertDialog.Builder(mainAct);
							builder.setView(assesContent);
							aDialog = builder.show();

						} else {
							View v = inflater.inflate(R.layout.tool_tips_popup_class, null, false);
							mainAct.pWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							// tapping the popup closes it
							mainAct.pWindow.getContentView().setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											mainAct.destroyExistingPopup();
										}
									});

							String toolTipText = getString(R.string.tool_tips_class_user_flight);
							TextView t = (TextView) mainAct.pWindow.getContentView().findViewById(R.id.tool_tip_textview);
							t.setText(toolTipText);
							board.post(new Runnable() {

								@Override
								public void run() {
									// The tooltip is shown centred at the top of the board, 170
									// pixels down.
									mainAct.pWindow.showAtLocation(board, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 170);
								}
							});

							// Entering swap mode highlights the pressed avatar and redraws so
							// every empty seat shows its placeholder.
							changingUserImgPosMode = true;
							currView = view;
							((ImageView) view).setColorFilter(mainAct.getResources().getColor(R.color.transparent_white));
							notifyDataSetChanged();
						}

					}
					return true;
				}
			});

			if (mItem.isOnline) {
				vH.userOnlineImageView.setVisibility(View.VISIBLE);
			} else {
				vH.userOnlineImageView.setVisibility(View.INVISIBLE);
			}

			// The move-seat guide step fires only while binding row 0 on a real, non-invite seat;
			// the flag is cleared first so it shows once, and if the right avatar of the first
			// cell is not found yet, one posted retry is made.
			if (accessToPartNext && adaptPos == 0) {
				if (!mItem.isStub && !mItem.isGrandSendInvite()) {
					accessToPartNext = false;
					if (mainAct.newPopup == null) {
						if (gridView.getChildAt(0).findViewById(R.id.userAvatarRight) != null) {
							showNext(0, gridView.getChildAt(0).findViewById(R.id.userAvatarRight), accessToPartNextString, false);
						} else {
							gridView.post(new Runnable() {

								@Override
								public void run() {
									if (gridView.getChildAt(0).findViewById(R.id.userAvatarRight) != null) {
										showNext(0, gridView.getChildAt(0).findViewById(R.id.userAvatarRight), accessToPartNextString, false);
									}
								}
							});

						}
					} else {
						HLog.w(TAG, "Adapter EXISTS_NOT_CLOSED_POPUP, please click to first");
					}
				}
			}
		}

		/**
		 * Arms the move-seat guide step with its text and redraws so showElems can show it.
		 */
		public void accessToShowWizard(String t) {
			accessToPartNextString = t;
			accessToPartNext = true;
			notifyDataSetChanged();
		}

		/**
		 * Arms the invite-icon guide step and redraws so the invite seat shows it when bound.
		 */
		public void accessToShowBlueWizard() {
			accessToBlueNext = true;
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds one seat's views and the context used to read colours; reset restores a blank seat
	 * with no click listener, a white border and all images hidden.
	 */
	private static class ViewHolder {
		private Context con;
		private final RoundedImageView userImageView;
		private final ImageView userNewMsgImageView;
		private final ImageView userOnlineImageView;

		public ViewHolder(Context con, RoundedImageView imageView, ImageView newMsgImageView, ImageView onlineImageView) {
			this.con = con;
			userImageView = imageView;
			userNewMsgImageView = newMsgImageView;
			userOnlineImageView = onlineImageView;
		}

		public void reset() {
			userImageView.setOnClickListener(null);
			userImageView.setVisibility(View.INVISIBLE);
			userImageView.setBorderColor(con.getResources().getColor(R.color.white));
			userNewMsgImageView.setVisibility(View.INVISIBLE);
			userOnlineImageView.setVisibility(View.INVISIBLE);
		}
	}
}
