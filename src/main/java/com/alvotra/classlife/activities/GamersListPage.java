/*
 * Lists classmates and followed users as opponents for a two-player game, with a fixed invite row
 * at the top, and starts the chosen game. onCreate picks the layout and fonts from gameOrder and
 * builds the adapter, then fires two independent HTTP requests: the class roster replaces the
 * adapter data through setNewData, and the followings are appended through addBookmarks, so either
 * may arrive first. Online marks come from currentUsers events in handleMessage, which refill
 * onlines and make the adapter recompute each row's status. onDestroy unregisters the receivers
 * and cancels both requests.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.fragments.ClassFragment;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamersListPage extends BaseActivity {

	private static final String TAG = GamersListPage.class.getName();
	private ClassmateApplication app;
	private ListView mastersList;
	private MastersAdapter adapter;

	/**
	 * Keys are user ids reported online; only presence matters, since every stored value is true.
	 */
	private HashMap<String, Boolean> onlines = new HashMap<String, Boolean>();

	/**
	 * Both handles are kept so onDestroy can cancel a request that is still running.
	 */
	private RequestHandle mastesReq;
	private RequestHandle bookmarkReq;

	private FontableTextView classmatesListTitle;

	private FontableTextView gamersNoTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra defaults to 1; any value other than 1 gets the tic-tac-toe layout and
		// title.
		gameOrder = getIntent().getIntExtra("gameOrder", 1);
		if (gameOrder == 1) {
			setContentView(R.layout.gamers_list_page);
		} else {
			setContentView(R.layout.gamers_list_tictac_page);
			getSupportActionBar().setTitle(getString(R.string.tictactoe_title));
		}
		HLog.i(TAG, "REGISTERING GAMERS LIST ...");
		registerGameReceiver();
		registerBaseActivityReceiver();

		// app must be assigned before the adapter is built, because the adapter constructor calls
		// setNewData, which reads the current user from app.
		app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);

		findViewById(R.id.progress_bar_block);

		classmatesListTitle = (FontableTextView) findViewById(R.id.classmatesListTitle);
		gamersNoTV = (FontableTextView) findViewById(R.id.gamersNoTV);

		if (gameOrder == 1) {
			classmatesListTitle.setNeucha();
			gamersNoTV.setNeucha();
		} else {
			classmatesListTitle.setMBrody();
			gamersNoTV.setMBrody();
		}
		mastersList = (ListView) findViewById(R.id.classmatesList);

		// The title and empty-state views must already be found here, because setNewData calls
		// switchItems from inside the constructor.
		adapter = new MastersAdapter(this, gameOrder);

		mastersList.setAdapter(adapter);
		mastersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Position 0 is always the invite row that setNewData inserts, so it opens the
					// invite chooser instead of starting a game.
					if (position == 0) {

						if (gameOrder == 1)
							Amplitude.getInstance().logEvent(
									"InviteFriend2IgrokaViselica263");
						else
							Amplitude.getInstance().logEvent(
									"InviteFriend2IgrokaXO262");
						CharSequence[] items = getResources().getStringArray(
								R.array.choose_invite_type);
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								GamersListPage.this);
						builder.setTitle(getString(R.string.invite_to_friends));
						builder.setItems(items,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int itemPos) {
										dialog.dismiss();
										// The first choice opens the in-app invite page; any other
										// choice records an SMS-invite statistic and opens the
										// contact picker, whose result is handled in
										// onActivityResult.
										if (itemPos == 0) {
											Intent i = new Intent(
													GamersListPage.this,
													SendInvitePage.class);
											startActivity(i);
											overridePendingTransition(
													R.anim.slide_in_right,
													R.anim.slide_out_left);
										} else {
											NetworkUtils
													.sendStaticsRequest(
															app,
															NetworkUtils.STAT_TYPE.SMSINVITE
																	.ordinal());
											Intent pickContactIntent = new Intent(
													Intent.ACTION_PICK,
													Uri.parse("content://contacts"));
											// Show user only contacts w/ phone numbers
											pickContactIntent
													.setType(Phone.CONTENT_TYPE);
											startActivityForResult(
													pickContactIntent,
													ClassFragment.REQUEST_CODE_PICK_CONTACTS);
										}
									}
								});
						final AlertDialog alert = builder.create();
						alert.show();
					} else {
						
						Intent intent;
						// Any other position is a real user; gameOrder 1 goes to the level menu,
						// and any other value goes to the tic-tac-toe waiting page.
						if (gameOrder == 1) {
							intent = new Intent(GamersListPage.this,
									GameLevelMenuPage.class);
						} else {
							intent = new Intent(GamersListPage.this,
									GameWaitingXOPage.class);
						}
						intent.putExtra("playersCount", 2);
						// The tapped Master is passed whole, together with a fixed player count of
						// 2 and the current gameOrder.
						intent.putExtra("master", adapter.getItem(position));
						intent.putExtra("gameOrder", gameOrder);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		if (NetworkUtils.isNetworkAvailable(this)) {
			// The class id and user token come from the stored user; both requests below embed the
			// token in the query string.
			String url = String.format("%s%s/mates?token=%s", "https://app.schoolmates.example/api/klass/",
					app.getUser_2().getClassId(), app.getUser_2()
							.getUserToken());
			// Only the part before '?' is logged, so the token stays out of the log.
			HLog.d(TAG, "Get Classmates Url:" + url.substring(0, url.indexOf('?')));
			mastesReq = app.getHttpClient().get(this, url, new JsonRespHandler() {

				@Override
				public void onFail(int statusCode, String error) {
					showGeneralErrorTxt();
					HLog.d(TAG, "Error on getting classmates:" + error);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					HLog.d(TAG, "GET Classmates ReqResp:" + response.length());

					// A response with an "errors" object shows the general error text; a missing
					// "data" array leaves the list unchanged.
					JSONObject errorsObj = response.optJSONObject("errors");
					if (errorsObj == null) {
						JSONArray matesJS = response.optJSONArray("data");
						if (matesJS != null) {
							try {
								ArrayList<Master> masters = new ArrayList<Master>();
								for (int i = 0; i < matesJS.length(); ++i) {
									masters.add(JsonUtils
											.parseMasterInfoJS(matesJS
													.optJSONObject(i)));
								}

								// The roster is stored on the application before
								// generateClassParts runs with the application's existing
								// id-to-Master map.
								ConcurrentHashMap<String, Master> idsMasters = app
										.getMastersPoses();
								app.setClassmates(masters);
								// Posesed players
								GeneralUtils.generateClassParts(app,
										idsMasters, masters);

								// If parsing throws, the exception is printed and the adapter
								// keeps its previous rows.
								adapter.setNewData(app.getOnlyNativeMates());

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} else {
						showGeneralErrorTxt();
					}
				}
			});

			try {
				url = String.format("%s/%s/following?token=%s", "https://app.schoolmates.example/api/user",
						app.getUser_2().id, app.getUser_2().getUserToken());
				HLog.i(TAG, "Fetch followings user URL: " + url.substring(0, url.indexOf('?')));
				bookmarkReq = app.getHttpClient().get(this, url,
						new JsonRespHandler() {
							@Override
							public void onFail(int statusCode, String error) {
								HLog.d(TAG, "Fetch followings user fail, statusCode:"
										+ statusCode + " ErrResp:" + error);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								HLog.d(TAG,
										"Fetch followings user resp:"
												+ response.toString());
								JSONObject errorsObj = response
										.optJSONObject("errors");

								// Followings that arrive while the activity is stopped are dropped
								// and not requested again.
								if (!isActivityStopped) {
									JSONArray mastersJS = response
											.optJSONArray("data");

									// no errors
									if (errorsObj == null) {
										ArrayList<Master> followingMasters = new ArrayList<Master>();

										if (mastersJS != null) {
											for (int i = 0; i < mastersJS
													.length(); ++i) {
												JsonUtils
														.parseMasterInfoJS(mastersJS
																.optJSONObject(i));
												followingMasters
														.add(JsonUtils
																.parseMasterInfoJS(mastersJS
																		.optJSONObject(i)));
											}
										}

										// An empty list is ignored by addBookmarks, so no refresh
										// happens when the user follows nobody.
										adapter.addBookmarks(followingMasters);
									} else {
										if (errorsObj != null) {
											HLog.e(TAG,
													"cannot load followings : "
															+ errorsObj);
										}
									}
								}
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			app.showMessage(this, getString(R.string.offline_mode));
		}
	}

	/**
	 * true shows the title and list and hides the empty-state text; false does the reverse.
	 */
	private void switchItems(boolean needShow) {
		if (needShow) {
			gamersNoTV.setVisibility(View.GONE);
			classmatesListTitle.setVisibility(View.VISIBLE);
			mastersList.setVisibility(View.VISIBLE);
		} else {
			gamersNoTV.setVisibility(View.VISIBLE);
			classmatesListTitle.setVisibility(View.GONE);
			mastersList.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the page comes back to the front, the chat service is asked again for the last
		// online users.
		setAccessToGame(false);

		sendToChatService(Events.get_last_online_users.ordinal(),
				"GET_LAST_ONLINE_USERS");
	}

	@Override
	public void onBackPressed() {
		// After the super call finishes this page, the main game page is reopened with the same
		// gameOrder.
		super.onBackPressed();
		Intent i = new Intent(GamersListPage.this, MainGamePage.class);
		i.putExtra("gameOrder", gameOrder);
		startActivity(i);

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		GamersListPage.this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
		unRegisterGameReceiver();
		HLog.i(TAG, "UN_REGISTERED GAMERS LIST ...");
		// Cancelling with interruption stops any pending callback from updating this destroyed
		// activity's adapter.
		if (mastesReq != null) {
			mastesReq.cancel(true);
			mastesReq = null;
		}
		if (bookmarkReq != null) {
			bookmarkReq.cancel(true);
			bookmarkReq = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		HLog.d(TAG, "onActivity Res: resultCode:" + resultCode + " requestCode:"
				+ requestCode);

		// Only a successful pick from the contact picker started in the invite dialog is handled
		// here.
		if (resultCode == RESULT_OK
				&& requestCode == ClassFragment.REQUEST_CODE_PICK_CONTACTS) {
			// The SMS text template comes from private preferences, empty if unset, and
			// changeClassId adapts it using the application before the SMS window opens.
			String message = GeneralUtils.changeClassId(getSharedPreferences(
					"com.alvotra.classlife.vksettings", MODE_PRIVATE).getString(
					"InviteSMSMessage", ""), app);
			openSmsWindowToContactNumber(data, message);
		}
	}

	/**
	 * Holds the rows in display order: the invite row first, then the roster minus the current
	 * user, then the followed users.
	 */
	public class MastersAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Master> items;
		/**
		 * Followings are kept apart from the roster so that a later setNewData can append them
		 * again and they are not lost.
		 */
		private ArrayList<Master> bookmarks = new ArrayList<Master>();
		private DisplayImageOptions options;
		private int gameOrder;

		public MastersAdapter(Context context, int gameOrder) {
			this.gameOrder = gameOrder;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			options = GeneralUtils.getDefaultUserDispOpt();
			this.items = new ArrayList<Master>();
			// items is created before this call so the synchronized block in setNewData has a list
			// to lock on.
			setNewData(new ArrayList<Master>());
		}

		/**
		 * Changes the list it is given: for a roster [A, Me, B] it inserts the invite row to get
		 * [invite, A, Me, B], removes the first entry with the current user's id to get [invite,
		 * A, B], and then appends the saved bookmarks.
		 */
		public void setNewData(ArrayList<Master> masters) {
			Master mInvite = new Master("vkinvite", "", getString(R.string.invite_to_friends),
					"drawable://" + R.drawable.ic_btn_invite, 0);
			masters.add(0, mInvite);
			switchItems(true);

			// Only the first match is removed, because the loop breaks right after the remove.
			for (int i = 0; i < masters.size(); ++i) {
				if (masters.get(i).getId()
						.equals(app.getUser_2().getId())) {
					masters.remove(i);
					break;
				}
			}

			synchronized (items) {
				masters.addAll(bookmarks);
				this.items = masters;
			}

			// Online flags are recomputed for the new rows, and that call also refreshes the list
			// view.
			updateUsersStatus();
		}

		/**
		 * Followings are added both to the saved bookmarks and to the visible rows, so they
		 * survive a roster that arrives later.
		 */
		public void addBookmarks(ArrayList<Master> masters) {
			if (masters.size() > 0) {
				synchronized (items) {
					this.bookmarks.addAll(masters);
					this.items.addAll(masters);
				}

				updateUsersStatus();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// New rows are inflated from the layout that matches gameOrder, and their child views
			// are cached in a ViewHolder tag.
			if (rowView == null) {
				if (gameOrder == 1) {
					rowView = inflater.inflate(R.layout.gamers_list_item, null,
							false);
				} else {
					rowView = inflater.inflate(R.layout.gamers_list_item_tictac, null,
							false);

				}
				ImageView userImg = (ImageView) rowView
						.findViewById(R.id.userAvatar);
				ImageView userOnline = (ImageView) rowView
						.findViewById(R.id.userOnlineLeft);
				TextView userName = (TextView) rowView
						.findViewById(R.id.userName);
				
				rowView.setTag(new ViewHolder(userImg, userOnline, userName));
			}
			Master m = getItem(position);
			// Recycled rows keep the name and online indicator of their last item, so the holder
			// is cleared before it is filled again.
			ViewHolder holder = (ViewHolder) rowView.getTag();

			// Reset
			holder.reset();
			
			// Drawable URIs such as the invite icon are loaded as they are; any other photo URL
			// gets the "~small" suffix appended.
			if(m.photo.startsWith("drawable://")) {
				app.imageLoader.displayImage(m.photo,
						((ViewHolder) rowView.getTag()).userImageView,
						options);
			} else {
				app.imageLoader.displayImage(m.photo + "~small",
						((ViewHolder) rowView.getTag()).userImageView,
						options);				
			}
			
			holder.userName.setText(m.getDisplayName());
			if (gameOrder == 2) {
				((FontableTextView) holder.userName).setMBrody();
			}
			// The indicator is only ever made visible here; reset hides it on every other bind.
			if (m.isOnline) {
				holder.userOnlineImageView.setVisibility(View.VISIBLE);
			}
			return rowView;
		}

		public int getCount() {
			return items.size();
		}

		public Master getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A Master is marked online when its id is a key in onlines and offline otherwise, and
		 * then the list is redrawn.
		 */
		public void updateUsersStatus() {
			for (Master master : items) {
				if (onlines.get(master.getId()) != null) {
					master.setOnLine(true);
				} else {
					master.setOnLine(false);
				}
			}

			notifyDataSetChanged();
			HLog.d(TAG, "Updating online usering complete");
		}
	}

	/**
	 * Caches a row's avatar, online indicator and name views, so binding a row does not search the
	 * view tree again.
	 */
	private static class ViewHolder {
		private final ImageView userImageView;
		private final ImageView userOnlineImageView;
		private final TextView userName;

		public ViewHolder(ImageView imageView, ImageView userOnlineImageView,
				TextView userName) {
			this.userImageView = imageView;
			this.userOnlineImageView = userOnlineImageView;
			this.userName = userName;
		}

		public void reset() {
			userName.setText("");
			userOnlineImageView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Shows the messages under the first key of the errors object, joined with commas, and falls
	 * back to the auth error string if reading the JSON fails.
	 */
	private void showError(JSONObject errorsObj) {
		try {
			String err = errorsObj
					.optJSONArray(errorsObj.names().optString(0)).join(",");
			HLog.d(TAG, "Error:" + err);
			app.showMessage(this, err);
		} catch (JSONException e) {
			e.printStackTrace();
			app.showMessage(this, getString(R.string.error_auth_user));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean handleMessage(Message message) {
		// message.what holds the ordinal of an Events constant.
		final Events mEvent = Events.values()[message.what];
		HLog.d(TAG, "Received event:" + mEvent + " msg:" + message.getData());

		switch (mEvent) {
		case currentUsers:
			final String args = message.getData().getString("args");

			HLog.e(TAG, "GamersListPageAct_CurrentUsers args: " + args);

			// The map is cleared at once on the calling thread and refilled on the UI thread from
			// the JSON array of ids in args; if the args fail to parse, it stays empty and the
			// adapter is not refreshed.
			onlines.clear();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONArray dataJSArr = new JSONArray(args);
						for (int i = 0; i < dataJSArr.length(); ++i) {
							onlines.put(dataJSArr.getString(i), true);
						}
						adapter.updateUsersStatus();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			break;
		// A service message logs the user out after a login elsewhere, or leaves the class if the
		// kicked user id matches the current user.
		case service:
			final String msgString = message.getData().getString("args");

			try {
				LifeServiceEntity lfe = JsonUtils.parseLifeServiceJson(new JSONObject(
						msgString));

				if (lfe.isAnotherLogin()) {
					appClassLife.logOutUser(GamersListPage.this, true);
				} else if (lfe.isKickUser()) {
					// TODO: exit for users & admins ?!
					if (appClassLife.getUser_2().getId()
							.equals(lfe.getUserIdData())) {
						leaveClassAction(appClassLife, true);
					}
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;
		default:
			super.handleMessage(message);
			break;
		}

		// Every event is reported as handled, including those passed on to the base class.
		return true;
	}
}
