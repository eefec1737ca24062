/*
 * Shows a world-wide ranking of players for the game chosen by ReytingFragment.lastGameOrder and
 * opens a player's profile on tap. Once the view exists, updateReytingList picks the background,
 * empty-state text and API prefix from lastGameOrder, fetches the ranking over HTTP and fills a
 * TopGamersAdapter. When the current user's id is absent from the rows, sendMeReyting requests
 * that user's own row and appends it through adapter.addMe. The pending request lives in req so
 * onStop and updateUI can cancel it. newInstance stores the parent ReytingFragment in a static
 * field that the click handler reads, so newInstance must run before any row is tapped.
 */
package com.alvotra.classlife.fragments.reytings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ProfileViewPage;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.RatingTypes;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.helpers.TopGamersAdapter;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class TopGamersFragment extends BaseFragment {

	/**
	 * Static, so it is shared by every instance and holds the parent from the latest newInstance
	 * call; the click handler reads its fromClassPage flag.
	 */
	private static ReytingFragment reytingFragment;
	private final static String TAG = TopGamersFragment.class.getName();
	private ClassmateApplication app;

	private TopGamersAdapter adapter;

	private ListView gamersList;

	private View loadTwoReytingProgressBar;

	/**
	 * Read from the arguments in onCreate, replaced by saved state in onViewCreated and written
	 * back in onSaveInstanceState.
	 */
	private boolean fromClassPage = false;

	private BaseActivity activity;

	private TextView gamersReytingEmpty;
	/**
	 * Handle of the latest request, either the ranking or the user's own row; each call overwrites
	 * it, so only the newest one can be cancelled.
	 */
	private RequestHandle req;

	private View topGamersMainContent;

	// Static API:

	public static TopGamersFragment newInstance(ReytingFragment rFragment) {
		reytingFragment = rFragment;

		HLog.i(TAG, "args:" + rFragment.getArguments());

		TopGamersFragment frag = new TopGamersFragment();
		// The child shares the parent's arguments bundle, which is where onCreate reads
		// fromClassPage.
		frag.setArguments(rFragment.getArguments());
		return frag;
	}

	public static String getFragName() {
		return "TopGamersFragment";
	}

	// Overrides :

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Throws if no arguments bundle was set; newInstance passes on the parent's bundle, so the
		// parent must have one.
		fromClassPage = getArguments().getBoolean("fromClassPage", false);
		app = (ClassmateApplication) getActivity().getApplication();
		// The host must be a BaseActivity; the request callbacks read its isActivityStopped flag
		// and the click handler and URL use its appClassLife.
		activity = (BaseActivity) getActivity();
		// Without this, onCreateOptionsMenu is not called and the game icon is never set.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.top_gamers_list_page, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		HLog.e(TAG, getFragName() + " onViewCreated ...");

		// Saved state takes precedence over the value read from the arguments in onCreate.
		if (savedInstanceState != null) {
			fromClassPage = savedInstanceState.getBoolean("fromClassPage",
					fromClassPage);
		}

		topGamersMainContent = getView().findViewById(R.id.topGamersMainContent);

		gamersReytingEmpty = (TextView) getView().findViewById(
				R.id.twoGamersReytingEmpty);
		gamersList = (ListView) getView().findViewById(R.id.twoGamersList);
		// Starts empty; the success callback replaces its data with the parsed ranking.
		adapter = new TopGamersAdapter(getActivity(),
				new ArrayList<Reyting>(), activity.appClassLife);

		gamersList.setAdapter(adapter);

		gamersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Analytics is logged only when the parent came from the class page; order 1 logs
				// one event and any other order logs the second.
				if(reytingFragment.fromClassPage){
					
					if(ReytingFragment.lastGameOrder == 1){
						Amplitude.getInstance().logEvent("ClickUserTopIgrokovViselicaBokBK248");
					}else {
						Amplitude.getInstance().logEvent("ClickUserTopIgrokovXOBokBK247");
					}
					
				}

				Reyting item = adapter.getItem(position);
				HLog.i(TAG,"Pressed Item : " + item);
				final Master master = new Master();
				master.id = Integer.toString(item.userId);
				master.name = item.displayName;
				// klassId -1 marks a player without a class, so classId and klass stay unset in
				// the Master.
				if (item.klassId != -1) {
					master.classId = Integer
							.toString(item.klassId);
					master.klass = new ClassEntity(master.classId,
							item.klassName, "", 0);
				}

				final Intent i = new Intent(getActivity(),
						ProfileViewPage.class);
				i.putExtra("master", master);
				// The enum travels as its ordinal, so the receiver must map it back using the same
				// ordering.
				i.putExtra("comingFrom", ComingFrom.TOP_GAMERS.ordinal());
				getActivity().startActivity(i);
				getActivity()
						.overridePendingTransition(
								R.anim.slide_in_right,
								R.anim.slide_out_left);

			}
		});

		loadTwoReytingProgressBar = getView().findViewById(
				R.id.loadTwoReytingProgressBar);

		// Called last because the request and its callbacks use the progress bar, empty text and
		// list looked up above.
		updateReytingList();

	}

	@Override
	public void onResume() {
		super.onResume();
		HLog.w(TAG, "OnResume TOP_GAMERS ----->");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu must already contain ac_hangmang; otherwise findItem returns null and setIcon
		// throws.
		MenuItem item = menu.findItem(R.id.ac_hangmang);
		if (ReytingFragment.lastGameOrder == 1) {
			item.setIcon(R.drawable.ic_action_hangmang_ac_icon);
		} else {
			item.setIcon(R.drawable.ic_action_xo_icon);
		}
		item.setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("fromClassPage", fromClassPage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The handle is cleared after cancelling, so a later updateUI finds nothing to cancel.
		if (req != null) {
			req.cancel(true);
			req = null;
		}

	}

	// ............................................

	private void updateReytingList() {

		// Order 2 selects the xo background and text; every other value selects the hm ones.
		if(ReytingFragment.lastGameOrder == 2){
			topGamersMainContent.setBackgroundResource(R.drawable.xo_fon);
			gamersReytingEmpty.setText(getString(R.string.empty_top_gamers_ttt));
		}else{
			topGamersMainContent.setBackgroundResource(R.drawable.hm_fon);
			gamersReytingEmpty.setText(getString(R.string.empty_top_gamers_hm));
		}
		
		String apiPrefixForMe;

		// Order 1 selects the HM endpoints and any other value TTT; the success callback reuses
		// this prefix for the follow-up request.
		if (ReytingFragment.lastGameOrder == 1) {
			apiPrefixForMe = "HM";

		} else {
			apiPrefixForMe = "TTT";
		}

		// Offline, only a message is shown: the list keeps its previous rows and the progress bar
		// is not shown.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			app.showMessage(getActivity(),
					getString(R.string.offline_mode));
			return;
		}

		// Format fills the prefix, the user's token and the enum constant's name in that order.
		final String url = String.format(
				"https://app.rating-service.example/api/%1$s/battle_rating?token=%2$s&ratingType=%3$s",
				apiPrefixForMe, activity.appClassLife.getUser_2().getUserToken(),
				RatingTypes.userInWorld.name());

		// log without the query, it carries the user token
		HLog.d(TAG, "Get Gamers REYTING Url:" + url.substring(0, url.indexOf('?')));

		// The progress bar stays visible until onFail, onCancel or onSuccess hides it.
		gamersReytingEmpty.setVisibility(View.GONE);
		loadTwoReytingProgressBar.setVisibility(View.VISIBLE);

		req = app.getHttpClient().get(
				getActivity(),
				url,
				new JsonRespHandler() {
					@Override
					public void onFail(int statusCode, String error) {
						// View updates are skipped once the host activity reports itself stopped;
						// the error is logged either way.
						if (activity != null && !activity.isActivityStopped) {
							loadTwoReytingProgressBar.setVisibility(View.GONE);
							switchItems(false);

							if (getActivity() != null && app != null) {
								activity.showGeneralErrorTxt();
							}
						}
						HLog.d(TAG,
								"Error on getting Gamers REYTING:"
										+ error);
					}

					@Override
					public void onCancel() {
						// Cancels made by onStop or updateUI arrive here and reset the screen to
						// the empty state unless the activity is stopped.
						if(!activity.isActivityStopped){
							loadTwoReytingProgressBar.setVisibility(View.GONE);
							switchItems(false);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						if(!activity.isActivityStopped){
							
							loadTwoReytingProgressBar.setVisibility(View.GONE);
							HLog.d(TAG,
									"GET Gamers REYTING ReqResp:"
											+ response.length());

							JSONObject errorsObj = response
									.optJSONObject("errors");

							// Any "errors" object means failure; otherwise the rows come from
							// data.ratings, and a missing data or ratings falls back to the empty
							// state.
							if (errorsObj == null) {
								JSONObject dataObj = response
										.optJSONObject("data");
								JSONArray ratingObjs = dataObj != null ? dataObj
										.optJSONArray("ratings") : null;

								if (ratingObjs != null) {
									try {
										final ArrayList<Reyting> gamers = JsonUtils
												.parseTwoGamerReytingsJson(ratingObjs);
										
										boolean haveAI = false;
										final int size = gamers.size();
										final int currUserId = app.getUser_2()
												.getIntId();

										// The loop breaks on the first match, so haveAI ends true
										// only if some row has the user's id. Example: ids 5, 9,
										// 12 with user 9 stops at index 1 with haveAI true.
										for (int i = 0; i < size; i++) {
											if (gamers.get(i).userId == currUserId) {
												haveAI = true;
											} else {
												haveAI = false;
											}

											if (haveAI) {
												break;
											}

										}

										// current user is not in the list: load his own rating
										if (!haveAI) {
											// Runs before the empty check below, so it also fires
											// for an empty ranking, and it replaces req with the
											// new request.
											sendMeReyting(apiPrefixForMe);
										}

										// With no rows the list is made INVISIBLE, and the
										// follow-up callback does not change visibility.
										if (gamers.size() == 0) {
											switchItems(false);
											return;
										}
										adapter.setNewData(gamers);
										switchItems(true);

									} catch (Exception e) {
										e.printStackTrace();
										switchItems(false);
									}
								} else {
									switchItems(false);
								}
							} else {
								switchItems(false);
								activity.showGeneralErrorTxt();
							}
						}	
					}
				});

	}

	
	// ..........................................

	protected void sendMeReyting(String apiPrefix) {
		// Same endpoint and rating type as the ranking, plus the userId parameter; only the first
		// element of data.ratings is parsed and passed to adapter.addMe.
		final String url = String
				.format("https://app.rating-service.example/api/%1$s/battle_rating?token=%2$s&ratingType=%3$s&userId=%4$s",
						apiPrefix, activity.appClassLife.getUser_2().getUserToken(),
						RatingTypes.userInWorld.name(), activity.appClassLife.getUser_2()
								.getId());

		// log without the query, it carries the user token
		HLog.d(TAG, "Get Top me reyting url:" + url.substring(0, url.indexOf('?')));

		req = app.getHttpClient().get(activity, url, new JsonRespHandler() {
			// This callback checks neither isActivityStopped nor view visibility; it only adds the
			// row or logs.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				HLog.i(TAG, "Get Top me reyting url resp: " + response);
				final JSONObject errorsObj = response.optJSONObject("errors");
				// Both conditions are needed: a response without errors but also without data is
				// only logged.
				if (errorsObj == null
						&& response.optJSONObject("data") != null) {

					JSONArray ratingObjs = response.optJSONObject("data")
							.optJSONArray("ratings");
					if (ratingObjs != null && ratingObjs.length() > 0) {
						Reyting gamer = JsonUtils
								.parseTwoGamerReytingJson(ratingObjs
										.optJSONObject(0));
						adapter.addMe(gamer);
					} else {
						HLog.w(TAG, "GET BATTLE_GAMERS resp is empty ......");
					}

				} else {
					HLog.w(TAG, "GET BATTLE_GAMERS errorsObj:" + errorsObj);
				}
			}

		});

	}
	

	// .................................

	private void showError(JSONObject errorsObj) {
		// Shows the first error list: takes the first key in errorsObj and joins its array with
		// commas, so {"token":["bad","expired"]} shows bad,expired; a JSONException shows the
		// error_auth_user text instead.
		try {
			String err = errorsObj.optJSONArray(
					errorsObj.names().optString(0)).join(",");
			HLog.d(TAG, "Error:" + err);
			app.showMessage(getActivity(), err);
		} catch (JSONException e) {
			e.printStackTrace();
			app.showMessage(getActivity(),
					getString(R.string.error_auth_user));
		}
	}

	// ...................................

	private void switchItems(boolean show) {
		// The list becomes INVISIBLE rather than GONE, so it keeps its layout space while the
		// empty text shows.
		if (show) {
			gamersList.setVisibility(View.VISIBLE);
			gamersReytingEmpty.setVisibility(View.GONE);
		} else {
			gamersList.setVisibility(View.INVISIBLE);
			gamersReytingEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The newGameOrder argument is not read; the reload uses ReytingFragment.lastGameOrder, so
	 * that static must be updated first. The old request is cancelled, a new one starts unless
	 * offline, and the menu is invalidated so the icon follows the game.
	 */
	@Override
	public void updateUI(int newGameOrder) {

		if (req != null) {
			req.cancel(true);
		}

		updateReytingList();

		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
			getActivity().supportInvalidateOptionsMenu();
		}
	}

}
