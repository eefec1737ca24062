/*
 * Backs the chat ListView of a ClassChatActivity with a list of MessageEvent items and turns each
 * item into a row: getItemViewType picks one of several layouts, getView inflates it once, caches
 * its child views in a ViewHolder stored as the row's tag, and binds text, photos, stickers, game
 * invites, delivery icons and avatars on every call. Mutating methods (add, prepend history,
 * update status, remove, mark read) change the shared items list and then call
 * notifyDataSetChanged so the list redraws. A single "new messages" notification row is tracked
 * through newMsgsHeaderPos and newMsgsCount, which the insert and remove methods keep in step. Row
 * click handlers call back into the activity to resend messages, answer game invites or open
 * photos and profiles.
 */
package com.alvotra.classlife.helpers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BrowsePhotoActivity;
import com.alvotra.classlife.activities.ClassChatActivity;
import com.alvotra.classlife.activities.ProfileViewPage;
import com.alvotra.classlife.customviews.ListViewPredrawListener;
import com.alvotra.classlife.customviews.emojistickers.EmojiconHandler;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Category;
import com.alvotra.classlife.entities.Hangman;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageStatus;
import com.alvotra.classlife.entities.MessageType;
import com.alvotra.classlife.entities.MsgContentType;
import com.alvotra.classlife.entities.TTTGameInfo;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several methods lock on items, but addHistoryBlock and clear assign a new list to items, so each
 * synchronized block locks whichever list is current when it is entered.
 */
public class ChatAdapter extends BaseAdapter {

	/**
	 * Positions in this list are the adapter positions the ListView uses; getItemId returns the
	 * position itself.
	 */
	ArrayList<MessageEvent> items;
	private ClassChatActivity activity;
	boolean isClassRoom;
	/**
	 * dispOptions shows the ava_square placeholder while loading, for an empty URI and on failure,
	 * and is used for avatars; dispOptionsToMessage has no placeholders and is used for message
	 * photos.
	 */
	DisplayImageOptions dispOptions, dispOptionsToMessage;
	final LayoutInflater inflater;
	ImageLoader imageLoader;
	/**
	 * Returned by getViewTypeCount; getItemViewType uses it to fold large ordinals into the range
	 * the switch in getView handles.
	 */
	final int MAX_VIEW_TYPES_COUNT = 6;
	/**
	 * Unread count shown in the notification row; set by updateNewMsgsHeader and decremented by
	 * removeItem.
	 */
	private int  newMsgsCount;

	/**
	 * Child views are looked up once, when a row is inflated, and only the ones the row's message
	 * type needs are filled in; the rest stay null, which is why reset and the invite binding
	 * check each field before using it.
	 */
	private class ViewHolder {

		TextView messageBody;

		View bubleBlock;
		// for class chat rooms
		ImageView userPhoto;
		
		//for photo
		ImageView mediaBody;
		ProgressBar mediaMsgProgressBar;
		
		//for sticker upload
		ImageView stickerMsgIV;

		TextView time;

		ImageView messageSeeStatusIcon;

		View reSendImgBtn;
		
		//for notification
		TextView notReadedMessageCount;
		View notSentIcon;
		Button acceptGameBtn = null;
		Button declineGameBtn = null;
		TextView userName;

		/**
		 * Called before binding every non-notification, non-invite row, because ListView hands
		 * back recycled rows that still show the previous message's state.
		 */
		public void reset() {
			if (messageBody != null) {
				messageBody.setVisibility(View.VISIBLE);
				messageBody.setOnClickListener(null);
			}

			// Cancelling the display task keeps a slow download for the previous message from
			// landing on this recycled view, and clearing the tag makes the local-file callback in
			// getView ignore any earlier load.
			if (mediaBody != null && mediaBody.getVisibility() != View.GONE) {
				imageLoader.cancelDisplayTask(mediaBody);
				mediaBody.setVisibility(View.GONE);
				mediaBody.setImageBitmap(null);
				mediaBody.setTag(null);
				mediaMsgProgressBar.setVisibility(View.GONE);
			}
			
			// Sticker rows hide the bubble, so the bubble is made visible again for whatever
			// message is bound next.
			if(stickerMsgIV != null && stickerMsgIV.getVisibility() == View.VISIBLE){
				bubleBlock.setVisibility(View.VISIBLE);
				stickerMsgIV.setVisibility(View.GONE);
				stickerMsgIV.setOnClickListener(null);
			}

			if (userName != null) {
				userName.setText("");
				userName.setVisibility(View.INVISIBLE);
			}

			if (notSentIcon != null) {
				notSentIcon.setVisibility(View.INVISIBLE);
			}

			if (messageSeeStatusIcon != null) {
				messageSeeStatusIcon.setVisibility(View.VISIBLE);
				// Default icon; getView replaces it according to delStatus for outgoing rows.
				messageSeeStatusIcon.setImageResource(R.drawable.ic_message_sent_private);
			}

			if (userPhoto != null) {
				userPhoto.setImageResource(R.drawable.ava_square);
			}
			
			if (reSendImgBtn != null) {
				reSendImgBtn.setVisibility(View.GONE);
				reSendImgBtn.setOnClickListener(null);
			}

			if (bubleBlock != null) {
				bubleBlock.invalidate();
				bubleBlock.postInvalidate();
			}

			if (time != null) {
				time.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * -1 means there is no notification row in items.
	 */
	private int newMsgsHeaderPos = -1;

	/**
	 * A null list is replaced by an empty one, so getCount and the loops never see null.
	 */
	public ChatAdapter(ClassChatActivity activity, ArrayList<MessageEvent> items, boolean isClassRoom, ImageLoader loader) {
		safeSetItems(items);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.isClassRoom = isClassRoom;
		this.imageLoader = loader;

		// Avatars decode in RGB_565, which uses half the memory of ARGB_8888, and honour EXIF
		// rotation.
		dispOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ava_square).showImageForEmptyUri(R.drawable.ava_square)
				.showImageOnFail(R.drawable.ava_square).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();

		dispOptionsToMessage = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MessageEvent getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Ids are positions, so they shift when addHistoryBlock prepends messages.
		return pos;
	}

	@Override
	public int getViewTypeCount() {
		return MAX_VIEW_TYPES_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// A non-zero gameDirection ordinal takes precedence over directionType, so game messages
		// get their own row types.
		MessageEvent item = getItem(position);
		int directionTypo =  getItem(position).directionType.ordinal();
		int type = item.gameDirection.ordinal() == 0 ? directionTypo : item.gameDirection.ordinal();

		// Ordinals 0 to 3 pass through; 4 to 7 become 3 and 8 or more become 4. For example
		// ordinal 5 gives type 3 and ordinal 9 gives type 4.
		if(type >= 4){
			if(type > 3 && type < MAX_VIEW_TYPES_COUNT + 2){
				type = 3;
			}else{
				type = MAX_VIEW_TYPES_COUNT - 2;
			}
		}
		
		return type;
	}
	
	/**
	 * Takes an adapter position, so it must be called with a position that is still valid after
	 * any earlier insert or remove.
	 */
	public void setItemStatus(int pos, MessageStatus status) {
		MessageEvent me = getItem(pos);
		me.delStatus = status;
		notifyDataSetChanged();
	}

	public void setItemSeeStatus(int pos, MessageSeeStatus seeStatus) {
		MessageEvent me = getItem(pos);
		me.seeStatus = seeStatus;
		notifyDataSetChanged();
	}

	/**
	 * Finds the stored copy of a message either by a non-zero msgId or by a non-empty customId
	 * compared case-insensitively, so a locally created message (customId only) can be matched
	 * once the server sends it back with an id. Only the first match is updated.
	 */
	public synchronized void updateItem(MessageEvent upItem) {
		for (MessageEvent item : items) {
			if ((item.msgId != 0 && upItem.msgId != 0 && item.msgId == upItem.msgId) ||
					(item.customId != null && upItem.customId != null && !item.customId.isEmpty() && !upItem.customId.isEmpty() && item.customId.equalsIgnoreCase(upItem.customId))) {
				item.delStatus = upItem.delStatus;
				item.seeStatus = upItem.seeStatus;
				item.msgId = upItem.msgId;
				item.created_at_ts = upItem.created_at_ts;
				item.gameDirection = upItem.gameDirection;

				// The body is replaced only for outgoing or game messages whose new body carries
				// the "<:" marker used for structured (JSON) bodies; plain text bodies are left as
				// they are.
				if(upItem.directionType == MessageType.OUTGOING || upItem.gameDirection.ordinal() != 0){
					if(upItem.body.contains("<:")) {
						HLog.d("ChatAdapter", "updateItem:"+upItem.body);
						item.body = upItem.body;
					}
				}
				
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Appends at the end, which is the newest end of the list.
	 */
	public void addItem(MessageEvent item) {
		synchronized (items) {
			items.add(item);
			notifyDataSetChanged();
		}
	}

	/**
	 * Prepends an older page of messages while keeping the same message at the same pixel offset
	 * on screen. The first visible position and its top offset are read before the data changes
	 * and restored after it, shifted by the number of prepended items. For example, with position
	 * 2 visible at top -30 and 20 history items, the list is set to position 22 at top -30.
	 */
	public void addHistoryBlock(ArrayList<MessageEvent> hisItems, boolean scrollToUserVisibleItem) {
		final int pos = activity.chatList.getFirstVisiblePosition();
		View cell = activity.chatList.getChildAt(0);
		final int offset;
		if (cell == null) {
			offset = 0;
		} else {
			offset = cell.getTop();
		}
		final int historyItemsSize = hisItems.size();
		
		final ListViewPredrawListener predrawListener = new ListViewPredrawListener(activity.chatList);
		// The lock is released only in the posted runnable below, after the selection has been
		// restored.
		predrawListener.lock();
		synchronized (items) {
			int loadedMsgsSize = hisItems.size();
			if (loadedMsgsSize > 0) {
				for (int i = 0; i < loadedMsgsSize; i++) {
					MessageEvent msg = hisItems.get(i);
					// Outgoing history messages still marked IN_PROCESS or WAITING are shown as
					// NOT_SENT, which makes getView show the exclamation icon and attach resend
					// handlers.
					if (msg.directionType == MessageType.OUTGOING && (msg.delStatus == MessageStatus.IN_PROCESS || msg.delStatus == MessageStatus.WAITING)) {
						msg.delStatus = MessageStatus.NOT_SENT;
					}
				}
			}
			HLog.w("Adapter", "HEADER newMsgsHeaderPos: " + newMsgsHeaderPos
					+ " newMsgsCount : " + newMsgsCount);
			for(MessageEvent messageEvent : hisItems){
				HLog.i("ADPATER", " SEE_STATUS : " + messageEvent.seeStatus.name() +" body : " + messageEvent.body + " chatId : "+messageEvent.chatId );
			}
			
			// The caller's list is extended and becomes the adapter's list, so the caller must not
			// reuse it afterwards.
			hisItems.addAll(items);
			items = hisItems;
			// The header moves down by the number of prepended items; e.g. a header at 3 with 20
			// history items ends up at 23.
			if (newMsgsHeaderPos >= 0) {
				newMsgsHeaderPos += historyItemsSize;
			}
			notifyDataSetChanged();

			// Posted to the list's queue so the position is restored after this call returns and
			// the list has taken the new data.
			activity.chatList.post(new Runnable() {
				@Override
				public void run() {
					predrawListener.unlock();
					int newPosition = historyItemsSize + pos;
					activity.chatList.setSelectionFromTop(newPosition, offset);
				}
			});
		}
	}

	private void safeSetItems(ArrayList<MessageEvent> items) {
		this.items = items == null ? new ArrayList<MessageEvent>() : items;
	}

	/**
	 * Redraws only when at least one received game invite is present.
	 */
	public void updateListToGameInvites() {

		for (int i = 0, len = items.size(); i < len; i++) {
			if (items.get(i).directionType == MessageType.INV_RECEIVE) {
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Creates or reuses a row and binds it in three ways: the notification row gets the unread
	 * count, game invite rows are filled from the JSON body, and every other row goes through
	 * reset and then text, photo or sticker binding, avatar, time and delivery status.
	 */
	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		final MessageEvent item = getItem(pos);
		// Same rule as getItemViewType: a non-zero gameDirection replaces directionType.
		final MessageType mType = item.gameDirection.ordinal() == 0 ? item.directionType : item.gameDirection;
		final View convertView;

		if (view == null) {
			final ViewHolder h = new ViewHolder();
			// Type 2 and any other value not listed fall through to the notification layout.
			switch (getItemViewType(pos)) {
				case 0:
					convertView = inflater.inflate(R.layout.chat_item_incoming_new, parent, false);
					h.stickerMsgIV = (ImageView) convertView.findViewById(R.id.stickerMsgIV);
					break;
				case 1:
					convertView = inflater.inflate(R.layout.chat_item_outgoing_new, parent, false);
					h.notSentIcon = convertView.findViewById(R.id.not_delivered_image_id);
					h.reSendImgBtn = convertView.findViewById(R.id.reSendImgBtn);
					h.stickerMsgIV = (ImageView) convertView.findViewById(R.id.stickerMsgIV);
					break;
				case 3:
					convertView = inflater.inflate(R.layout.chat_item_game_incoming, parent, false);
					break;
				case 4:
					convertView = inflater.inflate(R.layout.chat_item_game_outgoing, parent, false);
					break;
				default:
					convertView = inflater.inflate(R.layout.chat_item_notification, parent, false);
					break;
			}

			// Which holder fields are found depends on the type of the message the row was first
			// inflated for; reused rows keep those fields.
			if (mType == MessageType.NOTIFICATION) {
				h.notReadedMessageCount = (TextView) convertView.findViewById(R.id.notReadedMessageCount);
			}else if(mType == MessageType.INV_ACCEPTED ||
					mType == MessageType.INV_CANCELED ||
					mType == MessageType.INV_DECLINED ||
					mType == MessageType.INV_RECEIVE){
				h.bubleBlock = convertView.findViewById(R.id.msg_content_block);
				h.messageBody = (TextView) convertView.findViewById(R.id.messageContentText);
				h.userName = (TextView) convertView.findViewById(R.id.messageFirstSubContentTV);
				h.notReadedMessageCount = (TextView) convertView.findViewById(R.id.messageSecondSubContentTV);
				h.acceptGameBtn = (Button) convertView.findViewById(R.id.acceptGameBtn);
				h.declineGameBtn = (Button) convertView.findViewById(R.id.declineGameBtn);
				// For invites notSentIcon holds the block containing the accept and decline
				// buttons, so it can be shown and hidden as one view.
				h.notSentIcon = convertView.findViewById(R.id.gameActionsBlock);
			}else if(mType == MessageType.INV_YOU_ACCEPTED ||
					mType == MessageType.INV_YOU_CANCELED ||
					mType == MessageType.INV_YOU_DECLINED){
				h.bubleBlock = convertView.findViewById(R.id.msg_content_block);
				h.messageBody = (TextView) convertView.findViewById(R.id.messageContentText);
			}else{
				h.messageBody = (TextView) convertView.findViewById(R.id.messageContentText);
				if(mType != MessageType.INCOMING){
					h.messageSeeStatusIcon = (ImageView) convertView.findViewById(R.id.message_read_or_not_image);
				}

				h.mediaBody = (ImageView) convertView.findViewById(R.id.messageMediaImageView);
				h.mediaMsgProgressBar = (ProgressBar) convertView.findViewById(R.id.mediaDownloadProgress);
				h.bubleBlock = convertView.findViewById(R.id.msg_content_block);

				// In class rooms incoming rows also show the sender's avatar.
				if (isClassRoom) {
					if (mType == MessageType.INCOMING) {
						h.bubleBlock.setVisibility(View.VISIBLE);
						h.userPhoto = (ImageView) convertView.findViewById(R.id.userAvatar);
					}
				}
			}
			h.time = (TextView) convertView.findViewById(R.id.message_send_time);
			convertView.setTag(h);
		} else {
			convertView = view;
		}
		final ViewHolder holder = (ViewHolder) convertView.getTag();

		// Shows for example "3" followed by the plural form chosen by getNewMsgsHeaderText.
		if(mType == MessageType.NOTIFICATION) {
			holder.notReadedMessageCount.setText(String.valueOf(item.newMsgsCount) + " " + getNewMsgsHeaderText());
		}else if(mType == MessageType.INV_RECEIVE ||
				mType == MessageType.INV_CANCELED ||
				mType == MessageType.INV_DECLINED ||
				mType == MessageType.INV_ACCEPTED ||
				mType == MessageType.INV_YOU_ACCEPTED ||
				mType == MessageType.INV_YOU_CANCELED ||
				mType == MessageType.INV_YOU_DECLINED) {

			// Invite rows skip reset, so every field and listener is cleared here before the new
			// invite is bound.
			holder.messageBody.setText("");
			if (holder.userName != null) {
				holder.userName.setVisibility(View.GONE);
			}
			if (holder.notReadedMessageCount != null) {
				holder.notReadedMessageCount.setVisibility(View.GONE);
			}
			if (holder.notSentIcon != null) {
				holder.notSentIcon.setVisibility(View.GONE);
			}
			if (holder.acceptGameBtn != null) {
				holder.acceptGameBtn.setOnClickListener(null);
			}
			if (holder.declineGameBtn != null) {
				holder.declineGameBtn.setOnClickListener(null);
			}
			try {
				// Invite bodies are JSON with the "<:" marker stripped first; the "message" field
				// becomes the row text and defaults to empty.
				JSONObject gameJS = new JSONObject(item.body.replace("<:", ""));
				holder.messageBody.setText(gameJS.optString("message", ""));

				// Only received invites get accept and decline actions; the other invite states
				// show just the text and time.
				if(mType == MessageType.INV_RECEIVE) {
					final String module = gameJS.optString("module");

					// The "module" field picks the game: "HM" is parsed as a Hangman, anything
					// else as a TTTGameInfo.
					if (module.equals("HM")) {
						final Hangman h = JsonUtils.parseHangmanJS(gameJS.toString());
						holder.notReadedMessageCount.setText(String.format(activity.getString(R.string.hangmang_game_cat), h.getCategoryName()));
						// A difficulty id above 1 shows the level 2 label, otherwise the level 1
						// label.
						String s = h.getDifficultyId() > 1 ? activity.getString(R.string.game_levels_menu_level2) : activity.getString(R.string.game_levels_menu_level1);

						holder.userName.setText(String.format(activity.getString(R.string.hangmang_game_level), s));
						holder.userName.setVisibility(View.VISIBLE);
						holder.notReadedMessageCount.setVisibility(View.VISIBLE);

						holder.notSentIcon.setVisibility(View.VISIBLE);
						// Accepting stores the Hangman on the activity, sets gameOrder to 1,
						// records the category and game id and sends the game status; exceptions
						// are only printed.
						holder.acceptGameBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HLog.d("ChatAdapter", "hi:"+h.toString());
								activity.setHi(h);
								((ClassChatActivity) activity).gameOrder = 1;
								try {
									activity.lastStatusGameCat = new Category(h.getGameCategoryId(), h.getCategoryName());
									activity.lastStatusGameId = h.getGameId();
									activity.sendGameStatus(BaseEvent.HM(), h.gameId);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						// Declining logs an event to Amplitude and tells the activity to decline
						// this game id.
						holder.declineGameBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Amplitude.getInstance().logEvent("declineDvaIgrokaViselica181");
								activity.declineGame(BaseEvent.HM(), h.getGameId());
							}
						});
					} else {
						holder.notSentIcon.setVisibility(View.VISIBLE);
						// The current user's id is parsed as a long; a non-numeric id throws, the
						// outer catch prints it and the row keeps only the cleared fields.
						final TTTGameInfo gInfo = JsonUtils.parseTTTGameInfo(gameJS, Long.parseLong(activity.appClassLife.getUser_2().id));
						holder.acceptGameBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									HLog.d("ChatAdapter", "gInfo:"+gInfo.toString());
									((ClassChatActivity) activity).gameOrder = 2;
									activity.sendGameStatus(BaseEvent.TTT(), gInfo.id);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						holder.declineGameBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Amplitude.getInstance().logEvent("declineDvaIgrokaKrestiki184");
								activity.declineGame(BaseEvent.TTT(), gInfo.id);
							}
						});
					}
					convertView.postInvalidate();
				}

				// Set only when parsing succeeded, since any exception above skips it.
				holder.time.setText(GeneralUtils.getMsgTime(activity, item.created_at_ts, false));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else{
			// Clears recycled state before binding a normal message row.
			holder.reset();

			if (item.conType == MsgContentType.PHOTO || item.conType == MsgContentType.STICKER) {
				holder.messageBody.setVisibility(View.GONE);

				if(item.conType == MsgContentType.STICKER){
					holder.bubleBlock.setVisibility(View.GONE);
					// The bitmap comes from getStickerBitmap and may be null when the id is
					// malformed or out of range.
					holder.stickerMsgIV.setImageBitmap(getStickerBitmap(item.body));
					holder.stickerMsgIV.setVisibility(View.VISIBLE);
					HLog.i("ADAP", "contype : "+item.conType + " time: " + holder.time + " timeParent: "+holder.time.getParent() );
					// For outgoing stickers the time container is re-laid to the left of the
					// sticker image, 20dp high, vertically centred, with a 5dp right margin.
					if (item.directionType == MessageType.OUTGOING && holder.time.getParent() instanceof RelativeLayout) {
						RelativeLayout pLayout = (RelativeLayout) holder.time.getParent();
						RelativeLayout.LayoutParams pNewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, GeneralUtils.dp(20));
						pNewLP.setMargins(0, 0, GeneralUtils.dp(5), 0);
						pNewLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						pNewLP.addRule(RelativeLayout.LEFT_OF, R.id.stickerMsgIV);
						pLayout.setLayoutParams(pNewLP);
						pLayout.setPadding(0, 0, 0, 0);
					}
				}else {
					// Same adjustment as for stickers, anchored to the bubble instead of the
					// sticker.
					if (item.directionType == MessageType.OUTGOING && holder.time.getParent() instanceof RelativeLayout) {
						RelativeLayout pLayout = (RelativeLayout) holder.time.getParent();
						RelativeLayout.LayoutParams pNewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, GeneralUtils.dp(20));
						pNewLP.setMargins(0, 0, GeneralUtils.dp(5), 0);
						pNewLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						pNewLP.addRule(RelativeLayout.LEFT_OF, R.id.msg_content_block);
						pLayout.setLayoutParams(pNewLP);
						pLayout.setPadding(0, 0, 0, 0);
					}

					// INVISIBLE keeps the image's space while loading; the remote load listener
					// makes it visible when the bitmap arrives.
					holder.mediaBody.setVisibility(View.INVISIBLE);
					holder.mediaBody.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							activity.openMessageServiceUI(item, convertView);
							return true;
						}
					});
					// Opens the photo browser with a list holding only this message's image.
					holder.mediaBody.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(activity, BrowsePhotoActivity.class);
							i.putExtra("calledFrom", 3);
							ArrayList<ImageItem> imgitems = new ArrayList<ImageItem>();
							imgitems.add(item.getImageItem());
							i.putParcelableArrayListExtra("items", imgitems);
							activity.startActivity(i);
							activity.openedBrowsePhoto = true;
						}
					});

					// A message with no local file and an "http:" URL in its body is loaded from
					// the server; the "~small" suffix is appended to the URL from parseMsgBody.
					if (item.localImageFileName == null && item.body.contains("http:")) {//if msg was received from server and we have no local file name

						imageLoader.displayImage(parseMsgBody(item.body) + "~small", holder.mediaBody, dispOptionsToMessage,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String imageUri, View view) {
										holder.mediaMsgProgressBar.setVisibility(View.VISIBLE);
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										holder.mediaMsgProgressBar.setVisibility(View.GONE);
										holder.mediaBody.setVisibility(View.VISIBLE);

									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {

									}
								});
					} else { //otherwise the image is loaded from the local file
						// Otherwise the URL field of the body is taken as a local path and cached
						// on the item, so later binds skip parsing.
						if (item.localImageFileName == null) {
							item.localImageFileName = parseMsgBody(item.body);
						}
						// The spinner stays visible while this photo's upload is in progress.
						if (item.upPhotoStatus == MessageStatus.PHOTO_UPLOADING) {
							holder.mediaMsgProgressBar.setVisibility(View.VISIBLE);
						} else {
							holder.mediaMsgProgressBar.setVisibility(View.GONE);
						}
						holder.mediaBody.setVisibility(View.VISIBLE);

						// The URI is stored as the view tag so the callback can tell whether the
						// row still shows this message.
						final String fileUri = "file://" + item.localImageFileName;
						holder.mediaBody.setTag(fileUri);
						// loadImage does not bind to a view, so the bitmap is set by hand, and
						// only if the tag still equals this URI; a recycled row has had its tag
						// cleared by reset or set to another message's URI.
						imageLoader.loadImage(fileUri, dispOptionsToMessage, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (fileUri.equals(holder.mediaBody.getTag())) {
									holder.mediaBody.setImageBitmap(loadedImage);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}
						});

					}
				}
			} else {
				// Outgoing text rows get the same time-container layout as outgoing photos.
				holder.messageBody.setText(item.body);
				if (item.directionType == MessageType.OUTGOING && holder.time.getParent() instanceof RelativeLayout) {
					RelativeLayout pLayout = (RelativeLayout) holder.time.getParent();
					RelativeLayout.LayoutParams pNewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, GeneralUtils.dp(20));
					pNewLP.setMargins(0, 0, GeneralUtils.dp(5), 0);
					pNewLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					pNewLP.addRule(RelativeLayout.LEFT_OF, R.id.msg_content_block);
					pLayout.setLayoutParams(pNewLP);
					pLayout.setPadding(0, 0, 0, 0);
				}
			}

			// Incoming text width is capped at the screen width minus 143dp in class rooms,
			// leaving room for the avatar, or minus 93dp in private chats. For example, if 143dp
			// converts to 429px, a 1080px-wide screen allows 651px.
			if (mType == MessageType.INCOMING) {
				Point dispSize = GeneralUtils.getScreenSize(activity);
				int maxTextWidth = 0;
				if (isClassRoom) {
					maxTextWidth = dispSize.x - GeneralUtils.convertDpToPixel(activity, 143);
				} else {
					maxTextWidth = dispSize.x - GeneralUtils.convertDpToPixel(activity, 93);
				}
				holder.messageBody.setMaxWidth(maxTextWidth);
			}

			if (isClassRoom && mType == MessageType.INCOMING) {
				// A classmate found by sender id is used only when the message lacks a display
				// name or a positive sender id; otherwise the name and photo carried by the
				// message win.
				Master master = activity.appClassLife.getClassMateById(Long.toString(item.senderId));
				if (master == null) {
					master = new Master();
					master.id = Long.toString(item.senderId);
					master.name = item.senderDispName;
					master.photo = item.senderImage;
				} else if (item.senderDispName != null && item.senderId > 0) {
					master = new Master();
					master.id = Long.toString(item.senderId);
					master.name = item.senderDispName;
					master.photo = item.senderImage;

				}

				holder.userPhoto.setVisibility(View.VISIBLE);
				// Without a name there is no avatar click; the avatar keeps the placeholder set by
				// reset.
				if (master.name != null) {
					if (master.photo != null && master.photo.startsWith("drawable://")) {
						imageLoader.displayImage(master.photo, holder.userPhoto, dispOptions);
					} else {
						imageLoader.displayImage(master.photo + "~small", holder.userPhoto, dispOptions);
					}

					holder.userPhoto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// The classmate is looked up again when clicked, so the profile opened
							// reflects data loaded after the row was bound.
							Master master = activity.appClassLife.getClassMateById(Long.toString(item.senderId));
							if (master == null) {
								master = new Master();
								master.id = Long.toString(item.senderId);
								master.name = item.senderDispName;
								master.photo = item.senderImage;
							}
							HLog.d("ChatAdapter", "Opening private chat, master:" + master);
							Intent i = new Intent(activity, ProfileViewPage.class);
							i.putExtra("master", master);
							activity.startActivity(i);
							activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
					});
				} else {
					HLog.d("ChatAdapter", "Master not found, msgSenderId:" + item.senderId);
					holder.userPhoto.setOnClickListener(null);
				}

				// The last argument tells getMsgTime whether the message was sent.
				holder.time.setText(GeneralUtils.getMsgTime(activity, item.created_at_ts, item.delStatus == MessageStatus.SENT));

			} else {
				holder.time.setText(GeneralUtils.getMsgTime(activity, item.created_at_ts, item.delStatus == MessageStatus.SENT));
			}

			// Only outgoing rows have messageSeeStatusIcon, so the delivery icon is set here only.
			if (mType == MessageType.OUTGOING) {
				switch (item.delStatus) {
				// Class rooms show just "sent"; private chats distinguish read from sent using
				// seeStatus.
				case SENT:
					if (isClassRoom) {
						holder.messageSeeStatusIcon.setImageResource(R.drawable.ic_message_sent);
					} else {
						if (item.seeStatus == MessageSeeStatus.READ) {
							holder.messageSeeStatusIcon.setImageResource(R.drawable.ic_message_read);
						} else {
							holder.messageSeeStatusIcon.setImageResource(R.drawable.ic_message_sent_private);
						}
					}
					break;
				// A failed message shows the exclamation icon, and tapping retries it: photos
				// through the resend button with the photo flag set, stickers through the sticker
				// image, text through the bubble text.
				case NOT_SENT:
					holder.messageSeeStatusIcon.setImageResource(R.drawable.exclamation);
					holder.messageSeeStatusIcon.setVisibility(View.VISIBLE);
					//check message type and do resend
					if (item.conType == MsgContentType.PHOTO) {
						holder.reSendImgBtn.setVisibility(View.VISIBLE);
						holder.reSendImgBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.resendMsg(item, true);
							}
						});
					} else if(item.conType == MsgContentType.STICKER){
						holder.stickerMsgIV.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.resendMsg(item, false);
							}
						});

					}else {
						holder.messageBody.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.resendMsg(item, false);
							}
						});
					}

					break;

				// Waiting messages show no icon at all.
				case WAITING:
					holder.messageSeeStatusIcon.setVisibility(View.INVISIBLE);
					break;
				// Stickers use a separate "not sent" drawable from other content.
				case IN_PROCESS:
			    if(item.conType == MsgContentType.STICKER){
				holder.messageSeeStatusIcon.setImageResource(R.drawable.ic_message_not_send_sticker);
			    }else{
				holder.messageSeeStatusIcon.setImageResource(R.drawable.ic_message_not_send);
			    }
					break;
				default:
					break;
				}
			}

			// The time stays visible for messages in the "public:classlife" chat that are not
			// outgoing, or for any message with a server id; other rows hide it with INVISIBLE,
			// which keeps its space, and reset makes it visible again on the next bind.
			if((item.chatId.startsWith("public:classlife") && mType != MessageType.OUTGOING) || item.msgId > 0){
				
			}else{
				holder.time.setText("1");
				holder.time.setVisibility(View.INVISIBLE);
				HLog.i("ADAPTER", "msgID : " + item.msgId);
			}
		}

		return convertView;
	}

	/**
	 * Photos are resent with the photo flag set; every other content type without it.
	 */
	public void checkAndReSendMsg(MessageEvent item) {
		if (item.conType == MsgContentType.PHOTO)
			activity.resendMsg(item, true);
		else
			activity.resendMsg(item, false);

	}

	/**
	 * Returns the "url" field of a "<:"-marked JSON body, or an empty string when the body is not
	 * valid JSON or has no url.
	 */
	public String parseMsgBody(String body) {
		String url = "";
        try {
            JSONObject photoJS = new JSONObject(body.replace("<:", ""));
            url = photoJS.optString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
	}
	
	/**
	 * Reads the "id" field, turns every "-" into "_" and looks the result up in the sticker map;
	 * returns 0 when the body is not valid JSON.
	 */
	public int parseStickerMsg(String body) {
	        int resId = 0;
	        try{
	        	String id = new JSONObject(body.replace("<:", "")).optString("id").replace("-", "_");
                resId = EmojiconHandler.mStickers.get(id);

	        }catch(JSONException e){
	            e.printStackTrace();
	        }
	        return resId;
	}
	
	/**
	 * After "-" is turned into "_", the id is split on "_": the second part is the group and the
	 * third the sticker number. Group 1 maps to index number-1 and any other group to number-1+20.
	 * For example "s-2-3" gives group 2, number 3 and index 22. Returns null for fewer than three
	 * parts, non-numeric parts, an index outside the loaded sticker array or bad JSON.
	 */
	public Bitmap getStickerBitmap(String body) {
	    Bitmap stickerBitmap = null;
	    try{
        	String id = new JSONObject(body.replace("<:", "")).optString("id").replace("-", "_");
        	String[] data = id.split("_");
        	if (data.length > 2) {
        		int groupNumber = Integer.parseInt(data[1]);
        		int stickerNumber= Integer.parseInt(data[2]);
        		int index = groupNumber == 1 ? stickerNumber - 1 : stickerNumber -1 + 20;
        		if (GeneralUtils.stickers != null && index >= 0 && index < GeneralUtils.stickers.length) {
        			stickerBitmap = GeneralUtils.stickers[index];
        		}
        	}
        	
        }catch(JSONException e){
            e.printStackTrace();
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
        return stickerBitmap;
	}
	/**
	 * Marks outgoing messages with an id up to lastMsgId as read.
	 * 
	 * @param lastMsgId
	 */
	public void markMessagesAbove(long lastMsgId) {
		// For example lastMsgId 50 marks outgoing messages 48 and 50 but not 51; incoming messages
		// are never touched.
		synchronized (items) {
			for (MessageEvent item : items) {
				if(item.msgId != 0) {// messages without id are skipped
					try {
						if (item.msgId <= lastMsgId && item.directionType == MessageType.OUTGOING) {
							item.seeStatus = MessageSeeStatus.READ;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			notifyDataSetChanged();
			HLog.d("ChatAdapter", "Marked ids <=:" + lastMsgId);
		}
	}
	
	/**
	 * Walks from the newest item backwards; once the item with markedMsgId is found, it and every
	 * older item, in either direction, are marked READ. For ids [10, 11, 12, 13] and markedMsgId
	 * 12, items 12, 11 and 10 become READ. An id that is not present changes nothing, but the list
	 * is still refreshed.
	 */
	public void markAsReadMsgUntilThisId(long markedMsgId) {
		HLog.d("ChatAdapter", "markAsReadMsgUntilThisId:" + markedMsgId + " items:" + items.size());
		synchronized (items) {
			int pos = items.size() - 1;
			boolean beginMarking = false;
			for (int i = pos; i >= 0; i--) {
				MessageEvent item = items.get(i);
				if (!beginMarking && item.msgId != 0 && item.msgId == markedMsgId) {
					beginMarking = true;
				}
				if (beginMarking) {
					item.seeStatus = MessageSeeStatus.READ;
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the list instead of emptying it, so a list handed to the constructor or to
	 * addHistoryBlock keeps its contents.
	 */
	public void clear() {
		synchronized (items) {
			items = new ArrayList<MessageEvent>();
		}
		notifyDataSetChanged();
	}

	/**
	 * Sets the photo upload status of the message whose body contains oldImgItemId
	 * and returns a copy of it, with newBody if given.
	 */
	public MessageEvent updateImageItemAndReturnMsg(String oldImgItemId, MessageStatus photoStatus, MessageStatus status, String newBody,
			boolean needRefresh) {

		MessageEvent m = null;

		synchronized (items) {

			// Searches from the newest message, so the latest body containing the id wins; m is
			// reset after each miss so null means nothing matched.
			for (int i = items.size() - 1; i >= 0; i--) {
				m = items.get(i);

				HLog.d("CHAT:", "new MSG body:" + newBody + " oldMsgBody:" + m.body);

				if (m.body.contains(oldImgItemId)) {
					m.upPhotoStatus = photoStatus;
					break;
				}
				m = null;
			}
		}

		// Refresh happens even when no message matched, if needRefresh is set.
		if (needRefresh) {
			notifyDataSetChanged();
		}
		
		if (m == null) {
			return null;
		}

		MessageEvent mm = new MessageEvent(m); 

		// A null newBody keeps the matched message's body in the returned object.
		if(newBody != null) {
			mm.body = newBody;
		}

		return mm;

	}

	/**
	 * Appends at the newest end; an empty list causes no refresh.
	 */
	public void addNewMessages(ArrayList<MessageEvent> directlyMsgs) {
		HLog.i("ChatAdapter", "New msgs:" + directlyMsgs);

		int dSize = directlyMsgs.size();

		if (dSize > 0) {
			synchronized (items) {
				items.addAll(directlyMsgs);
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Removes the first notification row found and resets the header position; it does not call
	 * notifyDataSetChanged itself.
	 */
	public void removeNewMsgsNotifHeader() {
		newMsgsHeaderPos = -1;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if (items.get(i).directionType == MessageType.NOTIFICATION) {
				newMsgsHeaderPos = i;
				break;
			}
		}

		try {
			if (newMsgsHeaderPos >= 0) {
				items.remove(newMsgsHeaderPos);
				newMsgsHeaderPos = -1;
			}
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Picks the plural form for the count: 1 uses unread_message1, 2 to 4 use unread_message2_4,
	 * and 0 or 5 and above use unread_message5_plus. For example 3 uses unread_message2_4.
	 */
	private String getNewMsgsHeaderText() {
		return newMsgsCount == 1 ? activity.getString(R.string.unread_message1)
				: (newMsgsCount > 1 && newMsgsCount < 5) ? activity.getString(R.string.unread_message2_4) : activity
						.getString(R.string.unread_message5_plus);
	}

	/**
	 * Messages are identified by msgId as text when it is non-zero, otherwise by customId;
	 * notification rows are never removed here. Any exception during the search or removal is only
	 * printed.
	 */
	public void removeItem(MessageEvent item) {
	
		try{
			String itemId;

			if (item.msgId != 0) {
				itemId = Long.toString(item.msgId);
			} else {
				itemId = item.customId;
			}
			for (int i = 0; i < items.size(); i++) {
				String elemId;
				if (items.get(i).msgId != 0) {
					elemId = Long.toString(items.get(i).msgId);
				} else {
					elemId = items.get(i).customId;
				}
				if (items.get(i).directionType != MessageType.NOTIFICATION && elemId.equals(itemId)) {
					int index = i;

					// Removing an unread message after the header lowers the count. At zero the
					// header row is removed too, and because it sat before the message the index
					// drops by one; for example a header at 5 with a count of 1 and a message at 8
					// leaves the message at 7. Otherwise the header row shows the new count.
					if (index > newMsgsHeaderPos && newMsgsCount > 0) {
						newMsgsCount--;
						if (newMsgsCount == 0) {
							removeNewMsgsNotifHeader();
							index--;
						} else {
							getItem(newMsgsHeaderPos).newMsgsCount = newMsgsCount;
						}
					} else {
						// A message before the header moves the header up by one.
						if (newMsgsHeaderPos > 0) {
							newMsgsHeaderPos--;
						}
					}

					items.remove(index);
					notifyDataSetChanged();
					break;
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}

	/**
	 * The key is compared with customId.hashCode(); returns the updated message, or null when none
	 * matches.
	 */
	public MessageEvent updateItem(int key, MessageStatus status) {
		MessageEvent msg = null;
		for (int i = 0, size = items.size(); i < size; i++) {
			msg = items.get(i);
			if (msg.customId != null && msg.customId.hashCode() == key) {
				msg.delStatus = status;
				notifyDataSetChanged();
				break;
			}
			msg = null;
		}
		return msg;
	}

	/**
	 * Matches on msgId equality alone, then copies body and directionType so the row may change
	 * type on the next getView.
	 */
	public MessageEvent updateItemFully(MessageEvent messageEvent) {
		MessageEvent msg = null;
		for (int i = 0, size = items.size(); i < size; i++) {
			msg = items.get(i);
			HLog.i("ADAPT", "itemMsgId:"+ msg.msgId + " upMsgId:" + messageEvent.msgId);
			if (msg.msgId == messageEvent.msgId) {
				msg.body = messageEvent.body;
				msg.directionType = messageEvent.directionType;
				HLog.i("ADAPT", "msg:"+ msg);

				notifyDataSetChanged();
				break;
			}
		}
		return msg;
	}

	/**
	 * Places or updates the notification row above the unread messages and scrolls to it; null or
	 * non-positive counts do nothing.
	 */
	public void updateNewMsgsHeader(Integer newMsgs) {
		HLog.e("ADAPT", "UPDATE_NEW MSGS =====>: newMsgs : "+newMsgs );
		if (newMsgs != null && newMsgs > 0) {
			newMsgsCount = newMsgs;

			int existsFirstUnReadMsgPos = -1;

			int histNewsCount = 0;
			synchronized (items) {
				int dSize = items.size();
				// Scans from newest to oldest, counting unread incoming messages; the position
				// recorded is that of the newMsgs-th newest one. For example, with unread incoming
				// messages at 7, 8 and 9 and newMsgs 2, positions 9 and 8 count and 8 is kept.
				for (int i = (dSize - 1); i >= 0; i--) {
					MessageEvent mev = items.get(i);
					if (mev.seeStatus == MessageSeeStatus.UN_READ && mev.directionType == MessageType.INCOMING) {
						histNewsCount++;
						if (histNewsCount <= newMsgs) {
							existsFirstUnReadMsgPos = i;
						}
					} else if (mev.directionType == MessageType.NOTIFICATION) {
						// A notification row found during the scan becomes the header position, so
						// an existing row is reused instead of inserting a second one.
						newMsgsHeaderPos = i;
					}
				}
			}

			// An existing header only gets its count updated; otherwise a new row is inserted at
			// the first unread position, pushing those messages down by one, or appended at the
			// end when no unread incoming message was found.
			if (newMsgsHeaderPos >= 0 && newMsgsHeaderPos < items.size()) {
				items.get(newMsgsHeaderPos).newMsgsCount = newMsgsCount;
			} else if (existsFirstUnReadMsgPos > -1) {
				items.add(existsFirstUnReadMsgPos, new MessageEvent(newMsgsCount));
				newMsgsHeaderPos = existsFirstUnReadMsgPos;
			} else {
				items.add(new MessageEvent(newMsgsCount));
				newMsgsHeaderPos = items.size() - 1;
			}

			notifyDataSetChanged();
			HLog.i("ChatAdapter", "newMsgsHeaderPos : " + newMsgsHeaderPos +" item : " + items.get(newMsgsHeaderPos));

			// Scrolls the list so the notification row is shown.
			activity.chatList.setSelection(newMsgsHeaderPos);
		}

	}
}
