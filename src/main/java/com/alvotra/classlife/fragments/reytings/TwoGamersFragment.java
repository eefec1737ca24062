/*
 * Shows the two-player statistics ranking for the game in ReytingFragment.lastGameOrder and opens
 * a tapped player's profile. onViewCreated builds the list, adapter and click handler, then
 * updateReytingList fetches statistics for the HM or TTT prefix and feeds the rows of the
 * top-level data array into a TopGamersAdapter. The request handle is kept in req so onStop and
 * updateUI can cancel it, and updateUI reloads and rebuilds the menu after the game changes.
 * Unlike the world ranking screen, no separate row for the current user is requested.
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

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ProfileViewPage;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Master;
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
public class TwoGamersFragment extends BaseFragment {

	private final static String TAG = TwoGamersFragment.class.getName();
	private ClassmateApplication app;

	private TopGamersAdapter adapter;

	private ListView gamersList;

	private boolean fromClassPage = false;

	private BaseActivity activity;

	private TextView gamersReytingEmpty;
	private RequestHandle req;
	private View loadTwoReytingProgressBar;
	private View twoGamersBottomMainContent;

	// Static API:

	public static TwoGamersFragment newInstance(ReytingFragment rFragment,
			boolean fromClassPageVal) {
		// rFragment is not stored; only fromClassPageVal goes into a fresh arguments bundle, which
		// onCreate reads.
		final TwoGamersFragment frag = new TwoGamersFragment();
		final Bundle args = new Bundle();
		args.putBoolean("fromClassPage", fromClassPageVal);
		frag.setArguments(args);
		return frag;
	}

	public static String getFragName() {
		return "TwoGamerReytingFragment";
	}

	// Overrides :

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs the arguments bundle that newInstance always sets.
		fromClassPage = getArguments().getBoolean("fromClassPage", false);
		app = (ClassmateApplication) getActivity().getApplication();
		activity = (BaseActivity) getActivity();
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.two_gamers_list_page, container,
				false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		HLog.e(TAG, getFragName() + " onViewCreated ...");

		if (savedInstanceState != null) {
			// Saved state takes precedence over the argument value.
			fromClassPage = savedInstanceState.getBoolean("fromClassPage",
					fromClassPage);
		}

		gamersReytingEmpty = (TextView) getView().findViewById(
				R.id.twoGamersReytingEmpty);

		adapter = new TopGamersAdapter(getActivity(),
				new ArrayList<Reyting>(), activity.appClassLife);

		gamersList = (ListView) getView().findViewById(R.id.twoGamersList);
		gamersList.setAdapter(adapter);

		gamersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Reyting item = adapter.getItem(position);
				HLog.i(TAG,"Pressed Item : " + item);
				final Master master = new Master();
				master.id = Integer.toString(item.userId);
				master.name = item.displayName;
				// The photo is copied as well; klassId -1 marks a player without a class, leaving
				// classId and klass unset.
				master.photo = item.photo;
				if (item.klassId != -1) {
					master.classId = Integer.toString(item.klassId);
					master.klass = new ClassEntity(master.classId,
							item.klassName, "", 0);
				}

				final Intent i = new Intent(getActivity(),
						ProfileViewPage.class);
				i.putExtra("master", master);
				// The enum travels as its ordinal, so the profile page must decode it with the
				// same ordering.
				i.putExtra("comingFrom", ComingFrom.TOP_GAMERS.ordinal());
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});

		loadTwoReytingProgressBar = getView().findViewById(
				R.id.loadTwoReytingProgressBar);
		twoGamersBottomMainContent = getView().findViewById(
				R.id.twoGamersBottomMainContent);

		// Called last, after every view it touches has been looked up.
		updateReytingList();

	}

	@Override
	public void onResume() {
		super.onResume();
		HLog.w(TAG, "OnResume TWO_GAMERS ----->");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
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

		if (req != null) {
			req.cancel(true);
			req = null;
		}

	}

	// ............................................

	private void updateReytingList() {

		// getString and getActivity below need an attached fragment, so a reload from updateUI
		// after detaching stops here.
		if (!isAdded()) {
			return;
		}

		// update xo fon
		if (ReytingFragment.lastGameOrder == 2) {
			twoGamersBottomMainContent.setBackgroundResource(R.drawable.xo_fon);
		} else {
			twoGamersBottomMainContent.setBackgroundResource(R.drawable.hm_fon);
		}

		// Offline, the background is already updated but the old rows stay and no request starts.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {

			app.showMessage(getActivity(),
					getString(R.string.offline_mode));

			return;
		}

		final String apiPrefixForMe = ReytingFragment.lastGameOrder == 1 ? "HM"
				: "TTT";
		// Format fills the base address, the prefix and the user's token in order;
		// singleplayer=false is fixed.
		final String url = String.format(
				"%s/api/%s/statistics?token=%s&singleplayer=false",
				"https://app.rating-service.example", apiPrefixForMe, app
						.getUser_2().getUserToken());

		// log without the query, it carries the user token
		HLog.d(TAG, "Get TWO Gamers REYTING Url:" + url.substring(0, url.indexOf('?')));

		// The progress bar stays visible until one of the three callbacks hides it.
		gamersReytingEmpty.setVisibility(View.GONE);
		loadTwoReytingProgressBar.setVisibility(View.VISIBLE);

		req = app.getHttpClient().get(
				getActivity(),
				url,
				new JsonRespHandler() {
					@Override
					public void onFail(int statusCode, String error) {
						if (!activity.isActivityStopped) {
							loadTwoReytingProgressBar.setVisibility(View.GONE);
							switchItems(false);

							activity.showGeneralErrorTxt();
						}
						HLog.d(TAG,
								"Error on getting Gamers REYTING:"
										+ error);
					}

					@Override
					public void onCancel() {
						// If the cancelled request's callback runs after updateUI has replaced req
						// with a live request, this check fails and the new load's progress bar
						// stays.
						if (!activity.isActivityStopped
								&& (req == null || req.isCancelled())) {
							loadTwoReytingProgressBar.setVisibility(View.GONE);
							switchItems(false);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						if (!activity.isActivityStopped) {

							loadTwoReytingProgressBar.setVisibility(View.GONE);
							HLog.d(TAG,"GET TWO Gamers REYTING ReqResp:"
											+ response.length());

							JSONObject errorsObj = response
									.optJSONObject("errors");

							// An "errors" object means failure; otherwise data must be a top-level
							// array, not the data.ratings shape used by the world ranking.
							if (errorsObj == null) {
								JSONArray dataObjs = response
										.optJSONArray("data");

								ArrayList<Reyting> gamers = null;

								// Without a data array, gamers stays null and the adapter keeps
								// its previous rows, while the check below shows the empty state.
								if (dataObjs != null) {
									// Success to connect and get reytings:
									try {
										gamers = JsonUtils
												.parseTwoGamerReytingsJson(dataObjs);
										// An empty result is still set, which clears any earlier
										// rows before visibility is decided.
										adapter.setNewData(gamers);
									} catch (Exception e) {
										e.printStackTrace();
										switchItems(false);
										return;
									}
								}

								try {
									// switch gamers visibility:

									if (gamers != null && gamers.size() > 0) {
										switchItems(true);
									} else {
										switchItems(false);
									}

								} catch (Exception e) {
									e.printStackTrace();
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

	// .................................

	private void showError(JSONObject errorsObj) {
		try {
			// Joins the array under the first key of errorsObj with commas, so
			// {"token":["bad","expired"]} shows bad,expired; a JSONException shows error_auth_user
			// instead.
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
		// INVISIBLE keeps the list's layout space while the empty text is shown.
		if (show) {
			gamersList.setVisibility(View.VISIBLE);
			gamersReytingEmpty.setVisibility(View.GONE);
		} else {
			gamersList.setVisibility(View.INVISIBLE);
			gamersReytingEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * newGameOrder is not read; the reload uses ReytingFragment.lastGameOrder, which must already
	 * hold the new game. req is cancelled but not cleared, since updateReytingList replaces it
	 * unless detached or offline.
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
