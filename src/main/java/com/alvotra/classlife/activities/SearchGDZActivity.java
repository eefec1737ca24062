/*
 * Searches a remote book library by a typed word plus optional country, class and subject filters,
 * and shows the results as a paged list that loads more on scroll. The filters come from the
 * launching intent or the saved state; onCreate wires the search field, three filter tabs and the
 * list, then requests countries, builds classes locally and runs the first search. Each tab opens
 * a single-choice dialog whose pick updates the filter, relabels the tabs, reloads subjects where
 * needed and restarts the search at page 1. findBooks tracks page and last_page, replaces or
 * appends the adapter's books and marks each one against GDZManager's favourite ids; the star on a
 * row toggles that favourite with a PUT request. The latest request of each kind is kept in the
 * requests array and cancelled in onDestroy.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.LoadMoreListView;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.GDZ;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.fragments.gdz.GDZMainPageNew;
import com.alvotra.classlife.helpers.GDZManager;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.Constants;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NaturalOrderComparator;
import com.alvotra.classlife.utils.NetworkUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@link SearchGDZActivity} - 
 * Search GDZ Activity
 */
public class SearchGDZActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Log tag for this screen; it takes the simple name of GDZMainPageNew, so these log lines
	 * appear under that name.
	 */
	private static final String TAG = GDZMainPageNew.class.getSimpleName();
	private TextView countryTabTV, classTabTV, subjectTabTV;
	private View mProgressView;
	private GDZBooksAdapder mBooksAdapter;
	private LoadMoreListView booksListView;
	private EditText searchView;
	/**
	 * Handles for in-flight requests; reqSubject and reqBook are cancelled before a new request of
	 * the same kind is issued.
	 */
	private RequestHandle reqCountry, reqSubject, reqFavs, reqBook;
	/**
	 * mCountries stays null until the countries response is parsed, while mClasses is built
	 * locally by loadClasses; each item's checked flag marks the current choice shown in the
	 * dialog.
	 */
	private ArrayList<? extends GDZ> mCountries, mClasses;
	private ArrayList<? extends GDZ> mSubjects;
	private TextView notFoundTV;

	/**
	 * Current filters; a null filter is simply left out of the search URL, and mClass is shown on
	 * its tab by its id.
	 */
	private Subject mCountry, mSubject;
	private GDZ mClass;

	/**
	 * Guards that let only one countries request and one subjects request run at a time; every
	 * callback of the matching request clears its flag.
	 */
	private boolean mSubjectsIsLoading = false, mCountriesIsLoading = false;
	/**
	 * Set at the end of onCreate so the first onResume skips the favourites recheck, because the
	 * first search already marks attached books.
	 */
	private boolean fromOnCreate = false;

	private ComingFrom comingFrom;

	/**
	 * Slot 0 holds the countries request, 1 subjects, 2 books and 3 the favourite toggle; each
	 * slot keeps only the most recent handle.
	 */
	private RequestHandle[] requests;


	/**
	 * Trimmed text of the search field, null until something is typed or restored; findBooks
	 * URL-encodes it and showMatchedAreas highlights it.
	 */
	private String searchWord = null;
	/**
	 * page is the last requested page (1 after a reset) and last_page comes from the server;
	 * another page loads only while page < last_page, e.g. page 2 and last_page 3 allow one more
	 * load, after which page becomes 3 and loading stops.
	 */
	private int page = 0;
	private int last_page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gdz_search_page);
		// On first launch the filters come from the intent; on recreation they come from the
		// bundle, which also restores the search word. A missing comingFrom value falls back to
		// ordinal 0, the first enum constant.
		if(savedInstanceState == null){
			//get args
			comingFrom = ComingFrom.values()[getIntent().getIntExtra("comingFrom", 0)];
			mCountry = (Subject) getIntent().getParcelableExtra("mCountry");
			mClass = (GDZ) getIntent().getParcelableExtra("mClass");
			mSubject = (Subject) getIntent().getParcelableExtra("mSubject");
		}else{
			comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", 0)];
			mCountry = (Subject) savedInstanceState.getParcelable("mCountry");
			mClass = (GDZ) savedInstanceState.getParcelable("mClass");
			mSubject = (Subject) savedInstanceState.getParcelable("mSubject");
			searchWord = savedInstanceState.getString("searchWord");
		}

		// Four slots, one per kind of request, matching the indexes used by the load methods.
		requests = new RequestHandle[4];

		View customActionBarView = LayoutInflater.from(this).inflate(R.layout.search_gdz_header, null, false);
		customActionBarView.findViewById(R.id.backBUttonBlock).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		// Tapping anywhere on the custom bar makes the search field focusable and opens the
		// keyboard.
		customActionBarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchView.setFocusable(true);
				GeneralUtils.showKeyboard(searchView);
			}
		});

		notFoundTV =(TextView) findViewById(R.id.not_found_gdz_tv);
		searchView = (EditText) customActionBarView.findViewById(R.id.searchViewGDZET);
		searchView.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		// The watcher only copies the trimmed text into searchWord; typing alone starts no search,
		// which runs on the IME search action, a filter change or paging.
		searchView.addTextChangedListener(new TextWatcher() {

			// Guards afterTextChanged against running nested inside itself.
			private boolean handling = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!handling){
					handling = true;

					searchWord = s.toString().trim();
					
					handling = false;
				}
			}
		});
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				HLog.i(TAG, "actionId : "+actionId+" event : "+event);
				// Only the search action restarts the search at page 1; any other editor action
				// just hides the keyboard, and returning true consumes the event either way.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					findBooks(true, false);
				}
				GeneralUtils.hideSoftKeyboard(searchView, SearchGDZActivity.this);
				return true;
			}
		});



		// The custom bar is forced to the full screen width in pixels before it is handed to
		// setupCustomAcBar.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		viewPars.width = metrics.widthPixels;
		customActionBarView.setLayoutParams(viewPars);
		setupCustomAcBar(this, customActionBarView);

			mProgressView = (View) findViewById(R.id.progress_bar_block);

			countryTabTV = (TextView) findViewById(R.id.countryTabTV);
			countryTabTV.setTypeface(GeneralUtils.LatoLight());

			countryTabTV.setOnClickListener(this);

			classTabTV = (TextView) findViewById(R.id.classTabTV);
			classTabTV.setTypeface(GeneralUtils.LatoLight());
			classTabTV.setOnClickListener(this);

			subjectTabTV = (TextView) findViewById(R.id.subjectTabTV);
			subjectTabTV.setTypeface(GeneralUtils.LatoLight());
			subjectTabTV.setOnClickListener(this);

			booksListView = (LoadMoreListView) findViewById(R.id.booksListView);

			// 10dp spacer views as header and footer; they shift list positions by one against
			// adapter indexes, which the item click handler has to undo.
			View topEmptySpace = new View(this);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GeneralUtils.dp(10));
			topEmptySpace.setLayoutParams(lp);
			topEmptySpace.setMinimumHeight(GeneralUtils.dp(10));
			booksListView.addHeaderView(topEmptySpace);
			View bottomEmptySpace = new View(this);
			bottomEmptySpace.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GeneralUtils.dp(10)));
			bottomEmptySpace.setMinimumHeight(GeneralUtils.dp(10));
			booksListView.addFooterView(bottomEmptySpace);

			mBooksAdapter = new GDZBooksAdapder(new ArrayList<Book>());
			booksListView.setAdapter(mBooksAdapter);
			booksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				// Header and footer spacers are not books
				if (position < 1 || position > mBooksAdapter.getCount()) {
					return;
				}
								// Logs an analytics event for the book tap.
								Amplitude.getInstance().logEvent("clickUchebnikGdz95");
				// Subtracting 1 skips the header: with three books, list positions 1 to 3 map to
				// indexes 0 to 2, and position 4 is the footer, already rejected by the range
				// check.
				Book gdzBook = mBooksAdapter.getItem(position - 1);
				HLog.d(TAG, "Pressed Book:" + gdzBook);
				Intent i = new Intent(SearchGDZActivity.this, GDZSimplePage.class);
				i.putExtra("comingFrom", ComingFrom.SEARCH_GDZ.ordinal());
				i.putExtra("mBook", gdzBook);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		// Called by LoadMoreListView when more rows are wanted; it appends the next page, and
		// findBooks signals completion on each of its paths.
		booksListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				findBooks(false, true);
			}
		});
		// Any scroll movement hides the keyboard so it does not cover the results.
		booksListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState != SCROLL_STATE_IDLE){
					GeneralUtils.hideSoftKeyboard(searchView, SearchGDZActivity.this);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {


			}
		});

			// Must be set before the first onResume, which reads and then clears it.
			fromOnCreate = true;

			// Tabs are labelled first, then countries are requested (which can chain into
			// subjects), classes are built and the first search runs with whatever filters
			// arrived.
			checkChoosedTabs();

			loadCountries();
			loadClasses();
			findBooks(true, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When coming back from another screen the favourites may have changed, so every listed
		// book is re-marked from GDZManager.
		if(!fromOnCreate && mBooksAdapter != null)
			mBooksAdapter.checkAttachedBooks();

		fromOnCreate = false;

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The filter dialog is dismissed so its window does not outlive the activity.
		if(subjectsDialog != null){
			subjectsDialog.dismiss();
			subjectsDialog = null;
		}

		//cancel requests
		for (int i = 0; i < requests.length; i++) {
			// Each stored request is cancelled and its slot cleared so no callback is left tied to
			// this activity.
			if(requests[i] != null){
				requests[i].cancel(true);
				requests[i] = null;
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// page and last_page are read back only in onRestoreInstanceState, while the filters and
		// search word are also read in onCreate.
		outState.putInt("comingFrom", comingFrom.ordinal());
		outState.putInt("page", page);
		outState.putInt("last_page", last_page);
		outState.putString("searchWord", searchWord);
		outState.putParcelable("mCountry", mCountry);
		outState.putParcelable("mClass", mClass);
		outState.putParcelable("mSubject", mSubject);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null){
			// This runs after onCreate, so the search started there is built before the page values
			// are restored; the search word is also read in onCreate. Later paging and highlighting
			// use them.
			page = savedInstanceState.getInt("page", 0);		
			last_page = savedInstanceState.getInt("last_page", 0);
			searchWord = savedInstanceState.getString("searchWord");
		}
	}

	/**
	 * Row holder for one book; reset blanks the three texts before rebinding so a recycled row
	 * never shows an older book's text.
	 */
	private class BookVHolder{
		View background;
		ImageView bookIV;
		ImageView bookFavIV;
		TextView bookNameTV, bookYearTV, subjectClassTV, bookInFavOrNotTV;

		public void reset(){
			bookNameTV.setText("");
			bookYearTV.setText("");
			subjectClassTV.setText("");
		}
	}
	
	/**
	 * Adapter for the search results; setNewData replaces the list for a page-1 search and
	 * addNextBlock extends it for later pages.
	 */
	private class GDZBooksAdapder extends BaseAdapter{

		private ArrayList<Book> mData;
		private LayoutInflater inflatter;
		private Locale ruLocale;
		private DisplayImageOptions disp;

		public GDZBooksAdapder(ArrayList<Book> data){
			mData = data;
			inflatter = LayoutInflater.from(SearchGDZActivity.this);
			// Russian locale used when lowercasing for case-insensitive highlight matching.
			ruLocale = new Locale("ru");
			// Shows the default book drawable for an empty URI or a failed load, and caches images
			// in memory and on disk.
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			disp = builder.showImageForEmptyUri(R.drawable.ic_default_book)
					.showImageOnFail(R.drawable.ic_default_book)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.build();
		}

		/**
		 * The old list is emptied inside a lock on itself, then the list passed in becomes the
		 * adapter's own; an empty result switches the screen to the not-found text.
		 */
		public void setNewData(ArrayList<Book> data){
			if(mData != null){
				synchronized (mData) {
					mData.clear();
					mData = null;
				}
			}

			mData = data;
			notifyDataSetChanged();

			switchSearchUI(mData.size() == 0);
		}

		/**
		 * Appends a later page without touching the empty or not-found state.
		 */
		public void addNextBlock(ArrayList<Book> books) {
			mData.addAll(books);
			notifyDataSetChanged();
		}

		/**
		 * Re-reads the favourite ids from GDZManager and sets each book's attached flag; ids
		 * missing from the set give false.
		 */
		public void checkAttachedBooks(){
			if(mData != null){
				final SparseBooleanArray existsBooks = GDZManager.getInstance().existsIds();
				synchronized (mData) {
					for (Book book : mData) {
						book.setAttached(existsBooks.get(book.getId(), false));
					}
					notifyDataSetChanged();
				}
			}
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Book getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The row view is reused when convertView is given, and its holder is taken from the
			// tag.
			final Book item = getItem(position);
			View v = convertView;

			if (v == null) {

				v = inflatter.inflate(R.layout.gdz_books_list_item, null, false);				

				BookVHolder vh = new BookVHolder();

				vh.background = (View) v.findViewById(R.id.gdz_book_item_main_content);
				
				vh.bookIV = (ImageView) v.findViewById(R.id.bookIV);
				RelativeLayout.LayoutParams lpBookImg = (RelativeLayout.LayoutParams) vh.bookIV.getLayoutParams();
				lpBookImg.width = GeneralUtils.dp(88);
				lpBookImg.height = GeneralUtils.dp(134);
				vh.bookIV.setLayoutParams(lpBookImg);
				
				vh.bookFavIV  = (ImageView) v.findViewById(R.id.bookFavIV);

				vh.bookNameTV = (TextView) v.findViewById(R.id.bookNameTV);
				vh.bookNameTV.setTypeface(GeneralUtils.LatoLight());
				vh.bookYearTV = (TextView) v.findViewById(R.id.bookYearTV);
				vh.bookYearTV.setTypeface(GeneralUtils.LatoLight());
				vh.subjectClassTV = (TextView) v.findViewById(R.id.subjectClassTV);
				vh.subjectClassTV.setTypeface(GeneralUtils.LatoLight());
				vh.bookInFavOrNotTV = (TextView) v.findViewById(R.id.bookInFavOrNotTV);
				vh.bookInFavOrNotTV.setTypeface(GeneralUtils.LatoLight());

				v.setTag(vh);
			}
			BookVHolder vh = (BookVHolder) v.getTag();
			vh.reset();
			// With media, tapping the cover opens BrowsePhotoActivity with a one-item list; a
			// missing updateAt is filled with the current date in the app format first, and the
			// cover is loaded from the photo address with "~small" appended.
			if(item.media != null){
				//set onClick OpenImage
				vh.bookIV.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(item.media.updateAt == null)
							item.media.updateAt = Constants.APP_DATE_FORMAT.format(new Date());
						
						Intent i = new Intent(SearchGDZActivity.this, BrowsePhotoActivity.class);
						i.putExtra("calledFrom", 10);
						
						ArrayList<ImageItem> items = new ArrayList<ImageItem>();
						items.add(item.media);
						i.putParcelableArrayListExtra("items", items);
						SearchGDZActivity.this.startActivity(i);
						SearchGDZActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
				
				appClassLife.imageLoader.displayImage(item.media.photo+"~small", vh.bookIV, disp);
				
			}else{
				// The click listener is cleared because a recycled row may still hold one, and the
				// empty URI makes the loader show the default book image.
				vh.bookIV.setOnClickListener(null);
				appClassLife.imageLoader.displayImage("", vh.bookIV, disp);
			}

			HLog.i(TAG, "item.attached : "+item.attached+" id : "+item.getId());
			// The star icon and its label both follow the attached flag.
			if(item.attached){
				vh.bookFavIV.setImageResource(R.drawable.ic_star_selected);
				vh.bookInFavOrNotTV.setText(R.string.added_to_fav_gdz_books);
			}else{
				vh.bookFavIV.setImageResource(R.drawable.ic_star_unselected);
				vh.bookInFavOrNotTV.setText(R.string.add_to_fav_gdz_books);
			}
			// Tapping the star sends the favourite toggle for this row's book.
			vh.bookFavIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickToFavIcon(item, position);
				}
			});

			// Author goes into bookNameTV, publisher into bookYearTV and title into
			// subjectClassTV, each with the search word highlighted.
			showMatchedAreas(vh.bookNameTV, item.author);
			showMatchedAreas(vh.bookYearTV, item.publisher);
			showMatchedAreas(vh.subjectClassTV, item.getTitle());

			// Background follows row position: with three books, row 0 gets the top-rounded
			// selector, row 1 the middle one and row 2 the bottom one; a single book gets the
			// middle selector.
			if(position == 0){
				if(getCount() > 1)
					vh.background.setBackgroundResource(R.drawable.half_corner_btn_selector);
				else
					vh.background.setBackgroundResource(R.drawable.city_middle_item_selector);
			}else if(position == getCount()-1){
				vh.background.setBackgroundResource(R.drawable.half_corner_btn_selector_bottom);
			}else{
				vh.background.setBackgroundResource(R.drawable.city_middle_item_selector);
			}


			return v;
		}

		/**
		 * Linear scan for the first book with this id; its attached flag is set and the list
		 * redrawn, and the list is redrawn even when no id matches.
		 */
		public void updateValue(int id, boolean value){
			int size = mData.size();
			for (int i = 0; i < size; i++) {
				if(mData.get(i).getId() == id){
					mData.get(i).attached = value;
					break;
				}				
			}
			
			notifyDataSetChanged();
		}

		/**
		 * Bolds and colours the first case-insensitive occurrence of searchWord: for "math" in
		 * "Mathematics" the lowered text matches at 0, so characters 0 to 4 are styled.
		 * StyleSpan(1) is Typeface.BOLD; with no search word the plain text is set.
		 */
		void showMatchedAreas(TextView destTV, String currText){
			if(searchWord != null && !searchWord.isEmpty()){
				String textLower = searchWord.toLowerCase(ruLocale);
				String name = currText.toLowerCase(ruLocale);

				if(name.contains(textLower)){
					SpannableString sp = new SpannableString(currText);

					int start = name.indexOf(textLower);
					sp.setSpan(new StyleSpan(1), start, start+textLower.length(), 0);
					sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.city_name_color)), start, start+textLower.length(), 0);
					
					destTV.setText(sp);
				}else{
					destTV.setText(currText);
				}
			}else
				destTV.setText(currText);
		}
	}

	/**
	 * Handles taps on the three filter tabs.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) { 
		case R.id.countryTabTV:			
			// If countries are not loaded yet, the tap starts loading them (or shows an error when
			// offline), and a later tap opens the dialog.
			if(mCountries == null){
				if(NetworkUtils.isNetworkAvailable(this))
					loadCountries();
				else
					showGeneralErrorTxt();
			}else{

				openListAlertDialog(1, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The previously chosen country's item is unchecked by id before the new
						// one is checked, and the subject is cleared because subjects depend on
						// country and class.
						if(mCountry != null){
							int size = mCountries.size();
							for (int i = 0; i < size; i++) {
								if(mCountries.get(i).getId() == mCountry.getId()){
									mCountries.get(i).checked = false;
									break;
								}
							}
						}
						mCountries.get(position).checked = true;
						mSubject = null;
						mCountry = (Subject) mCountries.get(position);
						//save to cache
						GDZMainPageNew.saveSelCountry(mCountry);
						checkChoosedTabs();

						// A new country runs a fresh search and reloads the subject list.
						findBooks(true, false);

						checkLoadSubjects();

						subjectsDialog.dismiss();
					}
				});
			}

			break;

		case R.id.classTabTV:

			// Choosing a class needs a country first, so a message is shown instead.
			if(mCountry == null){
				appClassLife.showMessage(this, "Выберите страну!");
			}else{

				openListAlertDialog(2, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if(mClass != null){
							int size = mClasses.size();
							for (int i = 0; i < size; i++) {
								if(mClasses.get(i).getId() == mClass.getId()){
									mClasses.get(i).checked = false;
									break;
								}
							}
						}
						mClasses.get(position).checked = true;
						mSubject = null;
						// The cast holds because loadClasses builds the class list from Subject
						// items.
						mClass = (Subject) mClasses.get(position);
						//save to cache
						GDZMainPageNew.saveSelClass(mClass);

						checkChoosedTabs();

						checkLoadSubjects();

						findBooks(true, false);

						subjectsDialog.dismiss();
					}
				});
			}

			break;

		case R.id.subjectTabTV:

			// Subjects need both a country and a class; each missing one shows its own message and
			// stops here.
			if(mCountry == null){
				appClassLife.showMessage(this, "Выберите страну!");
				break;
			}

			if(mClass == null){
				appClassLife.showMessage(this, "Выберите класс!");
				break;
			}

			// An unloaded list only starts the subjects request on this tap; the dialog opens on a
			// later tap.
			if(mSubjects == null){ //not loaded
				loadSubjects();
			}else{

				openListAlertDialog(3, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if(mSubject != null){
							int size = mSubjects.size();
							for (int i = 0; i < size; i++) {
								if(mSubjects.get(i).getId() == mSubject.getId()){
									mSubjects.get(i).checked = false;
									break;
								}
							}
						}
						mSubjects.get(position).checked = true;
						mSubject = (Subject) mSubjects.get(position);
						checkChoosedTabs();

						findBooks(true, false);

						subjectsDialog.dismiss();
					}
				});

			}
			break;

		default:break;
		}
	}

	/**
	 * One dialog field serves all three filter lists, so opening a new list first closes the old
	 * one.
	 */
	private AlertDialog subjectsDialog = null;

	/** orderType: 1 - countries, 2 - classes, otherwise subjects */
	private void openListAlertDialog(int orderType, final AdapterView.OnItemClickListener onItemClickListn){
		// Any open filter dialog is closed before a new one is built.
		if(subjectsDialog != null){
			subjectsDialog.dismiss();
			subjectsDialog = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ListView list = new ListView(this);
		if(orderType == 1){
			list.setAdapter(new GDZChoosingAdapder(mCountries, onItemClickListn));
		}else if(orderType == 2)
			list.setAdapter(new GDZChoosingAdapder(mClasses, onItemClickListn));
		else
			list.setAdapter(new GDZChoosingAdapder(mSubjects, onItemClickListn));
		// Single-choice mode is set, but the visible selection is driven by the adapter's
		// checkboxes and checked flags.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		builder.setView(list);

		// Cancel closes the dialog without changing any filter.
		builder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		subjectsDialog = builder.create();
		subjectsDialog.show();
	}

	/**
	 * Flashes the subject tab: the press colour at 100 ms and back to white at 300 ms, both posted
	 * on the tab's own queue.
	 */
	protected void animateSubjectTabhighlight() {

		subjectTabTV.postDelayed(new Runnable() {

			@Override
			public void run() {
				subjectTabTV.setBackgroundColor(getResources().getColor(R.color.stud_bookmark_press_color));				
			}
		}, 100);

		subjectTabTV.postDelayed(new Runnable() {

			@Override
			public void run() {
				subjectTabTV.setBackgroundColor(getResources().getColor(R.color.white));				
			}
		}, 300);
	}

	/**
	 * Relabels the three tabs from the current filters; a class with id 5 reads as "5 " plus the
	 * a_class string.
	 */
	private void checkChoosedTabs() {


		if(mCountry == null){
			countryTabTV.setText(R.string.country_txt2);
		}else{
			countryTabTV.setText(mCountry.getTitle());
		}

		if(mClass == null){
			classTabTV.setText(R.string.class_txt);
		}else
			classTabTV.setText(String.format("%d %s", (mClass.getId()), getString(R.string.a_class)));

		if(mSubject == null)
			subjectTabTV.setText(R.string.subject_txt2);
		else
			subjectTabTV.setText(mSubject.getTitle());


	}

	/**
	 * Row holder for the filter dialog lists.
	 */
	private class GDZChViewHolder {

		View itemBlock;
		TextView titleTV;
		CheckBox checkbox;
	}

	/**
	 * Dialog list adapter in which tapping the row, the title or the checkbox all go through the
	 * checkbox click, and a newly checked item is passed to the listener given by the caller.
	 */
	private class GDZChoosingAdapder extends BaseAdapter{

		private ArrayList<? extends GDZ> mData;
		private LayoutInflater inflatter;
		private AdapterView.OnItemClickListener clickList;

		/**
		 * Index of the item last seen checked while binding; it starts at 0, so with nothing
		 * checked the first pick just clears item 0's flag.
		 */
		private int mLastSelectedPos = 0;

		public GDZChoosingAdapder(ArrayList<? extends GDZ> data, AdapterView.OnItemClickListener onItemClickListn){
			clickList = onItemClickListn;
			mData = data;
			inflatter = LayoutInflater.from(SearchGDZActivity.this);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public GDZ getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final GDZ item = getItem(position);
			View v;
			// New rows reuse the masters_list_item layout with the avatar hidden and an 8dp left
			// margin on the title.
			if (convertView == null) {

				v = inflatter.inflate(R.layout.masters_list_item, null, false);				

				v.findViewById(R.id.userAvatar).setVisibility(View.GONE);

				GDZChViewHolder vh = new GDZChViewHolder();

				vh.itemBlock = v.findViewById(R.id.itemBlock);

				vh.titleTV = (TextView) v.findViewById(R.id.userName);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.titleTV.getLayoutParams();
				lp.leftMargin = GeneralUtils.dp(8);
				vh.titleTV.setLayoutParams(lp);
				vh.checkbox = (CheckBox) v.findViewById(R.id.accessMaskCheck);

				v.setTag(vh);
			}else 
				v = convertView;

			final GDZChViewHolder vh = (GDZChViewHolder) v.getTag();
			vh.titleTV.setText("");
			vh.titleTV.setText(item.getTitle());
			vh.checkbox.setChecked(item.checked);
			if(item.checked)
				mLastSelectedPos = position;

			vh.checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only a checkbox that becomes checked acts; tapping a checked one unchecks it
					// visually and does nothing more.
					if(vh.checkbox.isChecked()){
						// The checked flag moves from the last selected item to this one before
						// the list is redrawn.
						getItem(mLastSelectedPos).checked = false;
						mLastSelectedPos = position;
						getItem(mLastSelectedPos).checked = true;
						notifyDataSetChanged();

						//make delay... for show checked state ...					
						Handler handler = new Handler();
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Parent and view are passed as null; the filter listeners use
								// only the position.
								clickList.onItemClick(null, null, position, getItemId(position));
								subjectsDialog.dismiss();
							}
						});
					}
				}
			});
			vh.itemBlock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					vh.checkbox.performClick();
				}
			});
			vh.titleTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					vh.checkbox.performClick();
				}
			});
			return v;
		}
	}

	/** adding/removing book
	 * 
	 * @param item
	 * @param position
	 */
	public void clickToFavIcon(final Book item, final int position){

		// Offline taps only show a message and send nothing.
		if(NetworkUtils.isNetworkAvailable(this)){

			// PUT address built from the book id and the user token; the token is masked before
			// logging.
			String url = String.format(Locale.US, 
					"%s/favorites/%d?token=%s", 
					"https://library.example/api/library",
					item.getId(),
					appClassLife.getUser_2().getUserToken());

			HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES url:"+url.replaceAll("token=[^&]*", "token=***"));	
					appClassLife.showProgressBar(this, mProgressView, true);
			// The PUT has no body; the response's attached field gives the book's new state.
			reqFavs = appClassLife.getHttpClient().put(this, url, null, new JsonRespHandler() {

				@Override
				public void onFail(int statusCode, String error) {
					HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES fail, statusCode:"+statusCode+" ErrResp:"+error);
							appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);
					showGeneralErrorTxt();
				}

				@Override
				public void onCancel() {
					HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES is cancelled!");
							appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES:"+response.toString());
							appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);

					JSONObject errorsObj = response.optJSONObject("errors");
					// An errors object shows the generic error; otherwise true adds the book to
					// GDZManager's favourites, false removes it by id, and the row's flag follows.
					if(errorsObj != null){
						showGeneralErrorTxt();
					}else {
						boolean attached = response.optBoolean("attached", false);
						if(attached){
							Amplitude.getInstance().logEvent("addUchebnikGdz96");
							GDZManager.getInstance().getFavBooks().add(item);
						}else{
							Amplitude.getInstance().logEvent("clickFavouriteBookGdz110");
							GDZManager.getInstance().removeBookById(item.getId());
						}
						mBooksAdapter.updateValue(item.getId(), attached);

					}	
				}
			});

			// Stored in slot 3 so onDestroy can cancel it.
			requests[3] = reqFavs;
		}else
			appClassLife.showMessage(this, getString(R.string.enter_to_net));

	}

	/**
	 * Loads the country list; while a load is running, a repeat call only shows a wait message.
	 */
	void loadCountries(){

		if(!mCountriesIsLoading){

			if(NetworkUtils.isNetworkAvailable(this)){
				mCountriesIsLoading = true;

				// The countries request carries only the user token.
				String url = String.format(Locale.US, "%1$s?token=%2$s", 
						"https://library.example/api/library", appClassLife.getUser_2().getUserToken());

				HLog.d(TAG, "GET_COUNTRIES url:"+url.replaceAll("token=[^&]*", "token=***"));
				appClassLife.showProgressBar(this, mProgressView, true);
				reqCountry = appClassLife.getHttpClient().get(this, url, new JsonRespHandler() {

					@Override
					public void onFail(int statusCode, String error) {
						mCountriesIsLoading = false;
						HLog.d(TAG, "GET_COUNTRIES fail, statusCode:"+statusCode+" ErrResp:"+error);
						appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);
						showGeneralErrorTxt();
					}

					@Override
					public void onCancel() {
						mCountriesIsLoading = false;
						HLog.d(TAG, "GET_COUNTRIES is cancelled!");	
						appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						mCountriesIsLoading = false;

						HLog.d(TAG, "GET_COUNTRIES:"+response.toString());

						// Countries are parsed only when no errors object is present; a parse
						// failure leaves mCountries as it was.
						JSONObject errorsObj = response.optJSONObject("errors");
						if(errorsObj == null){
							JSONArray subjectsJSon = response.optJSONArray("countries");
							try {
								mCountries = JsonUtils.parseGDZSubjects(subjectsJSon);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// With country and class both preset, the subjects load follows straight
						// away and its callbacks hide the progress bar; otherwise it is hidden
						// here.
						if(mCountry != null && mClass != null)
							loadSubjects();
						else
							appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);

					}
				});

				requests[0] = reqCountry;
			}else
				appClassLife.showMessage(this, getString(R.string.enter_to_net));
		}else
			appClassLife.showMessage(this, getString(R.string.wait_loading_countries));

	}

	/**
	 * Builds classes 1 to 11 locally, each with an id equal to its number and a title of that
	 * number plus the a_class string.
	 */
	void loadClasses(){

		ArrayList<Subject> cls = new ArrayList<Subject>();
		for (int i = 1; i < 12; i++) {
			cls.add(new Subject(i, Integer.toString(i)+" "+getString(R.string.a_class)));
		}
		mClasses = cls;
	}

	/**
	 * With country and class both set, cancels any running subjects request, clears the loading
	 * flag and cached list so loadSubjects is not blocked, then reloads; otherwise nothing
	 * happens.
	 */
	void checkLoadSubjects(){
		if(mCountry != null && mClass != null){
			if(reqSubject != null){
				reqSubject.cancel(true);
				reqSubject = null;
			}
			mSubjectsIsLoading = false;
			mSubjects = null;
			loadSubjects();
		}
	}

	/**
	 * Loads the subjects for the chosen country and class; a second call while one runs shows a
	 * wait message instead.
	 */
	void loadSubjects(){

		if(!mSubjectsIsLoading){

			if(NetworkUtils.isNetworkAvailable(this)){
				mSubjectsIsLoading = true;	

				String url = String.format(Locale.US, "%1$s?country=%2$d&class=%3$d&token=%4$s", 
						"https://library.example/api/library", mCountry.getId(), mClass.getId(), 
						appClassLife.getUser_2().getUserToken());

				HLog.d(TAG, "GET_SUBJECTS url:"+url.replaceAll("token=[^&]*", "token=***"));
				// The progress bar is shown only when the results list is not visible.
				if(!booksListView.isShown())
					appClassLife.showProgressBar(this, mProgressView, true);
				reqSubject = appClassLife.getHttpClient().get(this, url, new JsonRespHandler() {

					@Override
					public void onFail(int statusCode, String error) {
						mSubjectsIsLoading = false;
						HLog.d(TAG, "GET_SUBJECTS fail, statusCode:"+statusCode+" ErrResp:"+error);
						appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);
						showGeneralErrorTxt();
					}

					@Override
					public void onCancel() {
						mSubjectsIsLoading = false;
						HLog.d(TAG, "GET_SUBJECTS is cancelled!");
						appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						mSubjectsIsLoading = false;
						HLog.d(TAG, "GET_SUBJECTS:"+response.toString());
						appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);

						JSONObject errorsObj = response.optJSONObject("errors");
						if(errorsObj  == null){
							JSONArray subjectsJSon = response.optJSONArray("subjects");
							try {
								// Parsed subjects are sorted with NaturalOrderComparator before
								// the dialog uses them.
								mSubjects = JsonUtils.parseGDZSubjects(subjectsJSon);
								Collections.sort(mSubjects, new NaturalOrderComparator());

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});

				// Stored in slot 1 so it can be cancelled later.
				requests[1] = reqSubject;

			}else
				appClassLife.showMessage(this, getString(R.string.enter_to_net));
		}else
			appClassLife.showMessage(this, getString(R.string.wait_loading_subjects));

	}

	/** find books in the server
	 * @param resetPage - resetPage page number or next?
	 * @param loadMore - true - load more, false - default
	 */
	protected void findBooks(final boolean resetPage, final boolean loadMore) {

		HLog.i(TAG, "FIND_BOOKS : country : "+mCountry+" mClass : "+mClass+" mSubj : "+mSubject);

		// A reset always searches; paging continues only while pages remain, and otherwise the
		// list is just told the load is done.
		if(resetPage || page < last_page){
			if(NetworkUtils.isNetworkAvailable(this)){

				// The previous books request is cancelled so only the newest search can deliver
				// results.
				safeStopBooksHttpReq();

				try {
					// The page advances before the request; the server's current_page overwrites
					// it on success.
					if(resetPage)
						page = 1;
					else
						page++;

					// The search word is URL-encoded as UTF-8 (null gives an empty value) and
					// filters are appended only when set: word "a b", page 1 and class 5 give
					// s=a+b, page=1 and class=5.
					StringBuilder url = new StringBuilder(String.format(Locale.US, 
							"%s/search/?s=%s&token=%s&page=%d",
							"https://library.example/api/library",
							searchWord != null ? URLEncoder.encode(searchWord, "UTF-8") : "",
							appClassLife.getUser_2().getUserToken(), page
							));

					if(mCountry != null){
						url.append("&country_id="+mCountry.getId());
					}

					if(mClass != null)
						url.append("&class="+mClass.getId());

					if(mSubject != null)
						url.append("&subject_id="+mSubject.getId());					

					HLog.d(TAG, "GET_Books url:"+url.toString().replaceAll("token=[^&]*", "token=***"));
					// Only a fresh search shows the full-screen progress; paging relies on the
					// list's load-more indicator.
					if(resetPage)
						appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, true);
					reqBook = appClassLife.getHttpClient().get(SearchGDZActivity.this, url.toString(), new JsonRespHandler() {

						@Override
						public void onFail(int statusCode, String error) {
							HLog.d(TAG, "GET_Books fail, statusCode:"+statusCode+" ErrResp:"+error);
							if(mProgressView.isShown())
								appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);
							showGeneralErrorTxt();
							if(loadMore)
								booksListView.onLoadMoreComplete();
						}

						@Override
						public void onCancel() {
							HLog.d(TAG, "GET_Books is cancelled!");
							if(mProgressView.isShown())
								appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);

							if(loadMore)
								booksListView.onLoadMoreComplete();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							HLog.d(TAG, "GET_Books:"+response.toString());
							if(mProgressView.isShown())
								appClassLife.showProgressBar(SearchGDZActivity.this, mProgressView, false);

							JSONObject errorsObj = response.optJSONObject("errors");
							if(errorsObj  == null){
								JSONObject dataJS = response.optJSONObject("data");

								// Server page numbers override the local ones, and missing fields
								// keep the current values.
								page = dataJS.optInt("current_page", page);
								last_page = dataJS.optInt("last_page", last_page);

								JSONArray booksJSon = dataJS.optJSONArray("data");
								try {
									 final SparseBooleanArray existsBooks = GDZManager.getInstance().existsIds();
									 HLog.d(TAG, "Exists:"+existsBooks);
									 
									// Each parsed book is marked attached when its id is in the
									// favourites set read just before.
									final ArrayList<Book> books = JsonUtils.parseBooks(booksJSon);
									for (Book book : books) {
										book.setAttached(existsBooks.get(book.getId(), false));
									}
									// The adapter update runs on the list's message queue, after
									// this callback.
									booksListView.post(new Runnable() {

										@Override
										public void run() {
											if(loadMore)
												mBooksAdapter.addNextBlock(books);
											else
												mBooksAdapter.setNewData(books);
										}
									});

									
									checkChoosedTabs();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}else if(errorsObj != null){
								showGeneralErrorTxt();
							}

							// Load-more completion is signalled on success even when parsing
							// failed or the server reported errors.
							if(loadMore)
								booksListView.onLoadMoreComplete();
						}
					});
					// Stored in slot 2 so onDestroy can cancel it.
					requests[2] = reqBook;
				} catch (Exception e) {
					// Catches failures while building the request, such as from URLEncoder; the
					// request is then not sent.
					e.printStackTrace();
				}
			}else{
				appClassLife.showMessage(SearchGDZActivity.this, getString(R.string.enter_to_net));
				if(loadMore)
					booksListView.onLoadMoreComplete();
			}
		}else
			booksListView.onLoadMoreComplete();

	}

	/**
	 * Cancels the active books request, if any, and forgets its handle.
	 */
	private void safeStopBooksHttpReq() {
		if(reqBook != null){
			reqBook.cancel(true);
			reqBook = null;
		}
	}

	/**
	 * Shows the not-found text for an empty result and the list otherwise, changing visibility
	 * only when it differs from what is shown.
	 */
	private void switchSearchUI(boolean isEmpty){

		if(isEmpty){
			if(booksListView.isShown())
				booksListView.setVisibility(View.GONE);

			if(!notFoundTV.isShown())
				notFoundTV.setVisibility(View.VISIBLE);

		}else{

			if(notFoundTV.isShown())
				notFoundTV.setVisibility(View.GONE);

			if(!booksListView.isShown())
				booksListView.setVisibility(View.VISIBLE);
		}
	}
}
