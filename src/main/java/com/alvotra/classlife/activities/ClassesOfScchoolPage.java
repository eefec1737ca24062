/*
 * Shows the classes of one school, loads them from the server and narrows them locally by the text
 * typed in the search field. onCreate reads the school and the calling screen from the intent or
 * saved state, wires up the list and search field, then calls displayingClasses to issue an HTTP
 * GET. A successful response replaces klasses on the UI thread and then either shows the list
 * whole or runs localFilter. Each edit of the search text stores it lowercased in textLower and
 * runs localFilter, and the adapter bolds the matched part of each row. The pending request is
 * cancelled in onStop and sent again in onRestart if no list has arrived yet.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.School;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClassesOfScchoolPage extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener {
	
	private final static String TAG = ClassesOfScchoolPage.class.getSimpleName();
	private ListView klassesListView;
	private KlassesAdapder adapter;
	private EditText searchFollowBarET;
	private School school = null;
	private RequestHandle req;
	private View  emptyBookmarksTV;
	private ArrayList <ClassEntity> klasses;
	private ComingFrom comingFrom;
	private String textLower = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_page);
		registerBaseActivityReceiver();
		
		if(getIntent() != null) {
			 school = getIntent().getParcelableExtra("school");
			 // The calling screen travels as an enum ordinal and is mapped back through values(),
			 // with SCHOOL_PROF_VIEW used when the extra is absent.
			 comingFrom = ComingFrom.values()[getIntent().getIntExtra("comingFrom", ComingFrom.SCHOOL_PROF_VIEW.ordinal())];
		} else if(savedInstanceState != null) {
			 school = savedInstanceState.getParcelable("school");
			 comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", ComingFrom.SCHOOL_PROF_VIEW.ordinal())];
		}
		
		appClassLife.buildActionBar(this, true, false);
		getSupportActionBar().setTitle("Классы школы");		
		adapter = new KlassesAdapder();
		klassesListView = (ListView) findViewById(R.id.followingsList);
		klassesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				GeneralUtils.hideSoftKeyboard(searchFollowBarET, ClassesOfScchoolPage.this);
				if(comingFrom == ComingFrom.SCHOOL_PROF_VIEW) {
					Amplitude.getInstance().logEvent("clicknaClass60");
				}
				// The position indexes the adapter's current list, which may be the filtered
				// subset, so klasses must not be used here.
				ClassEntity klass = adapter.getItem(pos);
				HLog.i(TAG, "Pressed list item: ... : " + klass);
				Intent i = new Intent(ClassesOfScchoolPage.this, ClassProfilePage.class);
				i.putExtra("klass", klass);
				i.putExtra("comingFrom", ComingFrom.CLASSES_LIST_PAGE.ordinal());
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		klassesListView.setAdapter(adapter);
		klassesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any non-idle state, whether a touch scroll or a fling, closes the keyboard as
				// soon as the user starts moving the list.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					GeneralUtils.hideSoftKeyboard(searchFollowBarET, ClassesOfScchoolPage.this);
			    }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});
		
		searchFollowBarET = (EditText) findViewById(R.id.searchFollowBarET);
		searchFollowBarET.setHint(R.string.search_by_more_classes);
		searchFollowBarET.setOnClickListener(this);
		searchFollowBarET.addTextChangedListener(new TextWatcher() {
			
			// Blocks reentrant runs, so an edit made while a filter pass is in progress does not
			// start a nested pass.
			boolean editing = false;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@SuppressLint("DefaultLocale") 
			@Override
			public void afterTextChanged(Editable s) { 
				if (!editing) {
					editing = true;
					// textLower stays null until the first edit and is non-null from then on, even
					// if the field is cleared; typing "5B" stores "5b".
					textLower = searchFollowBarET.getText().toString().toLowerCase();
					localFilter();
					editing = false;
				}
			}
		});
		searchFollowBarET.setOnEditorActionListener(this);
		
		// The bookmarks layout is reused here, so its empty-state view is hidden and the list is
		// shown up front.
		findViewById(R.id.emptyBookmarksTV).setVisibility(View.GONE);
		klassesListView.setVisibility(View.VISIBLE);
		
		displayingClasses(); 
	} 
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				res = true;
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver(); 
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("school", school);
		outState.putInt("comingFrom", comingFrom.ordinal());
		super.onSaveInstanceState(outState);
	};
	
	@Override
	public void onStop() {
		super.onStop(); 
		// Cancelling leaves klasses null if no response arrived, which is what makes onRestart
		// send the request again.
		stopReq(req);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The list is requested again if the page stopped before it was loaded.
		if (klasses == null) {
			displayingClasses();
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the Done action is consumed; other actions return false so the default editor
		// handling applies.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			GeneralUtils.hideSoftKeyboard(v, this);
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}
	
	private void displayingClasses() {
		if (NetworkUtils.isNetworkAvailable(this)) {			
			try {
				
				// Locale.US keeps the %d school id in ASCII digits; the user token is passed as a
				// query parameter.
				String url = String.format(Locale.US, "%s/api/school/%d/klasses?token=%s", "https://api.schoolapp.example", school.id, appClassLife.getUser_2().getUserToken());
				HLog.i(TAG, "Fetch followings user URL: " + url);
				
				// The handle is kept so onStop can cancel this request.
				req = appClassLife.getHttpClient().get(ClassesOfScchoolPage.this, url, new JsonRespHandler() {
					
					@Override
					public void onFail(int statusCode, String error) {
						appClassLife.showMessage(ClassesOfScchoolPage.this, error);
						HLog.d(TAG, "Fetch followings user fail, statusCode:" +statusCode + " ErrResp:" + error);
					}
					
					@Override
					public void onCancel() {
						appClassLife.showMessage(ClassesOfScchoolPage.this, "Update profile error");
						HLog.d(TAG, "Fetch followings user is cancelled!");
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						HLog.d(TAG, "Fetch followings user resp:" + response.toString());
						// The server reports failure through an "errors" object; on success the
						// class array sits under data.data.
						JSONObject errorsObj = response.optJSONObject("errors");
						// Responses arriving after the activity stopped are dropped, so the list
						// is never rebuilt for an activity that is not visible.
						if(!isActivityStopped) {
							if(errorsObj == null) {
								JSONObject data1Obj = response.optJSONObject("data");
								if(data1Obj != null) {
									final JSONArray klassesJS = data1Obj.optJSONArray("data");
									if(klassesJS != null) {
										// Posting to the list view runs the list mutation and the
										// adapter update on the UI thread.
										klassesListView.post(new Runnable() {
											@Override
											public void run() {
												// The adapter may hold this same list object after
												// an earlier setNewData(klasses), so clearing it
												// also empties the adapter's items until the notify
												// below.
												if(klasses != null) {
													klasses.clear();
												} else {
													klasses = new ArrayList <ClassEntity>();
												}
												if(klassesJS != null) {
													for(int i = 0; i < klassesJS.length(); i++) {
														klasses.add(JsonUtils.parseClassEntity(klassesJS.optJSONObject(i)));
													}
												}
												HLog.i(TAG, "Fetch followings : " + String.valueOf(klasses) + " js:" + String.valueOf(klassesJS));
												// If the user typed before the data arrived, the
												// fresh list is filtered with the current text
												// instead of being shown whole.
												if(textLower != null) {
													localFilter();
												} else {
													adapter.setNewData(klasses);
												}
											}
										});
									}
								}
							} else {
								if(errorsObj != null) {
									appClassLife.showMessage(ClassesOfScchoolPage.this, "Error");
								}
							}
						}
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Offline, only a message is shown; klasses stays null, so onRestart tries again.
			appClassLife.showMessage(this, getString(R.string.offline_mode));
		}
	}
	
	/**
	 * Holds whatever list setNewData last gave it, either klasses itself or a filtered subset, and
	 * renders each class with its name and formatted id.
	 */
	private class KlassesAdapder extends BaseAdapter {
		
		private DisplayImageOptions dispOpt;
		private ArrayList <ClassEntity> items;
		
		public KlassesAdapder() {
			items = new ArrayList<ClassEntity>();
			// The class icon is shown while loading, for an empty URI and on failure, and loaded
			// images are cached in memory and on disk.
			dispOpt = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.class_default_icon)
			.showImageForEmptyUri(R.drawable.class_default_icon)
			.showImageOnFail(R.drawable.class_default_icon)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
		}
		
		public void setNewData(ArrayList <ClassEntity> newItems) {
			// The list is stored by reference, so later changes to the caller's list show up once
			// the adapter is notified.
			items = newItems;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public ClassEntity getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids change whenever the filter changes the list.
			return position;
		}
		
		@SuppressLint("DefaultLocale") 
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			final ClassEntity klass = getItem(pos);
			ViewHolder vh;
	        // Row views are recycled: the child lookups run once per inflated view and are cached
	        // in its tag.
	        if (convertView == null) {
	        	convertView = LayoutInflater.from(ClassesOfScchoolPage.this).inflate(R.layout.followings_list_item, null, false); 
	        	vh = new ViewHolder();
	        	vh.followingUserAvaIV = (ImageView) convertView.findViewById(R.id.followingUserAvaIV);
	        	vh.userFollowStatusIV = (ImageView) convertView.findViewById(R.id.userFollowStatusIV);
	        	vh.followingUserNameTV = (TextView) convertView.findViewById(R.id.followingUserNameTV);
	        	vh.followingUserIdTV = (TextView) convertView.findViewById(R.id.followingUserIdTV);
	   		    convertView.setTag(vh);
	        } else {
	        	vh = (ViewHolder) convertView.getTag();
	        }
	        
	    	// The image is requested from the photo URL with "~small" appended.
	    	appClassLife.imageLoader.displayImage(klass.photo + "~small", vh.followingUserAvaIV, dispOpt);
	    	
	    	// An empty textLower matches every name at index 0 and gives a zero-length span, so
	    	// nothing is bolded.
	    	if(textLower != null) {
	    		String nameId = klass.getName().toLowerCase();
	    		if(nameId.contains(textLower)) {
		    		SpannableString sp   = new SpannableString(klass.getName());
		    		// The index found in the lowercased name is applied to the original name,
		    		// which works while lowercasing keeps the length: for "Grade 5B" and "5b",
		    		// start is 6 and characters 6 to 8, "5B", are bolded.
		    		int start = nameId.indexOf(textLower);
		    		sp.setSpan(new StyleSpan(Typeface.BOLD), start, start  + textLower.length(), 0);
		    		vh.followingUserNameTV.setText(sp);
	    		} else {
	    			vh.followingUserNameTV.setText(klass.getName()); 
	    		}
	    		nameId = klass.getId().toLowerCase();
	    		if(nameId.contains(textLower)) {
		    		SpannableString sp   = new SpannableString(String.format(getString(R.string.userid_format), klass.getId()));
		    		// Adding 4 maps a position in the bare id onto the formatted string, which
		    		// lines up when userid_format puts four characters before the id; for id
		    		// "ab12" and text "12", the span covers characters 6 to 8.
		    		int start = nameId.indexOf(textLower) + 4;
		    		sp.setSpan(new StyleSpan(Typeface.BOLD), start, start  + textLower.length(), 0);
		    		HLog.i(TAG, "id: " + nameId + " text: " + textLower + " sp: " + String.valueOf(sp));
		    		vh.followingUserIdTV.setText(sp);
	    		} else {
	    			vh.followingUserIdTV.setText(String.format(getString(R.string.userid_format), klass.getId()));
	    		}
	    	} else {
	    		vh.followingUserNameTV.setText(klass.getName());
	    		vh.followingUserIdTV.setText(String.format(getString(R.string.userid_format), klass.getId()));
	    	}
			
	    	// Class rows never use the status icon from the shared row layout.
	    	vh.userFollowStatusIV.setVisibility(View.GONE);
			
			return convertView;
		}
	}
	
	private class ViewHolder {
		public ImageView followingUserAvaIV;
		public ImageView userFollowStatusIV;
		public TextView followingUserNameTV;
		public TextView followingUserIdTV;
	}
	  
	private void stopReq(RequestHandle r) {
    	// The handle is null until a request has been sent, for example while offline;
    	// cancel(true) may interrupt a running request.
    	if(r != null) {
    		r.cancel(true);
    	}
	} 
	
	@SuppressLint("DefaultLocale")
	protected void localFilter() {
		 HLog.i(TAG, "Local search filter");
		 // Nothing to filter until the class list has been loaded
		 if (klasses == null) {
			 return;
		 }
	     // Empty search text restores the full list.
	     if (!textLower.isEmpty()) {
	    	 String nameId;
	    	 ArrayList <ClassEntity> wordExistsItems = new ArrayList <ClassEntity>();
	    	 // A name match takes precedence over an id match; searchKeyInd is set on the shared
	    	 // entities to 1 for a name match, 2 for an id match and 0 otherwise, so with "b" the
	    	 // class "Grade 5B" gets 1.
	    	 for(ClassEntity klass : klasses) {
	    		 nameId = klass.getName().toLowerCase();
	    		 if(nameId.contains(textLower)) {
	    			 klass.searchKeyInd = 1;
	    			 wordExistsItems.add(klass); 
	    		 } else {
	    			 nameId = klass.getId().toLowerCase();
	    			 // The id is lowercased as well before this check, like the name.
	    			 if(nameId.contains(textLower)) {
	    				 wordExistsItems.add(klass);  
		    			 klass.searchKeyInd = 2;
	    			 } else {
	    				 klass.searchKeyInd = 0;
	    			 }
	    		 }
	    	 }
	    	 // The subset keeps the order of klasses and becomes the adapter's list, which the
	    	 // item-click positions refer to.
	    	 adapter.setNewData(wordExistsItems);
	     } else {
	     	adapter.setNewData(klasses);
	     }
	}  
	
	}
