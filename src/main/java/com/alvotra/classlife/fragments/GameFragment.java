/*
 * Shows the game menu: two buttons open the game activity with a game order number, and two banner
 * images below them are filled first from locally saved files and then, when the network is up,
 * from images fetched from the banner server. Each banner request returns JSON whose data holds an
 * image path and a redirect url. The image is loaded, scaled to the gallows button's measured
 * width, shown, and saved under the same file name so the next visit starts with it. The request
 * handles are kept in fields so onStop can cancel any still running.
 */
package com.alvotra.classlife.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.activities.MainGamePage;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

public class GameFragment extends BaseFragment {
	private static final String TAG = GameFragment.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host activity is cast to ClassPage, so this fragment only works inside that
		// activity; the static ClassPage.app is filled here if nothing set it yet, because
		// everything below reads it.
		mainAct = (ClassPage)getActivity();
		if (ClassPage.app == null) {
			ClassPage.app = (ClassmateApplication)mainAct.getApplication();
		}
		
		// A failure while building the action bar or setting its title is printed and ignored so
		// that creation still finishes.
		try {
			ClassPage.app.buildActionBar(mainAct, true, true);
			mainAct.getSupportActionBar().setSubtitle(null);
			mainAct.getSupportActionBar().setTitle(getString(R.string.game_page_name));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_game2, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Both buttons start MainGamePage with fromGameFrag set and a gameOrder extra, 2 for this
		// button and 1 for the gallows button; each click logs an analytics event first and slides
		// the new screen in from the right.
		Button tictactoeBtn = (Button)getView().findViewById(R.id.tictactoeButton);
		tictactoeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Amplitude.getInstance().logEvent("clickIgraKrestiki68");
				Intent i = new Intent(mainAct, MainGamePage.class);
				i.putExtra("fromGameFrag", true);
				i.putExtra("gameOrder", 2);
				startActivity(i);
				mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		Button gallowsBtn = (Button)getView().findViewById(R.id.gallowsButton);
		gallowsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Amplitude.getInstance().logEvent("clickIgraViselica67");
				Intent i = new Intent(mainAct, MainGamePage.class);
				i.putExtra("fromGameFrag", true);
				i.putExtra("gameOrder", 1);
				startActivity(i);
				mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		// The gallows button's measured width becomes the width of both banners and the target
		// width when scaling downloaded images.
		gallowsBtn.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams ban12Lp = new LinearLayout.LayoutParams(gallowsBtn.getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
		ban12Lp.topMargin = GeneralUtils.convertDpToPixel(mainAct, 25);
		final ImageView bannerImgView12 = (ImageView)getView().findViewById(R.id.bannerId12);
		bannerImgView12.setLayoutParams(ban12Lp);
		// The old drawable is cleared so the view shows only what the image loader delivers for
		// it.
		bannerImgView12.setImageDrawable(null);
		bannerImgView12.setVisibility(View.VISIBLE);
		
		// Shared by both banners: images are cached in memory and on disk and turned to match
		// their EXIF orientation.
		final DisplayImageOptions dsp = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
		
		final ImageView bannerImgView13 = (ImageView)getView().findViewById(R.id.bannerId13);
		LinearLayout.LayoutParams ban13Lp = new LinearLayout.LayoutParams(
				gallowsBtn.getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
		// Unlike banner12, which gets only a 25dp top margin, banner13 also gets a 10dp bottom
		// margin.
		ban13Lp.setMargins(0, GeneralUtils.convertDpToPixel(mainAct, 25), 0, GeneralUtils.convertDpToPixel(mainAct, 10));
		bannerImgView13.setLayoutParams(ban13Lp);
		bannerImgView13.setImageDrawable(null);
		bannerImgView13.setVisibility(View.VISIBLE);
		
		final int neededWidth = gallowsBtn.getMeasuredWidth(); 
		// Show the locally saved banner first, then refresh it from the server
		ClassPage.app.imageLoader.displayImage("file://"+mainAct.getSaveBannerPath("banner12.jpg"), bannerImgView12, dsp);
		
		// Offline, no request is made, req12 and req13 stay null, and only the saved files are
		// shown.
		if (NetworkUtils.isNetworkAvailable(mainAct)) {	
			HLog.d(TAG, "GET GAME BANNER URL: http://app.banners.example/api/banners/12 neededWidth:"+neededWidth);
			req12 = ClassPage.app.getHttpClient().get("http://app.banners.example/api/banners/12", new JsonRespHandler() {
				@Override
				public void onFail(int statusCode, String error) {
					HLog.d(TAG, "GET GAME BANNER12 fail, statusCode:" + statusCode + " ErrResp:" + error);
				}
				
				@Override
				public void onCancel() {
					HLog.d(TAG, "GET GAME BANNER12 is cancelled!");
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						final JSONObject response) {
					HLog.d(TAG, "GET GAME BANNER12 RESP:" + response.toString());
					// A response with an errors object, or with no data, is ignored and the saved
					// banner stays in place.
					JSONObject errorsObj = response.optJSONObject("errors");
					if (errorsObj == null) {
						final JSONObject dataObj = response.optJSONObject("data");
						// The currFrag check skips the update when the activity has switched to
						// another fragment before the response arrived.
						if (dataObj != null && mainAct.currFrag != null && mainAct.currFrag instanceof GameFragment) {
							// A missing path or url becomes an empty string.
							final String bannerPhotoUrl = dataObj.optString("path", "");
							final String redirectUrl    = dataObj.optString("url", "");
							HLog.d(TAG, "BannerPhoto:"+bannerPhotoUrl+" redUrl:"+redirectUrl);
							
							bannerImgView12.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									try {
										// The click already runs on the UI thread, so
										// runOnUiThread runs the intent at once and any exception
										// from startActivity reaches this catch, where it is
										// printed and swallowed.
										mainAct.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
												mainAct.startActivity(i);	
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
			
							// A Handler made here uses the looper of the thread running this
							// callback, so the image load starts only after the callback returns.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									ClassPage.app.imageLoader.loadImage(bannerPhotoUrl, dsp, new ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String arg0, View arg1) {
										}
										@Override
										public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
											HLog.d(TAG, "Loading banner12 fail:"+arg2+" neededWith:"+neededWidth);
										}
										@Override
										public void onLoadingComplete(String arg0, View arg1,
												Bitmap inBitmap) {
											int photoW = inBitmap.getWidth();
											int photoH = inBitmap.getHeight();
										
											int scaleFactor = Math.min(photoW/neededWidth, photoH/neededWidth);
											BitmapFactory.Options bmOptions = new BitmapFactory.Options();
											bmOptions.inJustDecodeBounds = true;
											bmOptions.inSampleSize = scaleFactor;
											bmOptions.inPurgeable = true;
											
											// The bitmap is encoded as JPEG at quality 75 and
											// decoded again, so both the shown and the saved image
											// carry that compression.
											ByteArrayOutputStream bos = new ByteArrayOutputStream();
											inBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
											byte[] bitmapdata = bos.toByteArray();
											ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
			
											// Height that keeps the aspect ratio at the needed width
											float scale = (((float)neededWidth/photoW))*photoH;
											// For a 600x300 photo and neededWidth 300, scale is
											// 300/600*300 = 150, giving a 300x150 bitmap; the int
											// cast truncates, so a 600x301 photo also gives height
											// 150, not 150.5.
											Bitmap b = BitmapFactory.decodeByteArray(bitmapdata , 0, bitmapdata.length);
											Bitmap finalBitmap = Bitmap.createScaledBitmap(b, neededWidth, (int)scale, false); 
										
											bannerImgView12.setImageBitmap(finalBitmap);
			
											// Saved as banner12.jpg, the same file shown from
											// local storage at the top of this method on the next
											// visit.
											mainAct.saveToInternalSorage("banner12.jpg", finalBitmap);
										}
										@Override
										public void onLoadingCancelled(String arg0, View arg1) {
										}
									});
								}
							});
						}
					}
				}
			});
			
			// The saved banner13 is displayed only after the banner12 request has been issued; the
			// offline branch displays it as well.
			ClassPage.app.imageLoader.displayImage("file://"+mainAct.getSaveBannerPath("banner13.jpg"), bannerImgView13, dsp);
			
			HLog.d(TAG, "GET GAME BANNER URL: http://app.banners.example/api/banners/13 neededWith:"+neededWidth);
			req13 = ClassPage.app.getHttpClient().get("http://app.banners.example/api/banners/13", new JsonRespHandler() {
				@Override
				public void onFail(int statusCode, String error) {
					HLog.d(TAG, "GET GAME BANNER13 fail, statusCode:" + statusCode + " ErrResp:" + error);
				}
				
				@Override
				public void onCancel() {
					HLog.d(TAG, "GET GAME BANNER13 is cancelled!");
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						final JSONObject response) {
					HLog.d(TAG, "GET GAME BANNER13 RESP:" + response.toString());
					JSONObject errorsObj = response.optJSONObject("errors");
					if (errorsObj == null) {
						final JSONObject dataObj = response.optJSONObject("data");
						// The same checks as for banner12: no errors object, data present, and
						// this fragment type still current.
						if (dataObj != null && mainAct.currFrag != null && mainAct.currFrag instanceof GameFragment) {
							final String bannerPhotoUrl = dataObj.optString("path", "");
							final String redirectUrl    = dataObj.optString("url", "");
							HLog.d(TAG, "BannerPhoto:"+bannerPhotoUrl+" redUrl:"+redirectUrl);
							
							bannerImgView13.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									try {
										mainAct.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
												mainAct.startActivity(i);	
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									ClassPage.app.imageLoader.loadImage(bannerPhotoUrl, dsp, new ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String arg0, View arg1) {
										}
										@Override
										public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
											// Only logged; banner13 keeps whatever the saved file
											// showed.
											HLog.d(TAG, "Loading banner13 fail:"+arg2+" neededWith:"+neededWidth);
										}
										@Override
										public void onLoadingComplete(String arg0, View arg1,
												Bitmap inBitmap) {
											int photoW = inBitmap.getWidth();
											int photoH = inBitmap.getHeight();
										
											int scaleFactor = Math.min(photoW/neededWidth, photoH/neededWidth);
											BitmapFactory.Options bmOptions = new BitmapFactory.Options();
											bmOptions.inJustDecodeBounds = false;
											bmOptions.inSampleSize = scaleFactor;
											bmOptions.inPurgeable = true;
											
											ByteArrayOutputStream bos = new ByteArrayOutputStream();
											inBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
											byte[] bitmapdata = bos.toByteArray();
			
											int scale = (photoH*scaleFactor);
											if (scaleFactor == 0) {
												scale = Math.max(neededWidth, photoH);
											}
											
											Bitmap b = BitmapFactory.decodeByteArray(bitmapdata , 0, bitmapdata.length);
											// Unlike banner12 the height is rounded: a 600x301
											// photo at width 300 gives 150.5, which becomes 151.
											Bitmap finalBitmap = Bitmap.createScaledBitmap(b, neededWidth, Math.round(((float)neededWidth/photoW)*photoH), false); 
										
											bannerImgView13.setImageBitmap(finalBitmap);
			
											// Saved as banner13.jpg, which is read back from local
											// storage on the next visit, online or not.
											mainAct.saveToInternalSorage("banner13.jpg", finalBitmap);
										}
										@Override
										public void onLoadingCancelled(String arg0, View arg1) {
										}
									});
								}
							});
						}
					}
				}
			});
			
		} else {
			// Banner12's saved file was already requested before this branch, so offline both
			// saved banners are shown.
			ClassPage.app.imageLoader.displayImage("file://"+mainAct.getSaveBannerPath("banner13.jpg"), bannerImgView13, dsp);
			HLog.w(TAG, "INTERNET not available, can't load game banner...");
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu must already contain ac_settings; this screen only hides it.
		menu.findItem(R.id.ac_settings).setVisible(false);
	}
	
	/**
	 * Each stays null until the online branch issues its request, so either may be null when
	 * onStop runs.
	 */
	private RequestHandle req12, req13;
	@Override
	public void onStop() {
		// Stopping cancels both banner requests, so no response arrives for a fragment that is no
		// longer visible.
		super.onStop();
		stopReq(req12);
		stopReq(req13);
	}
	
	private void stopReq(RequestHandle r) {
		// The null check covers the offline case, where no request was ever made.
		if (r != null) {
			// Passing true lets the cancel interrupt a request already in progress.
			r.cancel(true);
		}
	}
	
}
