/*
 * Shows two modal dialogs for an activity: a daily-bonus popup and a battle-rating result popup.
 * showPopup builds a non-cancelable AlertDialog from an inflated layout and stores it in ad, and
 * both show methods call it before showing ad. The bonus popup saves the user's new coin balance,
 * binds an empty BonusAdapter, then requests the bonus schedule over HTTP. It writes the result to
 * SharedPreferences and refills the adapter from that cache, and on request failure it falls back
 * to the last cached list. The battle popup parses the event's JSON and uses the awarded flag to
 * pick a win or lose layout and the list it shows.
 */
package com.alvotra.classlife.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Bonus;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.fragments.dairywins.NewDiariesFragment;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.JsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyBonusBattleResultManager {

	/**
	 * SharedPreferences file name; the last fetched bonus list is stored in it as JSON under the
	 * key "data".
	 */
	public static final String BONUSES_DATA = "com.alvotra.classlife.bonuses_data";
	/**
	 * Dialog most recently built by showPopup; callers read it right after calling showPopup to
	 * capture or show it.
	 */
	public AlertDialog ad;
	private BonusAdapter adapter;
	private BattleClassesAdapter bAdapter;
	public BaseActivity activity;
	public LayoutInflater inflatter;

	public DailyBonusBattleResultManager(BaseActivity activity) {
		this.activity = activity;
		inflatter = LayoutInflater.from(activity);
	}

	/**
	 * The coin balance is saved before any network call, so it updates even if the list request
	 * later fails.
	 */
	public void showDailyBonusPopup(Bonus userBonus) {
		activity.appClassLife.getUser_2().setCoins(userBonus.userCoins);
		activity.appClassLife.savingCurrentUser();

		View contentView = inflatter.inflate(R.layout.daily_bonus_ui, null,
				false);
		((FontableTextView) contentView.findViewById(R.id.bonusTitleTV))
				.setLatoBold();
		((FontableTextView) contentView.findViewById(R.id.todayYouGetTV))
				.setLatoRegular();
		((FontableTextView) contentView.findViewById(R.id.enterDailyTV))
				.setLatoRegular();
		FontableTextView bonusCountTV = (FontableTextView) contentView
				.findViewById(R.id.bonusCount);
		bonusCountTV.setText(Integer.toString(userBonus.coins));
		bonusCountTV.setLatoItalic();
		// Starts with an empty list so the ListView can be bound before the response arrives; the
		// day number picks the row to highlight as today.
		adapter = new BonusAdapter(new ArrayList<Bonus>(), userBonus.dayNumber);
		ListView lv = (ListView) contentView.findViewById(R.id.bonusListView);
		lv.setAdapter(adapter);

		showPopup(contentView);

		// Captured in a final local because the next showPopup call replaces ad, and the callbacks
		// below must show this dialog.
		final AlertDialog bonusDialog = ad;

		String endpoint = "http://app.bonuses.example/api/daily_bonuses";
		String url = String
				.format(Locale.US, "%s?token=%s",
						endpoint, activity.appClassLife
								.getUser_2().getUserToken());
		// Only the endpoint is logged, not the full URL that carries the user token.
		HLog.d("DailyBonusManager", "GET Bonuses req ... userBonus:"
				+ userBonus + " url:" + endpoint);
		activity.appClassLife.getHttpClient().get(activity, url,
				new JsonRespHandler() {

					@Override
					public void onFail(int statusCode, String error) {
						HLog.e("DailyBonusManager", "error:" + error);
						// Dialog and adapter changes are posted to the UI thread. If nothing was
						// cached yet, getCachedBonuses yields null, setNewItems ignores it, and
						// the dialog opens with an empty list.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bonusDialog.show();
								adapter.setNewItems(getCachedBonuses());
							}
						});

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						HLog.i("DailyBonusManager", "response:" + response);
						// An "errors" object marks a failed response; in that branch the dialog is
						// never shown.
						JSONObject errorsObj = response.optJSONObject("errors");
						if (errorsObj == null) {
							JSONObject data = response.optJSONObject("data");
							ArrayList<Bonus> bonusList = JsonUtils
									.parseBonusList(data);
							// The adapter is filled from the cache just written, the same source
							// the failure path reads.
							cacheBonuses(bonusList);
							bonusDialog.show();
							adapter.setNewItems(getCachedBonuses());
						} else {
							HLog.e("DailyBonusManager", "GET Bonuses Error:"
									+ errorsObj);
						}
					}
				});
	}

	/**
	 * be.data must be a JSON object with "awarded", "class", and "users" or "topClasses".
	 * JSONException and NullPointerException anywhere in this method are printed, and then no
	 * popup appears.
	 */
	public void showBattleRatingResultPopup(BaseEvent be) {
		try {
			JSONObject dataJS = new JSONObject(be.data);
			int awarded = dataJS.optInt("awarded");
			Reyting classRating = JsonUtils.parseUserReytingJson(dataJS
					.optJSONObject("class"));

			String battleClassGameName = null;
			String subHeader2 = null;
			// The game name chosen here is inserted into the sub-header strings.
			if (be.isHM()) {
				battleClassGameName = "Виселица";
			} else {
				battleClassGameName = "Крестики-Нолики";
			}
			View contentView;
			JSONArray itemsJS;
			String popupTitle;
			String subHeader;
			// awarded == 1 selects the win layout, which lists the class's users and shows
			// position and reward. Any other value selects the lose layout, which lists top
			// classes and formats the current date into the header.
			if (awarded == 1) {
				contentView = inflatter.inflate(R.layout.battle_reyting_win,
						null, false);
				itemsJS = dataJS.optJSONArray("users");
				popupTitle = activity
						.getString(R.string.congratulation_gamers_title);
				subHeader = String.format(activity
						.getString(R.string.gamers_sub_title_format1),
						classRating.position);
				subHeader2 = String.format(activity
						.getString(R.string.gamers_sub_title_format2),
						battleClassGameName, classRating.reward);
			} else {
				contentView = inflatter.inflate(R.layout.battle_reyting_lose,
						null, false);
				itemsJS = dataJS.optJSONArray("topClasses");
				popupTitle = activity
						.getString(R.string.congratulation_classes_title);
				subHeader = String.format(
						activity.getString(R.string.classes_sub_title_format),
						battleClassGameName, NewDiariesFragment.WEEK_DATE_FORMAT.format(new Date()));

			}

			if (be.isHM()) {
				contentView.findViewById(R.id.battleResultContentBody)
						.setBackgroundResource(R.drawable.hm_fon);
			} else {
				contentView.findViewById(R.id.battleResultContentBody)
						.setBackgroundResource(R.drawable.xo_fon);
			}

				
			FontableTextView bonusTitleTV = (FontableTextView) contentView
					.findViewById(R.id.bonusTitleTV);
			bonusTitleTV.setRobotoBold();
			bonusTitleTV.setText(popupTitle);
			
			FontableTextView bonusTopHeaderTV = (FontableTextView) contentView
					.findViewById(R.id.bonusTopHeaderTV);
			bonusTopHeaderTV.setRobotoRegular();
			bonusTopHeaderTV.setText(subHeader);
			
			// Only the win branch sets subHeader2, so the second header view is left untouched on
			// a loss.
			if(subHeader2 != null){
				FontableTextView bonusTopHeaderSecondTV = (FontableTextView) contentView
						.findViewById(R.id.bonusTopHeaderSecondTV);
				bonusTopHeaderSecondTV.setRobotoRegular();
				bonusTopHeaderSecondTV.setText(subHeader2);
			}
			
			// A missing array leaves itemsJS null and length() throws; this inner catch lets the
			// popup still open, without a list.
			try {
				ArrayList<Reyting> ratings = new ArrayList<Reyting>();
				for (int i = 0; i < itemsJS.length(); i++) {
					ratings.add(JsonUtils.parseUserReytingJson(itemsJS
							.optJSONObject(i)));
				}
				// On a loss the user's own class is appended after the top classes; for example, 3
				// top classes plus the own class give 4 rows.
				if (awarded == 0)
					ratings.add(classRating);

				bAdapter = new BattleClassesAdapter(activity, ratings,
						awarded == 1);
				ListView lv = (ListView) contentView
						.findViewById(R.id.bonusResultListView);
				lv.setAdapter(bAdapter);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// A dialog still on screen is dismissed first, so two popups do not stack.
			if (ad != null && ad.isShowing()) {
				ad.dismiss();
				ad = null;
			}
			showPopup(contentView);
			ad.show();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The layout must contain okBonusDialogBtn. setCancelable(false) blocks back and outside taps,
	 * so that button is the only way to close the dialog. The dialog is created and stored here
	 * but not shown.
	 */
	private void showPopup(View contentView) {
		FontableTextView okBonusDialogBtn = (FontableTextView) contentView
				.findViewById(R.id.okBonusDialogBtn);
		okBonusDialogBtn.setLatoMedium();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(contentView);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		okBonusDialogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ad = dialog;
	}

	/**
	 * Returns null when no list has been cached yet.
	 */
	private ArrayList<Bonus> getCachedBonuses() {
		SharedPreferences pref = activity.getApplicationContext()
				.getSharedPreferences(BONUSES_DATA, Context.MODE_PRIVATE);
		Type listType = new TypeToken<ArrayList<Bonus>>() {
		}.getType();
		return activity.appClassLife.gson.fromJson(
				pref.getString("data", null), listType);
	}

	private void cacheBonuses(ArrayList<Bonus> items) {
		SharedPreferences.Editor editor = activity.getApplicationContext()
				.getSharedPreferences(BONUSES_DATA, Context.MODE_PRIVATE)
				.edit();
		editor.putString("data", activity.appClassLife.gson.toJson(items));
		// commit writes synchronously before returning, so the read that follows in onSuccess sees
		// the new list.
		editor.commit();
	}

	/**
	 * Stored as each row's tag so recycled rows skip the findViewById lookups.
	 */
	public static final class ViewHolder {
		public FontableTextView dayNameTV;
		public FontableTextView dailyCoinTV;
		public ImageView bonusTakedImageView;

		public ViewHolder(FontableTextView dayNameTV,
				FontableTextView dailyCoinTV, ImageView bonusTakedImageView) {
			super();
			this.dayNameTV = dayNameTV;
			this.dailyCoinTV = dailyCoinTV;
			this.bonusTakedImageView = bonusTakedImageView;
		}
	}

	public final class BonusAdapter extends BaseAdapter {
		private ArrayList<Bonus> items;
		/**
		 * Day number of today's bonus; rows with an equal dayNumber get the highlight and the
		 * "today" label.
		 */
		private int selectedDayNum = 0;

		public BonusAdapter(ArrayList<Bonus> newItems, int selectedDayNum) {
			items = newItems;
			this.selectedDayNum = selectedDayNum;
			HLog.i("Adapter", "data:" + items);
		}

		/**
		 * A null list is ignored and the current rows stay. The label comes from the row index,
		 * not dayNumber: the third row gets the day format with 3.
		 */
		public void setNewItems(ArrayList<Bonus> newItems) {
			if (newItems != null) {
				this.items = newItems;
				String format = DailyBonusBattleResultManager.this.activity
						.getString(R.string.day);
				int size = items.size();
				for (int i = 0; i < size; i++) {
					if (items.get(i).dayNumber == selectedDayNum)
						items.get(i).dayName = DailyBonusBattleResultManager.this.activity
								.getString(R.string.today_normal);
					else
						items.get(i).dayName = String.format(format, i + 1);
				}
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Bonus getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bonus item = getItem(position);
			View v = convertView;
			ViewHolder vh;
			if (v == null) {
				v = inflatter.inflate(R.layout.bonuses_item, null, false);
				vh = new ViewHolder(
						(FontableTextView) v.findViewById(R.id.dayNameTV),
						(FontableTextView) v.findViewById(R.id.dailyCoinTV),
						(ImageView) v.findViewById(R.id.bonusTakedImageView));
				v.setTag(vh);
			}

			// Background and check icon are reset on each bind because a recycled row may still
			// carry today's highlight.
			v.setBackgroundResource(R.color.fragment_class_background_color);
			vh = (ViewHolder) v.getTag();
			vh.dayNameTV.setText(item.dayName);
			vh.dayNameTV.setLatoRegular();
			vh.dailyCoinTV.setText(Integer.toString(item.coins));
			vh.dailyCoinTV.setLatoItalic();

			/* Set hidden to BonusTakedImage */
			vh.bonusTakedImageView.setVisibility(View.INVISIBLE);
			if (item.dayNumber == selectedDayNum) {
				vh.bonusTakedImageView.setVisibility(View.VISIBLE);
				v.setBackgroundResource(R.color.green_bonus_today_color);
				vh.dayNameTV.setLatoSemiBold();
			}

			HLog.i("Adapter", "pos:" + position + " item:" + item);
			return v;
		}

	}
}
