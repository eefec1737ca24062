/*
 * Shows a class's player ranking for one of two games, fetched over HTTP, with the top five rows
 * summed into a class total. onCreate reads flags and the class id from the arguments, and
 * onViewCreated restores saved values, wires the list to a LeaderClassAdapter and starts
 * updateReytingList. That method cancels any pending request, picks the background and game code
 * from the static ReytingFragment.lastGameOrder, and hands parsed ratings to adapter.setNewData,
 * which sorts them and lets calcSum rebuild the row layout. Tapping a row that has a real user id
 * opens that user's profile, and updateUI repeats the fetch when the parent switches game.
 */
package com.alvotra.classlife.fragments.reytings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ProfileViewPage;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.RatingTypes;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.fragments.BaseFragment;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams") public class LeadersClassFragment extends BaseFragment {
	/**
	 * Set only by newInstance; a fragment built any other way leaves this null.
	 */
	private	ReytingFragment	reytingFragment; // Parent HM-TTPage Fragment
	private static final String TAG = LeadersClassFragment.class.getName();
	private BaseActivity activity;
	private ClassmateApplication app;
	private LeaderClassAdapter adapter;
	private ListView gamersList;
	private TextView gamersReytingEmpty;
	private View loadReytingProgressBar, topLeadersMainContent, 
	gotoProfileClassBottomBlock;
	private RequestHandle req;
	private boolean fromClassPage = false;
	private boolean hideGotoProfile = false;
	/**
	 * Public so the parent can turn on the analytics events in the row click handler even when
	 * fromClassPage is false.
	 */
	public boolean accessAmplEvent = false;

	/**
	 * Stays -1 only until onCreate fills it from the arguments or the current class.
	 */
	private int classId = -1;

	/**
	 * The parent is kept in a field of the new instance. The
	 * fragment shares the parent's arguments bundle.
	 */
	public static LeadersClassFragment newInstance(ReytingFragment rFragment) {
		LeadersClassFragment frag = new LeadersClassFragment();
		frag.reytingFragment = rFragment;
		frag.setArguments(rFragment.getArguments());
		return frag;
	}

	public static String getFragName() {return "LeadersClassFragment";}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both casts assume the host activity is a BaseActivity inside a ClassmateApplication.
		app = (ClassmateApplication) getActivity().getApplication();
		activity = (BaseActivity) getActivity();
		hideGotoProfile = getArguments().getBoolean("hideGotoProfile", false);
		fromClassPage = getArguments().getBoolean("fromClassPage", false);
		// The default is evaluated before the lookup, so the current class's id string is parsed
		// to an int even when a classId argument is present.
		classId = getArguments().getInt("classId", Integer.parseInt(activity.appClassLife.getCurrClass().getId()));
		setHasOptionsMenu(true);	
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.leaders_reyting_list_page, container, false);
		return view;
	}

	@Override public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		HLog.e(TAG, getFragName() + " onViewCreated ...");
		// Saved values win over the arguments for these three fields; hideGotoProfile is not saved
		// and keeps its argument value.
		if (savedInstanceState != null) {
			accessAmplEvent = savedInstanceState.getBoolean("accessAmplEvent", accessAmplEvent);
			fromClassPage = savedInstanceState.getBoolean("fromClassPage", fromClassPage);
			classId = savedInstanceState.getInt("classId", classId);
		} 

		gotoProfileClassBottomBlock = getView().findViewById(R.id.gotoProfileClassBottomBlock);
		gotoProfileClassBottomBlock.setVisibility(View.GONE);
		topLeadersMainContent = getView().findViewById(R.id.gamersReytingsList);
		gamersReytingEmpty = (TextView) getView().findViewById(R.id.leadersReytingEmpty);
		// The adapter starts empty, but its constructor runs calcSum, so the list already holds
		// five placeholder rows, a zero sum row and the middle row before any data arrives.
		adapter = new LeaderClassAdapter(getActivity(), new ArrayList<Reyting>());
		gamersList = (ListView) getView().findViewById(R.id.leadersGamersList);
		gamersList.setAdapter(adapter);
		gamersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position,
					long id) {
				// Analytics fire only when the flags allow it; the event name depends on whether
				// game order 1 is active.
				if (fromClassPage || accessAmplEvent) {
					if (ReytingFragment.lastGameOrder == 1) {
						Amplitude.getInstance().logEvent("ClickUserIzTopaClassovViselicaBokBK252");
					} else {
						Amplitude.getInstance().logEvent("ClickUserIzTopaClassovXOBokBK251");
					}
				} 
				Reyting item  = adapter.getItem(position);
				HLog.i(TAG, "Pressed Item : " + item);
				// Rows built by calcSum (placeholders, the sum row and the middle row) carry
				// userId -1, so tapping them does nothing.
				if (item.userId != -1) {
					Master master = new Master();
					master.id = Integer.toString(item.userId);
					master.name = item.displayName;
					// A player with klassId -1 gets a Master without class data.
					if (item.klassId != -1) {
						master.classId = Integer.toString(item.klassId);
						master.klass = new ClassEntity(master.classId, item.klassName, "", 0);
					}
					Intent i = new Intent(getActivity(), ProfileViewPage.class);
					i.putExtra("master", master);
					i.putExtra("comingFrom", ComingFrom.TOP_GAMERS.ordinal());

					startActivity(i);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		
		loadReytingProgressBar = getView().findViewById(R.id.loadReytingProgressBar);
		// Runs only after every view field above is assigned, because updateReytingList and the
		// response handlers touch them.
		updateReytingList();
	}

	@Override public void onResume() {
		super.onResume();
		HLog.w(TAG,"OnResume LEADERS ----->");
	}

	@Override public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.findItem(R.id.ac_hangmang);
		if (item != null) {
			// Game order 1 gets one icon and every other value gets the other; updateUI
			// invalidates the menu so this reruns after a switch.
			if (ReytingFragment.lastGameOrder == 1) {
				item.setIcon(R.drawable.ic_action_hangmang_ac_icon);
			} else {
				item.setIcon(R.drawable.ic_action_xo_icon);
			}
			item.setVisible(true);
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		// These three keys are the ones onViewCreated reads back.
		outState.putBoolean("accessAmplEvent", accessAmplEvent);
		outState.putBoolean("fromClassPage", fromClassPage);
		outState.putInt("classId", classId);
		super.onSaveInstanceState(outState);
	}

	@Override public void onClick(View v) {
		// The bottom block is hidden in onViewCreated, and this case only logs.
		switch (v.getId()) {
		case R.id.gotoProfileClassBottomBlock:
			HLog.i(TAG, "GOTO class profile pressed");
			break;
		default:
			break;
		}		
	}

	private void updateReytingList() {
		HLog.i(TAG, "topLeadersMainContent:"+ topLeadersMainContent);
		// Cancelling first keeps an older response from landing after a newer one when updateUI is
		// called repeatedly.
		if (req != null) {
			req.cancel(true);
		}
		if (isAdded()) {
			// Background tests for order 2 while the URL below tests for order 1, so each picks
			// its value from a different check.
			if (ReytingFragment.lastGameOrder == 2) {
				topLeadersMainContent.setBackgroundResource(R.drawable.xo_fon);
			} else {
				topLeadersMainContent.setBackgroundResource(R.drawable.hm_fon);
			}
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				// Game code, user token, rating type name and class id fill the four placeholders
				// in order.
				String url =  String.format("https://ratings.example/api/%1$s/battle_rating?token=%2$s&ratingType=%3$s&classId=%4$d",
						(ReytingFragment.lastGameOrder == 1)?"HM":"TTT", 
								activity.appClassLife.getUser_2().getUserToken(), RatingTypes.userInClass.name(), classId);	
				HLog.d(TAG,"Get LEADERS Gamers REYTING Url:" + url);

				gamersReytingEmpty.setVisibility(View.INVISIBLE);
				loadReytingProgressBar.setVisibility(View.VISIBLE);

				req = app.getHttpClient().get(getActivity(), url, new JsonRespHandler(){
					@Override public void onFail(int statusCode , String error) {
						// Views are touched only while the activity runs and the fragment is
						// attached; the error is logged either way.
						if (!activity.isActivityStopped && isAdded()) {
							loadReytingProgressBar.setVisibility(View.INVISIBLE);
							switchItems(false);
							activity.showGeneralErrorTxt();
						}
						HLog.d(TAG,"Error on getting Gamers REYTING:"+ error);
					}

					@Override public void onCancel() {
						// When a newer request has already replaced req, a late cancel from the
						// old one finds req not cancelled and leaves the views alone.
						if (!activity.isActivityStopped && isAdded() && (req == null || req.isCancelled())) {
							loadReytingProgressBar.setVisibility(View.INVISIBLE);
							switchItems(false);
						}
					}

					@Override	public void onSuccess(int responseCode, Header[] headers, JSONObject response) {
						if (!activity.isActivityStopped) {
							loadReytingProgressBar.setVisibility(View.INVISIBLE);
							HLog.d(TAG,"GET LEADERS Gamers REYTING ReqResp:"+ response.length());
							JSONObject errorsObj = response.optJSONObject("errors");
							JSONObject dataJS = response.optJSONObject("data");
							// Only a response with a data object and no errors object is parsed;
							// anything else clears the list and shows the general error.
							if (errorsObj == null && dataJS != null) {
								JSONArray ratingJS = dataJS.optJSONArray("ratings");
								try {
									// A missing ratings array and a parse failure both end in an
									// empty list, which calcSum still turns into placeholders plus
									// a zero sum.
									adapter.setNewData(ratingJS !=null ? 
											JsonUtils.parseTwoGamerReytingsJson(ratingJS) : new ArrayList<Reyting>());
								} catch (Exception e) {
									e.printStackTrace();
									adapter.setNewData(new ArrayList<Reyting>());
								}
							} else {
								adapter.setNewData(new ArrayList<Reyting>());
								activity.showGeneralErrorTxt();
							}
						}
					}
				});	
			} else {
				app.showMessage(getActivity(), getString(R.string.offline_mode));
			}
		}
	}

	/**
	 * Shows the first error array of the errors object joined with commas, for example "a,b"; when
	 * the names cannot be read, the generic auth error text is shown instead.
	 */
	private void showError(JSONObject errorsObj) {
		try {
			String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
			HLog.d(TAG,"Error:"+ err);
			app.showMessage(getActivity(), err);
		} catch (JSONException e) {
			e.printStackTrace();
			app.showMessage(getActivity(), getString(R.string.error_auth_user));
		}
	}

	/**
	 * Only this switch controls whether the list or the empty text shows: setNewData passes true,
	 * failure and cancel pass false.
	 */
	private void switchItems(boolean show) {
		if (show) {
			gamersList.setVisibility(View.VISIBLE);
			gamersReytingEmpty.setVisibility(View.INVISIBLE);
		} else {
			gamersList.setVisibility(View.INVISIBLE);
			gamersReytingEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Clearing req after the cancel makes any later cancel callback pass the req == null test.
		if (req != null) {
			req.cancel(true);
			req = null;
		}
	}

	/**
	 * The new order comes from the static ReytingFragment.lastGameOrder, not from this parameter;
	 * both invalidate calls make the menu rebuild with the matching icon.
	 */
	@Override public void updateUI(int newGameOrder) {
		updateReytingList();	
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Caches one row's views; for the middle row only the name view is set and the others are
	 * null.
	 */
	private static class ViewHolder {
		private final FontableTextView gamerOrderTV, gamerDispNameTV, gamerReytingTV;
		private final ImageView plusSumIV, plusSumIV2;

		private ViewHolder(final FontableTextView gamerOrderTV,final FontableTextView gamerDispNameTV
				,final FontableTextView gamerReytingTV
				,final ImageView plusSumIV,final ImageView plusSumIV2) {
			this.gamerOrderTV = gamerOrderTV;
			this.gamerDispNameTV = gamerDispNameTV;
			this.gamerReytingTV = gamerReytingTV;
			this.plusSumIV = plusSumIV;
			this.plusSumIV2 = plusSumIV2;
		}
		/**
		 * Null checks let the same reset serve both row types; colors, background and order
		 * visibility are set again in getView instead.
		 */
		public void reset() {
			if (gamerOrderTV != null) {
				gamerOrderTV.setText("");
				gamerOrderTV.setRobotoRegular();
			}
			if (gamerDispNameTV != null) {
				gamerDispNameTV.setText("");
				gamerDispNameTV.setRobotoRegular();
			}
			if (gamerReytingTV != null) {
				gamerReytingTV.setText("");
				gamerReytingTV.setRobotoRegular();
			}
			if (plusSumIV != null) {
				plusSumIV.setVisibility(View.INVISIBLE);
			}
			if (plusSumIV2 != null) {
				plusSumIV2.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Holds the row list that calcSum shapes: indices 0–4 are the top five slots, 5 is the sum
	 * row, 6 is the middle row and 7 onward are the remaining players.
	 */
	public class LeaderClassAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Matches the two row types: 0 for player and sum rows and 1 for the middle row.
		 */
		private final int ITEMS_TYPES_COUNT = 2;
		private ArrayList<Reyting> items;

		public LeaderClassAdapter(Context context, ArrayList<Reyting> taskEntities) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = taskEntities;
			calcSum();
		}

		public void setNewData(ArrayList<Reyting> taskEntities) {
			HLog.i(TAG,"NewDATA:"+ taskEntities);
			this.items = taskEntities;
			// Highest rating first, ties broken by highest reward
			Collections.sort(items, new Comparator<Reyting>() {
				@Override public int compare(Reyting lhs, Reyting rhs) {
					if (lhs.rating != rhs.rating) {
						return lhs.rating > rhs.rating ? -1 : 1;
					}
					return lhs.reward > rhs.reward ? -1 : (lhs.reward < rhs.reward ? 1 : 0);
				}			
			});
			// Must follow the sort, since calcSum takes the first five entries as the top slots
			// and does not sort itself.
			calcSum();
			notifyDataSetChanged();
			switchItems(true);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			Reyting item = getItem(position);
			if (convertView == null) {
				// New views are inflated by row type; recycled views come from ListView's pool for
				// the same type, so the cast holder matches.
				if (item.type == 0) {
					convertView = inflater.inflate(R.layout.leaders_reyting_list_item, null, false);
					FontableTextView gamerOrderTV = (FontableTextView) convertView.findViewById(R.id.gamerOrderTV);
					FontableTextView gamerDispNameTV = (FontableTextView) convertView.findViewById(R.id.gamerDispNameTV);
					FontableTextView gamerReytingTV = (FontableTextView) convertView.findViewById(R.id.gamerReytingTV);

					ImageView plusSumIV = null, plusSumIV2 = null;
					try {
						plusSumIV = (ImageView) convertView.findViewById(R.id.plusSumIV);
						plusSumIV2= (ImageView) convertView.findViewById(R.id.plusSum2IV);
					} catch (NullPointerException e) {}

					convertView.setTag(new ViewHolder(gamerOrderTV, gamerDispNameTV, gamerReytingTV,
							plusSumIV,plusSumIV2));
				} else {
					convertView = inflater.inflate(R.layout.leaders_reyting_list_middle_item, null, false);
					FontableTextView gamerDispNameTV = (FontableTextView) convertView.findViewById(R.id.gamerDispNameTV);
					convertView.setTag(new ViewHolder(null, gamerDispNameTV, null, null,null));				
				}
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.reset();
			holder.gamerDispNameTV.setText(item.displayName);
			// Index 6 is always the middle row that calcSum inserts.
			if (position == 6) {
				// Middle separator row shows only its text
			} else {
				holder.gamerOrderTV.setText(Integer.toString(position + 1));
				holder.gamerReytingTV.setText(Integer.toString(item.rating));

				// Index 5 is the sum row: tinted background, sum color, no order number, and an
				// equals icon.
				if (position == 5) {
					convertView.setBackgroundResource(R.color.game_win_red_color_trans20);
					holder.gamerDispNameTV.setTextColor(getResources().getColor(R.color.reyting_sum_color));
					holder.gamerReytingTV.setTextColor(getResources().getColor(R.color.reyting_sum_color));

					holder.gamerOrderTV.setVisibility(View.INVISIBLE);
					holder.plusSumIV.setImageResource(R.drawable.equal_icon);
					holder.plusSumIV.setVisibility(View.VISIBLE);
				} else {
					convertView.setBackgroundResource(R.color.transparent);
					holder.gamerDispNameTV.setTextColor(getResources().getColor(R.color.black));
					holder.gamerReytingTV.setTextColor(getResources().getColor(R.color.black));

					holder.gamerOrderTV.setVisibility(View.VISIBLE);
					// Starts from the icon's current params with a bottom margin of -7.5dp; row 4
					// changes it to -3dp below.
					ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(holder.plusSumIV2.getLayoutParams());
					marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, 
							GeneralUtils.convertDpToPixel(activity, -7.5f));

					// Row 0 gets only the lower plus icon, rows 1–4 get the upper plus and a lower
					// plus or, at row 4, an equals sign, and rows from 7 on get no icons.
					if (position == 0 || position >= 6) {
						if (position == 0) {
							holder.plusSumIV2.setImageResource(R.drawable.plus_icon);
							holder.plusSumIV2.setVisibility(View.VISIBLE);
						}
					} else {
						holder.plusSumIV.setImageResource(R.drawable.plus_icon);
						holder.plusSumIV.setVisibility(View.VISIBLE);

						if (position == 4) {
							holder.plusSumIV2.setImageResource(R.drawable.equal_icon);
							marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, 
									GeneralUtils.convertDpToPixel(activity, -3f));
						} else {
							holder.plusSumIV2.setImageResource(R.drawable.plus_icon);
						}
						holder.plusSumIV2.setVisibility(View.VISIBLE);
					}

					FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(marginParams);
					fl.gravity = Gravity.BOTTOM;
					holder.plusSumIV2.setLayoutParams(fl);
				}

				// The sum and middle rows take two slots, so position 7 holds the sixth player and
				// shows "6".
				if (position > 6) {
					holder.gamerOrderTV.setText(Integer.toString(position - 1));
				}
				// The signed-in user's row is green and bold wherever it sits; on the sum row the
				// else branch keeps its tint.
				if (item.userId == Integer.parseInt(app.getUser_2().getId())) {
					convertView.setBackgroundResource(R.color.battle_green_trans_color);  
					holder.gamerOrderTV.setRobotoBold();
					holder.gamerDispNameTV.setRobotoBold();
					holder.gamerReytingTV.setRobotoBold();		
				} else{
					if (position != 5) {
						convertView.setBackgroundResource(R.color.transparent);
						holder.gamerOrderTV.setRobotoRegular();
						holder.gamerDispNameTV.setRobotoRegular();
						holder.gamerReytingTV.setRobotoRegular();	
					}
				}
				// For the top five, the entry's own position field replaces the position + 1 set
				// above.
				if (position < 5) {
					holder.gamerOrderTV.setText(Integer.toString(item.position));
				}
			}
			return convertView;
		}

		@Override public int getItemViewType(int position) {
			// The type must be 0 or 1 to stay within getViewTypeCount.
			return items.get(position).type;
		}

		@Override public int getViewTypeCount() {
			return ITEMS_TYPES_COUNT;
		}

		@Override public int getCount() {
			return items.size();
		}

		@Override public Reyting getItem(int position) {
			return items.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		/**
		 * Rebuilds items as five top slots, a sum row, a middle row and then every remaining
		 * entry. A slot takes items[i] only if it exists and its rating is above 0; otherwise it
		 * gets a placeholder with i+1 and the no-students text. Example: ratings 10, 7, 4 give
		 * slots 10, 7, 4, two placeholders, a sum of 21 and the middle row, with nothing after it
		 * because index + 1 equals the size of 3.
		 */
		void calcSum() {
			ArrayList<Reyting> newSorted = new ArrayList<>();
			int index = -1;
			int sum = 0;
			int sizeList = items.size();
			for (int i = 0; i < 5; i++) {
				if (i < sizeList && items.get(i).rating > 0) {
					index++;
					sum += items.get(i).rating;
					newSorted.add(items.get(i));
				} else {
					newSorted.add(new Reyting(-1,0,i+1,getString(R.string.no_students),""));
				}
			}
			newSorted.add(new Reyting(-1, sum, 0,getString(R.string.reyting_classa),""));
			Reyting rMiddle = new Reyting(-1, sum, 0,getString(R.string.leaders_middle_text),"");
			rMiddle.type = 1;
			newSorted.add(rMiddle);
			// After the sort, entries with rating 0 or less come last, so the first one not taken
			// and everything after it follow the middle row.
			if (index + 1 < sizeList) {
				newSorted.addAll(items.subList(index + 1, sizeList));
			}
			items = newSorted;
			HLog.i(TAG,"NewSortedItems:"+ newSorted);
		}
	}
}
