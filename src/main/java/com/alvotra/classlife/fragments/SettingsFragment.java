/*
 * Shows the settings screen as one ListView of header and item rows grouped into sections: help,
 * an elder section only when the current user owns the class, push-notification toggles and
 * general actions. Rows are built once in onViewCreated; onResume and incoming service events add
 * or remove the elder rows as the current user's role changes. Toggling a notification row sends
 * the new value to the server and saves it through Settings only after a successful reply; on
 * failure or when offline, the row's checked flag is flipped back and the list is redrawn. Clicks
 * on general rows are mapped by list position to profile, leave-class and logout actions.
 */
package com.alvotra.classlife.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.EditClassProfilePage;
import com.alvotra.classlife.activities.HelpPage;
import com.alvotra.classlife.activities.ProfilePage;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.Settings;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {

	
	/**
	 * Stores both flags in the arguments bundle under "fromWelcome" and "fromSettings", which
	 * onCreate reads back with false as the default.
	 */
	public static SettingsFragment newInstance(boolean fromWelcomeFlag, final boolean fromSettings) {
		SettingsFragment frag = new SettingsFragment();     
        
		Bundle b = new Bundle();
		b.putBoolean("fromWelcome", fromWelcomeFlag);
		b.putBoolean("fromSettings", fromSettings);
		frag.setArguments(b);
		return frag;
	}

	private static final String TAG = SettingsFragment.class.getName();
    public BaseActivity mActivity;
    /**
     * Set once the offline message has been shown so repeated offline toggles don't show it again;
     * cleared when an update starts with the network available.
     */
    private boolean didShowModeAlert;
	private ClassmateApplication app;
	private SettingsAdapter adapter;
	private boolean fromWelcome;
	private boolean isParentSettingAct;
	/**
	 * Server field names indexed by a row's notifPos; the same name is the key passed to Settings
	 * when saving.
	 */
	private String notifNames[];
	/**
	 * Whether the elder rows are currently in the adapter's list; it guards addedElderSection and
	 * removeElderSection so repeated calls don't insert or remove rows twice.
	 */
	private boolean haveAElderSection = false;

	/**
	 * Reacts only to change-of-master events. If the new master is the current user, marks the
	 * class and user as owned with access mask 7, saves them, then inserts the elder rows;
	 * otherwise marks the matching classmate as elder with mask 7 and saves the classmates.
	 */
	@Override
	public void incomingServiceEvent(LifeServiceEntity lsf) {
		HLog.i(TAG, "incomingServiceEvent, getUserIdData:"+lsf.getUserIdData()+" app.getUser().getId():"+app.getUser_2().getId()+" haveAElderSection:"+haveAElderSection);
		if(lsf.isChangeMaster()) {
			if(lsf.getUserIdData().equals(app.getUser_2().getId())) { //Me
				//Change settings page for me and save the change to disk
				if(!haveAElderSection) {
					// Re-setting the current class after changing its master id hands the updated
					// object back to the application object.
					app.getCurrClass().setMasterId(app.getUser_2().getId());
					app.setCurrClass(app.getCurrClass());
					app.getUser_2().setOwnerOfClass(true);
					app.getUser_2().setOwnerOfClassFlag(true);
					app.getUser_2().setAccessMask(7);
					app.savingCurrentUser();
					adapter.addedElderSection(addElderSection());
				}
			}else {
				// An unknown classmate id returns null and the event is ignored.
				Master m = app.getClassMateById(lsf.getUserIdData());
				if(m != null) {
					m.isElder = true;
					m.setAccessMask(7);
					app.saveCurrentClassmates();
				}
			}
		}
		
	}
	
	public enum SettingSections {HELP, ELDER, ELDER_HELPERS, NOTIFICATION, GENERAL};
	/**
	 * One list row; type 0 is a header, type 1 is an item, and getItemViewType returns this type
	 * directly, so no other values may be used.
	 */
	private class SettingsItem {
		String name;
		int type;
		boolean checked;
		int notifPos;
		SettingSections section;
		
		/**
		 * 
		 * @param name
		 * @param type, 0 header, 1 item
		 * @param section
		 * @param checked, checked (only relevant in the notification section)
		 * @param notifPos, notifPos (only relevant in the notification section)
		 */
		public SettingsItem(String name, int type, SettingSections section, boolean checked, int notifPos) {
			this.name = name;
			this.type = type;
			this.section = section;
			this.checked = checked;
			this.notifPos = notifPos;
		}
		
		/**
		 * 
		 * @param name
		 * @param type
		 * @param section
		 */
		public SettingsItem(String name, int type, SettingSections section) {
			this.name = name;
			this.type = type;
			this.section = section;
		}
		
		@Override
		public String toString() {
			return "SettingsItem [name=" + name + ", type=" + type
					+ ", checked=" + checked + ", notifPos=" + notifPos
					+ ", section=" + section + "]";
		}
		
		
	}
	
	/**
	 * Adapts the row list to the ListView; it changes the fragment's haveAElderSection flag itself
	 * when elder rows are inserted or removed.
	 */
	private class SettingsAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private ArrayList<SettingsItem> listItems;
		
		public SettingsAdapter(Context context, ArrayList<SettingsItem> newItems) {
			this.inflater = LayoutInflater.from(context);
			this.listItems = newItems;
		}
		
		public void addedElderSection(ArrayList<SettingsItem> newItems) {
			if(!haveAElderSection) {
				haveAElderSection = true;
				// Index 2 places the elder rows after the first two rows of the list.
				listItems.addAll(2, newItems);
				this.notifyDataSetChanged();
			}
		}
		
		/**
		 * Removes exactly two rows starting at index 2, so it expects the elder section there to
		 * be one header followed by one item.
		 */
		public void removeElderSection() {
			if(haveAElderSection) {
				haveAElderSection = false;
				listItems.remove(2); //Remove the header Elder section
				listItems.remove(2); //Remove the in Elder seciton item
				this.notifyDataSetChanged();
			}
		}

		/**
		 * Because getItemViewType returns the row type, a recycled convertView always has the
		 * layout for that type, so inflation is needed only when none is given.
		 */
		@SuppressLint({ "NewApi", "InflateParams" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SettingsItem listItem = getItem(position);
			View view = convertView;
			if(view == null) {
				switch (listItem.type) {
				case 0:
					view = inflater.inflate(R.layout.settings_listview_item_header, null, false); 
					// Header rows drop their own click handling.
					view.setOnClickListener(null);
					view.setClickable(false);
					break;
					
				case 1:
					view = inflater.inflate(R.layout.settings_listview_item, null, false);
					break;

				default:
					break;
				}
			}
			
			TextView name = (TextView)view.findViewById(R.id.settings_name);
			name.setText(listItem.name);
						
			//Push notifications set listener for checkbox
			if(listItem.type == 1) {
				if(listItem.section == SettingSections.NOTIFICATION) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Switch swButton = (Switch)view.findViewById(R.id.push_settings_button);
						swButton.setVisibility(View.VISIBLE);
						swButton.setChecked(listItem.checked);
						swButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(NetworkUtils.isNetworkAvailable(mActivity)) {
									listItem.checked = ((Switch)v).isChecked();
									updateNotificationSettings(listItem.notifPos, listItem.checked, position);
								}else {
									// listItem.checked was not changed on this path, so redrawing
									// puts the toggle back to its stored state.
									showOfflineAlert();
									notifyDataSetChanged();
								}
							}
						});
					}else {
						// Below API 14 the same view id holds a CheckBox instead of a Switch, with
						// identical handling.
						CheckBox checkButton = (CheckBox)view.findViewById(R.id.push_settings_button);
						checkButton.setVisibility(View.VISIBLE);
						checkButton.setChecked(listItem.checked);
						checkButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(NetworkUtils.isNetworkAvailable(mActivity)) {
									listItem.checked = ((CheckBox)v).isChecked();
									updateNotificationSettings(listItem.notifPos, listItem.checked, position);
								}else {
									showOfflineAlert();
									notifyDataSetChanged();
								}
							}
						});
					}
				}else { //Remove all listeners for items which are not notification section items.
					// Recycled item views may come from a notification row, so the toggle is
					// hidden, unchecked and its listener removed here.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Switch swButton = (Switch)view.findViewById(R.id.push_settings_button);
						swButton.setVisibility(View.GONE);
						swButton.setChecked(false);
						swButton.setOnClickListener(null);
					}else {
						CheckBox checkButton = (CheckBox)view.findViewById(R.id.push_settings_button);
						checkButton.setChecked(false);
						checkButton.setVisibility(View.GONE);
						checkButton.setOnClickListener(null);
					}		
				}
			}
				
			return view;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public SettingsItem getItem(int pos) {
			return listItems.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		/**
		 * Must stay within 0..getViewTypeCount()-1, which is why row types are limited to 0 and 1.
		 */
		@Override
		public int getItemViewType(int position) {
			return listItems.get(position).type;
		}
		
		/**
		 * Header rows also report enabled, so they reach onItemClick, where none of the position
		 * cases handle them.
		 */
		@Override
	    public boolean isEnabled(int position) {
			return true;
	    }

		/**
		 * Called after the click handler already stored the new value, so inverting checked
		 * restores the value from before the click.
		 */
		public void updateNotifToOldValue(int itemPosition) {
			getItem(itemPosition).checked = !getItem(itemPosition).checked;
			notifyDataSetChanged();
		}

	}
	
	/**
	 * Reads the launch flags, builds the action bar (with the second flag negated when not opened
	 * from settings), and fills notifNames; action bar errors are printed and ignored.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromWelcome = getArguments().getBoolean("fromWelcome", false);
		isParentSettingAct = getArguments().getBoolean("fromSettings", false);
		mActivity = (com.alvotra.classlife.activities.BaseActivity) getActivity();
		if(app == null) {
			app = (ClassmateApplication) mActivity.getApplication();
		}
		try {
			app.buildActionBar(mActivity, true, (isParentSettingAct) ? false:true);
			mActivity.getSupportActionBar().setSubtitle(null);
			mActivity.getSupportActionBar().setTitle(getString(R.string.action_settings));
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// Index order must match the notifPos values given to the rows in onViewCreated: 0
		// private, 1 public, 2 board, 3 diary, 4 school.
		notifNames = new String[5];
		notifNames[0] = "notifyOnPrivateMessages";
		notifNames[1] = "notifyOnPublicMessages";
		notifNames[2] = "notifyOnBoardMessages";
		notifNames[3] = "notifyOnDiaryMessages";
		notifNames[4] = "notifyOnSchoolMessages";
	}
	
	/**
	 * Runs after onViewCreated, so the adapter exists; it re-checks whether the current user's id
	 * matches the class master id, ignoring case, and adds or removes the elder rows to match. Any
	 * exception is printed and ignored.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			HLog.i(TAG, "onResume isOwner():"+app.getUser_2().isOwner()+" id:"+app.getUser_2().getId()+" classMasterId:"+app.getCurrClass().getMasterId()+" haveAElderSection:"+haveAElderSection);
			if(app.getUser_2().getId().equalsIgnoreCase(app.getCurrClass().getMasterId())) {
				//Change settings page for me
				if(!haveAElderSection) {
					adapter.addedElderSection(addElderSection());
				}
			}else {
				adapter.removeElderSection();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.settings_fragment, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	// The list is built in order help, elder, notification, general; the elder list is empty
    	// when the user is not an owner.
    	ArrayList<SettingsItem> items = addHelpSection();
    	ArrayList<SettingsItem> itemsElder = addElderSection();
    	items.addAll(itemsElder);
    	haveAElderSection = itemsElder.size() > 0;
    	 
    	HLog.i(TAG, "ElderSectionAdded:"+itemsElder);
    	
    	String[] settingsArr = getResources().getStringArray(R.array.push_notif_setting);
    	items.add(new SettingsItem(settingsArr[0].toUpperCase(new Locale("ru")), 0, SettingSections.NOTIFICATION));
    	// Row order differs from notifPos order, for example the third toggle row has notifPos 4,
    	// so notifPos and not row order selects the server field.
    	items.add(new SettingsItem(settingsArr[1], 1, SettingSections.NOTIFICATION, Settings.notifyOnPrivateMessages, 0));
    	items.add(new SettingsItem(settingsArr[2], 1, SettingSections.NOTIFICATION, Settings.notifyOnPublicMessages, 1));
    	items.add(new SettingsItem(settingsArr[3], 1, SettingSections.NOTIFICATION, Settings.notifyOnSchoolMessages, 4));
    	items.add(new SettingsItem(settingsArr[4], 1, SettingSections.NOTIFICATION, Settings.notifyOnBoardMessages, 2));
    	items.add(new SettingsItem(settingsArr[5], 1, SettingSections.NOTIFICATION, Settings.notifyOnDiaryMessages, 3));
    	
    	settingsArr = getResources().getStringArray(R.array.general_setting);
    	items.add(new SettingsItem(settingsArr[0].toUpperCase(new Locale("ru")), 0, SettingSections.GENERAL));
    	for (int i = 1; i < settingsArr.length; i++) {   		
			// When opened from the welcome page, the general entry at index 2 is left out, which
			// shortens the list by one row.
			if(fromWelcome == false) {
				items.add(new SettingsItem(settingsArr[i], 1, SettingSections.GENERAL));
			}else {
				if(i != 2) {
					items.add(new SettingsItem(settingsArr[i], 1, SettingSections.GENERAL));
				}
			}    					
		}
    	
		HLog.d(TAG, "listItems:"+items);
		
    	ListView lv=(ListView) getView().findViewById(R.id.settingsListView);
    	
    	adapter = new SettingsAdapter(mActivity, items);
    	lv.setAdapter(adapter);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					int position, final long id) {
				
				HLog.d(TAG, "pos:"+position+" allCount : " + adapter.getCount());
				SettingsItem item = adapter.getItem(position);
				// Help and elder rows open pages by fixed position: position 1 in help opens the
				// help page and position 3 opens class editing.
				switch (item.section) {
				case HELP:
					switch (position) {
					case 1:
						openHelpPage();
						break;
					case 3:
						openEditClassPage();
						break;

					default:
						break;
					}
					break;
				case ELDER_HELPERS:
					
					break;
				case ELDER:
					switch (position) {
					case 3:
						openEditClassPage();
						break;

					default:
						break;
					}
					break;
				case NOTIFICATION:
					
					break;
				case GENERAL:
					// Maps positions onto 11 profile, 12 leave class, 13 logout. With 13 rows,
					// position 12 becomes 13 (logout). With fewer rows, positions shift up by 2,
					// and with 11 rows position 10 first becomes 11, so 9 maps to 11 and 10 maps
					// to 13. With 14 or more rows, positions are used as they are.
					if(adapter.getCount() == 13 && position == 12) {
						position++;
					}
					if(adapter.getCount() < 13) {
						if(adapter.getCount() == 11 && position == 10) {
							position++;
						}
						position += 2;
					}
					switch (position) {
					case 11:
						{
							//Open user profile
							Amplitude.getInstance().logEvent("esditProfileSettings128");
							Intent i = new Intent(mActivity, ProfilePage.class);
							if(fromWelcome) {
								i.putExtra("comingFrom", ComingFrom.WELCOME_PAGE.ordinal());
							}else {
								i.putExtra("comingFrom", ComingFrom.SETTINGS.ordinal());
							}
							startActivity(i);
							mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
						break;
					case 12:
						//Leave class
						Amplitude.getInstance().logEvent("exitClass137");
						canLeaveClass(getString(R.string.leave_class_text), mActivity, app, app.getClassmates(true).size()-1); //-1:	subtract myself from this size.					
						break;
					case 13:
						//Logout
						Amplitude.getInstance().logEvent("exitAccount138");
						logoutUser(mActivity, app);
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}							
			}
		});
    }
    
    
    /**
     * Returns an empty list when the user is not an owner; otherwise a header, upper-cased with
     * the Russian locale, followed by one item per remaining array entry.
     */
    private ArrayList<SettingsItem> addElderSection() {
    	ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
    	if (app.getUser_2().isOwner()) {
			String[] settingsArr = getResources().getStringArray(R.array.elder_setting);
			items.add(new SettingsItem(settingsArr[0].toUpperCase(new Locale("ru")), 0, SettingSections.ELDER));
			for (int i = 1; i < settingsArr.length; i++) {
				items.add(new SettingsItem(settingsArr[i], 1, SettingSections.ELDER));
			}
		}
    	
    	return items;
    }
    
    /**
     * The first array entry becomes the section header and every later entry becomes an item row.
     */
    private ArrayList<SettingsItem> addHelpSection() {
    	ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
    	String[] helpArr = getResources().getStringArray(R.array.help);
		items.add(new SettingsItem(helpArr[0].toUpperCase(new Locale("ru")), 0, SettingSections.HELP));
		for (int i = 1; i < helpArr.length; i++) {
			items.add(new SettingsItem(helpArr[i], 1, SettingSections.HELP));
		}
		
		return items;
		
    }

	// * * ********************************* * * //
	// * * T H E  M E T H O D S  A R E A * * *  //
	// * * ********************************* * * //
	protected void openHelpPage() {
		Amplitude.getInstance().logEvent("faqSettings126");
		Intent i = new Intent(mActivity, HelpPage.class);
		startActivity(i);
		mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected void openEditClassPage() {
		Amplitude.getInstance().logEvent("editClassSettings127");
		Intent i = new Intent(mActivity, EditClassProfilePage.class);
		startActivity(i);
		mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}
	
	/**
	 * Shows the offline message at most once until didShowModeAlert is cleared by an online update
	 * attempt.
	 */
	protected void showOfflineAlert() {		
		if(!didShowModeAlert) {
			didShowModeAlert = true;
			this.app.showMessage(mActivity, this.getString(R.string.offline_mode));
		}
	}
	
	/**
	 * Logs an analytics event for the toggle and its new value, then sends the value to the server
	 * when online. notifPos selects the field name and itemPosition is the list row to restore if
	 * the update does not succeed.
	 */
	private void updateNotificationSettings(final int notifPos, final boolean val, final int itemPosition) {
		HLog.d(TAG, "UpdateNotif notifypos:"+notifPos+" val:"+val+" itemPos:"+itemPosition);
		switch (notifPos) {
		case 0:
			if(!val)
				Amplitude.getInstance().logEvent("privateMsgPushOff132");
			else
				Amplitude.getInstance().logEvent("privateMsgPushOn136");
			break;
		case 1:
			if(!val)
				Amplitude.getInstance().logEvent("classChatPushOff131");
			else
				Amplitude.getInstance().logEvent("classChatPushOn135");
			break;
		case 2:
			if(!val)
				Amplitude.getInstance().logEvent("doskaPushOff129");
			else
				Amplitude.getInstance().logEvent("doskaPushOn133");
			break;
		case 3:
			if(!val)
				Amplitude.getInstance().logEvent("diaryPushOff175");
			else
				Amplitude.getInstance().logEvent("diaryPushOn176");
			break;	
		case 4:
			if(!val)
				Amplitude.getInstance().logEvent("schoolChatPushOff130");
			else
				Amplitude.getInstance().logEvent("schoolChatPushOn134");
			break;

		default:
			break;
		}
		if(NetworkUtils.isNetworkAvailable(mActivity)) {
			didShowModeAlert = false;
			int valInt;
			// The server receives the flag as 1 or 0.
			valInt = (val)? 1:0;
			RequestParams rp = new RequestParams();
			rp.put(notifNames[notifPos], valInt);
			// The request is sent as a POST and this parameter marks it as a PUT.
			rp.put("_method", "put");
			
			String url = null;
			// The URL combines the user id with the user token taken from the activity's
			// application object.
			try {
				url = String.format(Locale.US, "%s%s?token=%s", "http://app.school-service.example/api/user/", app.getUser_2().getId(), mActivity.appClassLife.getUser_2().getUserToken());
			}catch (NullPointerException e) {
				e.printStackTrace();
				url = String.format(Locale.US, "%s%s?token=%s", "http://app.school-service.example/api/user/", ((BaseActivity)getActivity()).appClassLife.getUser_2().getId(), ((BaseActivity)getActivity()).appClassLife.getUser_2().getUserToken());
			}
			if(url != null) {
				// The user token is masked before logging
				HLog.d(TAG, "Update notification url:"+url.replaceAll("token=[^&]*", "token=***")+" params:"+rp.toString());
				
				// The progress dialog blocks the screen until the request succeeds, fails or is
				// cancelled.
				final ProgressDialog block = getBlock(mActivity, app);
				block.show();				

				app.getHttpClient().post(mActivity.getApplicationContext(), url, rp, (new JsonRespHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
						block.dismiss();
						HLog.d(TAG, "Update notification Resp:"+response.toString());
						// The setting counts as saved only when the response has no "errors"
						// object and the status is 200; otherwise the toggle is reverted and a
						// general error is shown.
						JSONObject errorsObj = response.optJSONObject("errors");
						if(errorsObj == null && statusCode == 200) {
							Settings.switchNotifyValue(mActivity, notifNames[notifPos], val, notifPos);
						}else {
							adapter.updateNotifToOldValue(itemPosition);
							mActivity.showGeneralErrorTxt();
						}
					}

					@Override
					public void onFail(int statusCode, String errResp) {																
						block.dismiss();
						adapter.updateNotifToOldValue(itemPosition);
						mActivity.showGeneralErrorTxt();
						HLog.d(TAG, "Update notification fail, statusCode:"+statusCode+" ErrResp:"+errResp);																
					}

					@Override
					public void onCancel() {
						block.dismiss();
						HLog.d(TAG, "Update notification is cancelled!");											
					}
				}));

			}else {
				throw new NullPointerException("URL is null, can't be combine updateNotificationSettings url ...");
			}
		}else {
			// Offline at this point, so the stored flag, already set by the click handler, is
			// flipped back before the offline message is shown.
			adapter.updateNotifToOldValue(itemPosition);
			showOfflineAlert();
		}
	}
    
    
}
