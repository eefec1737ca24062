/*
 * Shows the user's favorite textbooks and lets them pick a country, a class and a subject through
 * list dialogs. When the view is created, the country and class last saved in SharedPreferences
 * are restored, the labels are filled, and the country request, the fixed class list and the
 * favorites request all start. After that, onResume reloads favorites on every return except the
 * first one, which the fromOnCreate flag skips. Choosing a country or class saves it, clears the
 * subject and loads subjects once both are set; the search button and menu item pass the current
 * selection to the search screen. Tapping a star sends a PUT and updates both the shared
 * GDZManager favorites and the adapter. Every network handle is kept in the requests array so
 * onDestroy can cancel it.
 */
package com.alvotra.classlife.fragments.gdz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.BrowsePhotoActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.activities.SearchGDZActivity;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.GDZ;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.helpers.GDZManager;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.Constants;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Depends on fields and helpers from BaseFragment, such as globalProgressBar and mainAct, and on
 * the host being a BaseActivity.
 */
public class GDZMainPageNew extends BaseFragment {

	private static final String TAG = GDZMainPageNew.class.getSimpleName();

	/**
	 * Set in onCreate by casting getActivity(), so a host that is not a BaseActivity fails at once
	 * with a ClassCastException.
	 */
	private BaseActivity mAct;

	/**
	 * mCountries and mSubjects stay null until their request parses successfully; onClick reads
	 * null as "not loaded" and starts the load instead of opening a dialog. mClasses is built
	 * locally by loadClasses.
	 */
	private ArrayList<? extends GDZ> mSubjects, mCountries, mClasses;
	/**
	 * The current selection. mCountry can be restored from preferences, but mSubject is never
	 * saved and is set back to null whenever the country or class changes.
	 */
	private Subject mCountry, mSubject;
	/**
	 * Declared as GDZ because loadSavedGDZElems rebuilds it as a plain GDZ, while a pick in the
	 * dialog stores a Subject; the two are only ever compared by id.
	 */
	private GDZ mClass;
	/**
	 * The two loading flags stop a second concurrent request of the same kind; isFirstPage decides
	 * the action bar setup and the value written to currGDZSubClassNum in onResume.
	 */
	private boolean mSubjectsIsLoading = false,
			mCountriesIsLoading = false, isFirstPage = true;

	/**
	 * updateUI always shows exactly one of booksListView and defaultGdzBlock and hides the other.
	 */
	private ListView booksListView;
	private View defaultGdzBlock;

	private GDZBooksAdapder mBooksAdapter;

	private TextView countryChoosedTV, classChoosedTV, subjectChoosedTV;

	/**
	 * The one choice dialog shared by all three pickers; openListAlertDialog dismisses any
	 * previous one before it creates a new one.
	 */
	private AlertDialog subjectsDialog = null;

	/**
	 * Slots are fixed: 0 countries, 1 subjects, 2 favorites list, 3 favorite toggle. Each slot
	 * holds only the latest handle, and all four are cancelled in onDestroy.
	 */
	private RequestHandle[] requests;
	private RequestHandle reqCountry;
	private RequestHandle reqSubject;
	private RequestHandle reqBook;
	private RequestHandle reqFavs;

	private ComingFrom comingFrom;

	/**
	 * Set at the end of onViewCreated so that the onResume right after it does not repeat the
	 * loads that were just started; onResume clears it again.
	 */
	private boolean fromOnCreate = false;

	/**
	 * ComingFrom is stored by ordinal and read back with values()[ordinal] in onCreate, so the
	 * order of the enum constants must stay stable.
	 */
	public static GDZMainPageNew newInstance(ComingFrom comFrom, boolean isFirstPage) {
		GDZMainPageNew frag = new GDZMainPageNew();
		Bundle args = new Bundle();
		args.putBoolean("isFirstPage", isFirstPage);
		args.putInt("comingFrom", comFrom.ordinal());
		frag.setArguments(args);
		return frag;
	}

	public static String getFragName() {
		return "GDZMainPage";
	}

	// Masks the user token so it does not end up in the logs
	private static String hideToken(String url) {
		// The pattern replaces everything after "token=" up to the next '&' or the end, so
		// ".../library?country=3&token=abc" logs as ".../library?country=3&token=***".
		return url.replaceAll("token=[^&]*", "token=***");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAct = (BaseActivity) getActivity();

		// A missing argument defaults to false, and a missing comingFrom defaults to ordinal 0,
		// the first enum constant.
		isFirstPage = getArguments().getBoolean("isFirstPage", false);
		comingFrom = ComingFrom.values()[getArguments().getInt("comingFrom", 0)];

		// Any exception while the action bar is built is only printed, so fragment creation still
		// goes on.
		try {
			// Only a fragment opened from the class page passes isFirstPage through; every other
			// origin builds the bar with false.
			if (comingFrom == ComingFrom.CLASS_PAGE) {
				ClassPage.app.buildActionBar(mAct, true, isFirstPage);
			} else {
				ClassPage.app.buildActionBar(mAct, true, false);
			}
			mAct.getSupportActionBar().setSubtitle(null);
			mAct.getSupportActionBar().setTitle(R.string.gdz_text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		GeneralUtils.hideSoftKeyboard(null, mAct);

		// Sized for the four request kinds listed at the field declaration.
		requests = new RequestHandle[4];
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gdz_main_page_new, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A saved isFirstPage value, when present, overrides the one read from the arguments in
		// onCreate.
		if (savedInstanceState != null) {
			isFirstPage = savedInstanceState.getBoolean("isFirstPage", false);
		}

		globalProgressBar = getView().findViewById(
				R.id.progress_bar_block);

		defaultGdzBlock = getView().findViewById(R.id.defaultGdzBlock);
		booksListView = (ListView) getView().findViewById(R.id.booksListView);

		// 10dp spacer views are added as header and footer. They shift every book's list position
		// up by one, which the item click listener corrects for.
		final View topEmptySpace = new View(mAct);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GeneralUtils.dp(10));
		topEmptySpace.setLayoutParams(lp);
		topEmptySpace.setMinimumHeight(GeneralUtils.dp(10));
		booksListView.addHeaderView(topEmptySpace);

		final View bottomEmptySpace = new View(mAct);
		bottomEmptySpace.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GeneralUtils.dp(10)));
		bottomEmptySpace.setMinimumHeight(GeneralUtils.dp(10));
		booksListView.addFooterView(bottomEmptySpace);

		mBooksAdapter = new GDZBooksAdapder(new ArrayList<Book>());
		booksListView.setAdapter(mBooksAdapter);
		booksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header and footer spacers are not books
				if (position < 1 || position > mBooksAdapter.getCount()) {
					return;
				}
				// Sends an analytics event before the sections page for that book opens.
				Amplitude.getInstance().logEvent("clickUchebnikGdz95");
				Book gdzBook = mBooksAdapter.getItem(position - 1);
				HLog.d(TAG, "Pressed Book:" + gdzBook);
				mAct.openSectionsPage(gdzBook, true, comingFrom, true);
			}
		});

		TextView countryTxtTV = (TextView) getView().findViewById(R.id.countryTxtTV);
		countryTxtTV.setTypeface(GeneralUtils.LatoRegular());
		// The click listener goes on the parent row of each label so the whole row reacts; the
		// fragment's onClick then dispatches on the view id.
		ViewGroup countryChooseBlock = (ViewGroup) countryTxtTV.getParent();
		countryChooseBlock.setOnClickListener(this);

		TextView classTxtTV = (TextView) getView().findViewById(R.id.classTxtTV);
		classTxtTV.setTypeface(GeneralUtils.LatoRegular());
		ViewGroup classChooseBlock = (ViewGroup) classTxtTV.getParent();
		classChooseBlock.setOnClickListener(this);

		TextView subjectTxtTV = (TextView) getView().findViewById(R.id.subjectTxtTV);
		subjectTxtTV.setTypeface(GeneralUtils.LatoRegular());
		ViewGroup subjectChooseBlock = (ViewGroup) subjectTxtTV.getParent();
		subjectChooseBlock.setOnClickListener(this);

		Button findGDZBookBtn = (Button) getView().findViewById(R.id.findGDZBookBtn);
		findGDZBookBtn.setTypeface(GeneralUtils.LatoRegular());
		findGDZBookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearchPage();
			}
		});

		countryChoosedTV = (TextView) getView().findViewById(R.id.countryChoosedTV);
		countryChoosedTV.setTypeface(GeneralUtils.LatoRegular());
		classChoosedTV = (TextView) getView().findViewById(R.id.classChoosedTV);
		classChoosedTV.setTypeface(GeneralUtils.LatoRegular());
		subjectChoosedTV = (TextView) getView().findViewById(R.id.subjectChoosedTV);
		subjectChoosedTV.setTypeface(GeneralUtils.LatoRegular());

		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);

		// The saved selection must be loaded before checkChoosedItems so the labels show the
		// restored values. loadCountries may then chain into loadSubjects when both a country and
		// a class were restored.
		loadSavedGDZElems();
		checkChoosedItems();

		loadCountries();
		loadClasses();

		// Favorites are fetched whether or not all three choices are made; the selection is only
		// logged by findBooks.
		findBooks();

		fromOnCreate = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// On the first page from the class page, the drawer indicator is re-enabled and the
		// options menu rebuilt; currGDZSubClassNum becomes 0 on the first page and 4 otherwise.
		if (isFirstPage) {
			if (comingFrom == ComingFrom.CLASS_PAGE) {
				ClassPage.app.buildActionBar(mAct, true, true);
                mainAct.invalidateOptionsMenu();
                mainAct.mDrawerToggle.setDrawerIndicatorEnabled(true);
                mainAct.mDrawerToggle.syncState();
			} else {
				ClassPage.app.buildActionBar(mAct, true, false);
			}

			mAct.currGDZSubClassNum = 0;
		} else {
			mAct.currGDZSubClassNum = 4;
		}

		mAct.getSupportActionBar().setTitle(R.string.gdz_text);

		// Every resume except the one right after onViewCreated re-reads the saved country and
		// class and fetches favorites again.
		if (!fromOnCreate) {
			loadSavedGDZElems();
			findBooks();
		}
		fromOnCreate = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Makes the search item visible in the menu supplied by the host; the code relies on that
		// menu containing R.id.ac_search_gdz.
		MenuItem searchItem = menu.findItem(R.id.ac_search_gdz);
		searchItem.setVisible(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.ac_search_gdz:
			openSearchPage();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only non-null choices are added as extras, so the search screen gets any subset of country,
	 * class and subject; comingFrom is always sent, as an ordinal.
	 */
	private void openSearchPage() {
		Intent i = new Intent(mAct, SearchGDZActivity.class);
		if (mCountry != null) {
			i.putExtra("mCountry", mCountry);
		}
		if (mClass != null) {
			i.putExtra("mClass", mClass);
		}
		if (mSubject != null) {
			i.putExtra("mSubject", mSubject);
		}
		i.putExtra("comingFrom", comingFrom.ordinal());
		mAct.startActivity(i);
		mAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * A country is needed before a class, and both before a subject. If subjects are not yet
	 * loaded, the tap only starts the request: onSuccess does not open the dialog, so the user
	 * taps again.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chooseGDZCountryBtn:
			// While countries are unloaded, the tap retries the request when online and shows a
			// general error when offline.
			if (mCountries == null) {
				if (NetworkUtils.isNetworkAvailable(mAct)) {
					loadCountries();
				} else {
					mAct.showGeneralErrorTxt();
				}
			} else {
				openListAlertDialog(1, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Clears the checked flag on the entry matching the old selection by id,
						// so at most one entry stays checked, then marks the picked one.
						if (mCountry != null) {
							int size = mCountries.size();
							for (int i = 0; i < size; i++) {
								if (mCountries.get(i).getId() == mCountry.getId()) {
									mCountries.get(i).checked = false;
									break;
								}
							}
						}
						mCountries.get(position).checked = true;
						mCountry = (Subject) mCountries.get(position);
						// The subject list depends on the country and class, so the old subject is
						// dropped, its label reset by checkChoosedItems, and a new list requested
						// by checkLoadSubjects.
						mSubject = null;
						saveSelCountry(mCountry);
						checkChoosedItems();
						checkLoadSubjects();
						subjectsDialog.dismiss();
					}
				});
			}
			break;
		case R.id.chooseGDZClassBtn:
			// A class can be picked only after a country, because subjects are loaded per country
			// and class pair.
			if (mCountry == null) {
				mAct.appClassLife.showMessage(mAct, "Выберите страну!");
			} else {
				openListAlertDialog(2, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (mClass != null) {
							int size = mClasses.size();
							for (int i = 0; i < size; i++) {
								if (mClasses.get(i).getId() == mClass.getId()) {
									mClasses.get(i).checked = false;
									break;
								}
							}
						}
						mClasses.get(position).checked = true;
						// Same pattern as for the country: the class is saved, the subject cleared
						// and subjects reloaded once a country is also set.
						mClass = (Subject) mClasses.get(position);
						mSubject = null;
						saveSelClass(mClass);
						checkChoosedItems();
						checkLoadSubjects();
						subjectsDialog.dismiss();
					}
				});
			}
			break;
		case R.id.chooseGDZSubjectBtn:
			if (mCountry == null) {
				mAct.appClassLife.showMessage(mAct, "Выберите страну!");
			} else if (mClass == null) {
				mAct.appClassLife.showMessage(mAct, "Выберите класс!");
			} else {
				if (mSubjects == null) {
					loadSubjects();
				} else {
					openListAlertDialog(3, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if (mSubject != null) {
								int size = mSubjects.size();
								for (int i = 0; i < size; i++) {
									if (mSubjects.get(i).getId() == mSubject.getId()) {
										mSubjects.get(i).checked = false;
										break;
									}
								}
							}
							// A subject pick is kept only in memory; nothing is saved and no
							// reload follows.
							mSubjects.get(position).checked = true;
							mSubject = (Subject) mSubjects.get(position);
							checkChoosedItems();
							subjectsDialog.dismiss();
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * hardCheck forces the books list visible whatever the selection; otherwise the list is shown
	 * only when country, class and subject are all chosen. For example, with no subject and
	 * hardCheck false, the default block is shown and the labels are refreshed.
	 */
	void updateUI(boolean hardCheck) {
		if (hardCheck || (mCountry != null && mClass != null && mSubject != null)) {
			defaultGdzBlock.setVisibility(View.GONE);
			booksListView.setVisibility(View.VISIBLE);
		} else {
			checkChoosedItems();
			booksListView.setVisibility(View.GONE);
			defaultGdzBlock.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The class label is built from the id alone, so class id 7 shows as "7 " followed by the
	 * a_class string; this is why only classId is saved.
	 */
	private void checkChoosedItems() {
		if (mCountry == null) {
			countryChoosedTV.setText(R.string.not_choosed_txt);
		} else {
			countryChoosedTV.setText(mCountry.getTitle());
		}

		if (mClass == null) {
			classChoosedTV.setText(R.string.not_choosed_txt);
		} else {
			classChoosedTV.setText(String.format("%d %s", mClass.getId(), getString(R.string.a_class)));
		}

		if (mSubject == null) {
			subjectChoosedTV.setText(R.string.not_choosed_txt);
		} else {
			subjectChoosedTV.setText(mSubject.getTitle());
		}
	}

	/**
	 * orderType 1 lists countries, 2 lists classes, and any other value lists subjects. The
	 * single-choice mode has no visual effect of its own, because the adapter draws the selection
	 * from each item's checked flag.
	 */
	private void openListAlertDialog(int orderType,
			AdapterView.OnItemClickListener onItemClickListn) {
		// Dismissing first ensures that only one picker dialog exists at a time, since
		// subjectsDialog can reference only one.
		if (subjectsDialog != null) {
			subjectsDialog.dismiss();
			subjectsDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		ListView list = new ListView(mAct);

		if (orderType == 1) {
			list.setAdapter(new GDZChoosingAdapder(mCountries, onItemClickListn));
		} else if (orderType == 2) {
			list.setAdapter(new GDZChoosingAdapder(mClasses, onItemClickListn));
		} else {
			list.setAdapter(new GDZChoosingAdapder(mSubjects, onItemClickListn));
		}

		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		builder.setView(list);

		// Cancel closes the dialog without touching the selection or the checked flags.
		builder.setNegativeButton(mAct.getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			         dialog.cancel();
			     }
			});

		subjectsDialog = builder.create();
		subjectsDialog.show();
	}

	/**
	 * Only one countries request can run at a time; a second call while it runs just shows a
	 * "wait" message, and offline calls show the no-network message.
	 */
	void loadCountries() {
		if (!mCountriesIsLoading) {
            if (NetworkUtils.isNetworkAvailable(mAct)) {
                mCountriesIsLoading = true;

                // The user token goes into the query string, which is why the URL is passed
                // through hideToken before logging.
                final String url = String.format(Locale.US, "%1$s?token=%2$s", "https://api.school.example/api/library",
                        mAct.appClassLife.getUser_2().getUserToken());
                HLog.d(TAG, "GET_COUNTRIES url:" + hideToken(url));

                // Show Progress Bar
                mAct.appClassLife.showProgressBar(mAct, globalProgressBar, true);

                reqCountry = mAct.appClassLife.getHttpClient().get(mAct, url,
                        new JsonRespHandler() {
                            @Override
                            public void onFail(int statusCode, String error) {
                                mCountriesIsLoading = false;
                                HLog.d(TAG, "GET_COUNTRIES fail, statusCode:" + statusCode + " ErrResp:"
                                        + error);
                                // Hide Progress Bar
                                mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                                mAct.showGeneralErrorTxt();
                            }

                            @Override
                            public void onCancel() {
                                mCountriesIsLoading = false;
                                HLog.d(TAG, "GET_COUNTRIES is cancelled!");

                                // Hide Progress Bar
                                mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                mCountriesIsLoading = false;
                                HLog.d(TAG, "GET_COUNTRIES:" + response.toString());
                                // The response is parsed only when it has no "errors" object; a
                                // parse failure is printed and leaves mCountries as it was, null
                                // on the first attempt.
                                JSONObject errorsObj = response.optJSONObject("errors");
                                if (errorsObj == null) {
                                    JSONArray subjectsJSon = response.optJSONArray("countries");
                                    try {
                                        mCountries = JsonUtils.parseGDZSubjects(subjectsJSon);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // When both a country and a class are already set, the progress
                                // bar is left on for loadSubjects, whose callbacks hide it;
                                // otherwise it is hidden here.
                                if (mCountry != null && mClass != null) {
                                    loadSubjects();
                                } else {
                                    mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                                }
                            }
                        });
                requests[0] = reqCountry;
            } else {
                mAct.appClassLife.showMessage(mAct, getString(R.string.enter_to_net));
            }
        } else {
            mAct.appClassLife.showMessage(mAct, getString(R.string.wait_loading_countries));
        }
    }

	/**
	 * Builds classes 1 to 11, with the id equal to the grade number; id 5, for example, gets the
	 * title "5 " plus the a_class string. No network is needed.
	 */
	void loadClasses() {
		ArrayList<Subject> cls = new ArrayList<Subject>();
		for (int i = 1; i < 12; i++) {
			cls.add(new Subject(i, new StringBuilder(Integer.toString(i)).append(" ")
					.append(getString(R.string.a_class)).toString()));
		}
		mClasses = cls;
	}

	/**
	 * Subjects are requested only when both keys of the request, country and class, are chosen.
	 */
	void checkLoadSubjects() {
		if (mCountry != null && mClass != null) {
			loadSubjects();
		}
	}

	/**
	 * Callers must ensure mCountry and mClass are non-null, because both ids are formatted into
	 * the URL; for example, country 3 and class 7 give "...library?country=3&class=7&token=...".
	 */
	void loadSubjects() {
        if (!mSubjectsIsLoading) {
            if (NetworkUtils.isNetworkAvailable(mAct)) {
                mSubjectsIsLoading = true;

                final String url = String.format(Locale.US, "%1$s?country=%2$d&class=%3$d&token=%4$s", "https://api.school.example/api/library",
                        mCountry.getId(), mClass.getId(),
                        mAct.appClassLife.getUser_2().getUserToken());
                HLog.d(TAG, "GET_SUBJECTS url:" + hideToken(url));

                // Show Progress Bar
                if (!booksListView.isShown()) {
                    mAct.appClassLife.showProgressBar(mAct, globalProgressBar, true);
                }

                reqSubject = mAct.appClassLife.getHttpClient().get(mAct, url,
                        new JsonRespHandler() {
                            @Override
                            public void onFail(int statusCode, String error) {
                                mSubjectsIsLoading = false;
                                HLog.d(TAG, "GET_SUBJECTS fail, statusCode:" + statusCode + " ErrResp:"
                                        + error);
                                // Hide Progress Bar
                                mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                                mAct.showGeneralErrorTxt();
                            }

                            @Override
                            public void onCancel() {
                                mSubjectsIsLoading = false;
                                HLog.d(TAG, "GET_SUBJECTS is cancelled!");

                                // Hide Progress Bar
                                mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                mSubjectsIsLoading = false;
                                HLog.d(TAG, "GET_SUBJECTS:" + response.toString());
                                // Success hides the bar and replaces mSubjects only when the
                                // response has no "errors" object and parsing succeeds; the dialog
                                // is not opened here.
                                mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                                JSONObject errorsObj = response.optJSONObject("errors");
                                if (errorsObj == null) {
                                    JSONArray subjectsJSon = response.optJSONArray("subjects");
                                    try {
                                        mSubjects = JsonUtils.parseGDZSubjects(subjectsJSon);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                requests[1] = reqSubject;
            } else {
                mAct.appClassLife.showMessage(mAct, getString(R.string.enter_to_net));
            }
        } else {
            mAct.appClassLife.showMessage(mAct, getString(R.string.wait_loading_subjects));
        }
    }

	/**
	 * Any running favorites request is cancelled before a new one starts, so only the latest
	 * response fills the list.
	 */
	protected void findBooks() {
		HLog.i(TAG, "FIND_BOOKS : country : " + mCountry + " mClass : " + mClass + " mSubj : " + mSubject);
        if (NetworkUtils.isNetworkAvailable(mAct)) {
            if (reqBook != null) {
                reqBook.cancel(true);
                reqBook = null;
            }

            final String url = String.format(Locale.US, "%1$s/favorites?token=%2$s", "https://api.school.example/api/library",
                    mAct.appClassLife.getUser_2().getUserToken());
            HLog.d(TAG, "GET_FAVORITE_BOOKS url:" + hideToken(url));

            // Show Progress Bar
            mAct.appClassLife.showProgressBar(mAct, globalProgressBar, true);

            reqBook = mAct.appClassLife.getHttpClient().get(mAct, url,
                    new JsonRespHandler() {
                        @Override
                        public void onFail(int statusCode, String error) {
                            HLog.d(TAG, "GET_FAVORITE_BOOKS fail, statusCode:" + statusCode + " ErrResp:"
                                    + error);
                            // Hide Progress Bar
                            mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                            mAct.showGeneralErrorTxt();
                            // On failure, the view falls back to selection-based visibility: the
                            // default block unless all three choices are set.
                            updateUI(false);
                        }

                        @Override
                        public void onCancel() {
                            HLog.d(TAG, "GET_FAVORITE_BOOKS is cancelled!");

                            // Hide Progress Bar
                            mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            HLog.d(TAG, "GET_FAVORITE_BOOKS:" + response.toString());
                            mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                            JSONObject errorsObj = response.optJSONObject("errors");
                            if (errorsObj == null) {
                                JSONArray booksJSon = response.optJSONArray("books");
                                try {
                                    ArrayList<Book> favBooks = JsonUtils.parseBooks(booksJSon);
                                    // Every book from the favorites endpoint is marked attached so
                                    // its star is drawn selected. The same list goes to GDZManager
                                    // and the adapter, and its size decides visibility.
                                    for (Book book : favBooks) {
                                        book.setAttached(true);
                                    }
                                    GDZManager.getInstance().setFavBooks(favBooks);
                                    mBooksAdapter.setNewData(favBooks);
                                    checkForEmptyUI(favBooks.size());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            requests[2] = reqBook;
        } else {
            mAct.appClassLife.showMessage(mAct, getString(R.string.enter_to_net));
        }
    }

	/**
	 * Any non-empty list forces the books list visible; for example, 2 favorites with no country
	 * chosen still show the list, while 0 favorites fall back to the selection check in updateUI.
	 */
	protected void checkForEmptyUI(int size) {
		if (size == 0) {
			updateUI(false);
		} else {
			updateUI(true);
		}
	}
	/**
	 * Adapter for favorite books; setNewData swaps the backing list reference and redraws.
	 */
	private class GDZBooksAdapder extends BaseAdapter {
		private LayoutInflater inflatter;
		private ArrayList<Book> mData;
		private DisplayImageOptions disp;

		public GDZBooksAdapder(ArrayList<Book> data) {
			mData = data;
			inflatter = LayoutInflater.from(mAct);
			// The default book image stands in for a missing URI or a failed load; images are
			// cached in memory and on disk.
			disp = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_default_book)
                    .showImageOnFail(R.drawable.ic_default_book).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).build();
		}

		public void setNewData(ArrayList<Book> data) {
			mData = data;
			notifyDataSetChanged();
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
			final Book item = getItem(position);

			View v = convertView;
			// Inflates a row and its holder once; a recycled view reuses the holder stored in its
			// tag.
			if (v == null) {
				v = inflatter.inflate(R.layout.gdz_books_list_item, null, false);

				BookVHolder vh = new BookVHolder();

				vh.background = v.findViewById(R.id.gdz_book_item_main_content);

				vh.bookIV = (ImageView) v.findViewById(R.id.bookIV);

				RelativeLayout.LayoutParams lpBookImg = (RelativeLayout.LayoutParams) vh.bookIV.getLayoutParams();
				lpBookImg.width = GeneralUtils.dp(88);
				lpBookImg.height = GeneralUtils.dp(134);
				vh.bookIV.setLayoutParams(lpBookImg);

				vh.bookFavIV = (ImageView) v.findViewById(R.id.bookFavIV);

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

			final BookVHolder vh = (BookVHolder) v.getTag();
			// Clears the texts before rebinding so a recycled row never shows another book's
			// author, publisher or title.
			vh.reset();

			// A book with media opens the photo viewer with a one-item list, first filling
			// updateAt with the current date when it is null; "~small" is appended to the photo
			// address before it is displayed.
			if (item.media != null) {
				vh.bookIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.media.updateAt == null) {
							item.media.updateAt = Constants.APP_DATE_FORMAT.format(new Date());
						}
						Intent i = new Intent(mAct, BrowsePhotoActivity.class);
						i.putExtra("calledFrom", 10);
						ArrayList<ImageItem> items = new ArrayList<ImageItem>();
						items.add(item.media);
						i.putParcelableArrayListExtra("items", items);
						startActivity(i);
						mAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
				mAct.appClassLife.imageLoader.displayImage(item.media.photo + "~small", vh.bookIV, disp);
			} else {
				// Removes the old listener so a recycled row without media does not open the
				// previous book's photo.
				vh.bookIV.setOnClickListener(null);
			}

			HLog.i(TAG, "item.attached : " + item.attached + " id : " + item.getId());
			// The star icon and its caption follow the book's attached flag, which clickToFavIcon
			// updates through updateValue.
			if (item.attached) {
				vh.bookFavIV.setImageResource(R.drawable.ic_star_selected);
				vh.bookInFavOrNotTV.setText(R.string.added_to_fav_gdz_books);
			} else {
				vh.bookFavIV.setImageResource(R.drawable.ic_star_unselected);
				vh.bookInFavOrNotTV.setText(R.string.add_to_fav_gdz_books);
			}
			vh.bookFavIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickToFavIcon(item, position);
				}
			});

			vh.bookNameTV.setText(item.author);
			vh.bookYearTV.setText(item.publisher);
			vh.subjectClassTV.setText(item.getTitle());

			// Corner styling depends on the position: with 3 books, rows 0, 1 and 2 get the top,
			// middle and bottom selectors; a single book gets the middle selector.
			if (position == 0) {
				if (getCount() > 1) {
					vh.background.setBackgroundResource(R.drawable.half_corner_btn_selector);
				} else {
					vh.background.setBackgroundResource(R.drawable.city_middle_item_selector);
				}
			} else if (position == getCount() - 1) {
				vh.background.setBackgroundResource(R.drawable.half_corner_btn_selector_bottom);
			} else {
				vh.background.setBackgroundResource(R.drawable.city_middle_item_selector);
			}

			return v;
		}

		/**
		 * Sets the attached flag on the first book whose id matches and redraws; when nothing
		 * matches, only the redraw happens.
		 */
		public void updateValue(int id, boolean value) {
			int size = mData.size();
			for (int i = 0; i < size; i++) {
				if (mData.get(i).getId() == id) {
					mData.get(i).attached = value;
					break;
				}
			}
			notifyDataSetChanged();
		}

	}
	/**
	 * Caches one row's views; reset clears only the three texts, because the image, star and
	 * background are rebound on every getView.
	 */
	private class BookVHolder {
		View background;

		ImageView bookIV;
		ImageView bookFavIV;

		TextView bookNameTV;
		TextView bookYearTV;
		TextView subjectClassTV;
		TextView bookInFavOrNotTV;

		public void reset() {
			bookNameTV.setText("");
			bookYearTV.setText("");
			subjectClassTV.setText("");
		}
	}

	/**
	 * Sends a PUT to favorites/<book id>. The server's "attached" value gives the new state, and a
	 * missing value counts as false, meaning the book was removed.
	 */
	public void clickToFavIcon(final Book item, int position) {
		if (NetworkUtils.isNetworkAvailable(mAct)) {
			String url = String.format(Locale.US, "%s/favorites/%d?token=%s",
					"https://api.school.example/api/library",
                    item.getId(),
                    mAct.appClassLife.getUser_2().getUserToken());
			HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES url:" + hideToken(url));

			// Show Progress Bar
			mAct.appClassLife.showProgressBar(mAct, globalProgressBar, true);

			reqFavs = mAct.appClassLife.getHttpClient().put(mAct, url, null,new JsonRespHandler() {
                @Override
                public void onFail(int statusCode, String error) {
                    HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES fail, statusCode:" + statusCode + " ErrResp:"
                            + error);
                    // Hide Progress Bar
                    mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                    mAct.showGeneralErrorTxt();
                }

                @Override
                public void onCancel() {
                    HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES is cancelled!");
                    // Hide Progress Bar
                    mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES:" + response.toString());
                    // Hide Progress Bar
                    mAct.appClassLife.showProgressBar(mAct, globalProgressBar, false);
                    JSONObject errorsObj = response.optJSONObject("errors");
                    // An "errors" object only shows the general error; the local favorites and the
                    // star stay unchanged.
                    if (errorsObj != null) {
                        mAct.showGeneralErrorTxt();
                    } else {
                        boolean attached = response.optBoolean("attached", false);
                        // When the book is now attached, it is appended to GDZManager's favorites;
                        // otherwise it is removed there by id and the empty-list check runs with
                        // the adapter's current count.
                        if (attached) {
                            Amplitude.getInstance().logEvent("addUchebnikGdz96");
                            GDZManager.getInstance().getFavBooks().add(item);
                        } else {
                            Amplitude.getInstance().logEvent("clickFavouriteBookGdz110");
                            GDZManager.getInstance().removeBookById(item.getId());
                            checkForEmptyUI(mBooksAdapter.getCount());
                        }
                        // Redraws the star and caption from the server's answer rather than by
                        // flipping the old value.
                        mBooksAdapter.updateValue(item.getId(), attached);
                    }
                }
            });
			requests[3] = reqFavs;
		} else {
			mAct.appClassLife.showMessage(mAct, mAct.getString(R.string.enter_to_net));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every slot still holding a handle so no callback runs against a destroyed
		// fragment.
		for (int i = 0; i < requests.length; i++) {
			if (requests[i] != null) {
				requests[i].cancel(true);
				requests[i] = null;
			}
		}
	}

	/**
	 * Picker adapter whose checkboxes mirror each item's checked flag; mLastSelectedPos starts at
	 * 0 and is updated during binding to the last checked row drawn.
	 */
	private class GDZChoosingAdapder extends BaseAdapter {
		private LayoutInflater inflatter;
		private ArrayList<? extends GDZ> mData;
		private AdapterView.OnItemClickListener clickList;
		private int mLastSelectedPos = 0;

		public GDZChoosingAdapder(ArrayList<? extends GDZ> data,
                                  AdapterView.OnItemClickListener onItemClickListn) {
			clickList = onItemClickListn;
			mData = data;
			inflatter = LayoutInflater.from(mAct);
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

			final View v;
			if (convertView == null) {
				// Reuses masters_list_item, hiding its avatar and giving the title an 8dp left
				// margin.
				v = inflatter.inflate(R.layout.masters_list_item, null, false);

				v.findViewById(R.id.userAvatar).setVisibility(View.GONE);

				final GDZChViewHolder vh = new GDZChViewHolder();
				vh.itemBlock = v.findViewById(R.id.itemBlock);
				vh.titleTV = (TextView) v.findViewById(R.id.userName);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.titleTV.getLayoutParams();
				lp.leftMargin = GeneralUtils.dp(8);
				vh.titleTV.setLayoutParams(lp);
				vh.checkbox = (CheckBox) v.findViewById(R.id.accessMaskCheck);
				v.setTag(vh);
			} else {
				v = convertView;
			}

			final GDZChViewHolder vh = (GDZChViewHolder) v.getTag();
			vh.titleTV.setText("");
			vh.titleTV.setText(item.getTitle());
			vh.checkbox.setChecked(item.checked);
			if (item.checked) {
                mLastSelectedPos = position;
            }

			// Only a click that leaves the box checked does anything. It moves the checked flag
			// from mLastSelectedPos to this row and redraws, then posts the selection callback so
			// it runs after the current click event finishes.
			vh.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (vh.checkbox.isChecked()) {
                        getItem(mLastSelectedPos).checked = false;
                        mLastSelectedPos = position;
                        getItem(mLastSelectedPos).checked = true;
                        notifyDataSetChanged();
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener gets null parent and view, so the onItemClick
                                // handlers given to openListAlertDialog must use only the
                                // position.
                                clickList.onItemClick(null, null, position, getItemId(position));
                                subjectsDialog.dismiss();
                            }
                        });
                    }
				}
			});

			// The row and the title forward taps to the checkbox, so tapping anywhere on the row
			// acts like tapping the box.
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
	private class GDZChViewHolder {
		View itemBlock;
		TextView titleTV;
		CheckBox checkbox;
	}

	/**
	 * Saves the id and title so that the country label can be restored without a network call;
	 * null is ignored, leaving the earlier value. commit writes synchronously.
	 */
	public static void saveSelCountry(Subject selCountry) {
		if (selCountry != null) {
			SharedPreferences.Editor edit = ClassmateApplication.mContext.getSharedPreferences(
					"com.alvotra.classlifesavedgdzelems",
                    Context.MODE_PRIVATE).edit();
			edit.putInt("countryId", selCountry.getId());
			edit.putString("countryTitle", selCountry.getTitle());
			edit.commit();
		}
	}

	/**
	 * Saves only the id, because loadSavedGDZElems and checkChoosedItems rebuild the class label
	 * from it.
	 */
	public static void saveSelClass(GDZ selClass) {
		if (selClass != null) {
			SharedPreferences.Editor edit = ClassmateApplication.mContext.getSharedPreferences(
					"com.alvotra.classlifesavedgdzelems",
                    Context.MODE_PRIVATE).edit();
			edit.putInt("classId", selClass.getId());
			edit.commit();
		}
	}

	/**
	 * Each field is replaced only when its key exists, so missing keys keep whatever is in memory.
	 * A saved class id 9, for example, becomes a GDZ titled "9 " plus the a_class string; the
	 * subject is never restored.
	 */
	private void loadSavedGDZElems() {
		SharedPreferences pref = ClassmateApplication.mContext.getSharedPreferences(
				"com.alvotra.classlifesavedgdzelems", Context.MODE_PRIVATE);
		if (pref.contains("countryId")) {
			mCountry = new Subject(pref.getInt("countryId", 0), pref.getString(
					"countryTitle", ""));
		}

		if (pref.contains("classId")) {
			mClass = new GDZ(pref.getInt("classId", 0), "");
			mClass.setTitle(String.format("%d %s", mClass.getId(),
					getString(R.string.a_class)));
		}
	}
}
