/*
 * Shows one purchasable item (title, description, a single image and its price) with a form for
 * phone, email and an optional comment, and posts the purchase to a shop endpoint. Tapping the
 * bottom block checks that phone and email are filled in, saves them on the current user, and
 * calls postShopItemOurServer. That method shows the wait screen and turns the JSON reply into an
 * alert dialog. onCreate also registers a broadcast receiver and asks for the shop item list; the
 * list it receives is used only by the refill button of the not-enough-money alert. isStoppedAct,
 * set in onResume and onStop, blocks alerts once the activity has stopped; onStop cancels the
 * pending request and onDestroy unregisters the receiver.
 */
package com.alvotra.classlife.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FieldsEmptyWatcher;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.entities.MonetaItem;
import com.alvotra.classlife.helpers.CommonHttpService;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class ProductInfoPage extends BaseActivity {
	private static final String TAG = ProductInfoPage.class.getSimpleName();

	private ViewPager productImagesViewPager;
	private FontableTextView productDescription;

	private LinearLayout prImagesDotsBlock;

	/**
	 * Item being bought, taken from the launching intent's "monetaItem" extra. onCreate reads its
	 * title straight away, so the extra must be present.
	 */
	private MonetaItem item;

	private FontableTextView mobileNumTitleTV;
	private FontableTextView mobileNumDescTV;
	private EditText mobileNumTV;
	private FontableTextView emailTitleTV;
	private FontableTextView emailDescTV;
	private EditText emailTV;
	private FontableTextView extraInfTitleTV;
	private EditText extraInfTV;
	private View balanceBottomBlock;
	private FontableTextView buyTextTitleTV;
	private FontableTextView buyToMoneyTV;

	/**
	 * Handle of the purchase POST while it is in flight; onStop cancels it through this handle.
	 */
	private RequestHandle rq;
	
	/**
	 * Alert dialog created by showSmartAlert or showNotEnoughAlert; each call to either one
	 * replaces this reference.
	 */
	private ProgressDialog pd;
	private View progressBar;
	
	/**
	 * False between onResume and onStop. A server reply can arrive after the screen has stopped,
	 * and the alert methods do nothing while this is true.
	 */
	private boolean isStoppedAct=false;
	private BroadcastReceiver updateCommandDataReceiver;
	/**
	 * Shop items delivered by the broadcast; null until the first matching broadcast arrives.
	 */
	private ArrayList<MagazinItem> allMagItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buymoneta_inf_page);

		item = getIntent().getParcelableExtra("monetaItem");
		
		// Falls back to the Application object when BaseActivity has not already set appClassLife.
		if (appClassLife == null)
			appClassLife=(ClassmateApplication) getApplication();

		appClassLife.buildActionBar(this, true, false);
		getSupportActionBar().setTitle(item.getTitle());

		prImagesDotsBlock = (LinearLayout) findViewById(R.id.prImagesDotsBlock);
		
		productImagesViewPager = (ViewPager) findViewById(R.id.productImagesViewPager);

		// Keeps the dot indicator in step with the page the user swipes to.
		productImagesViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						moveActoveDot(position);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

		productImagesViewPager.setAdapter(new ImagePagerAdapter());

		productDescription = (FontableTextView) findViewById(R.id.productDescription);
		productDescription.setRobotoRegular();
		productDescription.setText(item.description);

		mobileNumTitleTV = (FontableTextView) findViewById(R.id.mobileNumTitleTV);
		mobileNumTitleTV.setRobotoRegular();

		mobileNumDescTV = (FontableTextView) findViewById(R.id.mobileNumDescTV);
		mobileNumDescTV.setRobotoRegular();

		emailTitleTV = (FontableTextView) findViewById(R.id.emailTitleTV);
		emailTitleTV.setRobotoRegular();

		emailDescTV = (FontableTextView) findViewById(R.id.emailDescTV);
		emailDescTV.setRobotoRegular();		

		extraInfTitleTV = (FontableTextView) findViewById(R.id.extraInfTitleTV);
		extraInfTitleTV.setRobotoRegular();

		buyTextTitleTV = (FontableTextView) findViewById(R.id.buyTextTitleTV);
		buyTextTitleTV.setRobotoRegular();		
		
		buyToMoneyTV = (FontableTextView) findViewById(R.id.buyToMoneyTV);
		buyToMoneyTV.setRobotoRegular();
		// Price is shown as a plain integer, e.g. 50 becomes "50".
		buyToMoneyTV.setText(Integer.toString(item.price));

		mobileNumTV = (EditText) findViewById(R.id.mobileNumTV); 
		mobileNumTV.addTextChangedListener(new FieldsEmptyWatcher(mobileNumTV));
		//load mobile num from data
		if (appClassLife.getUser_2().phone1 !=null) 
			mobileNumTV.setText(appClassLife.getUser_2().phone1);
			
		emailTV = (EditText) findViewById(R.id.emailTV);
		emailTV.addTextChangedListener(new FieldsEmptyWatcher(emailTV));
		//load email from  data
		if (appClassLife.getUser_2().email !=null) 
			emailTV.setText(appClassLife.getUser_2().email);
		extraInfTV = (EditText) findViewById(R.id.extraInfTV);

		balanceBottomBlock = findViewById(R.id.balanceBottomBlock);

		balanceBottomBlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Phone is checked before email, so only the first empty field gets an error and
				// focus. Any non-empty text passes; there is no format check.
				if (mobileNumTV.getText().toString().isEmpty()){
					mobileNumTV.setError(getString(R.string.required_phone_alert));
					mobileNumTV.requestFocus();
				}else if (emailTV.getText().toString().isEmpty()){
					emailTV.setError(getString(R.string.required_email_alert));
					emailTV.requestFocus();
				} else {
					GeneralUtils.hideSoftKeyboard(null, ProductInfoPage.this);
					
					// The entered contacts are saved on the user before the request is sent, so
					// they stay stored even if the purchase fails.
					appClassLife.getUser_2().phone1 = mobileNumTV.getText().toString();
					appClassLife.getUser_2().email = emailTV.getText().toString();
					appClassLife.savingCurrentUser();

					// A null receipt means postShopItemOurServer adds no "receipt" parameter.
					postShopItemOurServer(item, null);					
				}
			}
		});

		progressBar = findViewById(R.id.progress_bar_block);		

		//GET from update>>>>
		updateCommandDataReceiver = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		        // Get extra data included in the Intent
				if (intent!= null && intent.getBooleanExtra("updateShopItems", false)){					
					allMagItems = intent.getParcelableArrayListExtra("shop_items");
					HLog.i(TAG, "UPDATING_SHOP_ITEMS:..... size:"+ allMagItems.size());
				}
		      }
		};		
		// Registers the receiver before the update request below is issued.
		CommonHttpService.getInstance().regMeToUpdateShopItems(this, updateCommandDataReceiver);		
		//REQUEST!
		CommonHttpService.getInstance().updateShopItems(appClassLife, true, false); //request!					
	} // onCreate

	/**
	 * Resets every dot to the inactive image, then marks the dot at position. Positions of 3 or
	 * more leave the dots unchanged. The dot block must have a child at the given position; with
	 * the adapter's single page, only position 0 occurs.
	 */
	protected void moveActoveDot(int position) {
		if (position<3) {
			int count = prImagesDotsBlock.getChildCount();
			for (int i = 0; i < count; i++) {
				((ImageView) prImagesDotsBlock.getChildAt(i)).setImageResource(R.drawable.page_ind);
			}
			((ImageView) prImagesDotsBlock.getChildAt(position)).setImageResource(R.drawable.page_indi_active);
		}
		
	}
	
	/**
	 * Pager with exactly one page, which shows the item's image from imageUrl with "~small"
	 * appended, cached in memory and on disk.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater mInflater;
		private DisplayImageOptions opt; 
		
		public ImagePagerAdapter() {
			super();
			mInflater = LayoutInflater.from(ProductInfoPage.this);
			
			opt = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		}

		/**
		 * Returning POSITION_NONE makes the pager rebuild its page whenever the data set is
		 * reported as changed.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		 /**
		  * Both destroyItem overloads remove the page view that instantiateItem added; the second
		  * one takes the older View-typed container.
		  */
		 @Override
	     public void destroyItem(ViewGroup container, int position, Object object) {		
	         container.removeView((View)object);
	     }
				
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView((View)object);
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// The page is inflated without attaching it; it is added to the container below and
			// the same view is returned, which is what isViewFromObject compares against.
			View view = mInflater.inflate(R.layout.product_info_images_item, container, false);
			final ImageView imgView = (ImageView) view.findViewById(R.id.productImageView);
			final View imageProgressBar = view.findViewById(R.id.productImageViewProgBar);
			// The page's spinner is shown when loading starts and hidden on failure, completion or
			// cancellation, so it never stays visible after any outcome.
			appClassLife.imageLoader.displayImage(item.imageUrl+"~small", imgView, opt, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					imageProgressBar.setVisibility(View.VISIBLE);					
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					imageProgressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					imageProgressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					imageProgressBar.setVisibility(View.GONE);
				}
			});
			container.addView(view);
			
			return view;
			
		}
		
	} // page adapter
	
	@Override
	public void onBackPressed() {
	    // Hides the keyboard before leaving, then plays the slide-back animation and finishes the
	    // activity.
	    GeneralUtils.hideSoftKeyboard(null, this);
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret_res=false;
		switch (item.getItemId()) {
		
			// The action bar's home button behaves exactly like the back key.
			case android.R.id.home:
				onBackPressed();
				ret_res=true;
				break;
	
			default:
				ret_res= super.onOptionsItemSelected(item);
				break;
		}		
		
		return ret_res;
			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isStoppedAct=false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Once the activity is stopped, the flag blocks alerts and the in-flight purchase request
		// is cancelled.
		isStoppedAct=true;
		if (rq!=null) //REQUEST
			rq.cancel(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//unregister broadcast
		CommonHttpService.getInstance().unRegMeToUpdateShopItems(this, updateCommandDataReceiver);

	}
	
	/**
	 * With a null item it only shows the purchase_not_found message, and with no network it only
	 * shows the offline message; in both cases nothing is sent. Otherwise it posts the item id,
	 * OS, stored email and phone, the comment field and an optional receipt.
	 */
	void postShopItemOurServer(final MonetaItem purchasedItem, String tokenReceipt){
		if (purchasedItem!=null){
			if (NetworkUtils.isNetworkAvailable(this)){					
				RequestParams rp = new RequestParams("itemId", purchasedItem.getId());
				rp.put("deviceOS", "android");
				rp.put("email", appClassLife.getUser_2().email);
				rp.put("phone", appClassLife.getUser_2().phone1);
				rp.put("comment", extraInfTV.getText().toString());
				
				if (tokenReceipt!=null)
					rp.put("receipt", tokenReceipt);
				
				// the user token is left out of the logged url
				HLog.d(TAG, "POST ShopITEMS url: "+"https://app.shop-api.example/api/shop_items"+" params:"+rp.toString());
				
				// The wait screen is switched on here; both response handlers switch it off before
				// doing anything else.
				setWaitScreen(true);
				
				//request!
				rq=appClassLife.getHttpClient().post(
						this,
						String.format("%1$s?token=%2$s", "https://app.shop-api.example/api/shop_items", appClassLife.getUser_2().getUserToken()), 
						rp, 
						new JsonRespHandler() {
							
							//On Fail handler---------------------------------------------------------------------------
							@Override
							public void onFail(int statusCode, String response) {
								setWaitScreen(false);
								
								showSmartAlert("SHOP_REQ_FAIL, status:"+statusCode+" ERROR_Text:\n"+response, R.drawable.error_icon_90, R.drawable.smart_alert_error_shape);
							}
													
							//On Success handler---------------------------------------------------------------------------
							@Override			
							public void onSuccess(int statusCode, Header[] h, JSONObject response) {
								setWaitScreen(false);
								
								HLog.d(TAG,"POST ShopItems Resp:" + response.toString());								
								
								// No "errors" object means the reply is read from "data". Only
								// success equal to 1 counts as a purchase; a missing value
								// defaults to 0 and leads to the failure alert.
								JSONObject errs = response.optJSONObject("errors");
								
								//test if errors is absent
								if (errs==null){
									JSONObject data = response.optJSONObject("data");
									int success = data.optInt("success", 0);
									if (success==1){
										// "coins" is the new balance. The bought amount is taken
										// as the new balance minus the balance stored before
										// updateProfileData receives the new total. For example,
										// 40 stored and 140 returned gives 100.
										int coins = data.optInt("coins", 0);
										
										int buyedMonetas=coins-appClassLife.getUser_2().getCoins();
										
										CommonHttpService.getInstance().updateProfileData(appClassLife,coins);
										HLog.i(TAG, "Pokupka SUCCESSFULLY success:"+success+" coins:"+coins);
										
										// The success text depends on the product kind: tips,
										// coins with the bought amount, or a generic message.
										if(purchasedItem.isTipsProduct()){ //tips product
											showSmartAlert(getString(R.string.shop_tips_success), R.drawable.done_icon_90, R.drawable.smart_alert_done_shape);
										}else if(purchasedItem.isCoinsProduct()){ //coins product
											showSmartAlert(String.format(getString(R.string.you_buyed_n_moneta), buyedMonetas), R.drawable.done_icon_90, R.drawable.smart_alert_done_shape);
										}
										else{//other prod
											showSmartAlert(getString(R.string.purchase_success), R.drawable.done_icon_90, R.drawable.smart_alert_done_shape);
										}										
									}else{
										showSmartAlert("SHOP_RESULT_FAIL response: "+response, R.drawable.error_icon_90, R.drawable.smart_alert_error_shape);
									}									
								}else{
									// A true notEnoughMoney flag opens the refill dialog with the
									// shortfall, price minus current coins; for example, price 50
									// with 30 coins gives 20. Any other error shows the generic
									// purchase error.
									boolean ne = errs.optBoolean("notEnoughMoney", false);
									if (ne){
										//show smartAlert "NOT enough MONEY
										showNotEnoughAlert(item.price - appClassLife.getUser_2().getCoins());
									}else{
										showSmartAlert(getString(R.string.purchase_error), R.drawable.error_icon_90, R.drawable.smart_alert_error_shape);
									}									
								}
								
							}//onSuccess
							
						});///Request
			}else{
				appClassLife.showMessage(this, getString(R.string.offline_mode));
			}
		}else{
			appClassLife.showMessage(this, getString(R.string.purchase_not_found));
		}
		
	} // postShopItemOurServer
	
	//smart alerts ***************************************************************************
	
	protected void showSmartAlert(String textMess, final int statusIcon, int btnBackground){		
		// The dialog cannot be cancelled by back or outside taps, so its single button is the only
		// way to close it. The icon and the button background are chosen by the caller, for done
		// or for error.
		if (isStoppedAct==false){			
			pd = new ProgressDialog(this);
			pd.setCancelable(false);
			//show it
			pd.show();
			
			pd.setContentView(R.layout.smart_alert);
					
			TextView alertMessage = (TextView)pd.findViewById(R.id.alertMessage);
			alertMessage.setText(textMess);
			
			ImageView processStatusIcon = (ImageView)pd.findViewById(R.id.processStatusIcon);
			processStatusIcon.setImageResource(statusIcon);
			 
			pd.findViewById(R.id.alertBtn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pd.dismiss();
				}
			});//OnClickListener
			
			pd.findViewById(R.id.alertBtn).setBackgroundResource(btnBackground);
			//stateshape ="done" OR "error"
		}
	} //smart_alert
	
	//smart alert NOT enough
	protected void showNotEnoughAlert(int nMoneta){		
		// Same guard and non-cancellable dialog as showSmartAlert, but it offers a refill button
		// and a later button, and its text states how many coins are missing.
		if (isStoppedAct==false){			
			pd = new ProgressDialog(this);
			pd.setCancelable(false);
			//show it
			pd.show();
			
			pd.setContentView(R.layout.not_enough_alert);
					
			TextView alertMessage = (TextView)pd.findViewById(R.id.refill_balance_toTV);
			alertMessage.setText(String.format(getString(R.string.refill_balance_to), nMoneta));			 
			 
			pd.findViewById(R.id.refillBalanceBtn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//listener for refillBalance
					if (allMagItems != null && allMagItems.size() > 0) {
						int magKol = allMagItems.size();
						for (int i = 0; i < magKol; i++) {
							if (allMagItems.get(i).getId() == 1) { // !Monetas						
								Intent buy_moneta = new Intent(
										ProductInfoPage.this,
										BuyMonetaPage.class);
								buy_moneta.putExtra(
										"magazinItem",
										(Parcelable) allMagItems.get(i));
								startActivity(buy_moneta);
								overridePendingTransition(
										R.anim.slide_in_right,
										R.anim.slide_out_left);
								break;
							}
						}
					}

					pd.dismiss();
				}
			});//OnClickListener
				
			//later
			pd.findViewById(R.id.laterBtn).setOnClickListener(new View.OnClickListener() {
						
				@Override
				public void onClick(View v) {
					pd.dismiss();
				}
			});//OnClickListener
		}
	}
	
	void setWaitScreen(boolean set){
		// Shows or hides the progress block through the application helper; called with true
		// before the request and with false in each handler.
		appClassLife.showProgressBar(this, progressBar, set);
	}
}
