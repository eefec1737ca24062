/*
 * Shows who may edit either the class board or the diary, chosen by the "toBoard" intent extra, as
 * a list of classmates in a MastersAdapter. onCreate reads the extra, builds the masters list with
 * reInitMasters and only then creates the adapter, because reInitMasters also sets the mode the
 * adapter receives. When a service event arrives, receiveServiceEvent rebuilds the list the same
 * way and passes the new list to the existing adapter.
 */
package com.alvotra.classlife.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.helpers.MastersAdapter;
import com.alvotra.classlife.util.HLog;

import java.util.ArrayList;

public class AccessMaskPage extends BaseActivity {
	public enum Mode {
		READ_ONLY, READ_WRITE
	}

	private ClassmateApplication app;
	private ArrayList<Master> masters;
	private boolean toBoard;
	/**
	 * Starts as READ_ONLY and is only ever raised to READ_WRITE, in reInitMasters, when the
	 * current user is the owner.
	 */
	private Mode mode = Mode.READ_ONLY;
	private MastersAdapter mastersAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accessmark_page);
		registerBaseActivityReceiver();
		app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);
		toBoard = getIntent().getBooleanExtra("toBoard", false);
		
		// Must run before the adapter is built, since it fills masters and may change mode, and
		// both are passed to the constructor.
		reInitMasters();
		mastersAdapter = new MastersAdapter(this, masters, toBoard, app, mode);

		ListView mastersList = (ListView) findViewById(R.id.mastersListView);
		mastersList.setAdapter(mastersAdapter);
		mastersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HLog.d("Acc", "pressed pos:" + position);
			}
		});

		TextView header = (TextView) findViewById(R.id.whoCanEditTitle);
		if (!toBoard)
			header.setText(getString(R.string.who_can_edit_dairy));
	}

	/**
	 * Replaces masters with a new list: the classmate whose id matches the class master id
	 * (ignoring case) goes to index 0. In READ_WRITE mode every other classmate is added.
	 * Otherwise a classmate is added only if checkAccessToFlag(toBoard) is true. Null entries and
	 * entries with a null display name are skipped.
	 */
	private void reInitMasters() {
		ArrayList<Master> temp = app.getClassmates(true);
		masters = new ArrayList<Master>();
		if (app.getUser_2().isOwner())
			mode = Mode.READ_WRITE;
		if (temp != null)
			for (int i = 0; i < temp.size(); i++)
				if (temp.get(i) != null && temp.get(i).getDisplayName() != null) {
					// The try sits inside the loop, so an entry that throws, for example on a null
					// id, is skipped without stopping the rest of the list.
					try {
						if (temp.get(i).getId().equalsIgnoreCase(app.getCurrClass().getMasterId()))
							masters.add(0, temp.get(i));
						else
							if (mode == Mode.READ_WRITE)
								masters.add(temp.get(i));
							else
								if (temp.get(i).checkAccessToFlag(toBoard))
									masters.add(temp.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

		HLog.i("AccessMaskPage", "Masters: " + masters);
		// The footer is always appended last, after any sorting above, and its text depends on
		// whether the board or the diary is being shown.
		Master stubFooter = new Master(true);
		if (toBoard)
			stubFooter.name = getString(R.string.elder_can_changed_board);
		else
			stubFooter.name = getString(R.string.elder_can_changed_dairy);
		masters.add(stubFooter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		this.finish();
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
	public void receiveServiceEvent(LifeServiceEntity lsf) {
		HLog.d("AccessPage", "updating...: " + masters);
		// reInitMasters assigns a new list object, so the adapter has to be given that new
		// reference to see the change.
		reInitMasters();
		mastersAdapter.updateItems(masters);
	}

}
