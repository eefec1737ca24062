/*
 * Builds views and helpers for layouts created in code. It generates unique view ids on any API
 * level, builds a vertical column with a hidden one-character label over an image, and builds a
 * fixed-width spacer. It also slides a view in or out vertically by its own height.
 */
package com.alvotra.classlife.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.widget.Space;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.NeuchaTextView;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    /**
     * Shared by every caller on APIs below 17; being atomic, threads that call at the same time
     * never receive the same id.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * The lint suppression covers the View.generateViewId call, which runs only behind the API 17
     * check.
     */
    @SuppressLint("NewApi")
    public static int generateViewId() {
        int result;
        if (Build.VERSION.SDK_INT < 17) {
            // Compare-and-set loop: if another thread changed the counter between get and
            // compareAndSet, it retries with the fresh value. The returned id is the value before
            // the increment, so the first call returns 1 and the next 2.
            for (;;) {
                result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    break;
                }
            }
        } else {
            result = View.generateViewId();
        }
        return result;
    }

    /**
     * Margins and text size pass through GeneralUtils.convertDpToPixel and sp units, so the
     * column's spacing scales with the screen.
     */
    public static LinearLayout generateSymbolColl(Context con, char symbol) {
        LinearLayout l = new LinearLayout(con);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, GeneralUtils.convertDpToPixel(con, 5f), 0);
        l.setLayoutParams(lp);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(con.getResources().getColor(R.color.transparent));
        l.setPadding(0, 0, 0, 0);

        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Low density gives 15 sp, medium gives 22 sp, and any other density, including high and
        // above, keeps 30 sp.
        float textSize = 30f;
        switch (con.getResources().getDisplayMetrics().densityDpi) {
            case  DisplayMetrics.DENSITY_LOW:
                textSize = 15f;
                break;
            case  DisplayMetrics.DENSITY_MEDIUM:
                textSize = 22f;
                break;
            default:
                break;
        }

        NeuchaTextView tv =  new NeuchaTextView(con);
        lp1.setMargins(0, 0, 0, 0);
        tv.setLayoutParams(lp1);
        tv.setSingleLine(true);
        tv.setText("" + symbol);
        tv.setTextColor(con.getResources().getColor(R.color.white));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // INVISIBLE still reserves the label's space, so the column keeps the same size whether or
        // not the symbol is later shown.
        tv.setVisibility(View.INVISIBLE);
        tv.setPadding(0, 0, 0, 0);

        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        ImageView img =  new ImageView(con);
        img.setPadding(0, 0, 0, 0);
        lp2.setMargins(0, 0, 0, 0);
        img.setLayoutParams(lp2);
        img.setContentDescription(con.getString(R.string.app_name));
        img.setImageResource(R.drawable.palochka);
        // In the vertical orientation, children stack in the order they are added, so the symbol
        // sits above the image.
        l.addView(tv);
        l.addView(img);

        return l;
    }

    /**
     * The width comes from widthDp through GeneralUtils.convertDpToPixel, while the height wraps
     * its content; the Integer tag -666 travels with the view.
     */
    public static Space generateSpace(Context con, float widthDp) {
       Space s = new Space(con);
       LayoutParams lp =  new LayoutParams(GeneralUtils.convertDpToPixel(con, widthDp), LayoutParams.WRAP_CONTENT);
        s.setLayoutParams(lp);
        s.setTag(-666);
        return s;
    }

    /**
     * The offset uses the height at call time. A view of height 120 px expands from Y -120 to 0
     * and collapses from 0 to -120. A view not yet laid out has height 0 and does not move.
     */
    public static void expandOrCollapse (final View v, boolean exp_or_colpse) {
        TranslateAnimation anim;
        if (exp_or_colpse) {
            anim = new TranslateAnimation(0f, 0f, -v.getHeight(), 0f);
            // The view is made visible before the animation starts so the slide-in is drawn.
            v.setVisibility(View.VISIBLE);
        }
        else {
            anim = new TranslateAnimation(0f, 0f, 0f, -v.getHeight());
            Animation.AnimationListener collapselistener = new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    // The view becomes GONE only when the slide ends; doing it earlier would hide
                    // the view before the collapse could be seen, and GONE also frees its layout
                    // space.
                    v.setVisibility(View.GONE);
                }
            };
            anim.setAnimationListener(collapselistener);
        }

        anim.setDuration(300L);
        // An acceleration factor of 0.5 starts slowly and speeds up more gently than the default
        // of 1.0 over the 300 ms.
        anim.setInterpolator(new AccelerateInterpolator(0.5f));
        v.startAnimation(anim);
    }

}
