/*
 * Shows a list of textbooks for one subject and lets the user open a book or toggle it as a
 * favorite. Arguments from newInstance are read in onCreate, the views and click handlers are
 * wired in onViewCreated, and the list is filled in onResume. The first-page mode loads the user's
 * favorite books; the other mode loads the library filtered by subject, country and class, and
 * marks books the manager already knows as attached. The running list request is kept in req so
 * that onStop can cancel it. The adapter calls back into onClick to toggle a favorite, and the
 * server's answer decides whether the book is added or removed.
 */
package com.alvotra.classlife.fragments.gdz;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.GDZ;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.helpers.GDZAdapter;
import com.alvotra.classlife.helpers.GDZManager;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GDZBooksPage extends BaseFragment {

    private static final String TAG = GDZBooksPage.class.getName();

    private ListView booksList;

    private View gdzListEmptyTV;

    private View addNewBookBtn;

    private GDZAdapter adapter;

    private BaseActivity act;

    private GDZ selectedSubjGdz;

    private int classId = -1;

    private int countryId = -1;

    private boolean isFirstPage = false;

    private RequestHandle req;

    private ComingFrom comingFrom;

    /**
     * The ComingFrom value is stored as its ordinal and turned back with values()[ordinal], so
     * reordering that enum's constants would change what saved arguments and saved state map to.
     */
    public static GDZBooksPage newInstance(GDZ classGDZ, int classID, int countryID,
                                           boolean first, ComingFrom comFrom) {
        GDZBooksPage fragment = new GDZBooksPage();
        Bundle args = new Bundle();
        args.putParcelable("subjectGdz", classGDZ);
        args.putInt("classId", classID);
        args.putInt("countryId", countryID);
        args.putBoolean("isFirstPage", first);
        args.putInt("comingFrom", comFrom.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    public static String getFragName() {
        return "GDZBooksPage";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument key is "subjectGdz" while saved state uses "selectedClassGdz";
        // onViewCreated reads the latter, so the two keys must stay as they are in both places.
        selectedSubjGdz = getArguments().getParcelable("subjectGdz");
        classId = getArguments().getInt("classId", -1);
        countryId = getArguments().getInt("countryId", -1);
        isFirstPage = getArguments().getBoolean("isFirstPage", false);
        comingFrom = ComingFrom.values()[getArguments().getInt("comingFrom", 0)];

        act = (BaseActivity) getActivity();

        // ClassPage.app is a static shared with other screens; it is filled from this activity's
        // Application only when nothing has set it yet.
        if (ClassPage.app == null) {
            ClassPage.app = (ClassmateApplication) getActivity().getApplication();
        }
        // Action bar setup is wrapped so that any exception, such as a missing support action bar,
        // is printed and creation continues. Only a fragment opened from the class page passes
        // isFirstPage through to buildActionBar; every other entry point passes false.
        try {
            if(comingFrom == ComingFrom.CLASS_PAGE) {
                ClassPage.app.buildActionBar(act, true, isFirstPage);
            } else {
                ClassPage.app.buildActionBar(act, true, false);
            }
            act.getSupportActionBar().setSubtitle(null);
            act.getSupportActionBar().setTitle(selectedSubjGdz.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        GeneralUtils.hideSoftKeyboard(null, act);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdz_general_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation, saved state overrides the values that onCreate read from the
        // arguments. The subject is replaced only when one was saved, so a null in the bundle
        // keeps the argument's subject.
        if (savedInstanceState != null) {
            GDZ savedSubjGdz = savedInstanceState.getParcelable("selectedClassGdz");
            classId = savedInstanceState.getInt("classId", -1);
            countryId = savedInstanceState.getInt("countryId", -1);
            isFirstPage = savedInstanceState.getBoolean("isFirstPage", false);
            comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", 0)];
            if (savedSubjGdz != null) {
                selectedSubjGdz = savedSubjGdz;
            }
        }

        addNewBookBtn = getView().findViewById(R.id.addNewBookBtn);
        // First-page mode resets the activity's sub-page counter to 0 and shows the add-book
        // button. That button opens the class picker with a GDZ of id 0 titled from a string
        // resource.
        if (isFirstPage) {
            act.currGDZSubClassNum = 0;
            addNewBookBtn.setVisibility(View.VISIBLE);
            addNewBookBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Amplitude.getInstance().logEvent("FindBookGdz229");
                    act.openGDZClassPage(new GDZ(0, getString(R.string.gdz_text)), true, comingFrom);
                }
            });
        }

        gdzListEmptyTV = getView().findViewById(R.id.gdzListEmptyTV);
        // globalProgressBar is the progress view that the adapter and every request callback here
        // show and hide.
        globalProgressBar = getView().findViewById(R.id.progress_bar_block);
        adapter = new GDZAdapter(GDZBooksPage.this, new ArrayList<Book>(), globalProgressBar,
                comingFrom, false);
        {
            booksList = (ListView) getView().findViewById(R.id.gdzSimpleList);
            booksList.setSelector(R.drawable.simple_button_selector);
            booksList.setAdapter(adapter);

            booksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opening a book requires a network connection; offline, the only effect is a
                    // message.
                    if (NetworkUtils.isNetworkAvailable(act)) {
                        Book gdzBook = (Book) adapter.getItem(position);
                        // On the first page the class is taken from the tapped book. For example,
                        // a book whose getMinClassNum returns 7 sets classId to 7 and saves
                        // Book(7, "", subject id) through GDZManager before the sections page
                        // opens.
                        if (isFirstPage) {
                            classId = gdzBook.getMinClassNum();
                            GDZManager.getInstance().saveBook(act.getApplicationContext(),
                                    new Book(classId, "", selectedSubjGdz.getId()));
                        }
                        Amplitude.getInstance().logEvent("clickUchebnikGdz95");
                        HLog.d(TAG, "Pressed Book:" + gdzBook);
                        act.openSectionsPage(gdzBook, true, comingFrom, true);
                    } else {
                        ClassPage.app.showMessage(act, getString(R.string.enter_to_net));
                    }
                }
            });
        }
        // The adapter starts with an empty list, so the empty view shows until a request in
        // onResume fills it.
        checkForEmptyUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar and the sub-page counter (0 on the first page, 4 otherwise) are set again
        // on every resume, because screens opened on top may change them.
        if (isFirstPage) {
            if(comingFrom == ComingFrom.CLASS_PAGE) {
                ClassPage.app.buildActionBar(act, true, true);
            } else {
                ClassPage.app.buildActionBar(act, true, false);
            }
            act.currGDZSubClassNum = 0;
        } else {
            act.currGDZSubClassNum = 4;
        }
        act.getSupportActionBar().setTitle(selectedSubjGdz.getTitle());

        // Data is reloaded on every resume, so returning from a book page shows fresh attached
        // states.
        if (NetworkUtils.isNetworkAvailable(act) && selectedSubjGdz != null) {
            if (isFirstPage) {
                // First-page mode asks for the user's favorites only; the token is the only query
                // parameter.
                String url = String.format(Locale.US, "%1$s/favorites?token=%2$s",
                        "https://app.schoolbooks.example/api/library", ClassPage.app.getUser_2().getUserToken());
                // log without the query so the user token stays out of the log
                HLog.d(TAG, "GET_FAVORITE_BOOKS url:" + url.substring(0, url.indexOf('?')));
                ClassPage.app.showProgressBar(act, globalProgressBar, true);
                // The handle is kept in req so that onStop can cancel this request through
                // stopReq.
                req = ClassPage.app.getHttpClient().get(act, url, new JsonRespHandler() {

                    @Override
                    public void onFail(int statusCode, String error) {
                        HLog.d(TAG, "GET_FAVORITE_BOOKS fail, statusCode:"
                                + statusCode + " ErrResp:" + error);
                        ClassPage.app.showProgressBar(act, globalProgressBar, false);
                        act.showGeneralErrorTxt();
                    }

                    @Override
                    public void onCancel() {
                        HLog.d(TAG, "GET_FAVORITE_BOOKS is cancelled!");
                        ClassPage.app.showProgressBar(act, globalProgressBar, false);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        HLog.d(TAG, "GET_FAVORITE_BOOKS:" + response.toString());
                        ClassPage.app.showProgressBar(act, globalProgressBar, false);

                        // Only an "errors" object counts as a server error here; it ends with no
                        // message to the user. A parse exception is printed and shows the general
                        // error text, and the adapter keeps its previous data.
                        JSONObject errorsObj = response.optJSONObject("errors");
                        if (errorsObj == null) {
                            JSONArray booksJSon = response.optJSONArray("books");
                            try {
                                ArrayList<Book> favBooks = JsonUtils.parseBooks(booksJSon);
                                //mark that books are attached
                                for (Book book : favBooks) {
                                    book.setAttached(true);
                                }
                                GDZManager.getInstance().setFavBooks(favBooks);
                                adapter.setNewData(favBooks);
                                checkForEmptyUI();
                            } catch (Exception e) {
                                e.printStackTrace();
                                act.showGeneralErrorTxt();
                            }
                        }
                    }
                });
            } else {
                // The library list is filtered by subject id, country and class; the -1 defaults
                // are sent as they are when no value was given.
                String url = String.format(Locale.US,
                        "%1$s?token=%2$s&subject_id=%3$d&country=%4$d&class=%5$d",
                        "https://app.schoolbooks.example/api/library", ClassPage.app.getUser_2().getUserToken(),
                        selectedSubjGdz.getId(), countryId, classId);
                // log without the query so the user token stays out of the log
                HLog.d(TAG, "GET_Books url:" + url.substring(0, url.indexOf('?')));
                ClassPage.app.showProgressBar(act, globalProgressBar, true);
                req = ClassPage.app.getHttpClient().get(act, url, new JsonRespHandler() {
                    @Override
                    public void onFail(int statusCode, String error) {
                        HLog.d(TAG, "GET_Books fail, statusCode:"
                                + statusCode + " ErrResp:" + error);
                        ClassPage.app.showProgressBar(act, globalProgressBar, false);
                        act.showGeneralErrorTxt();
                    }

                    @Override
                    public void onCancel() {
                        HLog.d(TAG, "GET_Books is cancelled!");
                        ClassPage.app.showProgressBar(act, globalProgressBar, false);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        HLog.d(TAG, "GET_Books:" + response.toString());
                        ClassPage.app.showProgressBar(act, globalProgressBar, false);

                        JSONObject errorsObj = response.optJSONObject("errors");
                        // As with the favorites answer, an "errors" object leaves the list
                        // unchanged with no message.
                        if (errorsObj == null) {
                            JSONArray booksJSon = response.optJSONArray("books");
                            try {
                                // existsIds maps book ids to true for books the manager holds. A
                                // book is attached only if its id maps to true. For example, with
                                // {12: true}, books 12 and 15 become attached and not attached.
                                SparseBooleanArray exists = GDZManager.getInstance().existsIds();
                                HLog.d(TAG, "Exists:" + exists);
                                ArrayList<Book> books = JsonUtils.parseBooks(booksJSon);
                                for (Book book : books) {
                                    book.setAttached(exists.get(book.getId(), false));
                                }
                                adapter.setNewData(books);
                                checkForEmptyUI();
                            } catch (Exception e) {
                                e.printStackTrace();
                                act.showGeneralErrorTxt();
                            }
                        }
                    }
                });
            }
        } else {
            ClassPage.app.showMessage(act, getString(R.string.enter_to_net));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping cancels the pending list request so its callbacks do not update views of a
        // fragment that is no longer visible.
        stopReq();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values are written before super, with the same keys that onViewCreated reads back.
        outState.putParcelable("selectedClassGdz", selectedSubjGdz);
        outState.putInt("classId", classId);
        outState.putInt("countryId", countryId);
        outState.putBoolean("isFirstPage", isFirstPage);
        outState.putInt("comingFrom", comingFrom.ordinal());
        super.onSaveInstanceState(outState);
    }

    /**
     * cancel(true) also interrupts a request that is already running. Clearing req makes a second
     * call do nothing.
     */
    private void stopReq() {
        if (req != null) {
            req.cancel(true);
            req = null;
        }
    }

    /**
     * The list and the empty-state view are always shown one at a time, based on the adapter's
     * current count.
     */
    private void checkForEmptyUI() {
        if (adapter.getCount() == 0) {
            showEmptyUI();
        } else {
            showListUI();
        }
    }

    private void showEmptyUI() {
        booksList.setVisibility(View.GONE);
        gdzListEmptyTV.setVisibility(View.VISIBLE);
    }

    private void showListUI() {
        booksList.setVisibility(View.VISIBLE);
        gdzListEmptyTV.setVisibility(View.GONE);
    }

    /**
     * Called from the adapter to toggle a book in the favorites list
     * (add it or remove it, depending on the server answer).
     */
    public void onClick(WeakReference<View> weakView, final Book item, final int position) {

        // The toggle request is not stored in req, so stopReq does not cancel it and its callbacks
        // can still run after onStop.
        if (NetworkUtils.isNetworkAvailable(act)) {
            String url = String.format(Locale.US, "%s/favorites/%d?token=%s",
                    "https://app.schoolbooks.example/api/library", item.getId(),
                    ClassPage.app.getUser_2().getUserToken());
            // log without the query so the user token stays out of the log
            HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES url:" + url.substring(0, url.indexOf('?')));
            ClassPage.app.showProgressBar(act, globalProgressBar, true);
            // The PUT has no body. The server flips the favorite state and reports the result in
            // "attached".
            ClassPage.app.getHttpClient().put(act, url, null, new JsonRespHandler() {
                @Override
                public void onFail(int statusCode, String error) {
                    HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES fail, statusCode:"
                            + statusCode + " ErrResp:" + error);
                    ClassPage.app.showProgressBar(act, globalProgressBar, false);
                    act.showGeneralErrorTxt();
                }

                @Override
                public void onCancel() {
                    HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES is cancelled!");
                    ClassPage.app.showProgressBar(act, globalProgressBar, false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES:" + response.toString());
                    ClassPage.app.showProgressBar(act, globalProgressBar, false);

                    JSONObject errorsObj = response.optJSONObject("errors");
                    // Unlike the list requests, an "errors" object here shows the general error
                    // text.
                    if (errorsObj != null) {
                        act.showGeneralErrorTxt();
                    } else {
                        // A missing "attached" field counts as false, so the book is treated as
                        // removed.
                        boolean attached = response.optBoolean("attached", false);
                        if (attached) {
                            //add to favorite
                            Amplitude.getInstance().logEvent("addUchebnikGdz96");
                            // Adding saves Book(classId, "", subject id), using the fragment's
                            // current classId. On the first page that is the class of the last
                            // opened book, or the argument's value if no book was opened.
                            GDZManager.getInstance().saveBook(act.getApplicationContext(),
                                    new Book(classId, "", selectedSubjGdz.getId()));

                            // The book is appended to the manager's favorites list in place, and
                            // the adapter row at this position is marked selected.
                            GDZManager.getInstance().getFavBooks().add(item);
                            adapter.selectedItem(position);
                            adapter.notifyDataSetChanged();
                        } else {
                            Amplitude.getInstance().logEvent("clickFavouriteBookGdz110");

                            // Removal goes by book id in the manager. The row is unselected only
                            // off the first page. The list is then refreshed and the empty check
                            // runs, because removing a favorite can leave the list empty.
                            GDZManager.getInstance().removeBookById(item.getId());
                            if (!isFirstPage) {
                                adapter.unselectedItem(position);
                            }
                            adapter.notifyDataSetChanged();

                            checkForEmptyUI();
                        }
                    }
                }
            });
        } else {
            // Offline, the toggle is not attempted and only a message is shown.
            ClassPage.app.showMessage(act, act.getString(R.string.enter_to_net));
        }
    }
}
