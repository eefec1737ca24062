/*
 * Lets the user pick a city (a Region) while registering, by searching a paged server list as they
 * type. Each text change resets to page 1 and fires a GET through searchCities, and scrolling to
 * the end of the list asks for the next page until last_page is reached. Parsed regions go into
 * the shared regions list, which CitiesAdapder renders with the typed keyword in bold. Tapping a
 * row stores the region on the activity's school and opens the next page. At most one request is
 * live at a time, held in req, and it is cancelled on a new search or on onStop.
 */
package com.alvotra.classlife.fragments.registering;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.MainClassHandlerPage;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.customviews.LoadMoreListView;
import com.alvotra.classlife.entities.Region;
import com.alvotra.classlife.fragments.BaseFragment;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCityPage extends BaseFragment {
	
	private static final String TAG = SelectCityPage.class.getSimpleName();
	private MainClassHandlerPage mAct;
	private EditText searchCityBarET;
	private CitiesAdapder adapter;
	private LoadMoreListView citiesListView;
	/**
	 * Backing list for CitiesAdapder. It is rebuilt or appended only inside the Runnable posted
	 * from onSuccess, and failures or server errors clear it.
	 */
	private ArrayList<Region> regions;
	/**
	 * enteringToBackground is true between onPause and onResume, and results that arrive then are
	 * dropped. onCreating makes only the first search after view creation show the progress bar.
	 */
	private boolean enteringToBackground = false, onCreating = false;
	/**
	 * Handle of the current search request, kept so safeStopHttpReqs can cancel it; it is null
	 * when nothing is pending.
	 */
	private RequestHandle req = null;
	private Button iKnowMyIdBtn;
	private String keyWord = "";
	/**
	 * page is the last page asked for or confirmed by the server, and last_page is the server's
	 * total. Both start at 0, so load-more does nothing before the first search.
	 */
	private int page = 0, last_page = 0;

	@Override
	public String getFragmentName() {
		return "MainSelectCityPage";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainClassHandlerPage; the cast fails for any other activity.
		mAct = (MainClassHandlerPage) getActivity();
		try {
			
			mAct.appClassLife.buildActionBar(mAct, mAct.needBackIcon, false);
			mAct.getSupportActionBar().setHomeButtonEnabled(mAct.needBackIcon);
			mAct.getSupportActionBar().setDisplayHomeAsUpEnabled(mAct.needBackIcon);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Needed so onCreateOptionsMenu below is called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_choose_city, container, false);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAct = (MainClassHandlerPage) getActivity();
		mAct.getWindow().setBackgroundDrawableResource(R.drawable.edit_prof_backg);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mAct == null) mAct = (MainClassHandlerPage) getActivity();
		// Restores paging state. The setText at the end of this method fires the watcher, which
		// overwrites keyWord and, when online, resets page to 1.
		if (savedInstanceState != null) {
			page = savedInstanceState.getInt("page", 0);
			last_page = savedInstanceState.getInt("last_page", 0);
			keyWord = savedInstanceState.getString("keyWord");
		}
		onCreating = true;
		iKnowMyIdBtn = (Button) getView().findViewById(R.id.iKnowMyIdBtn);
		// The fragment itself receives the click and dispatches it in onClick by view id.
		iKnowMyIdBtn.setOnClickListener(this);
		regions = new ArrayList<Region>();
		adapter = new CitiesAdapder();
		citiesListView = (LoadMoreListView) getView().findViewById(R.id.findedCitiesList);
		// Top Padding
		View viewPaddingHeader = new View(getContext());
		// A blank non-selectable header adds space above the first row. It shifts every adapter
		// position by one, which is why the click handler subtracts 1.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GeneralUtils.dp(30));
		viewPaddingHeader.setLayoutParams(lp);
		// View.setMinimumHeight() specifies the minimum height of the 
		// content area of your view. Although other properties such as 
		// View.setLayoutParams() allow you to set the height of the 
		// view itself, the minimum height set with this method takes 
		// priority and allows the value of the layout height to increase, if necessary.
		viewPaddingHeader.setMinimumHeight(GeneralUtils.dp(40));
		citiesListView.addHeaderView(viewPaddingHeader, citiesListView, false);
		citiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Amplitude.getInstance().logEvent("ClickOnCity_310");
				try {
					GeneralUtils.hideSoftKeyboard(searchCityBarET, mAct);
					// pos - 1 maps the list position back to an adapter index. Positions past the
					// last region are ignored.
					if (pos - 1 < adapter.getCount()) {
						mAct.mRegion = adapter.getItem(pos - 1);
						mAct.mSchool.region = mAct.mRegion;
						mAct.mSchool.region_id = mAct.mRegion.id;
						mAct.openPage(2, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		citiesListView.setAdapter(adapter);
		// Called by LoadMoreListView at the end of the list, this appends the next page without a
		// reset.
		citiesListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override public void onLoadMore() {
				searchCities(false, true);
			}
		});
		citiesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any drag or fling hides the keyboard so it does not cover results.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					GeneralUtils.hideSoftKeyboard(searchCityBarET, mAct);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) { }
		});
		searchCityBarET = (EditText) getView().findViewById(R.id.searchCityBarET);
		searchCityBarET.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable ss) {
				// Re-entry guard: if the text changes again while this call is running, the nested
				// call returns at once.
				if (handling) return;
        		handling = true;
        		keyWord = ss.toString().trim();
        		searchCities(true, false);
        		handling = false;
			}
			private boolean handling  = false;
		});
		
		searchCityBarET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				HLog.i(TAG, "actionId : "+actionId+" event : "+event);
				GeneralUtils.hideSoftKeyboard(searchCityBarET, mAct);
				// Returning true consumes the editor action, so the IME action only hides the
				// keyboard and does not trigger a search.
				return true;
			}
		});

		// The watcher is already attached, so both branches fire afterTextChanged and run the
		// first search: one for a previously chosen region's name, one for an empty keyword.
		if (mAct.mRegion != null && mAct.mRegion.name != null) {
			keyWord = mAct.mRegion.name.trim();
			searchCityBarET.setText(mAct.mRegion.name);
		} else searchCityBarET.setText("");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("page", page);
		outState.putInt("last_page", last_page);
		outState.putString("keyWord", keyWord);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (menu.findItem(R.id.ac_done) != null) { // a SETTING_CLASS start has no such items
			menu.findItem(R.id.ac_done).setVisible(false);
			menu.findItem(R.id.ac_settings).setVisible(true);
		}
	}
	
	/**
	 * Sorts by isFeatured in ascending order. Collections.sort is stable, so rows with equal
	 * values keep server order. For example, values 1,0,1 become 0,1,1. The whole list is sorted,
	 * so rows from later pages can move above rows from earlier ones.
	 */
	private void sortCities() {
		Collections.sort(regions, new Comparator<Region>() {
			@Override
			public int compare(Region o1, Region o2) {
				return (o1.isFeatured < o2.isFeatured)?-1:((o1.isFeatured > o2.isFeatured)?1:0);
			}
		});
	}
	
	/**
	 * With resetPage the search starts over at page 1. Otherwise it fetches page+1, but only while
	 * page < last_page. Each exit path calls onLoadMoreComplete when loadMore is set, so the
	 * list's loading state always ends.
	 */
	protected void searchCities(boolean resetPage, final boolean loadMore) {
		// For example, page 2 and last_page 2 send no request, and page 0 and last_page 0 before
		// any search also send none.
		if (!resetPage && page >= last_page) {
			citiesListView.onLoadMoreComplete();
		} else {
			if (NetworkUtils.isNetworkAvailable(mAct)) {
				// Cancels the previous request before page is changed, so only the newest search
				// can update the list.
				safeStopHttpReqs();
				try {
					if (resetPage) page = 1;
					else page++;
					// This snapshot lets onCancel tell whether page still belongs to this request.
					final int reqPage = page;
					
					// Locale.US keeps %d in ASCII digits. The keyword is URL-encoded as UTF-8, and
					// its checked exception is caught below.
					String url = String.format(Locale.US, "%s/api/regions?token=%s&s=%s&page=%d", 
						"https://api.school-regions.example",
						mAct.appClassLife.getUser_2().getUserToken(),
						URLEncoder.encode(keyWord, "UTF-8"),
						page);
					HLog.i(TAG, "Search cities keyword : " + keyWord);
					// Only the first search after the view is created shows the blocking progress
					// bar; later searches run without it.
					if (onCreating) {
						mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, true);
						onCreating = false;
					}
					req = mAct.appClassLife.getHttpClient().get(mAct, url, new JsonRespHandler() {
						@Override
						public void onFail(int statusCode, String error_msg) {
							HLog.d(TAG, "Search cities fail, statusCode:"+statusCode+" ErrResp:"+error_msg);
							if (mAct.mProgressView.isShown())
								mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);
							mAct.showGeneralErrorTxt();
							// Any failure empties the shown list, even for a load-more.
							regions.clear();
							adapter.notifyDataSetChanged();
							if (loadMore) citiesListView.onLoadMoreComplete();
						}
						
						@Override
						public void onCancel() {
							if (mAct.mProgressView.isShown())
								mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);
							HLog.d(TAG, "Search cities is cancelled!");
							// Undoes the page++ of a cancelled load-more so it can be retried. For
							// example, if reqPage is 3 and a newer search has already set page to
							// 1, page is left alone.
							if (loadMore && page == reqPage) page--;
							if (loadMore) citiesListView.onLoadMoreComplete();
						}
	
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							if (mAct.mProgressView.isShown())
								mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);
							HLog.d(TAG, "Search cities resp:"+response.toString());
							JSONObject errorsObj = response.optJSONObject("errors");
							HLog.i(TAG, "enteringToBackground : "+enteringToBackground);
							// A response that arrives while paused changes nothing except hiding
							// the progress bar and ending load-more.
							if (!enteringToBackground) {
								if (errorsObj == null) {
									JSONObject dataParentJS = response.optJSONObject("data");
									// The server's current_page and last_page replace the local
									// values and fall back to them when absent, so the bound for
									// the next load-more comes from the server.
									page = dataParentJS.optInt("current_page", page);
									last_page = dataParentJS.optInt("last_page", last_page);
									final JSONArray citiesJS = dataParentJS.optJSONArray("data");
									// The list is changed and the adapter notified together inside
									// this Runnable, on the list view's thread.
									citiesListView.post(new Runnable() {
										@Override
										public void run() {
											// A fresh search replaces the rows, while a load-more
											// appends to them.
											if (!loadMore) regions.clear();
											if (citiesJS!=null)
												for (int i=0; i<citiesJS.length(); ++i)
													regions.add(JsonUtils.parseRegion(citiesJS.optJSONObject(i)));
											sortCities();
											adapter.notifyDataSetChanged();
										}
									});
								} else if (errorsObj != null) {
									mAct.showGeneralErrorTxt();
									regions.clear();
									adapter.notifyDataSetChanged();
								}
							}
							
							if (loadMore) citiesListView.onLoadMoreComplete();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// This also covers a failed URLEncoder.encode or token lookup, so load-more
					// does not stay stuck.
					if (loadMore) citiesListView.onLoadMoreComplete();
				}
			} else {
				mAct.appClassLife.showMessage(mAct, getString(R.string.offline_mode));
				if (loadMore) citiesListView.onLoadMoreComplete();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	    if (mAct == null) mAct = (MainClassHandlerPage) getActivity();
		mAct.getSupportActionBar().setTitle(R.string.select_city);
		mAct.getSupportActionBar().setHomeButtonEnabled(mAct.needBackIcon);
		mAct.getSupportActionBar().setDisplayHomeAsUpEnabled(mAct.needBackIcon);
		// Lets responses update the list again after a return from the background.
		enteringToBackground = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		enteringToBackground = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels the pending search when the fragment is no longer visible. Its onCancel then
		// rolls back a load-more page.
		safeStopHttpReqs();
	}
	
	private void safeStopHttpReqs() {
		if (req != null) {
			req.cancel(true);
			req = null;
		}
	}
	
	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public FontableTextView cityNameTV;
		public FontableTextView cityRegionTV;
		public View mainCitiesItemContent;
	}
	
	/**
	 * Reads the shared regions list directly, so callers must call notifyDataSetChanged after
	 * every change to it.
	 */
	private class CitiesAdapder extends BaseAdapter {
		@Override public int getCount() { return regions.size(); }
		@Override
		public Region getItem(int pos) {
			return regions.get(pos);
		}
		/**
		 * The id is just the adapter index; no region id is exposed here.
		 */
		@Override public long getItemId(int pos) { return pos; }
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Region reg = getItem(pos);
			// New rows are inflated and tagged only when there is no recycled view.
			if (convertView == null) {
				convertView = LayoutInflater.from(mAct).inflate(R.layout.cities_list_item, parent, false);
				ViewHolder vh = new ViewHolder();
				vh.mainCitiesItemContent = convertView.findViewById(R.id.mainCitiesItemContent);
				vh.cityNameTV = (FontableTextView) convertView.findViewById(R.id.cityNameTV);
				vh.cityRegionTV = (FontableTextView) convertView.findViewById(R.id.cityRegionTV);
				convertView.setTag(vh);
			}
			
			ViewHolder vh = (ViewHolder) convertView.getTag();
			// Picks the row shape by position. With 3 rows they get top, middle and bottom, and a
			// single row gets the middle selector.
			if (pos == 0) {
				if (getCount() > 1)
					vh.mainCitiesItemContent.setBackgroundResource(R.drawable.half_corner_btn_selector);
				else
					vh.mainCitiesItemContent.setBackgroundResource(R.drawable.city_middle_item_selector);
			}
			else if (pos == getCount()-1)
				vh.mainCitiesItemContent.setBackgroundResource(R.drawable.half_corner_btn_selector_bottom);
			else
				vh.mainCitiesItemContent.setBackgroundResource(R.drawable.city_middle_item_selector);
			
			// The keyword and the name are lowercased with the same Russian locale, so matching
			// ignores case.
			String textLower = keyWord.toLowerCase(new Locale("ru"));
			if (textLower != null) {
			    String name = reg.name.toLowerCase(new Locale("ru"));
			    if (name.contains(textLower)) {
			        SpannableString sp = new SpannableString(reg.name);
			        // Only the first match is bolded. For example, keyword "mos" in "Moscow" makes
			        // characters 0 to 3 bold.
			        int start = name.indexOf(textLower);
			        sp.setSpan(new StyleSpan(Typeface.BOLD),
			                start,
			                start + textLower.length(),
			                0
			        );
			        vh.cityNameTV.setText(sp);
			    } else {
			        vh.cityNameTV.setText(reg.name);
			    }
			} else {
			    vh.cityNameTV.setText(reg.name);
			}
			
			vh.cityRegionTV.setText(reg.getNamesByOrder());
			return convertView;
		}
	}

	/**
	 * Reached through the setOnClickListener(this) call in onViewCreated. Ids other than
	 * iKnowMyIdBtn are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iKnowMyIdBtn:
			Amplitude.getInstance().logEvent("iKnowID1_304");
			mAct.showIKnowMyClassIdPopup();
			break;
		}
	}

}
