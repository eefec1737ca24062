/*
 * Hosts the rating pages in a ViewPager, with prev/next buttons and a title that follows the
 * selected page. Four pages are fixed; a fifth, OneGamerFragment, exists only when not opened from
 * the class page and the static lastGameOrder is 1. The menu item toggles lastGameOrder between 1
 * and 2, then has the adapter add or drop the fifth page and refresh. Page selection logs an
 * analytics event chosen from the page, fromClassPage and lastGameOrder. Both flags are written to
 * and read back from the saved-state bundle.
 */
package com.alvotra.classlife.fragments.reytings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.fragments.BaseFragment;

import java.util.ArrayList;

public class ReytingFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so all instances share it and it outlives a fragment's recreation; the code here
	 * only ever sets 1 or 2.
	 */
	public static int lastGameOrder = 1;
	
	public boolean fromClassPage = false;

	public ViewPager reytingFragPager;
	private CustomPagerAdapter adapter;

	public View prevReytingBtn;
	public View nextReytingBtn;
	public FontableTextView topBarTitleTV;

	public static ReytingFragment newInstance(boolean fromClassPage) {
		ReytingFragment frag = new ReytingFragment();
		Bundle args = new Bundle();
		args.putBoolean("fromClassPage", fromClassPage);
		frag.setArguments(args);
		return frag;
	}

	public static String getFragName() {
		return "ReytingFragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments is assumed non-null, which holds only when the fragment is built through
		// newInstance.
		this.fromClassPage = getArguments().getBoolean("fromClassPage", false);
		
		// A saved value takes precedence over the original argument.
		if (savedInstanceState != null && savedInstanceState.containsKey("fromClassPage")) {
			this.fromClassPage = savedInstanceState.getBoolean("fromClassPage");
		}

		BaseActivity mAct = (BaseActivity) getActivity();

		// Fills the activity's application reference if it has not been set yet.
		if (mAct.appClassLife == null) 
			mAct.appClassLife = (ClassmateApplication) mAct.getApplication();

		// Only the class-page entry rebuilds the action bar; any exception is printed and ignored
		// so the page still opens.
		if (this.fromClassPage) {
			try {
				mAct.appClassLife.buildActionBar(mAct, true, true);
				mAct.getSupportActionBar().setSubtitle(null);
				mAct.getSupportActionBar().setTitle(R.string.battle_title);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gamers_reyting_list_page_new, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (savedInstanceState != null) {
			this.fromClassPage = savedInstanceState.getBoolean("fromClassPage", this.fromClassPage);
			// Restores into the static field, so every instance sees the restored game order.
			this.lastGameOrder = savedInstanceState.getInt("gameOrder", this.lastGameOrder);
		}
		
		this.prevReytingBtn = (View) getView().findViewById(R.id.prevReytingBtn);
		// Both buttons route to onClick below, which tells them apart by view id.
		this.prevReytingBtn.setOnClickListener(this);
		
		this.nextReytingBtn = (View) getView().findViewById(R.id.nextReytingBtn);
		this.nextReytingBtn.setOnClickListener(this);

		this.topBarTitleTV = (FontableTextView) getView().findViewById(R.id.reytingPageTitle);

		this.reytingFragPager = (ViewPager) getView().findViewById(R.id.reytingFragPager);
		// Uses the child fragment manager because the pages are nested inside this fragment.
		this.adapter = new CustomPagerAdapter(getChildFragmentManager(), this, this.fromClassPage);
		this.reytingFragPager.setAdapter(this.adapter);
		this.reytingFragPager.setOnPageChangeListener(this);
		this.reytingFragPager.setCurrentItem(0);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("fromClassPage", this.fromClassPage);
		outState.putInt("gameOrder", this.lastGameOrder);
		super.onSaveInstanceState(outState);
	}

	/****************************************************
	 * OnPageChangeListener Events Starts
	 */

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		
		// Positions follow the adapter's insertion order: 0 TopClasses, 1 TopGamers, 2
		// LeadersClass, 3 TwoGamers, 4 OneGamer.
		switch (position) {
		case 0:
			// TOP CLASSES:
			topBarTitleTV.setText(getString(R.string.top_classes));
			break;

		case 1:
			// TOP GAMERS:
			if (!this.fromClassPage) {
				if (this.lastGameOrder == 1) { // HM
					Amplitude.getInstance().logEvent("topIgrokovViselica76");
				} else { // XO
					Amplitude.getInstance().logEvent("topIgrokovKrestiki86");
				}
			} else {
				Amplitude.getInstance().logEvent("topIgrokovBitva122");
			}
			
			topBarTitleTV.setText(getString(R.string.top_gamers));
			break;
			
		case 2:
			// LEADERS OF THE CLASSES:
			if (!this.fromClassPage) {
				if (this.lastGameOrder == 1) { // HM
					Amplitude.getInstance().logEvent("leaderClassViselica77");
				} else { // XO
					Amplitude.getInstance().logEvent("leaderClassovKrestiki87");
				}
			} else {
				Amplitude.getInstance().logEvent("leaderClassBitva123");
			}
			
			topBarTitleTV.setText(getString(R.string.leaders_of_class));
			break;

		case 3:
			// TWO GAMERS:
			if (!this.fromClassPage) {
				if (this.lastGameOrder == 1) { // HM
					Amplitude.getInstance().logEvent("ratingDvaIgrokaViselica78");
				} else { // XO
					Amplitude.getInstance().logEvent("ratingDvaIgrokaKrestiki88");
				}
			}
			topBarTitleTV.setText(getString(R.string.two_gamers2_text));
			break;
			
		case 4:
			// ONE GAMERs:
			if (!this.fromClassPage) {
				if (this.lastGameOrder == 1) { // HM
					Amplitude.getInstance().logEvent("ratingOdinIgrokViselica79");
				}
			}
			topBarTitleTV.setText(getString(R.string.one_gamer_text));
			break;

		default:
			topBarTitleTV.setText("Undefined");
			break;
		}

		// Hides the button at either end, e.g. with four pages at index 3, 3+1 < 4 is false, so
		// next is hidden.
		if (this.reytingFragPager.getCurrentItem() - 1 >= 0) {
			this.prevReytingBtn.setVisibility(View.VISIBLE);
		} else {
			this.prevReytingBtn.setVisibility(View.INVISIBLE);
		}

		if (this.reytingFragPager.getCurrentItem() + 1 < this.adapter.getCount()) {
			this.nextReytingBtn.setVisibility(View.VISIBLE);
		} else {
			this.nextReytingBtn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * OnPageChangeListener Events Stops
	 ****************************************************/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevReytingBtn:
			this.reytingFragPager.setCurrentItem(this.reytingFragPager.getCurrentItem() - 1);
			break;

		case R.id.nextReytingBtn:
			this.reytingFragPager.setCurrentItem(this.reytingFragPager.getCurrentItem() + 1);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.findItem(R.id.ac_hangmang).setVisible(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.ac_hangmang) {
			
			Amplitude.getInstance().logEvent("changeGameBitva121"); 
			
			// Flips between the two orders and shows the icon for the newly selected one.
			if (lastGameOrder == 1) { // HM -> XO
				lastGameOrder = 2; 
				item.setIcon(R.drawable.ic_action_xo_icon);
			} else { // XO -> HM
				lastGameOrder = 1; 
				item.setIcon(R.drawable.ic_action_hangmang_ac_icon);
			}
			
			// Only the first TopClassesFragment found gets timerChanged.
			for (int i = 0; i < this.adapter.getCount(); i++) {
				if (this.adapter.getItem(i) instanceof TopClassesFragment) {
					((BaseFragment) this.adapter.getItem(i)).timerChanged();
					break;
				}
			}
			
			// Adds or removes the fifth page; getItemPosition returns POSITION_NONE, so the
			// refresh re-creates every page.
			adapter.reAddLastFrags(this, this.fromClassPage);
			adapter.notifyDataSetChanged();
			// Only next needs updating, because the page count changes only at the end.
			this.nextReytingBtn.setVisibility(this.reytingFragPager.getCurrentItem() + 1 < this.adapter.getCount() ? View.VISIBLE : View.INVISIBLE);
		}
		
		return super.onOptionsItemSelected(item);
	}

	private static class CustomPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Insertion order defines page positions, which onPageSelected relies on.
		 */
		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		public CustomPagerAdapter(FragmentManager fm, ReytingFragment fragmet, boolean calledClassPage) {
			super(fm);
			this.fragments.add(TopClassesFragment.newInstance(fragmet));
			this.fragments.add(TopGamersFragment.newInstance(fragmet));
			this.fragments.add(LeadersClassFragment.newInstance(fragmet));
			this.fragments.add(TwoGamersFragment.newInstance(fragmet, calledClassPage));
			reAddLastFrags(fragmet, calledClassPage);
		}
		
		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		/**
		 * Never adds the fifth page for the class-page entry. Order 1 appends OneGamerFragment
		 * only while fewer than five pages exist, so repeated calls add no duplicate; order 2
		 * removes index 4 if present, e.g. five pages become four.
		 */
		public void reAddLastFrags(ReytingFragment fragmet, boolean calledClassPage) {
			if (!calledClassPage) {
				if (lastGameOrder == 1) { // HM
					if (this.fragments.size() < 5) {
						this.fragments.add(OneGamerFragment.newInstance(fragmet));
					}
				} else { // XO
					if (this.fragments.size() > 4) {
						this.fragments.remove(4);
					}
				}
			}
		}
	}

}
