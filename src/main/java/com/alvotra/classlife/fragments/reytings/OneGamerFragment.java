/*
 * Shows the one-player leaderboard: when the view is created it fetches statistics over HTTP using
 * the current user's token. It parses the response's "data" array into Reyting rows, sorts them by
 * rating and then reward, both descending, and lists them; tapping a row opens that player's
 * profile. switchItems flips between the list and an empty-state text, and is called from both the
 * request callbacks and the adapter. The request handle in req lets a new load or onDestroy cancel
 * the pending call. Callbacks skip all view work while the host activity reports it is stopped.
 */
package com.alvotra.classlife.fragments.reytings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ProfileViewPage;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.fragments.BaseFragment;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class OneGamerFragment extends BaseFragment {
	
	private static final String TAG = OneGamerFragment.class.getName();
	/**
	 * Static, so every instance shares it, and each newInstance call replaces the value left by
	 * the previous one.
	 */
	private static ReytingFragment reytingFragment;

	private BaseActivity activity;
	private ClassmateApplication app;
	/**
	 * Handle of the pending statistics request; it is cancelled before a new request starts and
	 * again in onDestroy.
	 */
	private RequestHandle req;
	
	private View loadReytingProgressBar;
	private TextView gamersReytingEmpty;
	private ListView gamersList;
	private OneGamerAdapter adapter;
	
	/**
	 * The fragment gets no arguments bundle; the only input is the parent, passed through the
	 * static field.
	 */
	public static OneGamerFragment newInstance(ReytingFragment rFragment) {
		reytingFragment = rFragment;
		OneGamerFragment frag = new OneGamerFragment();
        return frag;
    }
	
	public static String getFragName() {
		return "OneGamerFragment";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both casts need the fragment to be attached to a BaseActivity whose application is a
		// ClassmateApplication, or they throw ClassCastException.
		this.app = (ClassmateApplication) getActivity().getApplication();
		this.activity = (BaseActivity) getActivity();
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.one_gamer_reyting_list_page, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		HLog.e(TAG, getFragName() + " onViewCreated ...");
		
		this.gamersReytingEmpty =  (TextView) getView().findViewById(R.id.oneGamerReytingEmpty);
		// Starts with an empty list so the ListView is bound before any response arrives;
		// setNewData later swaps in the parsed rows.
		this.adapter = new OneGamerAdapter(getActivity(), new ArrayList<Reyting>());
		this.gamersList = (ListView) getView().findViewById(R.id.gamersList);
		this.gamersList.setAdapter(this.adapter);
		this.gamersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Builds a minimal Master from the row, converting the numeric id to text, e.g.
				// userId 42 becomes "42".
				Reyting r = adapter.getItem(position);
				
				Master m = new Master();
				m.id = Integer.toString(r.userId);
				m.name = r.displayName;
				m.photo = r.photo;
				
				HLog.d(TAG, "Selected reyting : " + r);
				HLog.d(TAG, "Selected item : " + m);
				
				Intent i = new Intent(getActivity(), ProfileViewPage.class);
				i.putExtra("master", m);
				
				// Only the ordinal is sent, so the receiver has to map it back by position;
				// reordering ComingFrom constants changes what is received.
				i.putExtra("comingFrom", ComingFrom.ONE_GAMER_PAGE.ordinal());
				
				getActivity().startActivity(i);
				
				// Must come right after startActivity so the slide transition applies to that
				// launch.
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		this.loadReytingProgressBar = (View) getView().findViewById(R.id.loadReytingProgressBar);
		
		// Runs after every view field is assigned, because the callbacks use
		// loadReytingProgressBar, gamersReytingEmpty and adapter.
		updateReytingList(true, null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Hides the game-switch item that ReytingFragment makes visible.
		menu.findItem(R.id.ac_hangmang).setVisible(false);
	}
	
	private void updateReytingList(boolean singlePlayer, String statType) {
		// When offline only a message is shown; the progress bar, list and empty text keep their
		// current state.
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			// Cancels any earlier request so an older response cannot overwrite a newer list.
			if (req != null) {
				req.cancel(true);
			}
			
			String url = String.format("%s?token=%s&singleplayer=true"
					, "https://app.example/api/HM/statistics"
					, app.getUser_2().getUserToken());
			
			// the query part carries the user token, so it is left out of the log
			HLog.d(TAG, "ONE GAMERs REYTING Url:" + url.substring(0, url.indexOf('?')));
			gamersReytingEmpty.setVisibility(View.GONE);
			loadReytingProgressBar.setVisibility(View.VISIBLE);
			req = app.getHttpClient().get(getActivity(), url, new JsonRespHandler() {
				@Override
				public void onFail(int statusCode, String error) {
					// After a stop the views are left alone, but the failure is still logged
					// below.
					if (!activity.isActivityStopped) {
						loadReytingProgressBar.setVisibility(View.GONE);
						switchItems(false);
						// The general error text appears only for a non-empty message; a null or
						// empty error just shows the empty state.
						if (error!= null && !error.isEmpty()) {
							activity.showGeneralErrorTxt();
						}
					}
					HLog.d(TAG, "Error on getting Gamers REYTING:" + error);
				}
				
				@Override
				public void onCancel() {
					if (!activity.isActivityStopped) {
						loadReytingProgressBar.setVisibility(View.GONE);
						switchItems(false);
					}
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (!activity.isActivityStopped) {
						loadReytingProgressBar.setVisibility(View.GONE);
						
						HLog.d(TAG, "ONE GAMERs REYTING ReqResp:" + response.length());
						
						// An "errors" object takes precedence over data: if present, the empty
						// state and the general error are shown even if "data" exists.
						JSONObject errorsObj = response.optJSONObject("errors");
						
						if (errorsObj == null) {
							JSONArray dataObjs = response.optJSONArray("data");
							
							if (dataObjs != null) {
								try {
									// A parse failure falls back to the empty state; a successful
									// parse goes through setNewData, which handles an empty result
									// itself.
									ArrayList<Reyting> gamers = JsonUtils.parseOneGamerReytingJson(dataObjs);
									adapter.setNewData(gamers);
								} catch (Exception e) {
									e.printStackTrace();
									switchItems(false);
								}
							} else {
								try {
									switchItems(false);
								} catch (Exception e) {
									e.printStackTrace();
									switchItems(false);
								}
							}
						} else {
							switchItems(false);
							activity.showGeneralErrorTxt();
						}
					}
				}
			});
		} else {
			app.showMessage(getActivity(), getString(R.string.offline_mode));
		}
	}
	
	/**
	 * Joins the array under the object's first key with commas, e.g. {"token":["bad","expired"]}
	 * gives "bad,expired"; a JSONException falls back to the auth error string.
	 */
	private void showError(JSONObject errorsObj) {
		try {
			String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
			HLog.d(TAG, "Error:" + err);
			app.showMessage(getActivity(), err);
		} catch (JSONException e) {
			e.printStackTrace();
			app.showMessage(getActivity(), getString(R.string.error_auth_user));
		}
	}
	
	/**
	 * The list is made INVISIBLE rather than GONE, so it keeps its layout space while the empty
	 * text shows.
	 */
	private void switchItems(boolean show) {
		if (show) {
			gamersList.setVisibility(View.VISIBLE);
			gamersReytingEmpty.setVisibility(View.GONE);
		} else {
			gamersList.setVisibility(View.INVISIBLE);
			gamersReytingEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling and nulling the handle keeps callbacks from reaching a destroyed fragment.
		if (req != null) {
			req.cancel(true);
			req = null;
		}
	}
	
	/**
	 * The casts in the constructor need all four row views to be FontableTextView in the item
	 * layout, or they throw ClassCastException.
	 */
	private static class ViewHolder {
		private final FontableTextView gamerOrderTV;
		private final FontableTextView gamerDispNameTV;
		private final FontableTextView gamerWinsPercent;
		private final FontableTextView gamerGamingCount;
		
		public ViewHolder(TextView gamerOrderTV,
				TextView gamerDispNameTV,
				TextView userReytingPercent,
				TextView userReytingGamingCount) {
			this.gamerOrderTV = (FontableTextView) gamerOrderTV;
			this.gamerDispNameTV = (FontableTextView) gamerDispNameTV;
			this.gamerWinsPercent = (FontableTextView) userReytingPercent;
			this.gamerGamingCount = (FontableTextView) userReytingGamingCount;
		}
		
		/**
		 * Clears text and font before each rebind, so a recycled row never shows the previous
		 * player's values.
		 */
		public void reset() {
			gamerOrderTV.setText("");
			gamerOrderTV.setRobotoRegular();
			
			gamerDispNameTV.setText("");
			gamerDispNameTV.setRobotoRegular();
			
			gamerWinsPercent.setText("");
			gamerWinsPercent.setRobotoRegular();
			
			gamerGamingCount.setText("");
			gamerGamingCount.setRobotoRegular();
		}
	}
	
	/**
	 * Not static, so it can call switchItems and read app for the current user's id.
	 */
	public class OneGamerAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Reyting> items;

		public OneGamerAdapter(Context context, ArrayList<Reyting> reytings) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = reytings;
		}
		
		/**
		 * An empty list only shows the empty state and keeps the old items. Otherwise the passed
		 * list is taken by reference and sorted in place, e.g. (rating 80, reward 5), (80, 9),
		 * (90, 1) becomes (90, 1), (80, 9), (80, 5).
		 */
		public void setNewData(ArrayList<Reyting> reytings) {
			if (reytings.size() == 0) {
				switchItems(false);
			} else {
				items = reytings;
				Collections.sort(items, new Comparator<Reyting>() {
					@Override
					public int compare(Reyting lhs, Reyting rhs) {
						return (lhs.rating > rhs.rating) ? -1 : (lhs.rating < rhs.rating) ? 1 :
								(lhs.reward > rhs.reward) ? -1 : (lhs.reward < rhs.reward) ? 1 : 0;
					}
				});
				notifyDataSetChanged();
				switchItems(true);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				// Inflated without a parent, which is why the class suppresses InflateParams.
				convertView = inflater.inflate(R.layout.one_gamer_reyting_list_item, null, false);
				final TextView gamerOrderTV = (TextView) convertView.findViewById(R.id.gamerOrderTV);
				final TextView gamerDispNameTV = (TextView) convertView.findViewById(R.id.gamerDispNameTV);
				final TextView gamerWinsPercent = (TextView) convertView.findViewById(R.id.gamerWinsPercent);
				final TextView gamerGamingCount = (TextView) convertView.findViewById(R.id.gamerGamingCount);
				convertView.setTag(new ViewHolder(gamerOrderTV, gamerDispNameTV, gamerWinsPercent, gamerGamingCount));
			}
			
			Reyting item = (Reyting) getItem(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.reset();
			
			// The rank is position+1, so it depends on the sort in setNewData; tied players still
			// get distinct ranks.
			holder.gamerOrderTV.setText(Integer.toString(position+1));
			holder.gamerDispNameTV.setText(item.displayName);
			// Renders the rating as a percent, e.g. 75 becomes "75%"; %d needs rating to be an
			// integer type.
			holder.gamerWinsPercent.setText(String.format("%d%%", item.rating));
			holder.gamerGamingCount.setText(Integer.toString(item.reward));
			
			// Highlights the signed-in user's row; parseInt runs for each bound row and throws if
			// the stored id is not numeric.
			if (item.userId == Integer.parseInt(app.getUser_2().getId())) {
				convertView.setBackgroundResource(R.color.battle_green_trans_color);
				
				holder.gamerOrderTV.setRobotoBold();
				holder.gamerDispNameTV.setRobotoBold();
				holder.gamerWinsPercent.setRobotoBold();
				holder.gamerGamingCount.setRobotoBold();
			} else {
				// Both branches set background and font because recycled rows may carry the other
				// state.
				convertView.setBackgroundResource(R.color.transparent);
				
				holder.gamerOrderTV.setRobotoRegular();
				holder.gamerDispNameTV.setRobotoRegular();
				holder.gamerWinsPercent.setRobotoRegular();
				holder.gamerGamingCount.setRobotoRegular();
			}
			
			return convertView;

		}

		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Reyting getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the data is re-sorted or replaced.
			return position;
		}
	}
}
