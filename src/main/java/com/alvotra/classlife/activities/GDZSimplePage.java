/*
 * Shows one book's sections and exercises in a single GDZSectionsAndExsPage and, on leaving, may
 * offer to add that book to favorites. Back presses first pop any fragments pushed above the
 * initial page. With none left, handleBackStack asks the fragment whether the favorites prompt is
 * wanted. Every way out sets accToHardBack and calls onBackPressed again, which then runs the
 * default back handling and finishes.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.fragments.gdz.GDZSectionsAndExsPage;
import com.alvotra.classlife.helpers.GDZManager;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class GDZSimplePage extends BaseActivity {

    /**
     * Root page, added in onCreate under its fragment name as tag. handleBackStack and
     * attachBookAndBack work on it directly.
     */
    GDZSectionsAndExsPage gdzSectionExs;
    private ComingFrom comingFrom;
    private Book mBook;
    /**
     * Once true, onBackPressed skips all prompts and closes the activity. It is set only just
     * before the re-entrant onBackPressed calls.
     */
    boolean accToHardBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_gdz);
      registerBaseActivityReceiver();

      if (appClassLife == null) {
        appClassLife = (ClassmateApplication) getApplication();
      }
      appClassLife.buildActionBar(this, true, false);

      // Unlike the intent path, a restored instance takes comingFrom from the saved bundle, with
      // ordinal 0 as the fallback.
      if (savedInstanceState != null) {
        mBook = savedInstanceState.getParcelable("mBook");
        comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", 0)];
      } else {
        comingFrom = ComingFrom.values()[getIntent().getIntExtra("comingFrom", 0)];
        mBook = getIntent().getParcelableExtra("mBook");
      }

      contentResId = R.id.contentGDZPage;

      gdzSectionExs = GDZSectionsAndExsPage.newInstance(mBook, true, comingFrom);
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.replace(contentResId, gdzSectionExs,
          GDZSectionsAndExsPage.getFragName());
      ft.commit();

      // After 200 ms, currGDZSubClassNum is reset to 0, the same delayed reset the full GDZ page
      // performs.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          currGDZSubClassNum = 0;
        }
      }, 200);
    }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt("comingFrom", comingFrom.ordinal());
    outState.putParcelable("mBook", mBook);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onBackPressed() {
    HLog.i("SIMPLE--->", "currGDZSubClassNum : " + currGDZSubClassNum + "backStackCount : " + getSupportFragmentManager().getBackStackEntryCount());
    if (accToHardBack) {
      super.onBackPressed();
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      finish();
    } else {
      // Fragments pushed above the root are popped one per back press. The favorites check runs
      // only at the root.
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        GeneralUtils.hideSoftKeyboard(null, this);
        getSupportFragmentManager().popBackStack();
      } else {
        handleBackStack();
      }
    }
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

  private void handleBackStack() {
    // A true return from the fragment asks for the favorites prompt. Otherwise the activity closes
    // at once.
    if (gdzSectionExs != null && gdzSectionExs.onBackPressed()) {
      AlertDialog.Builder b = new AlertDialog.Builder(this);
      b.setMessage(R.string.need_add_gdz_book_fav);
      b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          attachBookAndBack();
        }
      });
      b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Amplitude.getInstance().logEvent("AddVIzbrannoeNazadNET321");
          accToHardBack = true;
          onBackPressed();
        }
      });
      b.setCancelable(false);
      b.show();
    } else {
      accToHardBack = true;
      onBackPressed();
    }
  }

  void attachBookAndBack() {
    // When offline, only a message appears. The prompt is already gone, so the user stays on the
    // page until the next back press.
    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
      Amplitude.getInstance().logEvent("AddVIzbrannoeNazadDA320");
      final Book book = gdzSectionExs.getSelectedBook();
      // Locale.US keeps the book id's digits ASCII, and the log line drops the token query.
      String url =
              String.format(Locale.US, "%s/favorites/%d?token=%s", "http://app.api-host.example/api/library",
                      book.getId(), ClassPage.app.getUser_2().getUserToken());
      // the token stays out of the log
      HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES url:" + url.substring(0, url.indexOf('?')));
      ClassPage.app.showProgressBar(GDZSimplePage.this, gdzSectionExs.globalProgressBar, true);
      ClassPage.app.getHttpClient().put(GDZSimplePage.this, url, null, new JsonRespHandler() {
        @Override
        public void onFail(int statusCode, String error) {
          HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES fail, statusCode:" + statusCode + " ErrResp:" + error);
          ClassPage.app.showProgressBar(GDZSimplePage.this, gdzSectionExs.globalProgressBar, false);
          showGeneralErrorTxt();

          accToHardBack = true;
          onBackPressed();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES:" + response.toString());
          ClassPage.app.showProgressBar(GDZSimplePage.this, gdzSectionExs.globalProgressBar, false);

          JSONObject errorsObj = response.optJSONObject("errors");

          // Unlike the full GDZ page, a server-reported error does not keep the user here. The
          // message shows, then the activity closes below.
          if (errorsObj != null) {
            showGeneralErrorTxt();
          } else {
            boolean attached = response.optBoolean("attached", false);
            if (attached) {
              GDZManager.getInstance().getFavBooks().add(book);
            }
          }

          // Success and failure both end here, so the favorites prompt never leaves the activity
          // open after a request completes.
          accToHardBack = true;
          onBackPressed();
        }
      });
    } else {
      appClassLife.showMessage(this, getString(R.string.offline_mode));
    }
  }
}
