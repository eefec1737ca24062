/*
 * Backs a list of comments where position 0 is a header showing the commented photo, its author
 * and a thanks counter, and every later position is a numbered comment row. Callers change the
 * shared items list through setNewDate, addComment, removeComment and updateCommentText, and each
 * of these asks the list to redraw. getView builds or reuses rows through ViewHolder, fills them
 * from the Comment at that position and wires taps to open the author's profile. Tapping the
 * header's counter calls likeUnlikeMedia, whose response handler updates the first item's liked
 * flag and count, then redraws.
 */
package com.alvotra.classlife.helpers;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.amplitude.api.Amplitude;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ProfileViewPage;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Comment;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter {

    /**
     * Host activity: it supplies resources and the application object with its image loader and
     * HTTP client, and it starts the profile screens.
     */
    private BaseActivity bAct;

    /**
     * Backing list. Index 0 is always drawn with the header layout, so whatever Comment sits first
     * is shown as the photo entry.
     */
    private ArrayList<Comment> items;
    /**
     * Display options shared by every avatar and photo load.
     */
    private DisplayImageOptions dispOpt;
    private LayoutInflater inflater;

    /**
     * Holds the child views of one inflated row so a reused row skips the lookups. Fields that the
     * row's layout lacks stay null.
     */
    private class ViewHolder {
        public View itemBlock;
        public RoundedImageView gdzUserAvaIV;
        public ImageView gdzImageIV;
        public FontableTextView gdzUserNameTV, gdzUserTimeTV, commentNumTV, gdzCommentTV, answerToCommentTV;

        /**
         * Clears a recycled row before rebinding, so a previous item's avatar, photo or text
         * doesn't show while new images load. The null checks cover the views each layout lacks:
         * the header has no comment text or reply label, and comment rows have no photo.
         */
        public void reset() {
            gdzUserAvaIV.setImageDrawable(null);

            if (gdzImageIV != null)
                gdzImageIV.setImageDrawable(null);

            gdzUserNameTV.setText("");
            gdzUserTimeTV.setText("");

            if (commentNumTV != null)
                commentNumTV.setText("");

            if (gdzCommentTV != null)
                gdzCommentTV.setText("");

            if (answerToCommentTV != null)
                answerToCommentTV.setText("");
        }
    }

    public CommentsAdapter(BaseActivity bAct) {
        this.bAct = bAct;
        inflater = LayoutInflater.from(bAct);
        items = new ArrayList<Comment>();
        this.dispOpt = GeneralUtils.getDefaultUserDispOpt();
    }

    /**
     * There are two layouts, header and comment row. The list keeps a separate recycle pool for
     * each, so a convertView passed in always matches its position's type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets type 0 (the header). Any other position, e.g. 3, gets type 1.
        return (position == 0) ? 0 : 1;
    }

    // for external adding new items
    public void setNewDate(ArrayList<Comment> data) {
        HLog.i("CommentsAdapter", "NEW_DATA : " + data);
        // Appends rather than replaces, so passing the same list twice shows every comment twice.
        items.addAll(data);
        notifyDataSetChanged();
    }

    // add new item
    public void addComment(Comment newComment) {
        // The new comment goes to the end, after all existing comments.
        items.add(newComment);
        notifyDataSetChanged();
    }

    // remove comment
    public void removeComment(Comment comment) {
        // Removes the first comment whose id matches, e.g. ids [10, 11, 12] with id 11 removes
        // index 1. The break is needed because itemsSize is read once, and carrying on after a
        // removal would index past the shortened list. With no match nothing changes and no redraw
        // is asked for.
        int itemsSize = items.size();
        for (int i = 0; i < itemsSize; i++) {
            if (comment.id == items.get(i).id) {
                items.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    // update old comment
    public void updateCommentText(Comment oldComment) {
        // Copies only the text from the argument into the stored Comment with the same id. Every
        // other field of the stored item is kept.
        int itemsSize = items.size();
        for (int i = 0; i < itemsSize; i++) {
            if (oldComment.id == items.get(i).id) {
                items.get(i).comment = oldComment.comment;
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Comment getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever an earlier item is removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Comment item = getItem(position);
        ViewHolder vh;
        int itemViewType = getItemViewType(position);

        // A null convertView means a new row must be inflated for this type. Otherwise the holder
        // is taken from the row's tag.
        if (convertView == null) {
            vh = new ViewHolder();

            if (itemViewType == 0) { // first item
                convertView = inflater.inflate(R.layout.comments_list_header_block, parent, false);
                vh.gdzImageIV = (ImageView) convertView.findViewById(R.id.gdzImageIV);
                // The header's counter view has a different id but is kept in commentNumTV, so
                // both row types share that field.
                vh.commentNumTV = (FontableTextView) convertView.findViewById(R.id.ownerThanksTV);
            } else {
                convertView = inflater.inflate(R.layout.comments_list_item, parent, false);
                vh.commentNumTV = (FontableTextView) convertView.findViewById(R.id.commentNumTV);
                vh.gdzCommentTV = (FontableTextView) convertView.findViewById(R.id.gdzCommentTV);
                vh.answerToCommentTV = (FontableTextView) convertView.findViewById(R.id.answerToCommentTV);
            }

            vh.gdzUserAvaIV = (RoundedImageView) convertView.findViewById(R.id.gdzUserAvaIV);
            vh.gdzUserNameTV = (FontableTextView) convertView.findViewById(R.id.gdzUserNameTV);
            vh.gdzUserTimeTV = (FontableTextView) convertView.findViewById(R.id.gdzUserTimeTV);
            // The header uses this block below to find its author area.
            vh.itemBlock = convertView.findViewById(R.id.comMainItemBlock);

            convertView.setTag(vh);

        } else vh = (ViewHolder) convertView.getTag();

        // Reset runs on new and reused rows alike before any field is filled.
        vh.reset();

        vh.gdzUserNameTV.setText(item.user.getDisplayName());

        if (itemViewType == 0) {
            try {
                // Parses updatedAt as date plus time to the second and shows the day with the full
                // month name in Russian, plus hours and minutes, lowercased. If parsing fails the
                // error is printed and the time stays empty from reset.
                Locale local = bAct.getResources().getConfiguration().locale;
                SimpleDateFormat sdfIncoming = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", local);
                SimpleDateFormat sdfOutgoing1 = new SimpleDateFormat("dd MMMM", new Locale("ru"));
                SimpleDateFormat sdfOutgoing2 = new SimpleDateFormat("HH:mm", local);
                Date date = sdfIncoming.parse(item.updatedAt);
                vh.gdzUserTimeTV.setText((String.format("%s в %s", sdfOutgoing1.format(date), sdfOutgoing2.format(date))).toLowerCase(new Locale("ru")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The header loads the full avatar, while comment rows append "~small" to the photo
            // value.
            bAct.appClassLife.imageLoader.displayImage(item.user.photo, vh.gdzUserAvaIV, dispOpt);
            bAct.appClassLife.imageLoader.displayImage(item.photo, vh.gdzImageIV, dispOpt);

            vh.commentNumTV.setText(String.format(bAct.getString(R.string.thanks_format), item.number));

            // The listener is set again on every bind so it captures the current item's object_id
            // and not a recycled row's.
            vh.commentNumTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Amplitude.getInstance().logEvent("thxPhotoGdzIzCommentov236");
                    likeUnlikeMedia(item.object_id);
                }
            });

            // When the photo is already liked the counter is plain green. Otherwise a state list
            // shows green while pressed or focused and the thanks colour in any other state. The
            // empty state set comes last because it matches every state.
            if (item.userIsLiked)
                vh.commentNumTV.setTextColor(bAct.getResources().getColor(R.color.green_color));
            else {
                int mColor = bAct.getResources().getColor(R.color.green_color);
                int mColor_2 = bAct.getResources().getColor(R.color.comments_thanks_color);
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{}
                };
                int[] colors = new int[]{mColor, mColor, mColor_2};
                ColorStateList myColorStateList = new ColorStateList(states, colors);
                vh.commentNumTV.setTextColor(myColorStateList);
            }

            // Tapping the author area logs an analytics event and opens the author's profile,
            // passing the user and the origin's ordinal, with a slide animation.
            vh.itemBlock.findViewById(R.id.gdzOwnerSwitchBlock).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Amplitude.getInstance().logEvent("clickAvtorGDZIzCommentov237");
                    Intent i = new Intent(bAct, ProfileViewPage.class);
                    i.putExtra("master", item.user);
                    i.putExtra("comingFrom", ComingFrom.ANSWERS_PAGE.ordinal());
                    bAct.startActivity(i);
                    bAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }

            });

        } else {
            // Comment rows show created_at through GeneralUtils, while the header shows updatedAt.
            vh.gdzUserTimeTV.setText(String.format("%s в %s", GeneralUtils.getMsgDate(bAct, item.created_at, true), GeneralUtils.getMsgTime(bAct, item.created_at, true)));

            bAct.appClassLife.imageLoader.displayImage(item.user.photo + "~small", vh.gdzUserAvaIV, dispOpt);

            vh.commentNumTV.setText(String.format(bAct.getString(R.string.comment_num_format), item.number));

            vh.gdzCommentTV.setText(item.comment);

            // A parent_id of -1 marks a top-level comment. Visibility is set in both branches
            // because a recycled row may still show an earlier reply label.
            if (item.parent_id != -1) {
                vh.answerToCommentTV.setText(String.format(bAct.getString(R.string.reply_to_comment_format), item.parentNumber));
                vh.answerToCommentTV.setVisibility(View.VISIBLE);
            } else vh.answerToCommentTV.setVisibility(View.GONE);

            // Tapping the avatar opens the author's profile the same way as the header, but
            // without an analytics event.
            vh.gdzUserAvaIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(bAct, ProfileViewPage.class);
                    i.putExtra("master", item.user);
                    i.putExtra("comingFrom", ComingFrom.ANSWERS_PAGE.ordinal());
                    bAct.startActivity(i);
                    bAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }

            });
        }

        return convertView;
    }

    /**
     * Sends one toggle request for the media id with the user's token. The request doesn't say
     * like or unlike; the reply decides which way the count moves.
     */
    private void likeUnlikeMedia(int mediaId) {
        String url = String.format(Locale.US, "%s/%d/likeUnlike?token=%s",
                "http://api.sample.example/api/media",
                mediaId,
                bAct.appClassLife.getUser_2().getUserToken());

        // the token is left out of the log
        HLog.i("ComAdapter", "updateCurrItemInformation url:" + String.format(Locale.US, "%s/%d/likeUnlike",
                "http://api.sample.example/api/media", mediaId));

        // The handler runs after the request completes, so it reads the item at position 0 at that
        // moment.
        bAct.appClassLife.getHttpClient().get(bAct, url, new JsonRespHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                HLog.d("ComAdapter", "updateCurrItemInformation Resp:" + response.toString());
                JSONObject errorsObj = response.optJSONObject("errors");
                // Nothing changes when the reply has an errors object or the activity has stopped.
                if (errorsObj == null && !bAct.isActivityStopped) {
                    Comment item = getItem(0);
                    // A true "liked" sets the flag and adds one, e.g. 5 becomes 6. Only when
                    // "liked" is absent or null is "unliked" checked, and a true value clears the
                    // flag and subtracts one. The list is redrawn whether or not a field matched.
                    if (!response.isNull("liked")) {
                        boolean liked = response.optBoolean("liked", false);
                        if (liked) {
                            item.userIsLiked = true;
                            item.number++;
                        }
                    } else if (!response.isNull("unliked")) {
                        boolean unliked = response.optBoolean("unliked", false);
                        if (unliked) {
                            item.userIsLiked = false;
                            item.number--;
                        }
                    }
                    notifyDataSetChanged();
                }
            }

            // A cancel or failure is only logged, so the count and colour stay as they were.
            @Override
            public void onCancel() {
                HLog.d("ComAdapter", "updateCurrItemInformation is cancelled!");
            }

            @Override
            public void onFail(int statusCode, String error) {
                HLog.d("ComAdapter", "updateCurrItemInformation fail, statusCode:" + statusCode + " ErrResp:" + error);
            }
        });
    }
}
