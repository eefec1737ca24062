/*
 * Shows a grid of image items in one of two modes chosen by the fromGDZ intent extra: the class
 * board photos held by the application object, or a list of items passed in the intent for one
 * exercise. onCreate picks the list, refreshes the board from the server when opened with
 * fromPush, and binds a GridImagesAdapter whose taps open BrowsePhotoActivity. Adding an image
 * goes through openImageService, whose result arrives in onImageChosen and then
 * sendAndUpdatePhotos, which uploads the thumbnail and merges the returned item into the list.
 * Each request handle is kept in handlers and cancelled in onStop.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.customviews.RobotoEditText;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.helpers.GDZManager;
import com.alvotra.classlife.helpers.GridImagesAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.image.ChosenImage;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ClassPhotosActivity extends BaseActivity implements OnEditorActionListener {
	/**
	 * Request code for opening BrowsePhotoActivity in the fromGDZ mode; onActivityResult only
	 * takes an edited item list back when the result carries this code.
	 */
	public static final int EDIT_GDZ_MEDIA_REQ = 3343; 
	private final String TAG = ClassPhotosActivity.class.getName();
	private GridView grid;
	private TextView emptyPhotosTV;
	public ClassmateApplication app;
	private String content;
	/**
	 * The grid holds the adapter strongly after setAdapter; this field only reaches it through
	 * get(), which is why several callbacks test get() for null before updating it.
	 */
	private WeakReference<GridImagesAdapter> safeAdapter;
	private ArrayList<ImageItem> items;
	private View mProgressBarBlock;
	private RequestHandle req;
	private boolean contextualMode;
	private boolean fromGDZ;
	private boolean fromPush;
	private String exerciseTitle;
	/**
	 * Stays -1 when the intent has no exercise_id extra; the value is sent unchanged as the
	 * exercise_id field of a fromGDZ upload.
	 */
	private int exercise_id = -1;
	private AlertDialog authorDialog;
	private AsyncHttpClient tempHttpClient;
	/**
	 * Every network request started here is appended so that stopReqHandlers can cancel it; the
	 * list is drained to empty on each onStop.
	 */
	private ArrayList<RequestHandle> handlers = new ArrayList<RequestHandle>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_class_photos);
		registerBaseActivityReceiver();
		
		HLog.d(TAG, "ActButtonView:"+findViewById(R.id.ac_new));
		mProgressBarBlock=findViewById(R.id.progress_bar_block);
		content = getIntent().getStringExtra("content");
		fromGDZ = getIntent().getBooleanExtra("fromGDZ",false);
		exerciseTitle = getIntent().getStringExtra("exerciseTitle");
		// In the class-photos mode this intent list is replaced a few lines below by the
		// application's list, so it only matters when fromGDZ is true.
		items = getIntent().getParcelableArrayListExtra("items");
		exercise_id = getIntent().getIntExtra("exercise_id", -1);
		// ACTION_BAR
		app = (ClassmateApplication)getApplication();
		app.buildActionBar(this, true, false);
		// Both the delete and cancel buttons only clear contextualMode, which lets grid taps open
		// the photo browser again.
		findViewById(R.id.deleteClassPhoto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				contextualMode = false;
			}
		});
		findViewById(R.id.cancelDeleteClassPhoto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				contextualMode = false;
			}
		});
		emptyPhotosTV = (TextView) findViewById(R.id.class_photos_is_empty_tv);
		grid = (GridView) findViewById(R.id.class_photos_gridView_id);
		fromPush = getIntent().getBooleanExtra("fromPush",false);
		HLog.d(TAG,"FROM+PUSH:"+fromPush);
		if (!fromGDZ){
			// Creating an empty list when none exists keeps items non-null, since
			// checkForEmptyPhotos and the adapter both dereference it.
			if (app.getClassPhotos() == null){
				ArrayList<ImageItem> classPhotos = new ArrayList<ImageItem>();
				app.setClassPhotos(classPhotos);
			}
			// items is the same list object the application holds, so the sort below reorders the
			// shared list in place.
			items = app.getClassPhotos();
			GeneralUtils.sortImgItemsByDescDate(items);
			if (fromPush){
				app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, true);
				
				// The base already ends with "?", so the format yields ".../api/board?token=<user
				// token>".
				String url = String.format("%stoken=%s", "https://api.schoolboard.example/api/board?", app.getUser_2().getUserToken());
				HLog.d(TAG, "Get Board request sent");
				req = app.getHttpClient().get(this, url, new JsonRespHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {
						app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
						HLog.d(TAG, "Get BOARD:" + resp.toString());
						JSONObject errorsObj = resp.optJSONObject("errors");
						if (errorsObj == null) {
							// The board response nests its records as data.data; only the first
							// record, the current desk, is read.
							JSONArray array = resp.optJSONObject("data").optJSONArray("data");
							try {
								JSONObject desk;
								JSONArray jsonArr;
								desk = array.optJSONObject(0);
								if (desk != null){
									// A desk without a content field keeps the text received from
									// the intent.
									content = desk.optString("content", content);
									jsonArr = desk.optJSONArray("files");
									// The photo list is replaced only when the desk has at least
									// one file; an absent or empty files array leaves the current
									// photos shown.
									if (jsonArr != null && jsonArr.length() > 0){
										ArrayList<ImageItem> parsedItems = JsonUtils.parseFilesJsons(jsonArr, true);
										app.setClassPhotos(parsedItems);
										items = app.getClassPhotos();
										if (safeAdapter.get() != null){	
											safeAdapter.get().setNewData(items);
											safeAdapter.get().notifyDataSetChanged();
										}
										checkForEmptyPhotos();
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The desk text, new or unchanged, is written into the current class
							// and that same object is passed back through setCurrClass.
							app.getCurrClass().setClassDeskText(content);
							app.setCurrClass(app.getCurrClass());
						} else showGeneralErrorTxt();
					}
					
					@Override
					public void onFail(int statusCode, String errResp) {
						app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
						HLog.d(TAG,"Get BOARD fail, statusCode:" +statusCode+" ErrResp:"+errResp);
					}
					
					@Override
					public void onCancel() {
						app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
						HLog.d(TAG,"Get BOARD is cancelled!");
					}
				});
				handlers.add(req);

			}
		} else {
			// A missing title becomes an empty string so the action bar shows no title instead of
			// failing on null.
			if (exerciseTitle == null){
				exerciseTitle = "";
			}
			getSupportActionBar().setTitle(exerciseTitle);
			// Exercise items are ordered with sortImageItems, while class photos use
			// sortImgItemsByDescDate; each later update keeps to the sort of its own mode.
			GeneralUtils.sortImageItems(items);
			Button popGDZBtn = (Button) findViewById(R.id.populateGDZSolutionBtn);
			popGDZBtn.setTypeface(GeneralUtils.RBold());
			popGDZBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Amplitude.getInstance().logEvent("AddReshenie324");
					openImageService(v, ComingFrom.ADD_GDZ_POPULATE);
					
				}
			});
			popGDZBtn.setVisibility(View.VISIBLE);
		}
		// Chooses between the grid and the empty-state message before the adapter is bound; items
		// must be non-null here, including the list taken from the intent in fromGDZ mode.
		checkForEmptyPhotos();
		HLog.d(TAG,"items:"+items);
		safeAdapter = new WeakReference<GridImagesAdapter>(new GridImagesAdapter(this, (ArrayList<ImageItem>) items
				, app.imageLoader));
		grid.setAdapter(safeAdapter.get());
		grid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				HLog.d(TAG,"Selected photo pos:"+pos+" fromGDZ:"+fromGDZ);
				
				// While contextualMode is true, taps no longer open the photo browser. Only the
				// long-click listener sets it; the delete and cancel buttons clear it.
				if (!contextualMode) {
					Intent i = new Intent(ClassPhotosActivity.this, BrowsePhotoActivity.class);
					if (fromGDZ){
						Amplitude.getInstance().logEvent("clickPhotoGdz99");
						// calledFrom 9 marks the exercise mode and the activity is started for a
						// result, so edits made in the browser come back through onActivityResult;
						// the class mode uses 1 and only starts the browser.
						i.putExtra("calledFrom", 9);
						// The browser takes a one-based index, so a tap on grid position 0 sends
						// 1.
						i.putExtra("selectedImageNum", pos + 1);
						i.putParcelableArrayListExtra("items", items);
						startActivityForResult(i, EDIT_GDZ_MEDIA_REQ);
					} else {
						i.putExtra("calledFrom", 1);
						i.putExtra("selectedImageNum", pos + 1);
						i.putParcelableArrayListExtra("items", items);
						i.putExtra("boardContent", content);
						startActivity(i);
					}

				}
			}
		});
		grid.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				contextualMode = true;
				// Returning false leaves the long click unconsumed; the only effect is switching
				// into contextual mode.
				return false;
			}
		});
	}
	/**
	 * An empty list hides the grid and shows the empty-state text; any other size does the
	 * reverse.
	 */
	private void checkForEmptyPhotos(){
		if (items.isEmpty()) hideGrid();
		else showGrid();
	}
	/**
	 * Hides the whole container around the empty-state text, not just the text view.
	 */
	private void showGrid(){		((ViewGroup)emptyPhotosTV.getParent()).setVisibility(View.GONE);
	grid.setVisibility(View.VISIBLE);

	}
	/**
	 * The empty-state message depends on the mode: one string for exercise solutions, another for
	 * class photos.
	 */
	private void hideGrid(){
		if (fromGDZ)
			emptyPhotosTV.setText(getString(R.string.empty_solutions_text));
		else 
			emptyPhotosTV.setText(getString(R.string.wizard_photos_empty_class));
					((ViewGroup)emptyPhotosTV.getParent()).setVisibility(View.VISIBLE);
	grid.setVisibility(View.GONE);

	}
	/**
	 * On return to this activity, the class mode reloads the application's shared list into the
	 * adapter; the exercise mode keeps its own list, which only onActivityResult and uploads
	 * replace.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!fromGDZ){
			items = app.getClassPhotos();
			safeAdapter.get().setNewData(items);
		} else { 
			if (exerciseTitle == null){
				exerciseTitle = "";
			}
			getSupportActionBar().setTitle(exerciseTitle);
		}
		checkForEmptyPhotos();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (fromGDZ){
			Amplitude.getInstance().logEvent("nazadZadanieGdz98");
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	/**
	 * Cancelling here stops pending board and upload requests once the activity is no longer
	 * visible; cancellation runs each handler's onCancel, which hides the progress bar and, for
	 * uploads, deletes the thumbnail file.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopReqHandlers();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}
	@SuppressLint("NewApi") 
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		// The plus item is added in the exercise mode always, and in the class mode only when
		// checkAccessToFlag(true) returns true for the user.
		if (fromGDZ || app.getUser_2().checkAccessToFlag(true)) {
			// Group id comes from generateViewId, item id is R.id.ac_new (handled in
			// onOptionsItemSelected) and 300 sets its order among menu items.
			MenuItem item = menu.add(ViewUtils.generateViewId(), R.id.ac_new, 300, "new");
			item.setIcon(R.drawable.plus);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		final int addBtnPopupResId;
		if (fromGDZ){
			addBtnPopupResId = R.string.gdz_sol_plus;
		} else {
			addBtnPopupResId = R.string.add_photo_class_plus;
		}
		
		HLog.d(TAG,"ActButtonViewCREATE_MENU:"+findViewById(R.id.ac_new));
		// Posting defers the help popup until after the current message, so the menu item's view
		// can be found in the decor view when the popup anchors to it.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				// The help popup is shown when the wizard check for the current mode returns
				// false: the add-image check for class photos, or the add-solution check for
				// exercises.
				boolean checkForWizard = (!fromGDZ && !(GDZManager.getInstance().checkAddImgToClassWizard(ClassPhotosActivity.this, app.getUser_2().getId())) 
						||(fromGDZ && !GDZManager.getInstance().checkAddSolutionWizard(ClassPhotosActivity.this, app.getUser_2().getId())));
				if (checkForWizard){
					newPopup = new ChromeHelpPopup(ClassPhotosActivity.this, getString(addBtnPopupResId), true);
					newPopup.setOnDismissListener(new OnDismissListener() {
						
						@Override
						public void onDismiss() {
							// Both dismissing the popup and tapping its text clear newPopup, so
							// the field is null again once the popup is gone.
							newPopup.dismiss();
							newPopup = null;
						}
					});
					newPopup.setTextClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							newPopup.dismiss();
							newPopup = null;
							
						}
					});
					newPopup.show(getWindow().getDecorView().findViewById(R.id.ac_new));
				}
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and the plus item are handled here and report true; every other id goes to the base
		// class.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.ac_new:
			HLog.d(TAG, "Add photo button pressed");
			if (!fromGDZ) {
				Amplitude.getInstance().logEvent("plusDoska15");
				openImageService(findViewById(R.id.ac_new), ComingFrom.ADD_PHOTO_DESK);
			} else{
				
				Amplitude.getInstance().logEvent("AddplusikGDZ185");
				openImageService(findViewById(R.id.ac_new), ComingFrom.ADD_GDZ);

			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent newData) {
		super.onActivityResult(requestCode, resultCode, newData);
		if (resultCode == RESULT_OK) {
			// The item list is replaced only for a successful result of the exercise browser with
			// a non-null list; anything else leaves the grid as it is.
			if (requestCode == EDIT_GDZ_MEDIA_REQ && newData != null){
				ArrayList<ImageItem> updatedItems = newData.getParcelableArrayListExtra("items");
				if (updatedItems != null) {
					items = updatedItems;
					HLog.d(TAG,"updated items:"+items);
					safeAdapter.get().setNewData(items);
					checkForEmptyPhotos();
				}
			}
		}
	}
	
	
	/**
	 * Uploads the chosen image's thumbnail file, not the original, after checking for a network
	 * and a user token; each failing check shows a message and sends nothing. The exercise mode
	 * posts one request, while the class mode posts the media and then a second request that
	 * rewrites the board's file list.
	 */
	private void sendAndUpdatePhotos(final ChosenImage chImage, final String author, final String link, final byte isPersonal) {
			File imageFile = new File(chImage.getFileThumbnail());
			if (NetworkUtils.isNetworkAvailable(this)) {
				if (app.getUser_2()!=null&&app.getUser_2().getUserToken()!=null){
					RequestParams rp  = new RequestParams();
					if (fromGDZ){
						try {
							// isPersonal is 1 when the user picked themself as author and 0 for
							// another author; author and link are then the typed values, otherwise
							// empty strings.
							rp.put("isPersonal", isPersonal);
							rp.put("author", author);
							rp.put("source", link);
							rp.put("exercise_id", exercise_id);
							rp.put("media", imageFile, GeneralUtils.getMimeType(imageFile.getAbsolutePath()));
							String url = String.format("%s/media?token=%s", "https://api.schoolboard.example/api/library", app.getUser_2().getUserToken());
							app.showProgressBar(this, mProgressBarBlock, true);
							// Each upload gets its own client with a 30-second timeout instead of
							// the application's shared client.
							AsyncHttpClient mHttpClient = new AsyncHttpClient();
							mHttpClient.setTimeout(30000);
							RequestHandle r = mHttpClient.post(this,url, rp, new JsonRespHandler() {
								
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
									HLog.i(TAG, "ADD_PHOTO_TO_GDZ URL Resp:"+response);
									JSONArray dataArrJson = response.optJSONArray("data");
									// When the response has no data array nothing is added, though
									// the progress bar has already been hidden above.
									if (dataArrJson != null){
										JSONObject fileObjJson = dataArrJson.optJSONObject(0);
										ImageItem addedImageItem = new ImageItem(fileObjJson);
										addedImageItem.author = author;
										addedImageItem.source = link;
										addedImageItem.isPersonal = isPersonal;
										addedImageItem.setLocalPhoto(chImage.getFileThumbnail());
										// The new item is appended and the list resorted with the
										// same order used in onCreate for exercise items.
										items.add(addedImageItem);
										GeneralUtils.sortImageItems(items);
										if (safeAdapter != null && safeAdapter.get() != null) {
											safeAdapter.get().setNewData(items);
										}
										checkForEmptyPhotos();
										HLog.d(TAG, "addedImageItem:"+addedImageItem);
									}
								}
								
								@Override
								public void onFail(int statusCode, String error) {
									HLog.i(TAG, "ADD_PHOTO_TO_GDZ URL onFail statusCode:"+statusCode+" error:"+error);
									app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
									app.showMessage(ClassPhotosActivity.this,getString(R.string.net_slowly) );
									// A failed or cancelled upload deletes the thumbnail; after
									// success it is kept because the new item's local photo points
									// to it.
									chImage.deleteThubnailFile();
								}
								
								@Override
								public void onCancel() {
									app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
									HLog.i(TAG,"ADD_PHOTO_TO_GDZ URL cancelled");
									chImage.deleteThubnailFile();
								}
							});
							handlers.add(r);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (NullPointerException e){
							e.printStackTrace();
						}
					}
						
					else{ 
						try {
							// The class-mode upload sends the file under the array-style field
							// name file[].
							rp.put("file[]", imageFile, GeneralUtils.getMimeType(imageFile.getAbsolutePath()));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						String url = String.format("%s?token=%s", "https://api.schoolboard.example/api/media", app.getUser_2().getUserToken());
						HLog.d(TAG, "ADD_PHOTO_TO_MEDIA Params: "+rp.toString());
						app.showProgressBar(this, mProgressBarBlock, true);
						AsyncHttpClient mHttpClient = new AsyncHttpClient();
						mHttpClient.setTimeout(30000);
						RequestHandle r = mHttpClient.post(this,url, rp, new JsonRespHandler() {
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								HLog.i(TAG, "ADD_PHOTO_TO_MEDIA URL Resp:"+response);
								try {
									// getJSONArray and getJSONObject throw when data is missing or
									// empty; the catch below then hides the progress bar and shows
									// the upload error.
									JSONObject fileObjJson = response.getJSONArray("data").getJSONObject(0);
									final ImageItem addedImageItem = new ImageItem(fileObjJson);
									HLog.d(TAG,"Uploaded file object:" +fileObjJson.toString()+" added:"+addedImageItem);
									// The board list is computed on a copy of the shared photos
									// plus the new item, so the application's list changes only
									// after the board update succeeds. The progress bar stays
									// visible across both requests until the second one ends.
									ArrayList<ImageItem> currItems = new ArrayList<ImageItem>(app.getClassPhotos());
									currItems.add(addedImageItem);
									// SET NEW IMAGE FILE IDS TO BOARD
									RequestParams rp = new RequestParams();
									rp.put("content", content);
									rp.put("files",app.getImageItemsIds(currItems, null));
									String url = String.format("%stoken=%s", "https://api.schoolboard.example/api/board?", app.getUser_2().getUserToken());
									HLog.d(TAG, "Add added photo to class Params:"+rp.toString());
									// Kept in a field, not only in handlers, so stopReqHandlers
									// can also cancel this client's requests.
									tempHttpClient = new AsyncHttpClient();
									tempHttpClient.setTimeout(20000);
									RequestHandle rh = tempHttpClient.post(ClassPhotosActivity.this,url, rp, new JsonRespHandler() {

										@Override
										public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {
											HLog.d(TAG, "Set file Id to board response:"+resp.toString());
											app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
											JSONObject errorsObj = resp.optJSONObject("errors");
											if (errorsObj == null) {
												showGrid();
												HLog.d(TAG,"Added imagefie:"+addedImageItem);
												addedImageItem.setLocalPhoto(chImage.getFileThumbnail());
												// The new photo is placed at the front of the shared
												// list, which is then set back and resorted newest
												// first below.
												app.getClassPhotos().add(0,addedImageItem);
												app.setClassPhotos(app.getClassPhotos());
												// items is refreshed from the shared list only while
												// the adapter is still alive; the empty check after
												// it runs either way.
												if (safeAdapter.get() != null){
													items = app.getClassPhotos();
													GeneralUtils.sortImgItemsByDescDate(items);
													safeAdapter.get().setNewData(items);
												}
												checkForEmptyPhotos();
											} else showError(errorsObj);
										}
										
										@Override
										public void onFail(int statusCode, String errResp) {
											app.showMessage(ClassPhotosActivity.this, getString(R.string.add_photo_to_board_fail));
											HLog.d(TAG,"Set file Id to board fail, statusCode:" +statusCode+" ErrResp:"+errResp);
											app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
										}
										
										@Override
										public void onCancel() {
											HLog.d(TAG,"Set file Id to board is cancelled!");
											app.showMessage(ClassPhotosActivity.this, getString(R.string.add_photo_to_board_fail));
											app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);

										}
									});
									handlers.add(rh);

								} catch (Exception e) {
									app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
									showUploadPhotoError();
									e.printStackTrace();
								}
							}

							@Override
							public void onFail(int statusCode, String error) {
								// Failure and cancellation of the media upload show the same
								// network message and delete the thumbnail, since no item refers
								// to it.
								app.showMessage(ClassPhotosActivity.this, getString(R.string.crash_net_check));
								app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
								HLog.i(TAG, "ADD_PHOTO_TO_MEDIA URL onFail statusCode:"+statusCode+" error:"+error);
								chImage.deleteThubnailFile();
							}
							
							@Override
							public void onCancel() {
								app.showMessage(ClassPhotosActivity.this, getString(R.string.crash_net_check));
								app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
								HLog.i(TAG,"ADD_PHOTO_TO_MEDIA URL cancelled");
								chImage.deleteThubnailFile();
							}
						});
						handlers.add(r);
					}
				} else app.showMessage(this, getString(R.string.you_are_not_authed));
			} else app.showMessage(this, getString(R.string.offline_mode));
	 }
	private void showUploadPhotoError() {
		app.showProgressBar(ClassPhotosActivity.this, mProgressBarBlock, false);
		app.showMessage(this, getString(R.string.upload_error));
	}
	private void showError(JSONObject errorsObj) {
		try {
			// Reads the first key of the errors object and joins its array with commas; for
			// {"file":["too big"]} the message is "too big" in quotes, because JSONArray.join
			// quotes string values.
			String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
			HLog.d(TAG, "Error:" + err);
			app.showMessage(this, err);
		} catch (JSONException e) {
			e.printStackTrace();
			app.showMessage(this, "Error on uploading photo");						}
	}
	/**
	 * Cancels and removes handles from the front until the list is empty, skipping null entries,
	 * then cancels every request of the board-update client and drops it.
	 */
	private void stopReqHandlers() {
		while (handlers.size() > 0) {
			RequestHandle rh = handlers.get(0);
			if (rh != null) {
				rh.cancel(true);
			}
			handlers.remove(0);
		}
		if (tempHttpClient != null) {
			tempHttpClient.cancelAllRequests(true);
			tempHttpClient = null;
		}
	}


	@Override
	public void onImageChosen(final ChosenImage image) {
		// The work is posted to the UI thread because it builds a dialog and starts requests that
		// update views; a null image does nothing.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(image != null){
					HLog.d(TAG,"ImagePageOriginal:"+image.getFilePathOriginal());
					HLog.d(TAG,"ImagePageThubnail:"+image.getFileThumbnail());
					if (fromGDZ){
						// This local view hides the content field, the board text, for the rest of
						// this block.
						View content = LayoutInflater.from(ClassPhotosActivity.this).inflate(R.layout.gdz_image_preview, null, false);
						ImageView gdzPreViewImage = (ImageView) content.findViewById(R.id.gdzPreViewImage);
						app.imageLoader.displayImage("file://" + image.getFileThumbnail(), gdzPreViewImage, GeneralUtils.getDefaultUserDispOpt());
						final RadioGroup gdzAuthorSelGroup = (RadioGroup) content.findViewById(R.id.gdzAuthorSelGroup);
						RadioButton authorIBtn = (RadioButton) content.findViewById(R.id.authorIBtn);
						RadioButton authorAnotherBtn = (RadioButton) content.findViewById(R.id.authorAnotherBtn);
						final LinearLayout authorAboutBlock = (LinearLayout) content.findViewById(R.id.authorAboutBlock);
						final RobotoEditText authorET = (RobotoEditText) content.findViewById(R.id.authorET);
						final RobotoEditText authorLinkET = (RobotoEditText) content.findViewById(R.id.authorLinkET);
						Button addGdzImageBtn = (Button) content.findViewById(R.id.addGdzImageBtn);
						authorET.setOnEditorActionListener(ClassPhotosActivity.this);
						authorET.setInterceptEnterAction(true);
						authorLinkET.setOnEditorActionListener(ClassPhotosActivity.this);
						authorLinkET.setInterceptEnterAction(true);
						authorIBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								authorAboutBlock.setVisibility(View.GONE);
								
							}
						});
						
						authorAnotherBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								authorAboutBlock.setVisibility(View.VISIBLE);
								
								
							}
						});
						addGdzImageBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Amplitude.getInstance().logEvent("DobavitReshenieFinalGDZ188");
								String author = "";
								String link = "";
								byte isPersonal = 1;
								// When no radio button is checked the id falls to default, which
								// shares the case of the user being the author, so author and link
								// stay empty and isPersonal stays 1.
								switch (gdzAuthorSelGroup.getCheckedRadioButtonId()) {
								case R.id.authorIBtn:
								default:
									break;
								case R.id.authorAnotherBtn:
									author = authorET.getText().toString();
									link = authorLinkET.getText().toString();
									isPersonal = 0;
									break;
								}
								authorDialog.dismiss();
								sendAndUpdatePhotos(image, author, link, isPersonal);
							}
						});
						final AlertDialog.Builder b = new AlertDialog.Builder(ClassPhotosActivity.this);
						// The dialog cannot be cancelled, so the add button is the only way to
						// close it, and it always starts the upload.
						b.setCancelable(false);
						b.setView(content);
						authorDialog = b.create();
						authorDialog.show();
					} else {
						sendAndUpdatePhotos(image,null,null, (byte)0);
					}
					// The original file is deleted as soon as a thumbnail has been created, right
					// after the dialog opens or the upload starts; the upload only needs the
					// thumbnail.
					if (image.isCreatedThumbnail()){
						image.deleteOriginalFile();
					}
				}	
				
			}
		});
	}
	/**
	 * Returning false lets the editor action fall through to the text field's default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
}
