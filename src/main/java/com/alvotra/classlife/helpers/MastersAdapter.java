/*
 * Renders Master users with avatar, name and an access checkbox for either the board or the diary,
 * chosen by toBoard. In READ_WRITE mode a tap on the checkbox, row or name toggles the user's
 * access flag locally, then sends the new accessMask to the server; on success it forwards an
 * "accessMaskUpdated" service event through the hosting BaseActivity, and a failed request reverts
 * the flag and redraws. The signed-in user's own row cannot be toggled, rows in other modes show a
 * disabled checkbox, stub items show only a centred name, and the current class's master gets a
 * red avatar border.
 */
package com.alvotra.classlife.helpers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.AccessMaskPage;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.Master;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class MastersAdapter extends BaseAdapter {
	
	private ArrayList<Master> items;
    private boolean toBoard;
    private Context con;
    private LayoutInflater inflater;
	private DisplayImageOptions options;
	private ClassmateApplication app;
	private static final String TAG = MastersAdapter.class.getName();
	private     AccessMaskPage.Mode mode;
	
	/**
	 * The list a must be non-null because getCount reads its size directly, and context must be a
	 * BaseActivity for the cast in the request's success callback.
	 */
	public MastersAdapter(Context context, ArrayList<Master> a, boolean toBoard, ClassmateApplication app, AccessMaskPage.Mode mode){
        items = a;
        this.toBoard = toBoard;
        this.con = context;
        this.app = app;
        this.mode = mode;
        options = GeneralUtils.getDefaultUserDispOpt();
        inflater = LayoutInflater.from(context);
     }
	
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Master getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Replaces the list by reference; the same non-null requirement applies.
	 */
	public void updateItems(ArrayList<Master> newArlItems) {
		items = newArlItems;
		notifyDataSetChanged();
	}
	
	/**
	 * Inner, not static, so that reset can reach the adapter's context for the placeholder avatar.
	 */
	private class ViewHolder {
		public RoundedImageView userImageView;
		public TextView userName;
		public CheckBox checkBox;
		public View itemBlock;
		
		public ViewHolder(RoundedImageView userImageView, TextView userName, CheckBox checkBox, View itemBlock) {
            this.userImageView = userImageView;
            this.userName = userName;
            this.checkBox = checkBox;
            this.itemBlock = itemBlock;
		}
		
		/**
		 * Returns a recycled row to its defaults, so a disabled checkbox, hidden avatar, centred
		 * stub name or old listener from a previous position cannot carry over to this one.
		 */
		public void reset() {
			userImageView.setImageDrawable(con.getResources().getDrawable(R.drawable.ava_square));
			userImageView.setVisibility(View.VISIBLE);
            userName.setText("");
            userName.setGravity(Gravity.LEFT);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(false);
            checkBox.setEnabled(true);
            itemBlock.setOnClickListener(null);
            userName.setOnClickListener(null);
            checkBox.setOnClickListener(null);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Master item = getItem(position);
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.masters_list_item, null, false);
			ViewHolder hold = new ViewHolder((RoundedImageView)v.findViewById(R.id.userAvatar),(TextView)v.findViewById(R.id.userName), 
					(CheckBox)v.findViewById(R.id.accessMaskCheck), v.findViewById(R.id.itemBlock));
			v.setTag(hold);				
		}
		final ViewHolder vh = (ViewHolder) v.getTag();
		vh.reset();
		vh.userName.setText(item.name);
		// The board or diary bit is chosen by toBoard, and it is applied after reset so the
		// checkbox shows the item's current mask.
		boolean checked = item.checkAccessToFlag(toBoard);
		vh.checkBox.setChecked(checked);
		if (item.isStub) {
			// It is a stub
			vh.checkBox.setVisibility(View.GONE);
			vh.userImageView.setVisibility(View.GONE);
			vh.userName.setGravity(Gravity.CENTER);
		} else {
			if (mode == AccessMaskPage.Mode.READ_WRITE) {
				// The signed-in user's own row gets a disabled checkbox and no listeners, so that
				// user's access cannot be changed here.
				if (item.id.equalsIgnoreCase(app.getUser_2().getId())) {
					vh.checkBox.setEnabled(false);
					vh.checkBox.setOnClickListener(null);
					vh.itemBlock.setOnClickListener(null);
					vh.userName.setOnClickListener(null);
				} else {
					vh.checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View cb) {
							CheckBox check = (CheckBox)cb;
							// By the time onClick runs, isChecked already holds the new state, so
							// added records the direction of this toggle for onFail to undo.
							final boolean added = check.isChecked();
							HLog.d(TAG, "isChecked:"+check.isChecked()+" Checked item:"+item);
							if (check.isChecked()) {
								// The local mask changes at once, before the request and whether
								// or not it runs at all; a failed request restores it.
								item.setAccessToFlag(toBoard);
								// Logs one analytics event for each combination of target (board
								// or diary) and direction (added or removed).
								if (toBoard) {
									com.amplitude.api.Amplitude.getInstance().logEvent("dobavPomoshDoska45");
								} else {
									com.amplitude.api.Amplitude.getInstance().logEvent("dobavPomoshDnevnik47");
								}
							} else {
								item.removeAccessFromFlag(toBoard);
								if (toBoard) {
									com.amplitude.api.Amplitude.getInstance().logEvent("ubratPomoshDoska46");
								} else {
									com.amplitude.api.Amplitude.getInstance().logEvent("ubratPomoshDnevnik48");
								}
							}
							if (NetworkUtils.isNetworkAvailable(con)) { 
								// The request carries the user token, the whole updated accessMask
								// and _method set to put, and is posted to the user's endpoint by
								// item.id.
								RequestParams rp = new RequestParams();
								rp.put("token", app.getUser_2().getUserToken());
								rp.put("accessMask", item.accessMask);
								rp.put("_method", "put");
								HLog.d(TAG, "AccessMask url:https://app.diary-host.example/api/user/"+item.id);
								app.getHttpClient().post(con, "https://app.diary-host.example/api/user/"+item.id, rp, new JsonRespHandler() {
									@Override
									public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {
										HLog.d(TAG, "AccessMask:"+resp.toString());		
										((BaseActivity)con).sendToChatService(Events.service.ordinal(), 
												LifeService.generateServiceEvent("accessMaskUpdated", item.getId(), item.accessMask, null, null));
									}
									@Override
									public void onFail(int statusCode, String errorResp) {
										HLog.d(TAG, "AccessMask fail, statusCode:"+statusCode+" ErrResp:"+errorResp);
										// Applies the opposite of the earlier change; e.g. a check
										// that set the flag removes it again, and the redraw puts
										// the checkbox back in line with the mask.
										if (added) {
											item.removeAccessFromFlag(toBoard);
										} else {
											item.setAccessToFlag(toBoard);
										}
										MastersAdapter.this.notifyDataSetChanged();
									}
								});
							} else {
								// When offline, only a message is shown and the local flag change
								// made above stays in place.
								app.showMessage(con, con.getString(R.string.offline_mode));
							}
						}
					});
					// Row and name taps call performClick on the checkbox, which toggles it and
					// runs the same listener, so all three targets share one path.
					vh.itemBlock.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							vh.checkBox.performClick();
						}
					});
					vh.userName.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							vh.checkBox.performClick();
						}
					});
				}
			} else {
				// In any mode other than READ_WRITE the checkbox only displays the current flag.
				vh.checkBox.setEnabled(false);
			}
			// Avatars load the "~small" variant of item.photo.
			app.imageLoader.displayImage(item.photo+"~small", vh.userImageView, options);
			// The red border needs a current class with a non-null masterId equal to this item's
			// id, ignoring case; every other row is set to white explicitly so recycled rows lose
			// the red border.
			if (app.getCurrClass() != null && app.getCurrClass().getMasterId() != null && item.getId().equalsIgnoreCase(app.getCurrClass().getMasterId())) {
				vh.userImageView.setBorderColor(con.getResources().getColor(R.color.color_red_app));
			} else {
				vh.userImageView.setBorderColor(con.getResources().getColor(R.color.white));
			}
		}
		return v;
	}

}
