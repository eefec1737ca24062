/*
 * Shows a ranking list with one Reyting per row, giving position, name, rating and avatar, and
 * highlights the signed-in user's row. setNewData replaces and sorts the list, addMe appends the
 * user's own entry, and getView binds a new or recycled row through a ViewHolder.
 */
package com.alvotra.classlife.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TopGamersAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Reyting> items;
    private ClassmateApplication app;

    public TopGamersAdapter(Context context, ArrayList<Reyting> reytings, ClassmateApplication app) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = reytings;
        this.app = app;
    }

    /**
     * An empty list is ignored and the current rows stay. Otherwise the passed list itself becomes
     * the backing list and is sorted in place, so the caller's list is reordered too.
     */
    public void setNewData(ArrayList<Reyting> reytings) {
        if (reytings.size() == 0) {
            return;
        }
        items = reytings;
        // highest rating first
        Collections.sort(items, new Comparator<Reyting>() {
            public int compare(Reyting o1, Reyting o2) {
                // Ties return 0, and Collections.sort is stable, so equal ratings keep their
                // incoming order.
                if (o1.rating > o2.rating) {
                    return -1;
                } else if (o1.rating < o2.rating) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.top_gamers_list_item, null, false);
            ImageView avatarUser = (ImageView) convertView.findViewById(R.id.userAvatar);
            FontableTextView gamerOrderTV = (FontableTextView) convertView.findViewById(R.id.twoGamersOrderTV);
            FontableTextView gamerDispNameTV = (FontableTextView) convertView.findViewById(R.id.twoGamersDispName);
            FontableTextView gamerWinsPercent = (FontableTextView) convertView.findViewById(R.id.twoGamersGamingReyting);
            convertView.setTag(new ViewHolder(avatarUser, gamerOrderTV, gamerDispNameTV, gamerWinsPercent));
        }
        final Reyting item = getItem(position);
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // reset clears all texts and restores the placeholder avatar before binding, so nothing
        // from the row this view showed before remains.
        holder.reset();
        // The number shown is item.position, not the row index, so an appended entry keeps its own
        // rank.
        holder.twoGamersOrderTV.setText(Integer.toString(item.position));
        holder.twoGamersDispName.setText(item.displayName);
        holder.twoGamersGamingReyting.setText(Integer.toString(item.rating));

        // The signed-in user's id string is parsed to int for the comparison. The matching row
        // gets the green background and bold fonts. Other rows are set back to transparent and
        // regular, since views are recycled.
        if (item.userId == Integer.parseInt(app.getUser_2().getId())) {
            convertView.setBackgroundResource(R.color.battle_green_trans_color);
            holder.twoGamersOrderTV.setRobotoBold();
            holder.twoGamersDispName.setRobotoBold();
            holder.twoGamersGamingReyting.setRobotoBold();
        } else {
            convertView.setBackgroundResource(R.color.transparent);
            holder.twoGamersOrderTV.setRobotoRegular();
            holder.twoGamersDispName.setRobotoRegular();
            holder.twoGamersGamingReyting.setRobotoRegular();
        }

        // The avatar URL gets "~small" appended and is loaded with the default user display
        // options.
        app.imageLoader.displayImage(item.photo + "~small", holder.userAvatar, GeneralUtils.getDefaultUserDispOpt());

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Reyting getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends the user's own entry after the sorted rows without re-sorting, so it shows last with
     * its own rank, e.g. 57. An entry with position 0 or below is only logged.
     */
    public void addMe(Reyting ratingMe) {
        if (ratingMe.position > 0) {
            items.add(ratingMe);
            notifyDataSetChanged();
        } else {
            HLog.e("TopGamersAdapter", " MyReyting Not Added, because position is 0, rey:"+ratingMe);
        }
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        private final ImageView userAvatar;
        private final FontableTextView twoGamersOrderTV;
        private final FontableTextView twoGamersDispName;
        private final FontableTextView twoGamersGamingReyting;

        public ViewHolder(ImageView userAvatar, FontableTextView gamerOrderTV, FontableTextView gamerDispNameTV, FontableTextView gamerReyting) {
            this.userAvatar = userAvatar;
            this.twoGamersOrderTV = gamerOrderTV;
            this.twoGamersDispName = gamerDispNameTV;
            this.twoGamersGamingReyting = gamerReyting;
        }

        public void reset() {
            userAvatar.setImageResource(R.drawable.ava_square);
            twoGamersOrderTV.setText("");
            twoGamersDispName.setText("");
            twoGamersGamingReyting.setText("");
        }
    }


}
