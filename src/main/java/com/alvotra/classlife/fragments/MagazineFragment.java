/*
 * Shows a shop catalogue as a grid, one category level per fragment instance, with a promotional
 * banner above it. The host activity's currMagSubsNum counter gives the depth: 0 is the root,
 * which asks the shop service to refresh, and updateShopItems then stores the full flat item list
 * in a static field. Each deeper level rebuilds its grid in onResume by keeping the items whose
 * parentCategoryId matches its parent item's id. Tapping an item with purchasable entries opens
 * BuyMonetaPage; any other item raises the depth and opens the next level. The banner shows a copy
 * cached on disk first, then fetches fresh data, rescales the image to screen width and saves it
 * for next time.
 */
package com.alvotra.classlife.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BuyMonetaPage;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.helpers.CommonHttpService;
import com.alvotra.classlife.helpers.MagazineAdapter;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class MagazineFragment extends BaseFragment {
	private static final String TAG = MagazineFragment.class.getName();
	/**
	 * Static, so every instance shares one flat list of all levels; it is replaced only by
	 * updateShopItems at depth 0, and each level filters it instead of fetching its own data.
	 */
	private static ArrayList<MagazinItem> allItems = new ArrayList<MagazinItem>();
	private MagazineAdapter adapter;
	private MagazinItem parentItem;
	private DisplayImageOptions dsp;
	private WeakReference<ImageView> qiwiBannerIV;
	private RequestHandle reqHandle, reqBanner;

	/**
	 * The parent item goes into the arguments only when non-null, so a fragment created with null
	 * must stay at depth 0, because onResume at any deeper level reads its id.
	 */
	public static MagazineFragment newInstance(String title, MagazinItem newParentItem) {
		MagazineFragment frag = new MagazineFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		if (newParentItem != null) {
			HLog.i(TAG,"selectedItem:"+newParentItem);
			b.putParcelable("newParentItem", newParentItem);
		}
		frag.setArguments(b);
		return frag;
	}
	
	public static String getFragName() {
		return "MagazineFragment";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The cast means this fragment may only be hosted by ClassPage; a different activity would
        // throw ClassCastException here.
        mainAct = (ClassPage)getActivity();
        if(ClassPage.app==null){
        	ClassPage.app = (ClassmateApplication) mainAct.getApplication();
        }
        
        // Failures while building the action bar are printed and swallowed, so the fragment still
        // opens without a customised bar.
        try{
        	// Make custom ActionBar here
            if(mainAct.currMagSubsNum == 0){
        	  ClassPage.app.buildActionBar(mainAct, true, true);
        	  mainAct.invalidateOptionsMenu();
        	  mainAct.mDrawerToggle.setDrawerIndicatorEnabled(true);
        	  mainAct.mDrawerToggle.syncState();
            }
            mainAct.getSupportActionBar().setSubtitle(null);
          }catch(Exception e){
            e.printStackTrace();
          }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_magazine, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        // At the root this restored value is kept; deeper levels overwrite it below with the item
        // from the arguments.
        if(savedInstanceState != null && savedInstanceState.containsKey("parentItem"))
        	parentItem = savedInstanceState.getParcelable("parentItem");
            
        if(mainAct.currMagSubsNum == 0){
            adapter = new MagazineAdapter(mainAct, null, this);
            // Only the root triggers a shop refresh; deeper levels reuse the static list already
            // loaded.
            CommonHttpService.getInstance().updateShopItems(ClassPage.app, true, false);
        } else{
        	parentItem = getArguments().getParcelable("newParentItem");
            adapter = new MagazineAdapter(mainAct, null, this);
        }
		
        if(dsp==null){
        	dsp = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).build(); 
        }
		
		// Held weakly so that the asynchronous banner callbacks do not keep the view alive after
		// it is gone; they check get() before using the image.
		qiwiBannerIV = new WeakReference<ImageView>((ImageView) getView().findViewById(R.id.qiwiBannerIV));

		//-----------------------------------------------------------------------
        String savedBannerPath = mainAct.getSaveBannerPath("banner14.jpg");
        File f = new File(savedBannerPath);
 	    // A banner saved by an earlier successful load is shown at once, before the network
 	    // request below replaces it.
 	    if(f.exists()) {
 	      ClassPage.app.imageLoader.displayImage("file://" + mainAct.getSaveBannerPath("banner14.jpg"), qiwiBannerIV.get(), dsp);
 	    }
		updateQiwiBanner();
		//-----------------------------------------------------------------------
		GridView grid = (GridView) getView().findViewById(R.id.magazine_gridView_id);
		grid.setAdapter(adapter);
		grid.setDrawSelectorOnTop(true);
		grid.setSelector(R.drawable.magazine_button_selector);
	    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	       @Override
	       public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	                                     // Same branching as itemClicked: a non-empty items list
	                                     // means the entry can be bought, otherwise it is treated
	                                     // as a sub-category.
	                                     MagazinItem item = adapter.getItem(position);
	                                     if (item.items != null && item.items.size() > 0) {
	                      		    	   Intent i = new Intent(mainAct, BuyMonetaPage.class);
	                      		    	   i.putExtra("magazinItem", (MagazinItem)adapter.getItem(position));
	                      		    	   startActivity(i);
	                      		    	   mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                                     } else {
	                                         // An empty list is set so the next level never
	                                         // receives a null subCategory.
	                                         if(item.subCategory == null)
	                                              	item.subCategory = new ArrayList<MagazinItem>();
	                                         // The depth is raised before the next level opens, so
	                                         // that level's onCreate and onViewCreated see a
	                                         // non-zero depth and read their parent from the
	                                         // arguments.
	                                         mainAct.currMagSubsNum++;
	                                         mainAct.openNextMagazine(item.getTitle(), item);
	                                     }
	       }
	    });	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("parentItem", parentItem);
		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Public entry for the adapter, which gets this fragment in its constructor; it follows the
	 * same rules as the grid's click listener.
	 */
	public void itemClicked(MagazinItem item){
		Intent i = new Intent(mainAct, BuyMonetaPage.class);	
		if(item.items != null && item.items.size() > 0){   
		       i.putExtra("magazinItem", item);
               startActivity(i);
               mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}else {
			if(item.subCategory == null)
		               item.subCategory = new ArrayList<MagazinItem>();
                mainAct.currMagSubsNum++;
                mainAct.openNextMagazine(item.getTitle(), item);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		HLog.i(TAG,"mainAct.currMagSubsNum:"+mainAct.currMagSubsNum);
		// The title comes from the arguments set in newInstance, so it is set again each time the
		// fragment resumes.
		mainAct.getSupportActionBar().setTitle(getArguments().getString("title"));
		if(mainAct.currMagSubsNum == 0){
			ClassPage.app.buildActionBar(mainAct, true, true);
			// Passing -1 makes updateView use the adapter's current count, which may still be zero
			// before updateShopItems has delivered data.
			updateView(-1); //update with default data
		} else{
			ClassPage.app.buildActionBar(mainAct, true, false);
			// Rebuilt on every resume from the shared static list, so a deeper level picks up any
			// newer data loaded by the root. Example: a parent with id 5 shows exactly the items
			// whose parentCategoryId is 5.
			ArrayList<MagazinItem> newItems = doOrderItems(parentItem.getId());
            adapter.setNewData(newItems);
            updateView(newItems.size());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any request still held by this fragment and drops the handle.
		if(reqHandle != null){
            reqHandle.cancel(true);
            reqHandle = null;
        }
		if(reqBanner != null){
            reqBanner.cancel(true);
            reqBanner = null;
        }
	}
	
	/**
	 * A count of 0 shows the empty-state text and hides the grid; any other count does the
	 * opposite. Example: updateView(-1) with an adapter holding 3 items shows the grid.
	 */
	private void updateView(int count){
		HLog.e(TAG, "updateView ======> count: "+count);
		if(count == -1){
			count=adapter.getCount();
		}
		if(count == 0){
			getView().findViewById(R.id.emptyMagazineTV).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.magazine_gridView_id).setVisibility(View.GONE);
		}else{
			getView().findViewById(R.id.emptyMagazineTV).setVisibility(View.GONE);
			getView().findViewById(R.id.magazine_gridView_id).setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Deeper levels ignore the call, so only the root replaces the shared list and redraws.
	 */
	public void updateShopItems(ArrayList<MagazinItem> magItems){
		HLog.i(TAG,"updateShopItems ---> currMagSubsNum:"+mainAct.currMagSubsNum+" magItems.size : "+ magItems.size());
		if(mainAct.currMagSubsNum == 0) {
            allItems = magItems;
		    // Root items are those whose parentCategoryId is 0.
		    ArrayList<MagazinItem> newItems = doOrderItems(0);
		    HLog.i(TAG,"updateShopItems ---> newItems.size:"+newItems.size());
            adapter.setNewData(newItems);
            updateView(newItems.size());
		}
	}
	

	/**
	 * Linear scan that keeps the list order of allItems; an empty list or no match gives an empty
	 * result, which updateView turns into the empty-state text.
	 */
	private ArrayList<MagazinItem> doOrderItems(int selectedCatId){
		ArrayList<MagazinItem> parentItems = new ArrayList<MagazinItem>();
	   	int mixedSize = allItems.size();
	    for(int i=0;i<mixedSize;i++) {
			MagazinItem item = allItems.get(i);
			if (allItems.get(i).parentCategoryId == selectedCatId){
				parentItems.add(item);
		    }
		}
		return parentItems;
	}
	
	//-----------------------------------------------------------------------------------
	private void updateQiwiBanner() {
		// With no network nothing is requested, and any cached banner shown in onViewCreated stays
		// in place.
		if (NetworkUtils.isNetworkAvailable(mainAct)) {
		reqBanner=ClassPage.app.getHttpClient().get(
						"https://app.schoolhub.example/api/banners/14", new JsonRespHandler() {

					@Override
					public void onCancel() {
						HLog.d(TAG, "GET GAME BANNER14 is cancelled!");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						HLog.d(TAG, "GET GAME BANNER14 RESP:" + response.toString());
						JSONObject errorsObj = response.optJSONObject("errors");
						// The banner is applied only when the response has no errors object and
						// has a data object; other cases are logged and ignored.
						if (errorsObj == null) {
							JSONObject dataObj = response.optJSONObject("data");
							if (dataObj != null) {
								// Stops if the user has already moved to another screen, so the
								// click handler and image are not applied to a fragment that is no
								// longer current.
								if(mainAct.currFrag==null || !(mainAct.currFrag instanceof MagazineFragment)){
	    						   	return;
	    					    }
								final String bannerPhotoUrl = dataObj.optString("path","");
								// Plain concatenation of the url field and the current user's id.
								// Example: url "abc" and id 7 give "abc7"; a missing url field
								// gives just "7".
								final String redirectUrl = String.format(Locale.US,"%s%s", dataObj.optString("url",""), mainAct.appClassLife.getUser_2().getId());
								HLog.d(TAG, "BannerPhoto: "+bannerPhotoUrl+" redUrl: " +redirectUrl);
								qiwiBannerIV.get().setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Amplitude.getInstance().logEvent("QiwiClick350");
										try {
					    			           mainAct.runOnUiThread(new Runnable() {
											
												@Override
												public void run() {
													Intent i = new Intent(Intent.ACTION_VIEW,
														Uri.parse(redirectUrl));
													mainAct.startActivity(i);
												}
											});
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}
								});	
			    
									// new Handler() binds to the current thread's looper, so the
									// image load starts in a later message on that thread instead
									// of inside this callback.
									new Handler().post(new Runnable(){
		        				    @Override
		        				    public void run() {
		        				    	ClassPage.app.imageLoader.loadImage(bannerPhotoUrl, dsp, new ImageLoadingListener() {
 		        	 					   @Override
		        	 					   public void onLoadingStarted(String imageUri, View view) {
		        	 					   }
		        	 					   @Override
		        	 					   public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		        							   HLog.d(TAG, "Loading banner14 fail:"+failReason + " neededWith:" + GeneralUtils.displaySize.x);
		        	 					   }

		        	 					   @Override
		        	 					   public void onLoadingComplete(String imageUri, View view, Bitmap inBitmap) {
		        	 						 
		     								// The bitmap is stretched or shrunk to screen width
		     								// while keeping its aspect ratio. Example: screen
		     								// width 1080 and a 720×240 photo give scale 1.5 and
		     								// height 360.
		     								int photoW=inBitmap.getWidth();
		     								int photoH=inBitmap.getHeight();
		     								   
		     								// Determine how much to scale down the image
		     								int scaleFactor = Math.min(photoW/GeneralUtils.displaySize.x, photoH/GeneralUtils.displaySize.x);
		     								BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		     								   	
		     								bmOptions.inJustDecodeBounds = true;
		     								bmOptions.inSampleSize = scaleFactor;
		     								bmOptions.inPurgeable = true;
		     								   	
		     								ByteArrayOutputStream bos = new ByteArrayOutputStream();
		     								int quality = 75;
		     								// The loaded bitmap is re-encoded as JPEG at quality
		     								// 75 and decoded again from those bytes, so the
		     								// displayed and saved image come from the compressed
		     								// copy.
		     								inBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		     								byte[] bitmapdata = bos.toByteArray();
		     								@SuppressWarnings("unused")
		     							    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
		     								
		     								float scale = (float)GeneralUtils.displaySize.x/(float)photoW ;
		     								int scaledHeight = (int)(photoH*scale);
		     								   	   				  
		     								Bitmap b = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
		     								Bitmap finalBitmap = Bitmap.createScaledBitmap(b, GeneralUtils.displaySize.x, scaledHeight, false);  
		     							    if(qiwiBannerIV.get()!=null) {
		                	 					   qiwiBannerIV.get().setImageBitmap(finalBitmap);
		     							    }
		     							    // Saved under the same name that onViewCreated looks
		     							    // up with getSaveBannerPath, so the next visit shows
		     							    // this image before the network responds.
		     							    mainAct.saveToInternalSorage("banner14.jpg", finalBitmap);
		        							}

		        							@Override
		        							public void onLoadingCancelled(String imageUri, View view) {
		        							}
		        						  });		        				    	
		        				       }	
		        				    });
							}
						}
					}

					@Override
					public void onFail(int statusCode, String error) {
						// A failed request only logs; the cached banner, if any, stays visible.
						HLog.d(TAG, "GET GAME BANNER14 fail, statusCode:" + statusCode + " ErrResp:" + error);
					}
				});

			HLog.d(TAG, "GET GAME BANNER URL: https://app.schoolhub.example/api/banners/14"+" neededWidth:" + GeneralUtils.displaySize.x);
		} else {
			HLog.w(TAG,	"INTERNET not available, can't load game banner...");
		}

	}

	
}
