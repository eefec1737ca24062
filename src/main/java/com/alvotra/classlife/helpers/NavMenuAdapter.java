/*
 * Feeds the navigation drawer from a list of ImageItem rows, each drawn as either a user account
 * header or a plain menu entry, chosen from isPersonal. getView inflates or recycles each row and
 * keeps its child views in a ViewHolder tag. The header reads the current user from the activity's
 * application object and can open the coin purchase page from cached shop data. setSelectedPos,
 * removeLikes and setNews change state in place and then call notifyDataSetChanged to redraw.
 */
package com.alvotra.classlife.helpers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.BuyMonetaPage;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NavMenuAdapter extends BaseAdapter {

    private static final String TAG = NavMenuAdapter.class.getName();
    private ArrayList<ImageItem> items;
    private LayoutInflater inflater;
    private BaseActivity bAct;

    /**
     * Position of the highlighted plain row; -1 matches no position, so nothing is highlighted
     * until setSelectedPos is called.
     */
    private int selectedPos = -1;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SIMPLE = 1;

    public NavMenuAdapter(BaseActivity act, ArrayList<ImageItem> items) {
        this.items = items;
        this.bAct = act;
        this.inflater = LayoutInflater.from(bAct);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ImageItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * An isPersonal of 0 picks the header layout and any other value the plain one. Both types
     * stay below getViewTypeCount, so the list recycles each row only into a view of the same
     * layout.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).isPersonal == 0 ? TYPE_HEADER : TYPE_SIMPLE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ImageItem item = getItem(position);
        View v = convertView;
        if (v == null) {
            if (getItemViewType(position) == TYPE_HEADER) {
                v = inflater.inflate(R.layout.user_account_item, parent, false);
                // The header holder sets the status icon and the refill button but leaves
                // navMenuCounter2 null.
                v.setTag(new ViewHolder((ImageView) v.findViewById(R.id.userAvatarImageView),
                        (TextView) v.findViewById(R.id.coinsUserNameTV),
                        (TextView) v.findViewById(R.id.userCoinsTV),
                        (ImageView) v.findViewById(R.id.coinsUserStatusImageView),
                        (ImageView) v.findViewById(R.id.reFillCoinsBtn)
                ));
            } else {
                // Plain rows use the four-view holder, which leaves userStatusImageView and
                // reFillCoinsBtn null.
                v = inflater.inflate(R.layout.drawer_list_item, null, false);
                v.setTag(new ViewHolder((ImageView) v.findViewById(R.id.navMenuIcon),
                        (TextView) v.findViewById(R.id.navMenuTitle),
                        (TextView) v.findViewById(R.id.navMenuCounter),
                        (TextView) v.findViewById(R.id.navMenuCounter2)
                ));
            }
        }
        final ViewHolder vh = (ViewHolder) v.getTag();

        if (getItemViewType(position) == TYPE_HEADER) {
            // The header ignores this position's ImageItem and shows the current user's avatar,
            // with "~small" added to the URL, plus the user's name and coin count.
            bAct.appClassLife.imageLoader.displayImage(bAct.appClassLife.getUser_2().photo + "~small", vh.navMenuIcon, GeneralUtils.getDefaultUserDispOpt());
            vh.navMenuTitle.setText(bAct.appClassLife.getUser_2().getName());
            vh.navMenuCounter.setText(Integer.toString(bAct.appClassLife.getUser_2().getCoins()));

            vh.reFillCoinsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shop items come only from the local cache, keyed by the shop items URL; with
                    // no cached entry the click only logs.
                    String cachedData = bAct.appClassLife.dbProvider.getCachedData("http://api.sample.example/api/shop_items");
                    if (cachedData != null) {
                        try {
                            Type magItemListType = new TypeToken<ArrayList<MagazinItem>>() {
                            }.getType();
                            ArrayList<MagazinItem> allItems = bAct.appClassLife.gson.fromJson(cachedData, magItemListType);

                            // The item with id 1 becomes the selected item, or the first item if
                            // none matches. An empty list makes get(0) throw into the catch below,
                            // which prints the trace and opens nothing.
                            MagazinItem magCoinsItem = allItems.get(0);
                            for (int i = 0, size = allItems.size(); i < size; i++) {
                                if (allItems.get(i).getId() == 1) {
                                    magCoinsItem = allItems.get(i);
                                    break;
                                }
                            }
                            Intent i = new Intent(bAct, BuyMonetaPage.class);
                            i.putExtra("magazinItem", magCoinsItem);
                            // MagazinItem is Parcelable, not Serializable, so the list goes in
                            // as a parcelable list.
                            i.putParcelableArrayListExtra("allItems", allItems);
                            bAct.startActivity(i);
                            bAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        HLog.e(TAG, "Cached data is null ....");
                    }
                }
            });


            HLog.i(TAG, "Menu User isOnline:" + bAct.appClassLife.getUser_2().isOnline + " quantity:" + bAct.appClassLife.getUser_2().getQuantity());
            // INVISIBLE instead of GONE keeps the icon's space, so the header layout does not
            // shift when online status changes.
            if (bAct.appClassLife.getUser_2().isOnline) {
                vh.userStatusImageView.setVisibility(View.VISIBLE);
            } else {
                vh.userStatusImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Only plain rows reach reset, since only their holder has navMenuCounter2; it clears
            // what is left over from the row this recycled view showed before.
            vh.reset();
            // Both branches set a background, so a recycled view that was highlighted before loses
            // the highlight.
            if (position == selectedPos) {
                v.setBackgroundResource(R.color.transparent_color4);
            } else {
                v.setBackgroundResource(R.color.transparent);
            }
            // Plain rows keep a drawable resource id as decimal text in photo and the title in
            // localPhoto; photo text that is not a number makes parseInt throw.
            vh.navMenuIcon.setImageResource(Integer.parseInt(item.photo));
            vh.navMenuTitle.setText(item.localPhoto);
            // This counter is only a flag: reset emptied its text, so a positive numLikes shows
            // the badge without a number.
            if (item.numLikes > 0) {
                vh.navMenuCounter.setVisibility(View.VISIBLE);
            } else {
                vh.navMenuCounter.setVisibility(View.GONE);
            }

            // The second counter shows the count itself, e.g. 3 shows "3"; zero or below hides it.
            if (item.countersToLeftMenu > 0) {
                vh.navMenuCounter2.setText(Integer.toString(item.countersToLeftMenu));
                vh.navMenuCounter2.setVisibility(View.VISIBLE);
            } else {
                vh.navMenuCounter2.setVisibility(View.GONE);
            }
        }
        return v;
    }

    private class ViewHolder {

        public ImageView navMenuIcon;
        public ImageView userStatusImageView;
        public ImageView reFillCoinsBtn;
        public TextView navMenuTitle;
        public TextView navMenuCounter;
        public TextView navMenuCounter2;

        public ViewHolder(ImageView navMenuIcon, TextView navMenuTitle,
                          TextView navMenuCounter, TextView navMenuCounter2) {
            this.navMenuIcon = navMenuIcon;
            this.navMenuTitle = navMenuTitle;
            this.navMenuCounter = navMenuCounter;
            this.navMenuCounter2 = navMenuCounter2;
        }

        public ViewHolder(ImageView navMenuIcon, TextView navMenuTitle, TextView navMenuCounter, ImageView userStatusImageView, ImageView reFillCoins) {
            this.navMenuIcon = navMenuIcon;
            this.userStatusImageView = userStatusImageView;
            this.reFillCoinsBtn = reFillCoins;
            this.navMenuTitle = navMenuTitle;
            this.navMenuCounter = navMenuCounter;
        }

        public void reset() {
            navMenuIcon.setImageDrawable(null);
            navMenuTitle.setText("");
            navMenuCounter.setText("");
            navMenuCounter.setVisibility(View.INVISIBLE);
            navMenuCounter2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pass -1 to clear the highlight.
     */
    public void setSelectedPos(int position) {
        this.selectedPos = position;
        this.notifyDataSetChanged();
    }

    /**
     * Zeroing numLikes hides this item's first counter on the redraw.
     */
    public void removeLikes(int position) {
        getItem(position).numLikes = 0;
        this.notifyDataSetChanged();
    }

    /**
     * Counts go to fixed positions: newsBord to 1, newsDialogs to 2, newsBesedka to 6 and
     * newsAnswers to 7. The list therefore needs at least eight rows in that order, and fewer
     * makes getItem throw.
     */
    public void setNews(int newsDialogs, int newsAnswers, int newsBord, int newsBesedka) {
        getItem(1).countersToLeftMenu = newsBord;
        getItem(2).countersToLeftMenu = newsDialogs;
        getItem(6).countersToLeftMenu = newsBesedka;
        getItem(7).countersToLeftMenu = newsAnswers;
        this.notifyDataSetChanged();
    }
}
