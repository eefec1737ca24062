package com.alvotra.classlife.helpers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.readystatesoftware.viewbadger.BadgeView;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageStatus;
import com.alvotra.classlife.entities.MessageType;
import com.alvotra.classlife.entities.MsgContentType;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ChatsAdapter extends BaseAdapter {
    private static final String TAG = ChatsAdapter.class.getSimpleName();
    private final ClassPage mAct;
    private final LayoutInflater inflater;
    private ArrayList<Chat> 	items = new ArrayList<Chat>();
    private DisplayImageOptions dispOpt;

    public ChatsAdapter(ClassPage mAct) {
     this.mAct = mAct;
     inflater = LayoutInflater.from(mAct);
     dispOpt = new DisplayImageOptions.Builder()
	     .showImageForEmptyUri(R.drawable.ava_square)
         .showImageOnFail(R.drawable.ava_square)
         .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    }

    public void setNewData(ArrayList<Chat> newData) {
        if (null != newData) {
            items = newData;
        }
        sortItems();
        notifyDataSetChanged();
    }
    
    public void sortItems(){
        // sort list: newest last message first, chats without messages last
        Collections.sort(items, new Comparator<Chat>() {
            @Override
            public int compare(Chat lhs, Chat rhs) {
                return lhs.lastMsg == null ? (rhs.lastMsg == null ? 0 : 1) : rhs.lastMsg == null ? -1 : (lhs.lastMsg.created_at_ts > rhs.lastMsg.created_at_ts ? -1 : (lhs.lastMsg.created_at_ts < rhs.lastMsg.created_at_ts ? 1 : 0));
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Chat getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // This is used to inform the ListView how many different types of View(layout types) we will provide. 
    // 0 - default row, 1 - row for an outgoing message not yet read by the other side
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * will be called to determine the type of view we should use for the item
     */
    @Override
    public int getItemViewType(int position) {
        Chat chat = getItem(position);
        return  ( chat.type == ChatType.SCHOOL || chat.type == ChatType.CLASS //2 groups are online chats
                || chat.lastMsg == null //there in no last message to show offline avatar
                || chat.lastMsg.directionType != MessageType.OUTGOING //show avatar only outgoing
                || chat.lastMsg.seeStatus != MessageSeeStatus.UN_READ ) ? 0: 1;//is read by the other side
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
     int itemType = getItemViewType(position);
     ViewHolder vh;
     if (convertView == null) {
        vh = new ViewHolder();
        if (itemType == 0) { // default row with unseen messages badge
            convertView = inflater.inflate(R.layout.chats_page_item, null, false);
            vh.subTitleTV  = (FontableTextView) convertView.findViewById(R.id.userLastMsgTV);
            vh.myPhotoIV = (RoundedImageView) convertView.findViewById(R.id.userAvatarIV);
            vh.badgeTV = (FontableTextView) convertView.findViewById(R.id.chatsNewMsgsCountTV);
            vh.badge = new BadgeView(mAct, vh.badgeTV);
            vh.badge.setBadgeBackgroundColor(mAct.getResources().getColor(R.color.chat_counts_green_color));
            vh.badge.setTextColor(Color.WHITE);
            vh.badge.setPadding(GeneralUtils.convertDpToPixel(mAct, 8.0F), GeneralUtils.convertDpToPixel(mAct, 3.0F), GeneralUtils.convertDpToPixel(mAct, 8.0F), GeneralUtils.convertDpToPixel(mAct, 3.0F));
        } else {// offline(sent..)
            convertView = inflater.inflate(R.layout.chats_page_item_outg, null, false);
            vh.myPhotoIV = (RoundedImageView) convertView.findViewById(R.id.myAvatarIV);
            vh.subTitleTV  = (FontableTextView) convertView.findViewById(R.id.myLastMsgTV);
        }
        vh.itemBlock = convertView;
        vh.photoIV =  (RoundedImageView) convertView.findViewById(R.id.userAvatar);
        vh.titleTV  = (FontableTextView) convertView.findViewById(R.id.userDispNameTV);
        vh.msgDateTV  = (FontableTextView) convertView.findViewById(R.id.chatsLastMsgDateTV);
        vh.userOnlineLeft =  convertView.findViewById(R.id.userOnlineLeft);
        convertView.setTag(vh);
     }
     Chat item = getItem(position);
     vh = (ViewHolder) convertView.getTag();
     vh.reset();

     if (item.photo.contains("drawable://")) {
        vh.photoIV.setImageResource(Integer.parseInt(item.photo.replace("drawable://", "")));
     } else {
        ClassPage.app.imageLoader.displayImage(item.photo + "~small", vh.photoIV, dispOpt);
     }
     vh.titleTV.setText(item.title);
    
     if (item.lastMsg != null) {
         if (item.lastMsg.conType == MsgContentType.PHOTO) {
             vh.subTitleTV.setText(mAct.getString(R.string.photo_text));
         } else if (item.lastMsg.conType == MsgContentType.STICKER) {
             vh.subTitleTV.setText(mAct.getString(R.string.sticker_text));
         } else if (item.lastMsg.conType == MsgContentType.GAME) {
             vh.subTitleTV.setText(mAct.getString(R.string.game_text));
         } else {
             vh.subTitleTV.setText(item.lastMsg.body);
         }
        // format msg date
        long fixedMillis = GeneralUtils.convertIfUTC(mAct, item.lastMsg.created_at_ts, item.lastMsg.delStatus == MessageStatus.SENT );
        if (DateUtils.isToday(fixedMillis)) { // check if msg date is today
            vh.msgDateTV.setText(GeneralUtils.getMsgTime(mAct, item.lastMsg.created_at_ts, item.lastMsg.delStatus == MessageStatus.SENT ));
        } else {
            Date itemDate = new Date(fixedMillis);
            Date currDate = new Date();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_WEEK, -1);
            Date yesterday = c.getTime();
            if (itemDate.compareTo(yesterday) == 0) {
                vh.msgDateTV.setText(mAct.getString(R.string.yesterday_text));
            } else if (itemDate.compareTo(currDate) < 0) {// check if old date (out of today, not yesterday)
                vh.msgDateTV.setText(GeneralUtils.getMsgDate(mAct, item.lastMsg.created_at_ts, item.lastMsg.delStatus == MessageStatus.SENT ));
            }
        }
     }

     //set count 
     HLog.i(TAG, "itemType : " + itemType + " unSeensCount : " + item.unSeensCount + " id: " + item.id);
     if (itemType == 0) {
        if (item.unSeensCount > 0) {
           vh.badge.setText(Integer.toString(item.unSeensCount));
           vh.badge.show();
           vh.itemBlock.setBackgroundResource(R.color.chat_selected_color);
        } else {
           vh.badge.hide();
           vh.itemBlock.setBackgroundResource(R.color.transparent);
        }
        // group chats show the last sender's avatar, other chats show own avatar for outgoing messages
        if ((item.type == ChatType.SCHOOL || item.type == ChatType.CLASS) && 
              item.lastMsg != null && item.lastMsg.senderImage != null && !item.lastMsg.senderImage.isEmpty()) {
           ClassPage.app.imageLoader.displayImage(item.lastMsg.senderImage + "~small", vh.myPhotoIV, dispOpt);
           vh.myPhotoIV.setVisibility(View.VISIBLE);
        } else if (item.lastMsg != null && item.lastMsg.directionType == MessageType.OUTGOING) {
           ClassPage.app.imageLoader.displayImage(ClassPage.app.getUser_2().getAvatarUrl() + "~small", vh.myPhotoIV, dispOpt);
           vh.myPhotoIV.setVisibility(View.VISIBLE);
        } else {
           vh.myPhotoIV.setVisibility(View.GONE);
        }
     } else {//offline
        // ava
        if (vh.myPhotoIV != null) {
           ClassPage.app.imageLoader.displayImage(ClassPage.app.getUser_2().getAvatarUrl() + "~small", vh.myPhotoIV, dispOpt);
       } else {
          HLog.w(TAG, "ChatsAdapter vh.myPhotoIV is nulllllllll");
       }
     }
     
     // check user online
     if (item.type == ChatType.OPPONENT ) {
        if(item.isOnline){
           vh.userOnlineLeft.setVisibility(View.VISIBLE);
        } else {
           vh.userOnlineLeft.setVisibility(View.INVISIBLE);
        }
     } else {
        vh.userOnlineLeft.setVisibility(View.INVISIBLE);
     }
    
    return convertView;
   }

   private class ViewHolder {
    public RoundedImageView myPhotoIV;
    public RoundedImageView photoIV;
    public BadgeView badge;
    public View itemBlock;
    public View userOnlineLeft;
    public FontableTextView titleTV;
    public FontableTextView msgDateTV;
    public FontableTextView subTitleTV;
    public FontableTextView badgeTV;

    public void reset() {
    	titleTV.setText("");
    	subTitleTV.setText("");
    	msgDateTV.setText("");
    	if(badgeTV != null) badgeTV.setText("");
    }
   }
   
   public void updateChatItem(Chat upChat) {
      for (int
              i = 0, cnt = items.size(); i < cnt; i++) {
         if (items.get(i).id == null ? upChat.id != null : !items.get(i).id.equals(upChat.id))
            continue;
         Chat chat = items.get(i);
         chat.lastMsg = upChat.lastMsg;
         sortItems();
         notifyDataSetChanged();
         break;
      }
   }

    public void updateLastMsgChat(MessageEvent msg) {
        if(msg.type == null || msg.type == ChatType.PREDEFINED || msg.type == ChatType.CUSTOM)
            return;
        boolean found = false;
        for (int i = 0, cnt = items.size(); i < cnt; i++) {
            if (!items.get(i).id.equals(msg.chatId))
              continue;
           found = true;
           Chat chat = items.get(i);
           chat.lastMsg = msg;
           chat.unSeensCount++;
           break;
        }
        if (!found) {
            Chat newChat = new Chat();
            newChat.id = msg.chatId;
            newChat.contacts = new ArrayList<>();
            newChat.lastMsg = msg;
            newChat.title = msg.senderDispName;
            newChat.unSeensCount = 1;
            newChat.type = msg.type;
            items.add(newChat);
        }
        sortItems();
        notifyDataSetChanged();
    }
   
    public void updateOnlineUsers() {
       for (int i = 0, cnt = items.size(); i < cnt; i++) {
          Chat chat = items.get(i);
          //unSeenCount
          if (ClassPage.counters.get(chat.id) != null) {
             chat.unSeensCount = ClassPage.counters.get(chat.id);
          }
          //check online
          if (chat.contacts != null && chat.contacts.size() == 1) {
             chat.isOnline = mAct.onlineUsers.get(chat.contacts.get(0).getId()) != null;
          }
       }
       sortItems();
       notifyDataSetChanged();
    }
    
    public void markMessage(long msgId) {
       for (int i = 0, cnt = items.size(); i < cnt; i++) {
          Chat chat = items.get(i);
          if(chat.lastMsg != null && chat.lastMsg.msgId == msgId){
           HLog.i(TAG, "LAST MESSAGE MARKED ===>>>>>>>>>>");
           chat.lastMsg.seeStatus = MessageSeeStatus.READ;
           notifyDataSetChanged();
           break;
          }
       }
    }

    public void clearData() {
        items.clear();
        notifyDataSetChanged();
    }
    
}
