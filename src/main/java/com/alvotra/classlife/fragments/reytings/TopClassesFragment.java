/*
 * Shows a ranked list of classes for the current game, loaded from a battle-rating endpoint or,
 * when offline, from a local cache keyed by the request URL. The game is read from
 * ReytingFragment.lastGameOrder: order 1 uses the "HM" API prefix and hangman styling, and any
 * other value uses "TTT". updateUI cancels the previous request, builds the URL and fires a GET.
 * On success it caches the raw response, then on the UI thread fills the adapter, shows the bank
 * value and restarts a countdown. If the user's own class is not among the returned rows, a second
 * request fetches that class and appends it through the adapter.
 */
package com.alvotra.classlife.fragments.reytings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.LeadersOfClassPage;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.CustomTimer;
import com.alvotra.classlife.entities.RatingTypes;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.helpers.BattleClassesAdapter;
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

public class TopClassesFragment extends BaseFragment {
	
	private final String TAG = TopClassesFragment.class.getName(); 
	private BaseActivity activity;
	private String url;
	private BattleClassesAdapter adapter;
	private ListView battleList;
	/**
	 * Static, so one countdown is shared by every instance; a new timer is built only when this is
	 * null or finished.
	 */
	private static CustomTimer endTimer;
	private TextView endTimeBattleBlock;
	/**
	 * Parsed as seconds (or -444 when absent), turned into milliseconds by startTimer, then
	 * overwritten with the remaining milliseconds on each tick.
	 */
	private long endTimeMillis;
	private View loadBattleReytingProgressBar;
	private TextView emptyButtleListTV;
	private View endTimeBattleBackView;
	private RequestHandle reqHandle;
	/**
	 * Full width of the countdown bar, measured once and kept in saved state, because
	 * updateTimerBar later shrinks the measured view itself.
	 */
	private int initialBarWidth = 0;
	/**
	 * Set by loadCachedData and later passed to doCacheData as its last argument, inverted.
	 */
	private boolean haveACachedData = false;
	private View topClassesMainContent;
	private boolean fromClassPage = false;
	

	public static TopClassesFragment newInstance(ReytingFragment rFragment) {
		
		TopClassesFragment frag = new TopClassesFragment();
		// The parent's arguments are reused, so the fromClassPage flag reaches onCreate.
		frag.setArguments(rFragment.getArguments());
		
		return frag;
	}
	public static String getFragName() {
		return "TopClassesFragment";
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments() must not be null here, so the fragment has to be built with arguments, as
		// newInstance does.
		fromClassPage = getArguments().getBoolean("fromClassPage", false);
		
		 activity = (BaseActivity) getActivity();
		 // Later code reaches dbProvider, the HTTP client and the user through appClassLife, so it
		 // is filled from the Application if the activity has not set it.
		 if ( activity.appClassLife == null ) {
				activity.appClassLife = (ClassmateApplication) activity.getApplication();
			}
		
		setHasOptionsMenu(true);
		
		if ( savedInstanceState != null ) {
			if ( savedInstanceState.containsKey("initialBarWidth") ) {
				initialBarWidth = savedInstanceState.getInt("initialBarWidth", initialBarWidth);
			}
		}
		
	}
	
	/**
	 * Offline path: reads the cached response stored under the current url and loads its
	 * data.ratings into the adapter and its endTime into endTimeMillis. A missing "data" object or
	 * bad JSON is printed and swallowed. It neither refreshes list visibility nor starts the
	 * timer.
	 */
	private void loadCachedData() {
		String data = activity.appClassLife.dbProvider.getCachedData(url);
		if ( data != null ) {
			haveACachedData = true;
			try {
				JSONObject dataObj = 
						new JSONObject(data).optJSONObject("data");
				JSONArray ratings =  dataObj.optJSONArray("ratings");
				adapter.setNewData(JsonUtils.parseReytingJSON(ratings));
				
				endTimeMillis = dataObj.optLong("endTime", -444);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			haveACachedData = false;
		}
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.top_classes_reyting_list_page, container, false);
		
		
		return rootView;
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		HLog.e(TAG, getFragName()+" onViewCreated ...");
		if ( savedInstanceState != null ) {
			// A saved value wins over the argument read in onCreate.
			fromClassPage = savedInstanceState.getBoolean("fromClassPage", fromClassPage);
		}
		
		endTimeBattleBackView = getView().findViewById(R.id.endTimeBattleBackView);
		
		
		emptyButtleListTV = (TextView) getView().findViewById(R.id.emptyButtleListTV);
		topClassesMainContent = getView().findViewById(R.id.topClassesMainContent);
		
		loadBattleReytingProgressBar = getView().findViewById(R.id.loadBattleReytingProgressBar);
		
		endTimeBattleBlock = (TextView) getView().findViewById(R.id.endTimeBattleBlock);
		battleList = (ListView) getView().findViewById(R.id.battleList);
		
		
		
		battleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				// Analytics fire only when opened from the class page; the event name depends on
				// the game order.
				if ( fromClassPage ) {
					if ( ReytingFragment.lastGameOrder == 1) { 
						Amplitude.getInstance().logEvent("ClickClassTopClassovViselicaBokBK250");
					}
					else {
						Amplitude.getInstance().logEvent("ClickClassTopClassovXOBokBK249");
					}
				}
				// position 0 is the header view
				Reyting r = adapter.getItem(position - 1);
				Intent i = new Intent(activity, LeadersOfClassPage.class);
				// The clicked class id and the current game order go to the leaders screen.
				i.putExtra("classId", r.klassId);
				i.putExtra("gameOrder", ReytingFragment.lastGameOrder);
				if ( fromClassPage ) {
					i.putExtra("accessAmplEvent", true);
				}
				startActivity(i);
				activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				
			}
			
		});
		
		//adding header 
		View c = LayoutInflater.from(activity).
				inflate(R.layout.battle_classes_bank_block, null, false);
	
		// The header holds the battle bank views filled by updateBattleBank, and is added before
		// setAdapter, which older ListView versions require. Because of it, list positions are one
		// ahead of adapter indexes.
		battleList.addHeaderView(c,battleList,false);
		
		
		adapter = new BattleClassesAdapter(activity, new ArrayList<Reyting>());
		battleList.setAdapter(adapter);
		// First load, run once the views and the adapter exist, since updateUI writes to both.
		updateUI(ReytingFragment.lastGameOrder);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		HLog.w(TAG, "OnResume TOP_CLASSES ----->");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Relies on the host menu already holding this item. Its icon is redrawn whenever updateUI
		// invalidates the menu.
		MenuItem item =  menu.findItem(R.id.ac_hangmang);
		if ( ReytingFragment.lastGameOrder == 1) {
			item.setIcon(R.drawable.ic_action_hangmang_ac_icon);
		}
		else {
			 item.setIcon(R.drawable.ic_action_xo_icon);
		 }
		item.setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("fromClassPage",fromClassPage);
		outState.putInt("initialBarWidth", initialBarWidth);
		super.onSaveInstanceState(outState);
	}
	
	
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels any in-flight request when the fragment stops; the handler's onCancel then hides
		// the progress bar.
		if ( reqHandle != null ) {
			reqHandle.cancel(true);
			reqHandle = null;
		}
	}
	
	/**
	 * A count below 1 hides the list and shows the empty text. For order 2, this replaces the text
	 * updateUI set with a different message.
	 */
	private void updateView( int count ) {
		if (  count < 1) {
			HLog.i(TAG, "HIDING list ...");
			battleList.setVisibility(View.INVISIBLE);
			emptyButtleListTV.setVisibility(View.VISIBLE);
			if ( ReytingFragment.lastGameOrder == 2 ) {
				emptyButtleListTV.setText(getString(R.string.enter_any_time_tictactoe));
			}
		}
		else {
			HLog.i(TAG, "VISIBLING list ...");
			battleList.setVisibility(View.VISIBLE);
			emptyButtleListTV.setVisibility(View.INVISIBLE);
		}
	}

	private void showError(JSONObject errorsObj) {
		String err = "";
		try {
			// Takes the message array under the first key of the errors object and joins it with
			// commas. JSONArray.join quotes strings, so {"token":["bad"]} shows "bad" with its
			// quotes. A JSONException falls back to a generic message.
			err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
			HLog.d(TAG, "Error:"+err);
			activity.appClassLife.showMessage(activity, err);
		} catch (JSONException e) {
			e.printStackTrace();
			activity.appClassLife.showMessage(activity, getString(R.string.error_auth_user) );
		}
	}
	
	private void startTimer() {
		// Each call multiplies by 1000, so it expects endTimeMillis to hold fresh seconds from a
		// parse.
		if (  endTimeMillis != -444 )  {  // -444 marks a missing end time
			endTimeMillis *= 1000;
			HLog.i(TAG, "Starting TIMER------------> endTimeMills:"+endTimeMillis + " endTimeBattleBackView.width:"+endTimeBattleBackView.getWidth());
			
			// Measured only on the first start; later starts would see a bar that updateTimerBar
			// has already resized.
			if ( initialBarWidth == 0 ) {
				initialBarWidth = endTimeBattleBackView.getWidth();
			}
			updateTimerBar();
			
			// Since updateTimer stops the timer first, this path normally creates a new timer that
			// ticks every second.
			if ( 
				endTimer == null || 
				endTimer.isFinished 
				) {
				
				
				endTimer = new CustomTimer( endTimeMillis, 1000 ) {
					
					@Override
					public void onTick(long millisUntilFinished) {
				
						endTimeMillis = millisUntilFinished;
						// Example: 3725000 ms left gives 3725 s, so hours 1, minutes 2, seconds 5.
						int seconds = (int) (millisUntilFinished / 1000) % 60 ;
						int minutes = (int) ((millisUntilFinished / (1000*60)) % 60);
			    	    int Hours   = (int) ((millisUntilFinished / (1000*60*60)) % 24);
			    	   
			    	    // Ticks can arrive after the fragment leaves its activity, so views and
			    	    // resources are touched only while it is attached.
			    	    if ( isAdded() && getActivity() != null ) {
			         	    endTimeBattleBlock.setText( String.format(getString(R.string.end_time_templ), Hours, minutes, seconds) );
			         	   
			         	   updateTimerBar();
			         	   
			    	    }
			    		    	   
					}
					
					@Override
					public void onFinish() {
						
						if ( isAdded() && getActivity() != null ) {
							
							endTimeBattleBlock.setVisibility(View.GONE);
							
							endTimeBattleBlock.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down));
						
						}
						// Clearing the static reference lets the next startTimer build a fresh
						// timer.
						endTimer = null;
					}
				};
				
				endTimer.start();
			}
		}
	}
	
	void updateTimerBar(){
		// full day in millis
		long day = 86400000;
		// The bar grows as time runs out: width = initial − initial × remaining / one day. With
		// initial 600 and 6 h left (21600000 ms), that is 600 − 150 = 450. The product is computed
		// in long because endTimeMillis is long.
		int barNewWidth  = (int) (initialBarWidth - ((initialBarWidth*endTimeMillis) / day));
		
		RelativeLayout.LayoutParams lp = 
				new RelativeLayout.LayoutParams(barNewWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		endTimeBattleBackView.setLayoutParams(lp);
	}
	
	/**
	 * Replaces any running countdown with one based on the newly parsed end time.
	 */
	void updateTimer() {
		stopTimer();
		startTimer();
	}
	
	void stopTimer() {
		HLog.w(TAG, "STOPPING END TIMER----------- >>>>>>");
		if ( endTimer != null ) {
			endTimer.cancel();
			endTimer = null;
		}
	}
	
	@Override
	public void timerChanged() {
		stopTimer();
		if ( isAdded() && getActivity() != null ) {
			endTimeBattleBlock.setText("");
		}
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The timer is static, so it is cancelled here or it would keep ticking after this
		// fragment is gone.
		stopTimer();
	}
	@Override
	public void updateUI(int newGameOrder) {
		
		final String apiPrefix;
        
		 // A request still running for the previous game is cancelled before a new one starts.
		 if ( reqHandle != null ) {
			 reqHandle.cancel(true);
		 }
		 
		 if ( ReytingFragment.lastGameOrder == 2 ) {
			topClassesMainContent.setBackgroundResource(R.drawable.xo_fon);
			emptyButtleListTV.setText(getString(R.string.empty_top_classes_ttt));
		 }
		 else {
			topClassesMainContent.setBackgroundResource(R.drawable.hm_fon);
			emptyButtleListTV.setText(getString(R.string.empty_top_classes_hm));
		 }
		 
		 // Both calls make the options menu rebuild, so onCreateOptionsMenu swaps the game icon.
		 if ( getActivity() != null ) {
			 getActivity().invalidateOptionsMenu();
			 getActivity().supportInvalidateOptionsMenu();
		 }
        
		 if (ReytingFragment.lastGameOrder == 1) {
			 apiPrefix = "HM";
		 }
		 else {
			 apiPrefix = "TTT";
		 }
		 
		 // This URL, with the user token, is also the cache key used by loadCachedData and
		 // doCacheData.
		 url = String
	                .format("http://app.service.example/api/%1$s/battle_rating?token=%2$s&ratingType=%3$s",
	                		apiPrefix,
	                		activity.appClassLife.getUser_2().getUserToken(),
	                		RatingTypes.classInWorld.name());
		
		 if ( NetworkUtils.isNetworkAvailable(activity) ) {
			 
			 HLog.d(TAG, "TOP Classes url:"+url);
			 
			 try {
				 loadBattleReytingProgressBar.setVisibility(View.VISIBLE);
				 emptyButtleListTV.setVisibility(View.GONE);
				}
				catch (NullPointerException  e) {}
			 
			 reqHandle =  activity.appClassLife.getHttpClient().get(activity, url, new JsonRespHandler(){
					
		            	@Override
		                public void onFail(int statusCode, String errResponse) {
		                	HLog.d(TAG, "TOP Classes fail, statusCode:"+statusCode+" ErrResp:"+errResponse);
		                	// Views are updated only while the activity is not marked stopped.
		                	if ( !activity.isActivityStopped ) {
		                		loadBattleReytingProgressBar.setVisibility(View.GONE);
			                	updateView(0);
		                	}
		                	
		                }
		                
		                @Override
		                public void onCancel () {
		                	
		                	// Cancellation can arrive from onStop, so the progress bar is checked
		                	// before use.
		                	if ( loadBattleReytingProgressBar != null ) {
		                		loadBattleReytingProgressBar.setVisibility(View.GONE);
			                	HLog.d(TAG, "TOP Classes is cancelled!");
		                	}
		                	
		                	
		                }
		            	
		    	      @Override
		    			public void onSuccess(int statusCode, Header[] headers,
		    					JSONObject response) {
		    	         loadBattleReytingProgressBar.setVisibility(View.GONE);
		    			  HLog.d(TAG, "TOP Classess resp:"+response.toString());
		    				
		    				final ArrayList<Reyting> battleItems;
		    				
		    				// An "errors" object means failure and is shown through showError
		    				// instead of the list.
		    				JSONObject errorsObj = response.optJSONObject("errors");
		    				if ( errorsObj == null ) 
		    				{
		    					final JSONObject data = response.optJSONObject("data");
		    					
		    					// The server sends seconds; -444 marks a missing value, which
		    					// startTimer skips.
		    					endTimeMillis = data.optLong("endTime", -444);
		    					HLog.i(TAG, "Server resp endTime Seconds : "+endTimeMillis);
		    					
		    					JSONArray ratings =  data.optJSONArray("ratings");
		    					try {
									battleItems = JsonUtils.parseReytingJSON(ratings);
									
									
			    					 if ( haveACachedData ) { //clean old cached OR create
			    						 activity.appClassLife.dbProvider.doCacheData(url, response.toString(), false);
			    					 }
			    					 else {
			    						 activity.appClassLife.dbProvider.doCacheData(url, response.toString(), true);
			    					 }
			    					 
			    					
			    					 if ( !activity.isActivityStopped ) {
			    						// setting data
			    						 activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												// A missing battleBank shows as 0.
												updateBattleBank(data.optInt("battleBank", 0));
												adapter.setNewData(battleItems);// add new modified list
												
												// A null result from the parser counts as an empty
												// list.
												if ( battleItems == null ) {
													updateView(0);
												}
												else {
													updateView(battleItems.size());
												}
												
												updateTimer(); //finally set Timer
												}
										});
										
			    					 }
			    					 else {
			    						 HLog.e(TAG, "ACTIVITY IS STOPPED : "+activity.isActivityStopped);
			    					 }
			    					
			    					// The learner's class comes from the current class. If that is
			    					// missing or its id is not numeric (NumberFormatException is
			    					// an IllegalArgumentException), the user's class id is used. A
			    					// failure there falls to the outer catch.
			    					int learnerClassId;
			    					try {
			    						learnerClassId = Integer.parseInt(activity.appClassLife.getCurrClass().getId());
			    					}catch (NullPointerException | IllegalArgumentException e) {
			    						learnerClassId = Integer.parseInt(activity.appClassLife.getUser_2().getClassId());
			    					}
			    					
			    					boolean contains = false;
			    					
			    					int size = battleItems == null ? 0 : battleItems.size();
			    					// Stops at the first row whose klassId equals the learner's
			    					// class.
			    					for ( int i =0;i<size; i++ ) {
			    						if ( battleItems.get(i).klassId == learnerClassId ) {
			    							contains = true;
			    						}else {
			    							contains = false;
			    						}
			    						
			    						if ( contains ) {
			    							break; //get out.
			    						}
			    					}
			    					
			    					// own class is not in the top list, request its rating separately
			    					if ( !contains ) {
			    						// Overwrites reqHandle, so a later cancel targets this
			    						// second request.
			    						sendMyClassReyting(apiPrefix,Integer.toString(learnerClassId));
			    					}
			    					
			    					HLog.d(TAG, "battleItems:"+battleItems+" isActivityStopped:"+activity.isActivityStopped + " adaptCount:"+adapter.getCount() + " listAdapCount:"+battleList.getAdapter().getCount());
			    					
			    				    
								} catch (Exception e) {
		    						// Parse or caching errors are swallowed, leaving the list as
		    						// it was.
		    						e.printStackTrace();
								}
		    					
		    				}
		    				else {
		    					if ( !activity.isActivityStopped ) {
		    						showError(errorsObj);
		    					}
		    				}
		    				
		    			}
	
	               
	            });
		 }
		 else {
			 // With no network the cached copy for this URL is shown, along with an offline
			 // notice.
			 loadCachedData();
			 activity.appClassLife.showMessage(activity, getString(R.string.offline_mode));
		 }
	}
	
	protected void updateBattleBank(int battleBank) {
		// Runs only while the fragment has a view. It applies the Roboto regular font to the bank
		// title and value, then shows the value and its coin icon.
		if ( getView() != null ) {
			FontableTextView tv = (FontableTextView) getView().findViewById(R.id.battleBankTitle);
			tv.setRobotoRegular();
			
			FontableTextView battleBankTV = (FontableTextView) getView().findViewById(R.id.battleBankVal);
			battleBankTV.setRobotoRegular();
			battleBankTV.setText(Integer.toString(battleBank));
			battleBankTV.setVisibility(View.VISIBLE);
			
			getView().findViewById(R.id.battleBankValCoingIV).setVisibility(View.VISIBLE);
		}
		
	}
	protected void sendMyClassReyting(String apiPrefix,String classId) {
		// Same endpoint as updateUI, with a classId parameter that limits the rating to one class.
		String url = String
                .format("http://app.service.example/api/%1$s/battle_rating?token=%2$s&ratingType=%3$s&classId=%4$s",
                		apiPrefix,
                		activity.appClassLife.getUser_2().getUserToken(),
                		RatingTypes.classInWorld.name(),classId);
		
		HLog.d(TAG, "TOP Class ME url:"+url);
		
		reqHandle = activity.appClassLife.getHttpClient().get(activity, url, new JsonRespHandler(){
			
			
			 @Override
			public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
				
				 HLog.i(TAG, "TOP Class ME resp: "+response);
				 JSONObject errorsObj = response.optJSONObject("errors");
				 if ( errorsObj == null && response.optJSONObject("data") != null ) {
					JSONArray ratingObjs = response.optJSONObject("data").optJSONArray("ratings");
					// Only the first rating row is used and appended to the adapter; an empty or
					// missing array is just logged.
					if ( ratingObjs != null && ratingObjs.length() > 0 ) {
						adapter.addMyClass(JsonUtils.parseClassReytingJson(ratingObjs.optJSONObject(0)));
					}
					else {
						HLog.w(TAG, "TOP Class ME resp is empty ......");
					}
				}
				else {
					HLog.w(TAG, "TOP Class ME errorsObj:"+errorsObj);
				}
			}
			
		});
	}
}
