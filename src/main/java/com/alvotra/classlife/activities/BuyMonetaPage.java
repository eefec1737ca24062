/*
 * Runs the shop screen for one MagazinItem passed in the intent. Premium shops sell their items
 * through in-app billing; other shops buy items straight from the app server with the user's
 * coins. For a premium shop, a successful billing setup starts an inventory query, which prices
 * the list and consumes any owned product. A tap then fetches a payload token from the server,
 * launches the purchase flow, consumes the purchase and sends its token to the server as a
 * receipt. Both paths end in postShopItemOurServer, which refreshes the balance, marks the item
 * purchased in allMagItems, the full shop list kept current by a broadcast receiver, and shows a
 * result dialog.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.entities.MonetaItem;
import com.alvotra.classlife.helpers.CommonHttpService;
import com.alvotra.classlife.helpers.InAppProductsAdapter;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.util.IabHelper;
import com.alvotra.classlife.util.IabResult;
import com.alvotra.classlife.util.Inventory;
import com.alvotra.classlife.util.Purchase;
import com.alvotra.classlife.util.SkuDetails;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * BuyMonetaPage - покупка платных продуктов
 */
public class BuyMonetaPage extends BaseActivity implements 
			IabHelper.OnIabSetupFinishedListener,
			IabHelper.OnIabPurchaseFinishedListener,
			IabHelper.QueryInventoryFinishedListener,
			IabHelper.OnConsumeFinishedListener {
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult hands every result to
	 * mHelper.handleActivityResult, which decides whether it belongs to billing.
	 */
	private static final int PURCHASE_REQ_CODE = 8822;
	/**
	 * Decoded with Base64.NO_WRAP in onCreate and passed to the IabHelper constructor, only when
	 * the shop is premium.
	 */
	private static final String token = "TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUEzVXRUMXZ5WjBVZUJZU21na0lvZnd6WWdmUEZnakdCSGRFK1lVaHFQTzRDZ1RJb1NyQ0xnczNCOTRib2hSazhRMVRuNmkwSE0zdmt0dFY5eVdVSUMwdGpBbHhNMnRjSUpiQTg5bGtzWXprUVl6R2Z1YlQzS0JuaDVERkxYT3VrOHhFNzNyTzNCa05TTThRRVVaVjdrRy9XejFyRnU4bEk0cmp5U0VUWVVnTktUQWFUb3k2b2dHcHZUckdLSGpiNTdqay9ZdCtYMjBBSzJZY2xrR3Izc2Z0blpqSGtlUVB6K3B3Y3E0clVVeUI0Z0FFUnppYVFLd0dIdDhIMnluNUt4Yi83bWdwSmt5a1RyUnVNWXlGTzdZUi9DQmp4NFhCa3V4M3NSUytuQ2lMU2hHZThoTXdPMm5aK0RpWWRSYjJ2bDJyMmRDZkhNMmVBeDFHYjJwVVVEWFFJREFRQUI=";

	private static final String TAG = BuyMonetaPage.class.getSimpleName();
	// The helper object
	private IabHelper mHelper;
	private InAppProductsAdapter adapter;
	private ListView productsList;
	
	/**
	 * isInAppSetupSucc gates customOnItemClick: it starts true for non-premium shops, and for
	 * premium ones becomes true only when onIabSetupFinished reports success. isStoppedAct is true
	 * between onStop and onResume, and the result dialogs are skipped while it is set.
	 */
	private boolean isInAppSetupSucc = false, isStoppedAct = false;
	/**
	 * Item the user last chose to buy; kept in the saved instance state so it survives recreation.
	 */
	private MonetaItem lastPurchasedItem;

	/**
	 * Static, so it is shared by every instance of this page; set from the server token response
	 * and compared with the payload returned by a completed purchase.
	 */
	private static String developerPayload = null ;
	private MagazinItem magItem;
	private View progressBar;
	/**
	 * Full shop list from updateCommandDataReceiver or restored state; null until one of them
	 * delivers it.
	 */
	private ArrayList<MagazinItem> allMagItems;
	private BroadcastReceiver updateCommandDataReceiver;
	/**
	 * Pending payload-token request, cancelled in onStop.
	 */
	private RequestHandle rq;
	private ClassmateApplication app;
	private ProgressDialog pd;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buymoneta_page);
		
		app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);
		
		// The rest of onCreate dereferences magItem, so the caller must put a "magazinItem" extra
		// into the intent.
		magItem = getIntent().getParcelableExtra("magazinItem");
		
		getSupportActionBar().setTitle(magItem.getTitle().toUpperCase(new Locale("ru")));
		HLog.d(TAG, "Selected magItem:"+magItem);
		
		progressBar = findViewById(R.id.progress_bar_block);
		
		// A premium shop starts with an empty adapter, filled in onQueryInventoryFinished, and
		// keeps the wait screen up until then; other shops show magItem.items at once.
		if(magItem.isPremium()) {
			// the billing public key is stored Base64-encoded
			HLog.i(TAG, "Setupping In-APP_Purchasing ...");
			isInAppSetupSucc = false;
			mHelper = new IabHelper(this, new String(Base64.decode(token.getBytes(), Base64.NO_WRAP)) );

		    // Setup is asynchronous and reports to onIabSetupFinished on this activity.
		    mHelper.startSetup(this);
		    mHelper.enableDebugLogging(GeneralUtils.isDebuggable(this));
		    
		    setWaitScreen(true);
		    adapter = new InAppProductsAdapter(this,  new ArrayList<MonetaItem>(), magItem.deliverable == 1, R.layout.inapp_products_item);
			 
		} else {
			isInAppSetupSucc = true;
			adapter = new InAppProductsAdapter(this,  magItem.items, magItem.deliverable == 1 ? true : false, R.layout.simple_products_item);
		}
		
		productsList = (ListView) findViewById(R.id.inAppProductsList);
		productsList.setAdapter(adapter);
		// Only deliverable shops get a click listener, and it opens ProductInfoPage for the item
		// rather than buying it here.
		if (magItem.deliverable == 1) {
			productsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HLog.d(TAG, "Selected pos:"+position+"Item to purchase:"+adapter.getItemId(position));
					
					openProductInfoPage(adapter.getItem(position));
				}
			});
		}
		
		// Replaces allMagItems only for broadcasts carrying updateShopItems=true; other broadcasts
		// are ignored.
		updateCommandDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getBooleanExtra("updateShopItems", false)) {
                	allMagItems = intent.getParcelableArrayListExtra("shop_items");
                	HLog.i(TAG, "UPDATING_SHOP_ITEMS:..... size:"+allMagItems.size());
                }
            }
        };

        // Registration comes before the update request so the broadcast that answers it is
        // received.
        CommonHttpService.getInstance().regMeToUpdateShopItems(this, updateCommandDataReceiver);
        CommonHttpService.getInstance().updateShopItems(app, true, true);
		refreshBalance();
	}
	
	public void openProductInfoPage(MonetaItem item) {
		Intent i = new Intent(this, ProductInfoPage.class);
		i.putExtra("monetaItem", item);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Needs both network and a finished billing setup. Otherwise only a message is shown, and the
	 * wait screen is not turned on.
	 */
	public void customOnItemClick(MonetaItem clickedItem) {
		if( NetworkUtils.isNetworkAvailable(this) && isInAppSetupSucc) {
			lastPurchasedItem = clickedItem;
			setWaitScreen(true);
			if (magItem.isPremium()) {
				// The user token travels as a query parameter on the fixed purchase_token
				// endpoint.
				String url = String.format("%1$s?token=%2$s", "https://app.example/api/purchase_token", 
																appClassLife.getUser_2().getUserToken());

				// Only the part before '?' is logged, which keeps the user token out of the log.
				HLog.i(TAG, "GET PAY TOKEN URL: "+ url.substring(0, url.indexOf('?')));
				
				// Captured for the callback as a fallback product id if lastPurchasedItem is null
				// when the response arrives.
				final String lastPurchasedPrId = lastPurchasedItem.productId;
				rq = app.getHttpClient().get(this, url, new JsonRespHandler() {
		        			@Override
		        			public void onFail(int statusCode, String error) {
		        				HLog.e(TAG, "GET PAY TOKEN ERROR:"+ error);
		        				setWaitScreen(false);
		        				showGeneralErrorTxt();
		        			}
	
		        			@Override
		        			public void onSuccess(int statusCode, Header[] headers,	JSONObject response) {
		        				HLog.d(TAG, "GET PAY TOKEN onSuccess:"+ response);
		        				JSONObject errorsObj = response.optJSONObject("errors");
		        				// A response with no "errors" object counts as success; a missing
		        				// "token" gives an empty payload, which onIabPurchaseFinished then
		        				// compares against.
		        				if (errorsObj == null ) {
		        					developerPayload = response.optString("token", "");
									try {
			        					if (lastPurchasedItem != null && lastPurchasedItem.productId != null) {
			        						mHelper.launchPurchaseFlow(BuyMonetaPage.this, lastPurchasedItem.productId, PURCHASE_REQ_CODE, BuyMonetaPage.this,developerPayload);
												            						
			        					} else if(lastPurchasedPrId != null){
			        						mHelper.launchPurchaseFlow(BuyMonetaPage.this, lastPurchasedPrId, PURCHASE_REQ_CODE, BuyMonetaPage.this,developerPayload);
				        						
			        					} else {
			        						new AlertDialog.Builder(BuyMonetaPage.this)
											.setMessage(getString(R.string.pr_not_found))
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								                   public void onClick(DialogInterface dialog, int which) {
								                       dialog.dismiss();
								                   }
													})
											.show();
					        			}
								    } catch (IllegalStateException e) {
										e.printStackTrace();
										new AlertDialog.Builder(BuyMonetaPage.this)
										.setMessage(getString(R.string.inapp_transac))
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								                   public void onClick(DialogInterface dialog, int which) {
								                       dialog.dismiss();
								                   }
												})
												.show();
									}
		        				} else {
		        					showGeneralErrorTxt();
		        				}
		        			}
					});
			} else {
				// Coin shops post straight to the server with no receipt; the server answers with
				// notEnoughMoney when the balance is too low.
				postShopItemOurServer(lastPurchasedItem, null);
			}
		} else {
			app.showMessage(this , getString(R.string.turn_on_internet_to_buy));
		}
	}

	
	/**
	 * Reads the balance from the user held by the application. The refill button shows only for
	 * non-premium shops and opens a new BuyMonetaPage for the shop whose id is 1. Nothing happens
	 * while allMagItems is still null. A NullPointerException from a missing view or user is only
	 * printed.
	 */
	void refreshBalance() {
		try {
			TextView balanceValTV = (TextView) findViewById(R.id.balanceValTV);
			balanceValTV.setText( Integer.toString(app.getUser_2().getCoins()) );	
			
			View refillBalanceBtn = findViewById(R.id.refillBalanceBtn);
			if( magItem == null || magItem.isPremium() ){
				refillBalanceBtn.setVisibility(View.GONE);
			} else {
				refillBalanceBtn.setVisibility(View.VISIBLE);
				refillBalanceBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(allMagItems != null && allMagItems.size() > 0){
							int size = allMagItems.size();
							for( int i = 0; i < size ; i++ ){
								if(allMagItems.get(i).getId() == 1) {
									Intent intent = new Intent(BuyMonetaPage.this, BuyMonetaPage.class);
									intent.putExtra("magazinItem", (Parcelable) allMagItems.get(i)); // set current opened magazin
									startActivity(intent);
									overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
									break;
								}
							}
						}	
					}
				});
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			
		}
	}
	
	

	/**
	 * On failure, the wait screen is hidden and purchases stay disabled. On success, the inventory
	 * is queried with product details so prices can be shown.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		if (!result.isSuccess()) {
			setWaitScreen(false);
			isInAppSetupSucc = false;
			HLog.e(TAG, "Problem setting up In-app Billing: " + result);
	    } else {
	    	HLog.i(TAG, "Hooray, IAB is fully set up!:"+ result);
	    	isInAppSetupSucc = true;
	    	if( mHelper != null) {
		    	sendProductsToAvailable(true);
	    	}
	    }
	}


	/**
	 * With details, the query asks for every product id in magItem.items; when that list is empty,
	 * no query is made.
	 */
	private void sendProductsToAvailable(boolean withDetail) {
		HLog.d(TAG, "Setup successful. Querying inventory.");
		if (withDetail) {
			int size = magItem.items.size();
			
			if( size > 0) {
				ArrayList<String> additionalSkuList = new ArrayList<String>();
				for( int i = 0; i < size; i++) {
					additionalSkuList.add( magItem.items.get(i).productId );
				}
				HLog.i(TAG, "Sending list products query Available:"+additionalSkuList);
				mHelper.queryInventoryAsync(true, additionalSkuList, this);
			}
			
		} else 
			mHelper.queryInventoryAsync(this);
	}


	/**
	 * Returns early once onDestroy has cleared mHelper.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		HLog.i(TAG, "onQueryInventoryFinished, IabResult:"+ result );
		if (mHelper == null) 
			return;
		
		if (result.isFailure()) {
			HLog.e(TAG, "Failed to query inventory: " + result);
			setWaitScreen(false);
			return;
		}
        HLog.d(TAG, "Query inventory was successful. PrintingInventory ...");
        
        inv.tempPrintToSting();
        // Each owned product is consumed, and onConsumeFinished then posts it to the server. Only
        // products with store details whose type is not "subs" are kept, with the store price
        // copied into displayPrice. For example, with 3 items where one has no details and one is
        // owned, the list shrinks to 2, and the wait screen stays up until the consumption
        // finishes.
        boolean existsConsuming = false;
        ArrayList<MonetaItem> itemsOnStore = new ArrayList<MonetaItem>();
        int size = magItem.items.size();
		for( int i = 0; i < size ; i++) {
			Purchase mPurchase = inv.getPurchase(magItem.items.get(i).productId);
	        if (mPurchase != null) {
	            HLog.d(TAG, "We have gas. Consuming it.:" + mPurchase);
	            mHelper.consumeAsync( mPurchase, this);
	            existsConsuming = true;
	        }
	        
	        SkuDetails sd = inv.getSkuDetails(magItem.items.get(i).productId);
	        if( sd != null ){
	        	if( !sd.getType().equals("subs") ) {
	        		magItem.items.get(i).displayPrice = sd.getPrice();
	        		itemsOnStore.add(magItem.items.get(i));
	        	}
	        }
		}
		
		// magItem.items is replaced, so products dropped here also disappear from later lookups in
		// getItemByProductId.
		magItem.items = itemsOnStore;
		adapter.setNewData( itemsOnStore );
		setWaitScreen(existsConsuming);
	}
	

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		try {
			if (result.isFailure()) {
		        HLog.d(TAG, "Error purchasing: " + result);
		        setWaitScreen(false);
		        return;
		    }
			HLog.i(TAG, "onIabPurchaseFinished success, result:"+ result + " purchase:"+ purchase.tempToSting());
			// The purchase is consumed only when its payload matches the token fetched for it; on
			// a mismatch, an error is shown and the purchase stays unconsumed. Any exception in
			// this method is printed and swallowed.
			if (purchase.getDeveloperPayload().equals(developerPayload)) {
				mHelper.consumeAsync(purchase, this);
				
			} else {
				app.showMessage(this , getString(R.string.error_payload));
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	}
	
	
	@Override
	public void onConsumeFinished( Purchase purchase, IabResult result) {
		// Returns early once onDestroy has cleared mHelper.
		if (mHelper == null) return;

	    if (result.isSuccess()) {
	        HLog.d(TAG, "Consumption finished successful. Purchase: " + purchase + ", result: " + result);
	        // The product is mapped back to a MonetaItem by SKU, and the purchase token is sent as
	        // the receipt; if no item matches, postShopItemOurServer shows purchase_not_found.
	        postShopItemOurServer( getItemByProductId(purchase.getSku()), purchase.getToken());
	        
	    } else {
	        setWaitScreen(false);
	    	HLog.e(TAG, "Error while consuming: " + result);
		}
	    HLog.d(TAG, "End consumption flow.");
	    
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case android.R.id.home:
        		onBackPressed();
        		return true;
     	}
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// When opened from a game level, the GameLevelMenuPage is reopened with the same
		// difficulty and category (-1 if absent) and flags marking the return. The page finishes
		// in every case.
		if( getIntent().getBooleanExtra("fromGameLevel", false) ) {
			HLog.i(TAG, "difficulty:"+getIntent().getIntExtra("difficulty", -1)+" gameCategory:"+getIntent().getIntExtra("gameCategory", -1));
			Intent i = new Intent(this, GameLevelMenuPage.class);
			i.putExtra("difficulty", getIntent().getIntExtra("difficulty", -1));
			i.putExtra("gameCategory", getIntent().getIntExtra("gameCategory", -1));
			i.putExtra("fromOnceAgain", true);
			i.putExtra("fromBuyMoneta", true);
			startActivity(i);
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mHelper is nulled so that late billing callbacks and onActivityResult return early.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
		
		// Unregisters the receiver registered in onCreate.
		CommonHttpService.getInstance().unRegMeToUpdateShopItems(this, updateCommandDataReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HLog.d(TAG, "onActivityResult("+requestCode+"," + resultCode + "," + data);
		if (mHelper == null) 
			return;
	
		// Results the billing helper does not claim are passed to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			HLog.w(TAG, "results not related to in-app billing...");
			
		} else {
			HLog.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the payload, both shop lists and the pending item so a recreated page can finish a
		// purchase in progress.
		outState.putString("payload", developerPayload);
		outState.putParcelableArrayList("allItems", allMagItems);
		outState.putParcelable("currMag", magItem);
		outState.putParcelable("lastPurchasedItem", lastPurchasedItem);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A null saved payload does not clear the current static one.
		String savedPayLoad = savedInstanceState.getString("payload");
		
		if (savedPayLoad != null) {
			developerPayload = savedPayLoad;
		}
		allMagItems = savedInstanceState.getParcelableArrayList("allItems");
		// This runs after onCreate, so the adapter still holds the items taken from the intent;
		// the restored magItem replaces only the field used by later lookups.
		magItem = savedInstanceState.getParcelable("currMag");
		lastPurchasedItem = savedInstanceState.getParcelable("lastPurchasedItem");
	}

	@Override
	protected void onResume() {
		super.onResume();
		isStoppedAct = false;
		// Shows a balance changed while this page was hidden, for example by a coins shop opened
		// from here.
		refreshBalance();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isStoppedAct = true;
		if(rq != null) {
			// Cancelling drops the token response, so no purchase flow starts while the page is
			// stopped.
			rq.cancel(true);
		}
		
	}
	
	/**
	 * Every path that turns the wait screen on turns it off again through this method.
	 */
	void setWaitScreen(boolean set) {
		app.showProgressBar(this, progressBar, set);
	}
	
	
	
	/**
	 * Sends itemId, deviceOS and, for billing purchases, the receipt token. A null item or no
	 * network only shows a message.
	 */
	void postShopItemOurServer(final MonetaItem purchasedItem, String tokenReceipt) {
		if( purchasedItem != null ){
			if( NetworkUtils.isNetworkAvailable(this) ) {
				RequestParams rp = new RequestParams("itemId", purchasedItem.getId());
				rp.put("deviceOS", "android");
				if( tokenReceipt != null) {
					rp.put("receipt", tokenReceipt);
				}
				
				String url = String.format("%1$s?token=%2$s", "https://app.example/api/shop_items", 
																appClassLife.getUser_2().getUserToken());
				
				
				HLog.d(TAG, "POST ShopITEMS url: "+ url.substring(0, url.indexOf('?')) + " params:"+ rp.toString() );
				
				app.getHttpClient().post(this, url, rp, new JsonRespHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						setWaitScreen(false);
						
						HLog.d(TAG, "POST ShopItems Resp:"+ response.toString());
						JSONObject errorsObj = response.optJSONObject("errors");
						// Success needs both no "errors" object and data.success == 1. Any other
						// answer shows purchase_error, except notEnoughMoney.
						if( errorsObj == null ) {
							JSONObject data = response.optJSONObject("data");
							int success = data.optInt("success", 0);
							
							if( success == 1 ) {
								
								int coins = data.optInt("coins", 0);
								// Computed before updateProfileData stores the new value. For
								// example, a balance of 40 and a reply of 140 coins shows 100
								// bought.
								int buyedMonetas = coins - app.getUser_2().getCoins();
								CommonHttpService.getInstance().updateProfileData(app, coins);
								refreshBalance();
								HLog.i(TAG, "Pokupka SUCCESSFULLY"+" success:"+success+" coins:"+coins);
								// Marks the item purchased in the adapter and the cached shop list
								// before the message is chosen by product kind.
								updatePurchasedItem(purchasedItem);
								if( purchasedItem.isTipsProduct() ){
									showSmartAlert(getString(R.string.shop_tips_success), R.drawable.done_icon_90, R.drawable.smart_alert_done_shape);
								} else if( purchasedItem.isCoinsProduct() ){
									showSmartAlert(String.format(getString(R.string.you_buyed_n_moneta), buyedMonetas), R.drawable.done_icon_90, R.drawable.smart_alert_done_shape);
								} else {
									showSmartAlert(getString(R.string.purchase_success), R.drawable.done_icon_90, R.drawable.smart_alert_done_shape);
								}
							} else {
								showSmartAlert(getString(R.string.purchase_error), R.drawable.error_icon_90, R.drawable.smart_alert_error_shape);
							}
							
						} else {
						
							if( errorsObj.optBoolean("notEnoughMoney", false)){
								// Shortfall shown to the user, e.g. price 50 with 30 coins gives
								// 20.
								showNotEnoughAlert(purchasedItem.price - appClassLife.getUser_2().getCoins());
							} else {
								showSmartAlert(getString(R.string.purchase_error), R.drawable.error_icon_90, R.drawable.smart_alert_error_shape);
							}
						}
					}
					
					@Override
					public void onFail(int statusCode, String error) {
						HLog.d(TAG, "POST ShopItems fail:"+error);
						setWaitScreen(false);
						showSmartAlert(getString(R.string.purchase_error), R.drawable.error_icon_90, R.drawable.smart_alert_error_shape);
					}
	
					
				});
			} else {
				app.showMessage(this , getString(R.string.offline_mode));
			}
			
		} else {
			app.showMessage(this , getString(R.string.purchase_not_found));
		}
	}
	
	/**
	 * Uses a ProgressDialog as a non-cancellable custom alert with the smart_alert layout, closed
	 * only by its button. It is skipped while the page is stopped. pd always holds the newest
	 * dialog, and the button dismisses whatever pd holds.
	 */
	protected void showSmartAlert( String message, int statusIconResId, int drawableResId ) {
		if( !isStoppedAct ) { 
			pd = new ProgressDialog(this);
			pd.setCancelable(false);
			pd.show();
			pd.setContentView(R.layout.smart_alert);
			((TextView) pd.findViewById(R.id.alertMessage)).setText( message );
			(( ImageView ) pd.findViewById(R.id.processStatusIcon)).setImageResource(statusIconResId);
			pd.findViewById(R.id.alertBtn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pd.dismiss();
				}
			});
			(pd.findViewById(R.id.alertBtn)).setBackgroundResource(drawableResId);
		}
	}
	
	/**
	 * The refill button opens the coins shop (id 1) if allMagItems is loaded, then closes the
	 * dialog; the later button only closes it.
	 */
	protected void showNotEnoughAlert(int nMoneta){
		if( !isStoppedAct ) { 
			pd = new ProgressDialog(this);
			pd.setCancelable(false);
			pd.show();
			pd.setContentView(R.layout.not_enough_alert);
			( ( TextView ) pd.findViewById(R.id.refill_balance_toTV)).setText(String.format(getString(R.string.refill_balance_to), nMoneta) );
			pd.findViewById(R.id.refillBalanceBtn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if( allMagItems != null && allMagItems.size() > 0 ){
						int size = allMagItems.size();
						for( int i = 0; i < size ; i++ ){
							if(allMagItems.get(i).getId() == 1) {
								Intent intent = new Intent(BuyMonetaPage.this, BuyMonetaPage.class);
								intent.putExtra("magazinItem", (Parcelable) allMagItems.get(i) );
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
								break;
							}
						}
					}	
					pd.dismiss();
				}
			});
				pd.findViewById(R.id.laterBtn).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						pd.dismiss();						
					}
				});
			}
	}
	
	/**
	 * Searches the current shop first, then every shop in allMagItems, and returns the first
	 * match. Matching uses contains, so a stored id that contains the SKU as a substring also
	 * matches. Returns null when nothing matches.
	 */
	private MonetaItem getItemByProductId(String productId){
		int size = magItem.items.size();
		for(int i = 0; i < size ; i++) {
			if(magItem.items.get(i).productId.contains(productId)){
				return magItem.items.get(i);
			}
		}
		
		size = allMagItems.size();
		for (int i = 0; i < size; i++) {
			int iSize = allMagItems.get(i).items.size();
			for (int j = 0; j < iSize; j++) {
				if(allMagItems.get(i).items.get(j).productId.contains(productId)){
					return allMagItems.get(i).items.get(j);
				}
			}
		}
		
		return null;
	}
	/**
	 * Updates the adapter, then sets purchased = 1 on the first item with the same id in each shop
	 * and persists the whole list. If allMagItems is null, the adapter is still updated but
	 * nothing is saved.
	 */
	protected void updatePurchasedItem( MonetaItem purchasedItem ) {
		try {
			adapter.updateItemState(purchasedItem);
			int size = allMagItems.size();
			for (int i = 0; i < size; i++) {
				int iSize = allMagItems.get(i).items.size();
				for (int j = 0; j < iSize; j++){
					if(allMagItems.get(i).items.get(j).getId() == purchasedItem.getId()){
						allMagItems.get(i).items.get(j).purchased = 1;
						HLog.i(TAG, "SHOP_ITEM:" + allMagItems.get(i).items);
						break;
					}
				}
			}
			
			// сохраним изменения магазин
			CommonHttpService.getInstance().saveShopItemsChanges(app, allMagItems);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
