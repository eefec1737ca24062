/*
 * Runs a screen where the user names a new group chat and picks a photo, then creates the group in
 * two steps. Tapping the photo opens the image service; onImageChosen shows the thumbnail and
 * keeps the picked image. The create button checks network, title and photo, uploads the
 * thumbnail, and on success builds a createGroup event that goes to sendToChatService. The reply
 * comes back through handleMessage, which opens ClassChatActivity for the new chat. A progress
 * block covers the screen from the upload until a failure, a cancel or the reply.
 */
package com.alvotra.classlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.parse.ParsePush;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FieldsEmptyWatcher;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.ImageItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.image.ChosenImage;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateBesedkaPage extends BaseActivity implements View.OnClickListener{

	private static final String TAG = CreateBesedkaPage.class.getName();
	
	/**
	 * Holds the photo ImageView and is read through get() both to attach the click listener and to
	 * display the chosen thumbnail.
	 */
	private WeakReference<ImageView> imageViewRef;
	/**
	 * Set from the upload response; its photo goes into the createGroup payload and is the
	 * fallback photo in handleMessage.
	 */
	private ImageItem addedImageItem;
	/**
	 * Last picked image; only its thumbnail file is uploaded, and its files are deleted on back,
	 * upload failure or cancel.
	 */
	private ChosenImage chosenImage;
	private EditText newBesedkaNameTv;
	private View mProgressBarBlock;
	/**
	 * Handle of the in-flight upload, kept so onStop can cancel it.
	 */
	private RequestHandle reqHandle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_besedka_page);
		
		
		appClassLife.buildActionBar(this, true, false);
		
		imageViewRef = new WeakReference<ImageView>((ImageView) findViewById(R.id.newBesedkaPhotoIV));
		imageViewRef.get().setOnClickListener(this);
		
		Button createBtn = (Button)findViewById(R.id.createBesedkaBtn);
		createBtn.setOnClickListener(this);
		createBtn.setTypeface(GeneralUtils.LatoLight());
		
		newBesedkaNameTv = (EditText) findViewById(R.id.newBesedkaNameTv);
		newBesedkaNameTv.addTextChangedListener(new FieldsEmptyWatcher(newBesedkaNameTv));
		
		newBesedkaNameTv.setTypeface(GeneralUtils.LatoLight());
		mProgressBarBlock = findViewById(R.id.progress_bar_block);
		
	}
	

	@Override
	public void onBackPressed() {
		// Hides the progress block before leaving so it does not stay visible.
		if (mProgressBarBlock.isShown())
			appClassLife.showProgressBar(this, mProgressBarBlock, false);
			
		super.onBackPressed();

		// Removes the temporary image files when the user leaves without creating the group.
		if (chosenImage != null) {
			chosenImage.deleteOriginalFile();
			chosenImage.deleteThubnailFile();
		}

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels a pending upload when the screen stops; clearing the field keeps a later stop
		// from cancelling it again.
		if (reqHandle != null){
			reqHandle.cancel(true);
			reqHandle = null;
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// The action bar home button goes through onBackPressed, so it gets the same file cleanup
		// and animation.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// The picked image comes back through onImageChosen.
		case R.id.newBesedkaPhotoIV:
			openImageService(v, ComingFrom.CREATE_BESEDKA);
			break;
			
		case R.id.createBesedkaBtn:
			createBesedka();
			break;

		default:
			break;
		}
		
	}
	@Override
	public void onImageChosen(final ChosenImage image) {
		if (image != null) {
			
			runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					appClassLife.imageLoader.displayImage("file://" + image.getFileThumbnail(), imageViewRef.get());
				}
			});
			chosenImage = image;
			// Once a thumbnail exists the original is no longer needed, since only the thumbnail
			// is uploaded.
			if (image.isCreatedThumbnail()) {
				image.deleteOriginalFile();
			}
		}
	}
	
	private void createBesedka(){
		// Checks run in this order: network, then a non-empty title (error shown on the field),
		// then a thumbnail file on disk.
		if (NetworkUtils.isNetworkAvailable(CreateBesedkaPage.this)) {
			final String besedkaTitle = newBesedkaNameTv.getText().toString();
			if (besedkaTitle.isEmpty()) {
				newBesedkaNameTv.setError(getString(R.string.enter_name_besedka));
				newBesedkaNameTv.requestFocus();
			} else {
				try {
					RequestParams rp = new RequestParams();
					// The thumbnail must still exist. After a failed upload has deleted it, a
					// retry shows choose_photo until a new photo is picked.
					if (chosenImage != null && chosenImage.getFileThumbnail() != null && new File(chosenImage.getFileThumbnail()).exists()) {
						HLog.d(TAG, "Send Update User Profile ImageUri:" + chosenImage.getFileThumbnail());
						File imageFile = new File(chosenImage.getFileThumbnail());										
						// Sends the file as the multipart field file[] with a MIME type taken from
						// its path.
						rp.put("file[]", imageFile, GeneralUtils.getMimeType(imageFile.getAbsolutePath()));
						
						String mediaUrl = "https://upload.example/api/media";
						// The user token goes in the query string of the media URL.
						String url = String.format("%s?token=%s", mediaUrl, appClassLife.getUser_2().getUserToken());
						
						// The token is left out of the log
						HLog.d(TAG, "ADD_PHOTO_TO_MEDIA URL:" + mediaUrl + " Params: " + rp.toString());

						appClassLife.showProgressBar(CreateBesedkaPage.this, mProgressBarBlock, true);
						AsyncHttpClient mHttpClient = new AsyncHttpClient();
						// The timeout is 30000 ms, that is 30 seconds.
						mHttpClient.setTimeout(30000);
						reqHandle = mHttpClient.post(this, url, rp, new JsonRespHandler() {
													
							@Override
							public void onFail(int statusCode, String error) {
								HLog.i(TAG, "ADD_PHOTO_TO_MEDIA URL onFail statusCode:" + statusCode + " error:" + error);
								appClassLife.showProgressBar(CreateBesedkaPage.this, mProgressBarBlock, false);
								
								chosenImage.deleteThubnailFile();
								showGeneralErrorTxt();
							}
							
							@Override
							public void onCancel() {
								appClassLife.showProgressBar(CreateBesedkaPage.this, mProgressBarBlock, false);
								chosenImage.deleteThubnailFile();
							}						
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								HLog.i(TAG, "ADD_PHOTO_TO_MEDIA URL Resp:" + response);
								
								try {
									// Expects the uploaded file as the first element of the data
									// array. A missing key or an empty array throws and falls into
									// the catch below.
									JSONObject fileObjJson = response.getJSONArray("data").getJSONObject(0);
									
									addedImageItem = new ImageItem(fileObjJson);
									
									HLog.d(TAG, "Uploaded file object:" + fileObjJson.toString() + " added:" + addedImageItem);

									JSONObject newBesedkaJS = new JSONObject();
										
									newBesedkaJS.putOpt("title", besedkaTitle);
									newBesedkaJS.putOpt("type", "custom");
									newBesedkaJS.putOpt("photo", addedImageItem.photo);

									// The group request is a CHAT event whose data is the JSON
									// string, with the type fixed to custom.
									BaseEvent be = BaseEvent.CHAT();
									be.data = newBesedkaJS.toString();
									be.event = Events.createGroup;	
									
									sendToChatService(be);
										
								} catch (Exception e) {
									e.printStackTrace();
									appClassLife.showProgressBar(CreateBesedkaPage.this, mProgressBarBlock, false);
									showGeneralErrorTxt();
								}									
								
							}
						});
						
						
					} else {
						appClassLife.showMessage(CreateBesedkaPage.this, getString(R.string.choose_photo));
					}

				} catch (Exception e) {
					// Errors thrown while building the request are only printed, and no message is
					// shown to the user.
					e.printStackTrace();
				}
				 
			}
		} else {
			appClassLife.showMessage(CreateBesedkaPage.this, getString(R.string.offline_mode));
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		// message.what is used as an ordinal of Events, so senders must use the enum's order.
		Events mEvent = Events.values()[message.what];
		BaseEvent be = null;
		switch (mEvent) {
		case createGroup:
			
			if (mProgressBarBlock.isShown())
				appClassLife.showProgressBar(CreateBesedkaPage.this, mProgressBarBlock, false);
			
			try {
				be = (BaseEvent)message.getData().getParcelable("args");
				JSONObject dataJS = new JSONObject(be.data);
				// Only success equal to 1 creates the chat; any other value, or a missing one,
				// shows the general error.
				if (dataJS.optInt("success", 0) == 1) {
					JSONObject groupJS = dataJS.optJSONObject("group");
					
					Chat chat = new Chat();
					chat.id = groupJS.optString("id");
					chat.title = groupJS.optString("title");
					chat.type = ChatType.generate(groupJS.optString("type"));
					// Falls back to the uploaded photo when the group object has no photo.
					chat.photo = groupJS.optString("photo", addedImageItem.photo); // Just in case
					
					
					// The push channel is the chat id with colons replaced by underscores, so a:b
					// becomes a_b.
					ParsePush.subscribeInBackground(chat.id.replace(":", "_"));
					
					Intent intent = new Intent(CreateBesedkaPage.this, ClassChatActivity.class);									
					intent.putExtra("chat", chat);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					// Finishes so that going back from the chat does not return to this form.
					finish();
				} else {
					showGeneralErrorTxt();
				}
			} catch (JSONException e) {
				// A malformed reply is only printed; the progress block was already hidden above.
				e.printStackTrace();
			}
			
			break;
			

		default:
			super.handleMessage(message);
		}
		// Reports every message as handled, including those passed to the superclass.
		return true;
	}
	
}
