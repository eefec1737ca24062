/*
 * Shows the user's base subjects and lets them add or edit one in EditLessonPage. The list first
 * shows the subjects cached in the application, then updateSubjsData replaces them with the server
 * copy and saves it back to the cache. Both the private adapter and the network handler read the
 * shared subjects field. The handler reassigns that field and then tells the adapter to redraw.
 * Results from EditLessonPage return through onActivityResult, and updateUIData then updates,
 * removes or reloads subjects and saves the list again.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.helpers.GDZManager;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseLessonsPage extends BaseActivity {
	private static final String TAG = BaseLessonsPage.class.getName();
	/**
	 * onActivityResult matches this request code, which both the add and the edit paths use.
	 */
	public static final int EDIT_LESSON_REQ_CODE = 8919;
	private ClassmateApplication app;
	private ArrayList<Subject> subjects;
	private ListView subjsList;
	private SubjectsAdapder adapter;
	private RequestHandle reqHandle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_base_lessons);
		app = (ClassmateApplication) getApplication();
		registerBaseActivityReceiver();

		/* setup new ActionBar */
		View customActionBarView = LayoutInflater.from(this).inflate(R.layout.class_chat_header, null, false);
		// The action bar is a custom view. Its back block goes through onBackPressed, so the
		// closing slide animation is applied.
		customActionBarView.findViewById(R.id.backBUttonBlock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The chat-images button is reused as the add button and is also the anchor for the help
		// popup below.
		final ImageView addBtn = (ImageView) customActionBarView.findViewById(R.id.chatImagesButton);
		addBtn.setImageResource(R.drawable.plus);
		// Opening EditLessonPage with no extras is the add path. The edit path further down passes
		// "subject" and "isEditingMode".
		customActionBarView.findViewById(R.id.doneBlockButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Amplitude.getInstance().logEvent("redDnevnikBazaPredAdd224");
				HLog.d(TAG, "Open adding UI");
				Intent i = new Intent(BaseLessonsPage.this, EditLessonPage.class);
				startActivityForResult(i, EDIT_LESSON_REQ_CODE);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		TextView actTitle = (TextView) customActionBarView.findViewById(R.id.userNameActionBar);
		actTitle.setText(getString(R.string.base_lessons));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The width is forced to the full screen width in pixels, on top of the MATCH_PARENT
		// params.
		viewPars.width = metrics.widthPixels;
		customActionBarView.setLayoutParams(viewPars);
		setupCustomAcBar(this, customActionBarView);

		// An empty list replaces a null cache, so getCount and the list click handler never see a
		// null list before the server answers.
		subjects = app.getSubjects();
		if (subjects == null)
			subjects = new ArrayList<Subject>();
		// The request is asynchronous. Its success handler calls adapter.notifyDataSetChanged, and
		// the adapter is assigned on the next line.
		updateSubjsData(false);
		adapter = new SubjectsAdapder(this);
		subjsList = (ListView) findViewById(R.id.baseLessonsList);
		subjsList.setAdapter(adapter);
		subjsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Amplitude.getInstance().logEvent("redDnevnikBazaPredClickOnSubject225");
				HLog.d(TAG, "OnClick item:" + subjects.get(position));
				Intent i = new Intent(BaseLessonsPage.this, EditLessonPage.class);
				// The tapped subject goes to the editor as a Parcelable, together with the editing
				// flag.
				i.putExtra("subject", (Parcelable) subjects.get(position));
				i.putExtra("isEditingMode", true);
				startActivityForResult(i, EDIT_LESSON_REQ_CODE);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		// The help popup is shown only when checkAddLessonWizard returns false. The dismiss
		// listener clears newPopup.
		if (!GDZManager.getInstance().checkAddLessonWizard(this, app.getUser_2().getId())) {
			newPopup = new ChromeHelpPopup(this, true);
			newPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					newPopup = null;
				}
			});
			newPopup.setText(getString(R.string.add_lesson_to_base));
			// Showing the popup is posted 200 ms later, rather than done inside onCreate, when the
			// anchor button is not yet attached to a window.
			addBtn.postDelayed(new Runnable() {
				@Override
				public void run() {
					newPopup.show(addBtn);
				}
			}, 200);
		}
	}

	/**
	 * The accessToAlert flag only decides whether an offline message is shown when there is no
	 * network. This page passes false, so it stays silent offline.
	 */
	private void updateSubjsData(final boolean accessToAlert) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			// The user token travels as a query parameter, which is why the log line below cuts
			// the URL at '?'.
			String url = String.format("%s?token=%s", "http://app.example/api/subjects", app.getUser_2().getUserToken());
			// log the address without the user token
			HLog.d(TAG, "GET_Subjects url:" + url.substring(0, url.indexOf('?')));
			reqHandle = app.getHttpClient().get(this, url, new JsonRespHandler() {
				@Override
				public void onFail(int statusCode, String errorRsponse) {
					HLog.d(TAG, "GET_Subjects fail, statusCode:" + statusCode + " ErrResp:" + errorRsponse);
				}

				@Override
				public void onCancel() {
					HLog.d(TAG, "GET_Subjects is cancelled!");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					HLog.d(TAG, "GET_Subjects:" + response.toString());
					// A present "errors" object means failure and shows the general error text.
					// Otherwise the "data" array becomes the new list, which is cached through
					// saveSubjects before the redraw.
					JSONObject errorsObj = response.optJSONObject("errors");
					if (errorsObj == null) {
						JSONArray data = response.optJSONArray("data");
						try {
							synchronized (subjects) {
								subjects = JsonUtils.parseSubjects(data);
							}
							app.saveSubjects(subjects);
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						showGeneralErrorTxt();
					}
				}
			});
		} else if (accessToAlert) {
			app.showMessage(this, getString(R.string.offline_mode));
		}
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
	protected void onStop() {
		super.onStop();
		// Cancels a request still in flight so its handler does not update a stopped page.
		// Clearing the handle makes a later stop do nothing.
		if (reqHandle != null) {
			reqHandle.cancel(true);
			reqHandle = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results for the editor's request code are applied. A cancelled editor
		// leaves the list unchanged.
		if (resultCode == RESULT_OK && requestCode == EDIT_LESSON_REQ_CODE) {
			Subject subject = data.getParcelableExtra("subject");
			boolean subDeleted = data.getBooleanExtra("subDeleted", false);
			adapter.updateUIData(subject, subDeleted);
		}
	}

	private class SubjectsAdapder extends BaseAdapter {
		private LayoutInflater inflatter;

		public SubjectsAdapder(Context context) {
			inflatter = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return subjects.size();
		}

		@Override
		public Subject getItem(int position) {
			return subjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id. Subjects have their own ids, but these are
			// not used here.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Subject item = getItem(position);
			View v = convertView;
			// A view is inflated, and gets its ViewHolder tag, only when no recycled row is
			// offered. Recycled rows reuse the holder.
			if (v == null) {
				v = inflatter.inflate(android.R.layout.simple_list_item_1, null, false);
				v.setTag(new ViewHolder((TextView) v.findViewById(android.R.id.text1)));
			}
			ViewHolder vh = (ViewHolder) v.getTag();
			// The text is cleared first, so a recycled row never keeps a previous title.
			vh.reset();
			vh.title.setText(item.getTitle());
			return v;
		}

		/**
		 * A subject with id -1 takes the else branch and reloads the whole list from the
		 * application cache. Any other id updates or removes the first subject with the same id,
		 * then saves and redraws. An id with no match changes nothing. Example: ids [3, 7], a
		 * result with id 7 and subDeleted true gives [3].
		 */
		public void updateUIData(Subject subject, boolean subDeleted) {
			if (subject.getId() != -1) {
				int size = subjects.size();
				for (int i = 0; i < size; i++)
					if (subjects.get(i).getId() == subject.getId()) {
						if (subDeleted)
							subjects.remove(i);
						else
							subjects.get(i).update(subject);
						app.saveSubjects(subjects);
						adapter.notifyDataSetChanged();
						// The loop bound is the size read before the loop, and removing an item
						// shifts later indices. Stopping at the first match keeps the loop from
						// reading past the end.
						break;
					}
			} else {
				subjects = app.getSubjects();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Holds the row's single title view, so getView does not search for it on each bind.
	 */
	private class ViewHolder {
		public TextView title;

		public ViewHolder(TextView title) {
			this.title = title;
		}

		public void reset() {
			this.title.setText("");
		}
	}
}
