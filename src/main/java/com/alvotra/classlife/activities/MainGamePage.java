/*
 * Shows a game menu whose layout, fonts, highlight colors and analytics events depend on
 * gameOrder: 1 selects one layout, any other value the tic-tac-toe layout; menu taps open other
 * screens. The entry cost of the anonymous battle lives in the static chargeCoins: onCreate loads
 * the cached value from shared preferences and sends a battleCharge event, handleMessage stores
 * the reply in chargeCoins, the label and the preferences, and onClick deducts it from the user's
 * coins before opening a waiting screen. A broadcast receiver registered in onCreate and removed
 * in onDestroy keeps the shop item with id 1, offered for purchase when coins are short. Back and
 * home both return to ClassPage.
 */
package com.alvotra.classlife.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.helpers.CommonHttpService;
import com.alvotra.classlife.util.HLog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainGamePage extends BaseActivity {
	
	/**
	 * Static, so every instance of this screen and clearAll share one cost value; it is also
	 * cached under the "chargeCoins" preference key so a fresh start shows the last known cost
	 * before the server answers.
	 */
	public static AtomicInteger chargeCoins = new AtomicInteger(0);
	
	private ClassmateApplication app;
	private FontableTextView btnTextTV;
	private FontableTextView btnSubTextTV;
	private ComingFrom comingFrom;
	/**
	 * Stays null until a shop update broadcast arrives that contains an item with id 1; while
	 * null, a player short of coins gets no purchase offer.
	 */
	private MagazinItem magItem;
	private ProgressDialog pd;
	private BroadcastReceiver updateCommonDataReceiver;
	
	@Override
  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  
    app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);
		
		BaseEvent be;
		// Intent extras are read only on a fresh start. After recreation the game comes from the
		// saved state here, before the layout is chosen; the rest from onRestoreInstanceState.
		if (savedInstanceState == null) {
			gameOrder = getIntent().getIntExtra("gameOrder", 1);
		 	comingFrom = ComingFrom.values()[getIntent().getIntExtra("comingFrom", 1)];
		} else {
			gameOrder = savedInstanceState.getInt("gameOrder", 1);
		}
		
		if(gameOrder == 1){
			setContentView(R.layout.main_game_layout);
			
			be = BaseEvent.HM();
			
			btnTextTV = (FontableTextView) findViewById(R.id.btnTextTV);
			btnSubTextTV = (FontableTextView) findViewById(R.id.btnSubTextTV);
			
			btnSubTextTV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Neucha.ttf"));
			btnTextTV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Neucha.ttf"));
			
		}else{
			setContentView(R.layout.main_game_layout_tictac);
			getSupportActionBar().setTitle(getString(R.string.tictactoe_title));

      be = BaseEvent.TTT();
			
			btnTextTV = (FontableTextView) findViewById(R.id.btnTextTV);
			btnSubTextTV = (FontableTextView) findViewById(R.id.btnSubTextTV);
			
			btnSubTextTV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/m_Brody.ttf"));
			btnTextTV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/m_Brody.ttf"));
		}	
		
		be.event = Events.battleCharge;
		
		// Runs only when the intent carries fromGameFrag set to true.
		if(getIntent().getBooleanExtra("fromGameFrag", false)) closeGameActivities(); ///закрываем игровые активности
    
    registerBaseActivityReceiver();
    
    SharedPreferences prefs = getSharedPreferences("com.alvotra.classlife.chargecoins", MODE_PRIVATE); 
    // Loaded before the battleCharge request goes out, so onResume can show a cost even if no
    // reply ever arrives; with nothing cached the cost is 0.
    chargeCoins.set(prefs.getInt("chargeCoins", 0));
    
		HLog.i("MainGamePage"," be:"+be);
		// The reply comes back through handleMessage under the same battleCharge event.
		sendToChatService(be);
		
		updateCommonDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Broadcasts without the updateShopItems flag are ignored; the return stops the
				// scan at the first item with id 1, so a later duplicate id never replaces it.
				if(intent.getBooleanExtra("updateShopItems", false)){
					ArrayList<MagazinItem> shop_items = intent.getParcelableArrayListExtra("shop_items");
					int size = shop_items.size();

					for (int i = 0; i < size; i++) {

						if (shop_items.get(i).getId() == 1) {
							magItem = shop_items.get(i);
							return;
						}
					}
				}
				
			}
		};
		
		// Registration comes before the update request so the broadcast produced by that request
		// cannot be missed.
		CommonHttpService.getInstance().regMeToUpdateShopItems(this, updateCommonDataReceiver);
		CommonHttpService.getInstance().updateShopItems(app, true, false); ///обновляем магазиныние предметы
  }
	
	/**
	 * Removes every value in the charge-cost preferences, so the next onCreate starts from a cost
	 * of 0 until a server reply arrives.
	 */
	public static void clearAll(){
		SharedPreferences.Editor prefsEd = ClassmateApplication.mContext.getSharedPreferences("com.alvotra.classlife.chargecoins", MODE_PRIVATE).edit(); 
		prefsEd.clear();
		prefsEd.commit();
	}
	
	public void onClick(View v){
		
		// Unhighlights all other children first, then highlights the tapped view, so only one menu
		// entry looks pressed.
		removeUnSelected(v.getId());
		
		buttonPressed(v, true);
		Intent i = null;
		switch (v.getId()) {
		  case R.id.singlePlayerButton:
		  	if(gameOrder == 1) Amplitude.getInstance().logEvent("odinIgrokViselica69");
		  	i = new Intent(this, GameLevelMenuPage.class);
		  break;
		  
		  case R.id.twoPlayerButton:
		  	if(gameOrder == 1) Amplitude.getInstance().logEvent("dvaIgrokaViselica71");
		  	else Amplitude.getInstance().logEvent("dvaIgrokaKrestiki82");
		  	i = new Intent(this, GamersListPage.class);
		  break;
		  
		  case R.id.anyoneGamerButton:
		  	HLog.i("MainGamePage","userCoins:"+app.getUser_2().getCoins()+" chargeCoins:"+ chargeCoins.get());
		  	// Short of coins: the alert shows the shortfall, e.g. 30 coins against a cost of 50
		  	// shows 20; the method then returns without opening anything.
		  	if(app.getUser_2().getCoins() < chargeCoins.get()){
		  		if(magItem != null){
		  			showNotEnoughAlert(chargeCoins.get() - app.getUser_2().getCoins());
		  		}else{
		  			HLog.e("MainGamePage","Moneta MagazineItem not found");
		  		}
		  	}else{
				  	// Always true here given the outer check; the coins are deducted and the user
				  	// saved before the waiting screen opens, e.g. 120 coins and a cost of 50 leave
				  	// 70, and the break leads to the shared launch code below.
				  	if(app.getUser_2().getCoins() >= chargeCoins.get()){
				  		if(gameOrder == 1){
				  			Amplitude.getInstance().logEvent("bitvaClassovViselica73");
					    	i = new Intent(this, GameWaitingPage.class);
				  		}else{
				  			Amplitude.getInstance().logEvent("bitvaClassovKrestiki84");
				  			i = new Intent(this, GameWaitingXOPage.class);
				  		}
				    	i.putExtra("playersCount", 2).putExtra("isAnonymGamer", true);				    	
				    	app.getUser_2().setCoins(app.getUser_2().getCoins() - chargeCoins.get());
				    	app.savingCurrentUser();
				    	break;
				  	}
		  	}
		  	return;
		  
		  case R.id.reytingPlayerButton:
		  	if(gameOrder == 1) Amplitude.getInstance().logEvent("ratingViselica75");
		  	else Amplitude.getInstance().logEvent("ratingKrestiki85");
		  	i = new Intent(this, GamersReytingListPage.class);
		  break;
		  
		  case R.id.gameRulesButton:
		  	if(gameOrder == 1) Amplitude.getInstance().logEvent("pravilaViselica81");
		  	else Amplitude.getInstance().logEvent("pravilaKrestikiNoliki90");
		  	i = new Intent(this, GameRulesPage.class);
		  break;

		  // Any other view id, such as a back button in the layout, behaves like the back key.
		  default:
				onBackPressed(); 
				return;
	  }
		
		// Every opened screen receives gameOrder so it follows the same game mode.
		i.putExtra("gameOrder", gameOrder);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);					  
	}
	
	/**
	 * A view whose id equals the argument keeps its look; every other direct child of
	 * mainGameContent is reset, so an id no child carries resets them all.
	 */
	private void removeUnSelected(int id){

		ViewGroup mainGameContent = (ViewGroup) findViewById(R.id.mainGameContent);
		
		View v;
		for (int i = 0; i < mainGameContent.getChildCount(); i++) {
			v = mainGameContent.getChildAt(i);
			if(v.getId() == id) continue;
			
			buttonPressed(v, false);
		}
		
	}
	
	void buttonPressed(View v, boolean pressed){
    
		HLog.i("MACT", "pressed:"+pressed+" gameOrder:"+gameOrder);
		
		int clr, drb;
		
		if(gameOrder == 1){
			
			if(pressed){
				drb = R.drawable.theme_button_highlighted;
				clr = R.color.white;
			}else{
				drb = R.drawable.theme_border;
				clr = R.color.game_blue_color;
			}
			
		}else{
			
			if(pressed){
				drb = R.drawable.tictactoe_menubtn_pressed_xhdpi;
				clr = R.color.game_tictac_btn_pressed_text_color;
			}else{
				drb = R.drawable.tictactoe_menubtn_xhdpi;
				clr = R.color.game_tictac_text_color;
			}
			
		}

		v.setBackgroundResource(drb);
		
		// Non-Button children do not recolor themselves: each of them recolors the same two shared
		// labels, btnTextTV and btnSubTextTV.
		if(v instanceof Button){
			((Button)v).setTextColor(getResources().getColor(clr));
		}else{

			btnTextTV.setTextColor(getResources().getColor(clr));
			btnSubTextTV.setTextColor(getResources().getColor(clr));
		}
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  
	  // Clears the highlight left by the tap that opened another screen, then refreshes the cost
	  // label, which may have changed while this screen was hidden.
	  removeUnSelected(-777);
	  
	  btnSubTextTV.setText(String.format(getString(R.string.enter_battle_cost_format), chargeCoins.get()));
	}
	
	@Override
	public void onBackPressed() {
		
		closeGameActivities(); ///закрываем игровые активности
		super.onBackPressed();
		
		Intent i = new Intent(this, ClassPage.class);
		// A null comingFrom counts as not coming from the class fragment, so ClassPage is asked to
		// open its game fragment.
		if(comingFrom == null || comingFrom != ComingFrom.CLASS_FRAGMENT) i.putExtra("openGameFrag", true);
		// CLEAR_TOP lets an existing ClassPage receive this intent instead of a new copy being
		// stacked above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	  
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unRegisterBaseActivityReceiver();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		CommonHttpService.getInstance().unRegMeToUpdateShopItems(this, updateCommonDataReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		// msg.what is read as an ordinal of Events, so senders must use Events ordinals.
		Events mEvent = Events.values()[msg.what];
		HLog.d("MainGamePage", "Received event:" + mEvent + " msg:" + msg.getData());
		
		switch (mEvent) {
			
			case battleCharge:
				handled = true;
				
				try {
					BaseEvent be = (BaseEvent) msg.getData().getParcelable("args");
		    	JSONObject bChargeJS = new JSONObject(be.data);
					// optInt keeps the current cost when the reply has no chargeCoins key, e.g.
					// data {"chargeCoins":40} sets 40 while {} leaves the value unchanged.
					chargeCoins.set(bChargeJS.optInt("chargeCoins", chargeCoins.get()));

			    runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							// The cost is cached only when the label exists; otherwise the new
							// value lives only in the static field.
							if(btnSubTextTV != null){
				        btnSubTextTV.setText(String.format(getString(R.string.enter_battle_cost_format), chargeCoins.get()));
				        
				        SharedPreferences.Editor prefsEd = getSharedPreferences("com.alvotra.classlife.chargecoins", MODE_PRIVATE).edit(); 
				        prefsEd.putInt("chargeCoins", chargeCoins.get()); 
				        prefsEd.commit();    
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException ne) {
					ne.printStackTrace();
				}
				
		  break;

		  default: 
		  	handled = super.handleMessage(msg);
		  break;
		}
		
		return handled;
	}
	
	 @Override
   protected void onSaveInstanceState(Bundle outState) {
    outState.putInt("chargeCoins", chargeCoins.get());
    outState.putInt("comingFrom", comingFrom.ordinal());
    outState.putInt("gameOrder", gameOrder);
    
    super.onSaveInstanceState(outState);
   }
     
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if(savedInstanceState != null){
	    // Replaces the shared static holder with a new one carrying the saved cost, which other
	    // instances then also see.
	    chargeCoins = new AtomicInteger(savedInstanceState.getInt("chargeCoins", 0));
	    comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", 1)];
	    gameOrder = savedInstanceState.getInt("gameOrder", 0);
    }
    
    super.onRestoreInstanceState(savedInstanceState);
   }
   
   protected void showNotEnoughAlert(int nMoneta){
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.show();
		// The custom layout is set after show(), once the dialog has built its default view, so
		// this content replaces it; setCancelable(false) leaves only the two buttons to close it.
		pd.setContentView(R.layout.not_enough_alert);
		
		((TextView)pd.findViewById(R.id.refill_balance_toTV)).setText(String.format(getString(R.string.refill_balance_to), nMoneta));
		((TextView)pd.findViewById(R.id.toEndPurchaseTV)).setText(String.format(getString(R.string.to_enter_battle_classes), nMoneta));
		
		pd.findViewById(R.id.refillBalanceBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainGamePage.this, BuyMonetaPage.class);
				// Passes the shop item with id 1 found by the receiver; this alert is shown only
				// when that item is known.
				intent.putExtra("magazinItem", magItem);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				
				pd.dismiss();
			}
		});

		pd.findViewById(R.id.laterBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  // The tapped menu entry stays highlighted while the alert is open; choosing later
			  // resets every entry.
			  removeUnSelected(-1111);
			  pd.dismiss();
			}
		});
	}
}
