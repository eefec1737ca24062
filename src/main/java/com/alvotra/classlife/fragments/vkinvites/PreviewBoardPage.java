/*
 * Shows a preview of the invite wall post: the saved wall-post text with the class id filled in
 * through GeneralUtils.changeClassId, plus an image fetched from VK's photos.getById for the saved
 * attachment id. A successful response sets two URLs. The small one is shown in the preview at
 * once, and the large one is handed to BrowsePhotoActivity when the image is tapped. Going back
 * sets the host's current fragment to the prepare-invite page.
 */
package com.alvotra.classlife.fragments.vkinvites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BrowsePhotoActivity;
import com.alvotra.classlife.activities.SendInvitePage;
import com.alvotra.classlife.entities.FragmentIds;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.fragments.BaseFragment;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.Constants;
import com.alvotra.classlife.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class PreviewBoardPage extends BaseFragment {
    //-----------   Fields   --------------------------------------------------
    private static final String TAG = PreviewBoardPage.class.getName();

    private SendInvitePage mActivity;
    private TextView inviteToBoardMessage;
    private ImageView previewBoardImage;
    /**
     * This URL and the next are set only in the photos.getById success callback and keep their
     * initial values until then, including when the image is tapped early.
     */
    private String minatureUrl = "";
    private String minatureXXBigUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_board_page, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is taken here in onViewCreated rather than in onCreate, so it must be a
        // SendInvitePage by the time the view exists.
        mActivity = (SendInvitePage) getActivity();
        mActivity.inviteSubTitleTV.setVisibility(View.GONE);
        mActivity.offWriteButton();
        SharedPreferences pref = mActivity.getSharedPreferences("com.alvotra.classlife.vksettings", Context.MODE_PRIVATE);

        // Any failure while reading or formatting the wall text is printed and ignored, so the
        // rest of the setup, including the image request, still runs.
        try {
            inviteToBoardMessage = (TextView)getView().findViewById(R.id.inviteToBoardMessage);
            inviteToBoardMessage.setText(GeneralUtils.changeClassId(pref.getString("InviteWallPost", ""), mActivity.app));
            inviteToBoardMessage.setVerticalScrollBarEnabled(true);
            inviteToBoardMessage.setMovementMethod(new ScrollingMovementMethod());
        }catch (Exception e){
            e.printStackTrace();
        }
        previewBoardImage = (ImageView)getView().findViewById(R.id.previewBoardImage);
        previewBoardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps the single large URL in a one-item gallery stamped with the current time
                // in the app date format, and passes the fixed calledFrom extra on to
                // BrowsePhotoActivity.
                ImageItem imgItem  = new ImageItem(null, minatureXXBigUrl, "",0, Constants.APP_DATE_FORMAT.format(new Date()), "");
                Intent i = new Intent(mActivity, BrowsePhotoActivity.class);
                i.putExtra("calledFrom",7);
                ArrayList<ImageItem> galleryData = new ArrayList<>();
                galleryData.add(imgItem);
                i.putParcelableArrayListExtra("items", galleryData);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        //получаем ссылку на изображение для отображения в физическом размере
        RequestParams rp = new RequestParams();
        // Sends the saved attachment id as the photos parameter and sets extended to 0.
        rp.put("photos", pref.getString("InviteAttachmentId", ""));
        rp.put("extended", 0);
        HLog.d(TAG, "LOADING IMAGE FROM VK url:https://api.vkontakte.ru/method/photos.getById params:"+rp);
        mActivity.app.getHttpClient().get(mActivity, "https://api.vkontakte.ru/method/photos.getById", rp, new JsonRespHandler() {
            @Override
            public void onFail(int code, String errorResp) {
                HLog.d(TAG, "LOADING IMAGE FROM VK url fail, statusCode:"+code+" ErrResp:"+errorResp);
            }

            @Override
            public void onCancel(){
                HLog.d(TAG, "LOADING IMAGE FROM VK url is cancelled!");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                HLog.d(TAG, "LOADING IMAGE FROM VK url:"+response.toString());
                try{
                    // Takes the first element of the response array: src is displayed now and
                    // src_xxbig is kept for the tap handler. A missing key yields "" through
                    // optString, while a missing array or element throws and shows the general
                    // error text.
                    JSONObject photoObj = response.getJSONArray("response").getJSONObject(0);
                    minatureUrl = photoObj.optString("src", "");
                    minatureXXBigUrl = photoObj.optString("src_xxbig", "");
                    mActivity.app.imageLoader.displayImage(minatureUrl ,previewBoardImage,  GeneralUtils.getDefaultUserDispOpt());
                }catch (Exception e){
                    e.printStackTrace();
                    mActivity.showGeneralErrorTxt();
                }
            }
        });

        // On this page the host's main button reads back-to-home instead of send.
        mActivity.sendAllInviteButton.setText(getString(R.string.back_to_home));
    }

    @Override
    public boolean doBackAndRetAccess() {
        // Back makes the prepare-invite page the host's current fragment again and returns false.
        mActivity.currFragId = FragmentIds.prepareInvite;
        return false;
    }
}
