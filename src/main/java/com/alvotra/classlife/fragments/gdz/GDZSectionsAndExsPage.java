/*
 * Shows one level of a textbook-solutions library: the sections of a book or section, or the
 * exercises inside a section, loaded from the server each time the fragment resumes. Arguments and
 * saved state supply the selected item, the section-or-exercise mode and the entry route. Those
 * three values decide what a list tap does: open a deeper page, fetch exercise media and open the
 * photo viewer, or toggle the exercise in GDZPage's shared selection map. In exercise mode, a
 * search bar filters the loaded list by title. In-flight requests are cancelled on stop.
 */
package com.alvotra.classlife.fragments.gdz;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.activities.ClassPhotosActivity;
import com.alvotra.classlife.activities.GDZPage;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.GDZ;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Section;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.helpers.GDZAdapter;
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

/**
 * Acts as the search bar's editor-action listener, so the keyboard's done key can be handled here.
 */
public class GDZSectionsAndExsPage extends BaseFragment implements TextView.OnEditorActionListener {

	private static final String TAG = GDZSectionsAndExsPage.class.getName();

	private GDZ selectedGdz;
	private BaseActivity act;
	private ListView secExersList;
	private RequestHandle req;
	private ArrayList<Section> originalItems;
	private EditText searchBar;
	private View emptySearchResult;
	private boolean isSection = false;
	private ComingFrom comingFrom;
	private GDZAdapter adapter;

	/**
	 * Counts constructions across all instances; getFragName reads it, so after the third instance
	 * is built the name is "GDZSecsPage3".
	 */
	private static int countInstance = 0;

	public GDZSectionsAndExsPage() {
		super();
		countInstance++;
	}

	/**
	 * comingFrom travels as its enum ordinal and onCreate maps it back through values(), so
	 * reordering ComingFrom constants changes which route a stored number means.
	 */
	public static GDZSectionsAndExsPage newInstance(GDZ item, boolean isSection,
			ComingFrom comFrom) {

		GDZSectionsAndExsPage frag = new GDZSectionsAndExsPage();
		Bundle args = new Bundle();
		args.putParcelable("selGdz", item);
		args.putBoolean("isSection", isSection);
		args.putInt("comingFrom", comFrom.ordinal());
		frag.setArguments(args);

		return frag;
	}

	public static String getFragName() {
		return "GDZSecsPage"+countInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		selectedGdz = getArguments().getParcelable("selGdz");
		isSection = getArguments().getBoolean("isSection", false);
		comingFrom = ComingFrom.values()[getArguments().getInt("comingFrom", 0)];
		HLog.i(TAG, "selectedGdz : " + selectedGdz);

		// Saved state is consulted only when the arguments carry no item, and it is used only if
		// it holds one.
		if (selectedGdz == null && savedInstanceState != null) {
			GDZ gdz = savedInstanceState.getParcelable("selectedGdz");
			if (gdz != null) {
				isSection = savedInstanceState.getBoolean("isSection", false);
				selectedGdz = gdz;
			}
		}

		act = (BaseActivity) getActivity();

		// Several calls below go through the static ClassPage.app, so it is filled from the host
		// activity when still unset.
		if (ClassPage.app == null)
			ClassPage.app = (ClassmateApplication) act.getApplication();

		// Any failure here is caught and printed, including a null selectedGdz, so setting up the
		// action bar never stops creation.
		try {
			ClassPage.app.buildActionBar(act, true, false);
			act.getSupportActionBar().setSubtitle(null);
			act.getSupportActionBar().setTitle(selectedGdz.getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.gdz_general_layout, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// full updating the fragment state
		if (savedInstanceState != null) {
			GDZ gdz = savedInstanceState.getParcelable("selectedGdz");
			if (gdz != null) {
				isSection = savedInstanceState.getBoolean("isSection", false);
				selectedGdz = gdz;
			}
			comingFrom = ComingFrom.values()[savedInstanceState.getInt(
					"comingFrom", 0)];
		}

		globalProgressBar = (View) getView().findViewById(
				R.id.progress_bar_block);
		// GDZPage keeps this progress view in a static field, so the host works with the current
		// page's spinner.
		GDZPage.sectionViewBlock = globalProgressBar;

		// The list starts empty; onResume's request fills it, and the adapter is told it holds
		// exercises when isSection is false.
		originalItems = new ArrayList<Section>();
		adapter = new GDZAdapter(this, originalItems, globalProgressBar,
				comingFrom, !isSection);

		secExersList = (ListView) getView().findViewById(R.id.gdzSimpleList);
		secExersList.setSelector(R.drawable.simple_button_selector);
		secExersList.setAdapter(adapter);

		secExersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				GDZ clickedItem = adapter.getItem(pos);
				HLog.d(TAG, "Pressed section:" + clickedItem);

				// Choosing exercises for a lesson: a tap adds or removes the item in
				// GDZPage.selGdzLinks, keyed by item id, and sets haveAChanges either way.
				if (comingFrom == ComingFrom.BROWSE_LESSON && !isSection) { // pressed
																				// to
																				// select
																				// or
																				// unselect
																				// an
																				// exercise
					StringBuilder sb = new StringBuilder();
					if (GDZPage.selGdzLinks.get(clickedItem.getId()) != null) {
						GDZPage.selGdzLinks.remove(clickedItem.getId());

						int len = GDZPage.selGdzLinks.size();
						for (int i = 0; i < len; i++) {
							sb.append(GDZPage.selGdzLinks.keyAt(i)).append(",");
						}

						System.out.println("Removed keyId:"
								+ clickedItem.getId() + " selGdzLinks keys: "
								+ sb.toString());
						GDZPage.haveAChanges = true;
					} else {

						ImageItem img = new ImageItem();
						// Here the list holds exercises, so the clicked item is stored as a
						// Section inside a new ImageItem.
						img.exercise = (Section) clickedItem;
						GDZPage.selGdzLinks.put(clickedItem.getId(), img);

						int len = GDZPage.selGdzLinks.size();
						for (int i = 0; i < len; i++) {
							sb.append(
									GDZPage.selGdzLinks.get(
											GDZPage.selGdzLinks.keyAt(i))
											.exercise.getId())
									.append(",");
						}

						System.out.println("Added keyId:" + clickedItem.getId()
								+ " selGdzLinks IDS: " + sb.toString());
						GDZPage.haveAChanges = true;
					}

					// Redraws the rows after the shared selection changed.
					adapter.notifyDataSetChanged();

				} else {

					if (!isSection) {

						Amplitude.getInstance().logEvent("clickZadanieGdz97");

						// get exercise media
						if (NetworkUtils.isNetworkAvailable(act)) {
							// For an item with id 42 this yields the library URL plus
							// "?exercise_id=42&token=…"; Locale.US keeps the number in ASCII
							// digits.
							String url = String.format(Locale.US,
									"%s?exercise_id=%d&token=%s",
									"https://app.example/api/library",
									clickedItem.getId(),
									ClassPage.app.getUser_2().getUserToken());
							// the user token is left out of the log
							HLog.d(TAG, "GET_MEDIA url:" + url.substring(0, url.indexOf("&token=")));

							ClassPage.app.showProgressBar(act, globalProgressBar, true);
							req = ClassPage.app.getHttpClient().get(act, url,
									new JsonRespHandler() {

								@Override
								public void onFail(int statusCode,
										String errorResponse) {
									ClassPage.app.showProgressBar(act,
											globalProgressBar, false);

									act.showGeneralErrorTxt();

									HLog.d(TAG,
											"GET_MEDIA fail, statusCode:"
													+ statusCode + " ErrResp:"
													+ errorResponse);
								}

								@Override
								public void onCancel() {
									ClassPage.app.showProgressBar(act,
											globalProgressBar, false);
									HLog.d(TAG,
											"GET_MEDIA is cancelled!");
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									ClassPage.app.showProgressBar(act,
											globalProgressBar, false);
									HLog.d(TAG,
											"GET_MEDIA:"
													+ response.toString());

									JSONObject errorsObj = response
											.optJSONObject("errors");
									// A response carrying an "errors" object only hides the
									// progress bar and opens nothing.
									if (errorsObj == null) {

										JSONArray jsonMedia = response.optJSONArray("media");

										try {
											// The parsed media goes to ClassPhotosActivity with
											// the exercise id and title; a parse or launch failure
											// shows the general error text instead.
											ArrayList<ImageItem> itemsMedia = JsonUtils.parseFilesJsons(jsonMedia, false);
											HLog.i(TAG,
													"ParsedBooks : "
															+ itemsMedia);
											Intent i = new Intent(act, ClassPhotosActivity.class);
											i.putExtra("fromGDZ", true);
											i.putExtra("calledFrom", 9);
											i.putExtra("exercise_id", clickedItem.getId());
											i.putExtra("exerciseTitle", clickedItem.getTitle());
											i.putParcelableArrayListExtra("items", itemsMedia);
											startActivity(i);

											act.overridePendingTransition(
													R.anim.slide_in_right,
													R.anim.slide_out_left);

										} catch (Exception e) {
											e.printStackTrace();
											act.showGeneralErrorTxt();
										}
									}
								}
							});

						} else {
							ClassPage.app.showMessage(act,
									getString(R.string.enter_to_net));
						}
					} else {

						// open exercises
						Amplitude.getInstance().logEvent("clickSectionGdz174");
						// A section tap opens another page of this kind for the clicked item
						// through the host activity.
						act.openSectionsPage(clickedItem, isSection,
								comingFrom, true);

					}
				}
			}
		});

		searchBar = (EditText) getView().findViewById(R.id.searchBar);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		HLog.i(TAG, "onCreateOptionsMenu, comingFrom:" + this.comingFrom.name()
				+ " isSection : " + isSection);

		// The done action appears only when exercises are being chosen for a lesson.
		if (this.comingFrom == ComingFrom.BROWSE_LESSON && !isSection) {
			HLog.i(TAG, "selGdzLinks : " + GDZPage.selGdzLinks);
			MenuItem doneItem = menu.findItem(R.id.ac_done);
			doneItem.setVisible(true);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.ac_done:
			((GDZPage) act).pressedDone(globalProgressBar);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		act.currGDZSubClassNum = 5;
		act.getSupportActionBar().setTitle(selectedGdz.getTitle());

		// Runs before the reload so that an exercise page already showing keeps its filter applied
		// to the current data.
		checkForExerciseUI();

		// get sections or exercises
		if (NetworkUtils.isNetworkAvailable(act) && selectedGdz != null) {

			// A Section asks for its children by section_id and any other item by book_id, e.g.
			// "?section_id=7" for section 7.
			String postFix = "?book_id=";
			if (selectedGdz instanceof Section) {
				postFix = "?section_id=";
			}

			String url = String.format(Locale.US,
					"%s%s%d&token=%s", "https://app.example/api/library", postFix,
					selectedGdz.getId(), ClassPage.app.getUser_2().getUserToken());

			// the user token is left out of the log
			HLog.d(TAG, "GET_SECTIONS_OR_EXERCISES url:" + url.substring(0, url.indexOf("&token=")));

			// sending the request to the server
			ClassPage.app.showProgressBar(act, globalProgressBar, true);
			req = ClassPage.app.getHttpClient().get(act, url, new JsonRespHandler() {
				@Override
				public void onFail(int statusCode, String errorResponse) {
					ClassPage.app.showProgressBar(act, globalProgressBar, false);
					HLog.d(TAG, "GET_SECTIONS_OR_EXERCISES fail, statusCode:"
							+ statusCode + " ErrResp:" + errorResponse);
				}

				@Override
				public void onCancel() {
					ClassPage.app.showProgressBar(act, globalProgressBar, false);
					HLog.d(TAG, "GET_SECTIONS_OR_EXERCISES is cancelled!");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					ClassPage.app.showProgressBar(act, globalProgressBar, false);

					JSONObject errorsObj = response.optJSONObject("errors");
					if (errorsObj == null) {
						// The server sends either "sections" or "exercises"; when "sections" is
						// absent the page switches to exercise mode even if it opened as a section
						// page.
						JSONArray jsonArray = response.optJSONArray("sections");
						if (jsonArray == null) {
							jsonArray = response.optJSONArray("exercises");
							isSection = false;
						}
						try {
							originalItems = JsonUtils.parseSectionsExercises(
									jsonArray, !isSection);

							// Rebuilding the options menu lets onCreateOptionsMenu show the done
							// action after a switch to exercises.
							if (!isSection && getActivity() != null) {
								getActivity().invalidateOptionsMenu();
							}

							// The mode is set before the new data so that rows bind in the right
							// mode.
							adapter.setIsExercise(!isSection);
							adapter.setNewData(originalItems);
						} catch (Exception e) {
							e.printStackTrace();
							act.showGeneralErrorTxt();
						}

						try {
							// Reapplies any search text to the freshly loaded list, or sets up the
							// search UI on the first exercise load.
							checkForExerciseUI();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			});
		} else {
			ClassPage.app.showMessage(act, getString(R.string.enter_to_net));
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the done action hides the keyboard and is consumed; other actions return false for
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			GeneralUtils.hideSoftKeyboard(v, act);
			return true;
		}
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling here means a late response cannot touch the UI after the fragment stops.
		stopReq();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys differ from the argument keys ("selGdz"), and both onCreate and onViewCreated
		// read them back.
		outState.putParcelable("selectedGdz", selectedGdz);
		outState.putBoolean("isSection", isSection);
		outState.putInt("comingFrom", comingFrom.ordinal());
		super.onSaveInstanceState(outState);
	}

	private void stopReq() {
		if (this.req != null) {
			// Cancels with interruption and drops the handle, so repeated calls do nothing.
			this.req.cancel(true);
			this.req = null;
		}
	}

	/**
	 * The search bar's visibility marks whether setup has run: the first exercise-mode call shows
	 * it, places the list below it and attaches listeners; later calls only refilter.
	 */
	private void checkForExerciseUI() {
		if (!isSection) {

			if (!searchBar.isShown()) {
				searchBar.setVisibility(View.VISIBLE);
				emptySearchResult = getView().findViewById(
						R.id.emptySearchResult);
				emptySearchResult.setVisibility(View.GONE);

				// place the list below the search bar
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, R.id.searchBar);
				secExersList.setLayoutParams(lp);

				searchBar.addTextChangedListener(new TextWatcher() {

					// Guards against setFilter re-entering itself while a text change is already
					// being handled.
					boolean editing = false;

					@Override
					public void onTextChanged(CharSequence chq, int start,
							int before, int count) {
						// when user insert something in text field
						if (!editing) {
							editing = true;
							setFilter();
							editing = false;
						}
					}

					@Override
					public void beforeTextChanged(CharSequence chq, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable editable) {

					}
				});
				searchBar.setOnEditorActionListener(this);

				secExersList.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView listView, int scrollState) {
						// Any scroll movement hides the keyboard; returning to idle does not.
						if (scrollState != SCROLL_STATE_IDLE) {
							GeneralUtils.hideSoftKeyboard(searchBar, act);
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
				});

			} else {
				HLog.i(TAG, "Checking to filter.......");
				setFilter();
			}

		} // else sectionPage
	}

	/**
	 * Case-insensitive substring match on titles, e.g. filter "ex 3" keeps "Ex 3" and "Ex 30". An
	 * empty filter restores the full list and hides the no-results view.
	 */
	private void setFilter() {
		String filter = searchBar.getText().toString();

		if (!filter.isEmpty()) {
			ArrayList<Section> wordExistsItems = new ArrayList<Section>();

			for (Section item : originalItems) {
				if (item.getTitle().toLowerCase()
						.contains(filter.toLowerCase())) {
					wordExistsItems.add(item);
				}
			}

			adapter.setNewData(wordExistsItems);

			// A non-empty filter that matches nothing shows the empty-result view instead of a
			// blank list.
			if (wordExistsItems.size() == 0) {
				emptySearchResult.setVisibility(View.VISIBLE);
			} else {
				emptySearchResult.setVisibility(View.GONE);
			}

		} else {
			emptySearchResult.setVisibility(View.GONE);
			adapter.setNewData(originalItems);
		}

	}

	@Override
	public boolean onBackPressed() {

		// Only a Book that is not attached returns true; every other item, Sections included,
		// returns false.
		if (selectedGdz instanceof Book) {
			Book b = (Book) selectedGdz;
			if (!b.isAttached()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Casts without checking, so it throws ClassCastException when the page shows a Section.
	 */
	public Book getSelectedBook() {
		return (Book) selectedGdz;
	}
}
