/*
 * Lets the user pick solution links (ImageItem entries) for one task of a diary item and saves
 * them to the diaries API. onCreate fills the static selGdzLinks map, keyed by exercise id, from
 * the item's current links for taskNum, then opens either a books page or a sections page. Because
 * the map and the haveAChanges flag are public static, code outside this activity can reach them.
 * Back presses pop fragments while currGDZSubClassNum is above zero, and may first offer to save
 * pending changes through pressedDone or to add the book to favorites. pressedDone writes the map
 * back into the item, posts the week's tasks, and returns the updated item as the activity result.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.SparseArrayCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.DairyItem;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.fragments.gdz.GDZBooksPage;
import com.alvotra.classlife.fragments.gdz.GDZMainPageNew;
import com.alvotra.classlife.fragments.gdz.GDZSectionsAndExsPage;
import com.alvotra.classlife.helpers.GDZManager;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class GDZPage extends BaseActivity {

  private static final String TAG = GDZPage.class.getSimpleName();

  public static final int EDIT_GDZLINKS_REQ_CODE = 779;

  //flags
  public static boolean haveAChanges = false;

  /**
   * Fragment opened in onCreate. onBackPressed checks its type to choose between popping fragments
   * and finishing, and the save dialog uses its progress bar.
   */
  private BaseFragment currFrag;

  /**
   * Save request started by pressedDone. It is kept so onDestroy can cancel it once the activity
   * goes away.
   */
  private RequestHandle req;
  /**
   * Kept so that the finishing branch of onBackPressed can dismiss a save dialog that is still
   * showing.
   */
  private AlertDialog changesDialog;

  /**
   * Fallback view handed to pressedDone when currFrag has no progress bar.
   */
  public static View sectionViewBlock;

  /**
   * Static, so one instance outlives each activity, and onCreate clears it before refilling.
   * Keying by exercise id means a second link for the same exercise replaces the first rather than
   * being added.
   */
  public static SparseArrayCompat<ImageItem> selGdzLinks;

  private ComingFrom comingFrom;

  /**
   * In pressedDone, 1 selects task1GdzLinks; any other value, including the default -1, selects
   * task2GdzLinks.
   */
  private int taskNum = -1;
  private int lastSelectedYearWeek = -1;
  private int orderNeedOpenPage = 1;
  private int posDairy = -1;
  private int posDairies = -1;

  private DairyItem item;
  private ImageItem imgItem;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gdz);
    registerBaseActivityReceiver();

    HLog.i(TAG, "onCreate --------->");
    if (appClassLife == null) {
      appClassLife = (ClassmateApplication) getApplication();
    }
    appClassLife.buildActionBar(this, true, false);

    // comingFrom is always read from the intent, even on recreation, with ordinal 0 as the
    // default.
    comingFrom = ComingFrom.values()[getIntent().getIntExtra("comingFrom", 0)];

    // Saved state takes priority over the intent. The fallbacks differ: orderNeedOpenPage falls
    // back to 1 when restored, but to -1 when read from the intent.
    if (savedInstanceState != null) {
      orderNeedOpenPage = savedInstanceState.getInt("orderNeedOpenPage", orderNeedOpenPage);
      lastSelectedYearWeek = savedInstanceState.getInt("lastSelectedYearWeek", lastSelectedYearWeek);
      posDairy = savedInstanceState.getInt("posDairy", posDairy);
      posDairies = savedInstanceState.getInt("posDairies", posDairies);
      taskNum = savedInstanceState.getInt("taskNum", taskNum);
      item = savedInstanceState.getParcelable("item");
      imgItem = savedInstanceState.getParcelable("imgItem");
    } else {
      orderNeedOpenPage = getIntent().getIntExtra("orderNeedOpenPage", -1);
      lastSelectedYearWeek = getIntent().getIntExtra("lastSelectedYearWeek", -1);
      posDairy = getIntent().getIntExtra("posDairy", posDairy);
      posDairies = getIntent().getIntExtra("posDairies", posDairies);
      taskNum = getIntent().getIntExtra("taskNum", -1);
      item = getIntent().getParcelableExtra("diaryItem");
      imgItem = getIntent().getParcelableExtra("imgItem");
    }

    contentResId = R.id.contentGDZPage;

    // Clearing the map and the flag here stops selections left by an earlier instance from leaking
    // into this one.
    if (selGdzLinks == null) {
      selGdzLinks = new SparseArrayCompat<>();
    }
    selGdzLinks.clear();
    haveAChanges = false;

    // item is dereferenced without a check, so the intent or saved state must carry a diary item.
    ArrayList<ImageItem> gdzLinkes = item.getMatchedTaskGdzLinks(taskNum);
    for (ImageItem gdzLink : gdzLinkes) {
      selGdzLinks.put(gdzLink.exercise.getId(), gdzLink);
    }

    // A value of 1 opens the books page for the book saved in GDZManager, and 2 opens a sections
    // page. Any other value adds no fragment.
    if (orderNeedOpenPage == 1) {
      Book b = GDZManager.getInstance().getSavedGDZ(getApplicationContext());
      Subject sub =
          new Subject(b.getSubjectId(), b.getTitle());
      currFrag = GDZBooksPage.newInstance(sub, b.getId(), b.getCountryId(), true, comingFrom);
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.replace(contentResId, currFrag);
      ft.commit();
    } else if (orderNeedOpenPage == 2) {
      HLog.i(TAG, "imgItem : " + imgItem);
      // With no sections recorded on the link, the page opens at book level. Otherwise it opens at
      // the last, deepest section in the list.
      if (imgItem.sections == null) {
        openSectionsPage(imgItem.book, true, comingFrom, false);
      } else {
        openSectionsPage(imgItem.sections.get(imgItem.sections.size() - 1), false, comingFrom, false);
      }
      // After 200 ms, currGDZSubClassNum is reset to 0. Since onBackPressed only pops fragments
      // while that count is above zero, a back press straight after opening closes the activity.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          currGDZSubClassNum = 0;
        }
      }, 200);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt("comingFrom", comingFrom.ordinal());
    outState.putInt("orderNeedOpenPage", orderNeedOpenPage);
    outState.putInt("lastSelectedYearWeek", lastSelectedYearWeek);
    outState.putInt("taskNum", taskNum);
    outState.putInt("posDairy", posDairy);
    outState.putInt("posDairies", posDairies);
    outState.putParcelable("item", item);
    outState.putParcelable("imgItem", imgItem);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    // Cancelling before super.onDestroy means a save still in flight is abandoned with the
    // activity.
    if (req != null) {
      req.cancel(true);
      req = null;
    }
    super.onDestroy();
    unRegisterBaseActivityReceiver();
  }

  @Override
  public void onBackPressed() {
    HLog.i(TAG, "BACK PRESSED GDZ : currFrag : " + currFrag + " currGDZSubClassNum " + ": "
        + currGDZSubClassNum + " GDZPage.haveAChanges : " + GDZPage.haveAChanges);

    // Fragment-level back handling applies only on a main or books page with at least one sub-page
    // counted. Every other case finishes the activity.
    if (currFrag != null && currGDZSubClassNum > 0
        && (currFrag instanceof GDZMainPageNew || currFrag instanceof GDZBooksPage)) {
      GeneralUtils.hideSoftKeyboard(null, this);
      HLog.i(TAG, " GDZPage.haveAChanges : " + GDZPage.haveAChanges);
      // With unsaved changes, the user first chooses between saving (pressedDone, which closes the
      // activity on success) and discarding (a normal step back).
      if (GDZPage.haveAChanges) {
        DialogInterface.OnClickListener okList = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            View view;
            if (currFrag != null && currFrag.globalProgressBar != null) {
              view = currFrag.globalProgressBar;
            } else {
              view = GDZPage.sectionViewBlock;
            }

            pressedDone(view);
          }
        };

        DialogInterface.OnClickListener noList = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            handleBackStack();
          }
        };
        showChangesDialog(okList, noList);
      } else {
        handleBackStack();
      }
    } else {
      // Finishing branch, also reached from pressedDone's success path, which zeroes
      // currGDZSubClassNum beforehand.
      super.onBackPressed();
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      finish();
      if (changesDialog != null) {
        HLog.i(TAG, "DISMISING ALERTDIALOG ----------------->");
        changesDialog.dismiss();
      }
    }
  }

  private void handleBackStack() {
    // Reads the top entry at index count − 1, so it assumes the back stack is not empty. The
    // entry's name is used as the fragment tag.
    FragmentManager.BackStackEntry bse =
        getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
    BaseFragment bf = (BaseFragment) getSupportFragmentManager().findFragmentByTag(bse.getName());
    // A true return from the fragment's onBackPressed means it wants the favorites prompt. The
    // cast assumes only GDZSectionsAndExsPage returns true.
    if (bf != null && bf.onBackPressed()) {
      final GDZSectionsAndExsPage gdzSecExFrag = (GDZSectionsAndExsPage) bf;
      AlertDialog.Builder b = new AlertDialog.Builder(this);
      b.setMessage(R.string.need_add_gdz_book_fav);
      b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          attachBookAndBack(gdzSecExFrag);
        }
      });
      b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Amplitude.getInstance().logEvent("AddVIzbrannoeNazadNET321");
          getSupportFragmentManager().popBackStack();
        }
      });
      b.setCancelable(false);
      b.show();
    } else {
      getSupportFragmentManager().popBackStack();
    }
  }

  /**
   * Builds the save dialog and keeps it in changesDialog. It is not cancelable, so the user must
   * pick yes or no.
   */
  public void showChangesDialog(DialogInterface.OnClickListener okList, DialogInterface.OnClickListener noList) {
    AlertDialog.Builder b = new AlertDialog.Builder(GDZPage.this);
    b.setMessage(R.string.need_save_changes);

    b.setPositiveButton(R.string.yes, okList);
    b.setNegativeButton(R.string.no, noList);

    b.setCancelable(false);
    changesDialog = b.create();
    changesDialog.show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    HLog.i(TAG, "onCreateOptionsMenu ---------->");
    int gId = ViewUtils.generateViewId();
    boolean res = super.onCreateOptionsMenu(menu);
    // The Done item is added hidden, at order 100, in a freshly generated group; this method never
    // makes it visible.
    MenuItem item = menu.add(gId, R.id.ac_done, 100, R.string.ready_profile);
    item.setIcon(R.drawable.ok);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    item.setVisible(false);

    return res;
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

  public void pressedDone(final View mProgressBarBlock) {
    HLog.d(TAG, "selGdzLinks : " + selGdzLinks);
    // The task's list is rebuilt in key order from selGdzLinks. For example, a map with keys 12
    // and 5 yields the link for 5 first, then the link for 12.
    if (taskNum == 1) {
      item.task1GdzLinks.clear();
      int size = selGdzLinks.size();
      for (int i = 0; i < size; i++) {
        item.task1GdzLinks.add(selGdzLinks.get(selGdzLinks.keyAt(i)));
      }
    } else {
      item.task2GdzLinks.clear();
      int size = selGdzLinks.size();
      for (int i = 0; i < size; i++) {
        item.task2GdzLinks.add(selGdzLinks.get(selGdzLinks.keyAt(i)));
      }
    }

    // Serializes the whole week's tasks with this task's new links, using the diary positions and
    // the year-week taken from the intent or saved state.
    String weekJson =
        appClassLife.getNativeTaskJSStrWithChanges(item.getMatchedTaskGdzLinks(taskNum), taskNum, posDairies, posDairy,
            lastSelectedYearWeek, 3);
    RequestParams rp = new RequestParams();
    JSONObject infJS = ClassPage.app.getNatDairiesExtData(lastSelectedYearWeek);

    // Parity fields are sent only when extra week data exists. Missing keys default to 0 and
    // "odd".
    if (infJS != null) {
      rp.put("parityEnabled", infJS.optInt("parityEnabled", 0));
      rp.put("parity", infJS.optString("parity", "odd"));
    }
    rp.put("yearweek", lastSelectedYearWeek);
    rp.put("tasks", weekJson);

    // The user token travels as a query parameter, so the log line cuts the URL at '?'.
    String url = String.format("%s?token=%s", "http://app.api-host.example/api/diaries",
        appClassLife.getUser_2().getUserToken());
    // the token stays out of the log
    HLog.d(TAG, "UPDATE_TASKS_REQ Url:" + url.substring(0, url.indexOf('?')) + " params:" + rp.toString());

    // Every callback hides the progress bar on the view the caller passed in; this method never
    // shows it.
    req = appClassLife.getHttpClient().post(this, url, rp, new JsonRespHandler() {
      @Override
      public void onFail(int statusCode, String error) {
        appClassLife.showProgressBar(GDZPage.this, mProgressBarBlock, false);
        HLog.d(TAG, "UPDATE_TASKS_ FAIL:" + error);
        appClassLife.showMessage(GDZPage.this, error);

        setResult(RESULT_CANCELED);
      }

      @Override
      public void onCancel() {
        setResult(RESULT_CANCELED);
        appClassLife.showProgressBar(GDZPage.this, mProgressBarBlock, false);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        appClassLife.showProgressBar(GDZPage.this, mProgressBarBlock, false);
        HLog.d(TAG, "UPDATE_TASKS_ Resp:" + response);
        // The server can answer 200 and still report failure through an "errors" object. In that
        // case only a message is shown, and the activity stays open with its result unchanged.
        final JSONObject errorsObj = response.optJSONObject("errors");
        if (errorsObj == null) {
          DairiesItem parent = appClassLife.getDiariesByPos(posDairies);
          SimpleDateFormat updateSdf = new SimpleDateFormat("dd MMMM", new Locale("ru"));
          sendToChatService(Events.service.ordinal(), LifeService
              .generateServiceEventDZGDZ("diarySolutionUpdated", item.getMatchedSubJect(taskNum).getTitle(), updateSdf
                  .format(parent.getDairyDate())));
          GDZPage.haveAChanges = false;
          // Zeroing the count makes the onBackPressed call below take the finishing branch,
          // closing the activity with the RESULT_OK data just set.
          currGDZSubClassNum = 0;

          Intent data = new Intent();
          data.putExtra("item", item);
          setResult(RESULT_OK, data);
          onBackPressed();
        } else {
          appClassLife.showMessage(GDZPage.this, getString(R.string.error_onupdating_diary));
        }
      }
    });
  }

  void attachBookAndBack(final GDZSectionsAndExsPage gdzSecExFrag) {
    Amplitude.getInstance().logEvent("AddVIzbrannoeNazadDA320");
    final Book book = gdzSecExFrag.getSelectedBook();
    // Locale.US keeps the book id's digits ASCII whatever the device locale. Like pressedDone, the
    // log line drops the token query.
    String url =
        String.format(Locale.US, "%s/favorites/%d?token=%s", "http://app.api-host.example/api/library", book.getId(),
            ClassPage.app.getUser_2().getUserToken());
    // the token stays out of the log
    HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES url:" + url.substring(0, url.indexOf('?')));
    ClassPage.app.showProgressBar(GDZPage.this, gdzSecExFrag.globalProgressBar, true);
    ClassPage.app.getHttpClient().put(GDZPage.this, url, null, new JsonRespHandler() {
      @Override
      public void onFail(int statusCode, String error) {
        HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES fail, statusCode:" + statusCode + " ErrResp:" + error);
        ClassPage.app.showProgressBar(GDZPage.this, gdzSecExFrag.globalProgressBar, false);
        showGeneralErrorTxt();
        // On a network failure the user still leaves the page, but the book is not added.
        getSupportFragmentManager().popBackStack();
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES:" + response.toString());
        ClassPage.app.showProgressBar(GDZPage.this, gdzSecExFrag.globalProgressBar, false);

        JSONObject errorsObj = response.optJSONObject("errors");

        // A server-reported error shows a message and leaves the page in place. Only a clean
        // response pops the back stack.
        if (errorsObj != null) {
          showGeneralErrorTxt();
        } else {
          boolean attached = response.optBoolean("attached", false);
          if (attached) {
            // The local favorites cache is updated only when the server confirms "attached", so it
            // follows the server's answer.
            GDZManager.getInstance().getFavBooks().add(book);
          }
          getSupportFragmentManager().popBackStack();
        }
      }
    });
  }
}
