/*
 * Hosts a BookmarksFragment in mainBookmarkContent. It configures the fragment with a user, an
 * origin, a following flag, an access mask and a title. These values come from the launching
 * intent, or from the saved state when there is no intent. onSaveInstanceState writes them back
 * under the same keys that onCreate reads.
 */
package com.alvotra.classlife.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.fragments.BookmarksFragment;

public class BookmarkPage extends BaseActivity {
    private Master user = null;

    private boolean isFollowing = false;
    private ComingFrom comingFrom;
    /**
     * -1 is the value used when the extra or saved key is absent.
     */
    private int accessMask = -1;

    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarkpage);
        registerBaseActivityReceiver();
        // The intent takes precedence: saved state is read only when getIntent() returns null.
        if (getIntent() != null) {
            user = getIntent().getParcelableExtra("user");
            isFollowing = getIntent().getBooleanExtra("isFollowing", false);
            // The origin is carried as an enum ordinal and mapped back through values(). A missing
            // value means BOOKMARKS_PAGE, and an ordinal outside the enum would throw an index
            // exception.
            comingFrom = ComingFrom.values()[getIntent().getIntExtra("comingFrom", ComingFrom.BOOKMARKS_PAGE.ordinal())];
            accessMask = getIntent().getIntExtra("accessMask", -1);
            title = getIntent().getStringExtra("title");
        } else if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable("user");
            isFollowing = savedInstanceState.getBoolean("isFollowing", false);
            comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", ComingFrom.BOOKMARKS_PAGE.ordinal())];
            accessMask = savedInstanceState.getInt("accessMask", -1);
            title = savedInstanceState.getString("title");
        }

        // A new fragment replaces the container on every onCreate. The four animations are for
        // enter, exit, pop-enter and pop-exit, in that order.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        BookmarksFragment frag = BookmarksFragment.newInstance(user, comingFrom, isFollowing, accessMask, title);
        ft.replace(R.id.mainBookmarkContent, frag, BookmarksFragment.getFragName()).commit();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The values are stored before super.onSaveInstanceState, under the keys the saved-state
        // branch of onCreate reads.
        outState.putParcelable("user", user);
        outState.putBoolean("isFollowing", isFollowing);
        outState.putInt("accessMask", accessMask);
        outState.putString("title", title);
        super.onSaveInstanceState(outState);
    }

}
