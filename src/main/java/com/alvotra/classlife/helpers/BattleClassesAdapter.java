/*
 * Supplies list rows for Reyting entries in one of two layouts, chosen at construction by the iWin
 * flag. getView inflates a row only when no recycled view is given, caches its text views in a
 * ViewHolder tag, fills them from the entry at that position, and tints the row when it matches
 * the current user or class. setNewData replaces the whole list and addMyClass appends one entry,
 * and each tells the list to redraw.
 */
package com.alvotra.classlife.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.util.HLog;

import java.util.ArrayList;

public class BattleClassesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<Reyting> reytings;
    private BaseActivity baseAct;
    /**
     * True selects the win layout, which shows name and reward and matches rows by user id; false
     * selects the class layout with a score. The two-argument constructor leaves it false.
     */
    private boolean iWin = false;
    public BattleClassesAdapter(BaseActivity bAct, ArrayList<Reyting> items) {
        inflater = LayoutInflater.from(bAct);
        reytings = items;
        baseAct = bAct;
    }

    public BattleClassesAdapter(BaseActivity bAct, ArrayList<Reyting> items, boolean iWin) {
        inflater = LayoutInflater.from(bAct);
        reytings = items;
        baseAct = bAct;
        this.iWin = iWin;
    }

    @Override
    public int getCount() {
        // The constructors store items as given, so a null list here would throw; only setNewData
        // turns null into an empty list.
        return reytings.size();
    }

    @Override
    public Reyting getItem(int position) {
        return reytings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder vh;
        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            vh = new ViewHolder();
            // iWin never changes after construction, so a recycled view always has a holder made
            // for the current mode. reytinBallTV stays unset in win mode and is read only in the
            // other branch.
            if(iWin){
                convertView = inflater.inflate(R.layout.battle_reyting_win_item, parent, false);
                vh.reytingOrderNumTV = (TextView) convertView.findViewById(R.id.reytingOrderNumTV);
                vh.reytinClassNameTV = (TextView) convertView.findViewById(R.id.reytinClassNameTV);
                vh.reytinRewardTV = (TextView) convertView.findViewById(R.id.reytinRewardTV);
            } else {
                convertView = inflater.inflate(R.layout.battle_classes_item, parent, false);
                vh.reytingOrderNumTV = (TextView) convertView.findViewById(R.id.reytingOrderNumTV);
                vh.reytinClassNameTV = (TextView) convertView.findViewById(R.id.reytinClassNameTV);
                vh.reytinBallTV = (TextView) convertView.findViewById(R.id.reytinBallTV);
                vh.reytinRewardTV = (TextView) convertView.findViewById(R.id.reytinRewardTV);
            }
            // The ViewHolder will be attached to the inflated convertView for future
            // reuse.
            convertView.setTag(vh);
        }
        Reyting item = reytings.get(position);
        // The holder is read back from the tag on both paths, so new and recycled rows are filled
        // the same way.
        vh = (ViewHolder) convertView.getTag();
        
        vh.reytingOrderNumTV.setText(Integer.toString(item.position));
        if(iWin){
            vh.reytinClassNameTV.setText(item.displayName);
            vh.reytinRewardTV.setText(Integer.toString(item.reward));
            // highlight the current user's row
            if (item.userId == Integer.parseInt( baseAct.appClassLife.getUser_2().getId())) {
                // Both branches set a background, so a recycled row never keeps the highlight of
                // its previous entry.
                convertView.setBackgroundResource(R.color.battle_green_trans_color);
            } else {
                convertView.setBackgroundResource(R.color.transparent);
            }
        } else {
            if (item.school != null) {
                // The class name is joined to the school text with a comma and space; without a
                // school only the class name is shown.
                vh.reytinClassNameTV.setText(String.format("%s, %s", item.klassName, item.school.getSchoolAndCity()));
            } else {
                vh.reytinClassNameTV.setText(item.klassName);
            }
            vh.reytinBallTV.setText(Integer.toString(item.rating));
            vh.reytinRewardTV.setText(Integer.toString(item.reward));
            // highlight the user's own class or the currently selected class
            if (item.klassId == Integer.parseInt( baseAct.appClassLife.getUser_2().getClassId()) ||
                  (baseAct.appClassLife.getCurrClass() != null && baseAct.appClassLife.getCurrClass().getId() != null && item.klassId == Integer.parseInt( baseAct.appClassLife.getCurrClass().getId())) ) {
               // A row is highlighted when it matches the user's own class id or, if a current
               // class with an id is set, that class's id. The null checks cover only the current
               // class.
               convertView.setBackgroundResource(R.color.battle_green_trans_color);
            } else {
               convertView.setBackgroundResource(R.color.transparent);
            }
        }
        return convertView;
    }
    
    /**
     * The new list is kept by reference rather than copied.
     */
    public void setNewData(ArrayList<Reyting> newItems) {
        if (newItems == null) {
            newItems = new ArrayList<Reyting>();
        }
        reytings = newItems;
        HLog.d("Adapter", "newItems:" + newItems);
        notifyDataSetChanged();
    }
    
    public  void addMyClass(Reyting myReyting){
       // Entries with position 0 or below are logged and dropped. Accepted entries go at the end
       // with no check for duplicates.
       if ( myReyting.position > 0) {
           reytings.add(myReyting);
           notifyDataSetChanged();
       } else {
           HLog.e("BattleClassesAdapter", " MyReyting Not Added, because position is 0, rey:" + myReyting);
       }
    }
    
    private static final class ViewHolder {
        public TextView reytingOrderNumTV;
        public TextView reytinClassNameTV;
        public TextView reytinBallTV;
        public TextView reytinRewardTV;
    }
}
