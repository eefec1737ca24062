/*
 * Handles the widget's broadcasts. Its own click action opens ClassPage with openDiary set, and
 * every other broadcast goes to AppWidgetProvider, which dispatches to the callbacks below. Both
 * enabling and each update start WidgetUpdateService, and disabling the last widget sends
 * STOP_WIDGET_TIMER within this package.
 */
package com.alvotra.classlife.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.alvotra.classlife.activities.ClassPage;

/**
 * The home-screen widget. WidgetUpdateService draws it; a tap opens the class diary.
 */
public class ClassLifeWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WidgetUpdateService.CLICK_WIDGET_ACTION.equals(intent.getAction())) {
			Intent open = new Intent(context, ClassPage.class);
			open.putExtra("openDiary", true);
			// A broadcast receiver has no activity task, so NEW_TASK is required; CLEAR_TOP brings
			// back an existing ClassPage in that task instead of stacking another.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(open);
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onEnabled(Context context) {
		context.startService(new Intent(context, WidgetUpdateService.class));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetUpdateService.class));
	}

	@Override
	public void onDisabled(Context context) {
		// setPackage limits the stop broadcast to receivers in this app.
		context.sendBroadcast(new Intent(WidgetUpdateService.STOP_WIDGET_TIMER).setPackage(context.getPackageName()));
	}
}
