/*
 * Keeps home-screen widgets showing a live countdown through the school day. It loads the weekly
 * diary (cached data first, then this week and the next from the diaries API) and turns the
 * lessons from today onward into a queue of timed periods. Data flows from updateWidget through
 * updateDairies and initDiaryFromApp into loadNeededDays, which fills diaries, then refreshWidget
 * rebuilds fifoLes and hardResetTimer starts a Timer that polls periods into currLesson and
 * redraws every widget each second through sendUpdateWidgetEvent and updateAppWidgetUI. The queue,
 * current period, timer, off-screen ring view and date formats are static and shared, and fifoLes
 * doubles as the lock guarding them. init must run before any drawing, because updateAppWidgetUI
 * uses the ring view and the formats that init creates.
 */
package com.alvotra.classlife.appwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.appwidget.Lesson.LessonType;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.DairyItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.json.JSONObject;

public class WidgetUpdateService extends Service {
	private static final String TAG = WidgetUpdateService.class.getSimpleName();
	/**
	 * Actions handled by localServiceConn: refresh reloads the data, stop ends the timer and the
	 * service, and default UI stops the countdown and redraws the placeholder face.
	 */
	public static String REFRESH_ACTION = "com.alvotra.classlife.widget.REFRESH";
	public static String CLICK_WIDGET_ACTION = "com.alvotra.classlife.widget.CLICKED_ACTION";
	public static String STOP_WIDGET_TIMER = "com.alvotra.classlife.widget.STOP_WIDGET";
	public static String DEFAULT_UI = "com.alvotra.classlife.widget.DEF_WIDGET_UI";
	private BroadcastReceiver localServiceConn;
	private BroadcastReceiver mDeviceTimeReceiver;
	/**
	 * Created lazily in updateDairies and kept for the process; its pool has a single worker
	 * thread, so diary requests run one after another.
	 */
	private static AsyncHttpClient http = null;
	private Gson gson;
    /**
     * Never attached to a window; init lays it out by hand, and its drawing cache is copied into
     * each widget as a bitmap.
     */
    private static CircleTimerView circleTimerView;
	private static SimpleDateFormat tmpDateFormat, deviceDateFormat, hourFormat, minuteFormat;
	/**
	 * The period being counted down; null means the placeholder face is drawn. Only the timer task
	 * sets it, and stopTimer clears it.
	 */
	private static Lesson currLesson = null;
	/**
	 * Diary days dated today or later, cleared or appended by loadNeededDays; Lesson.dayIndex is a
	 * position in this list.
	 */
	private static ArrayList<DairiesItem> diaries = null;
	/**
	 * Pending periods in build order; the timer polls its head into currLesson. It is also the
	 * monitor guarding currLesson, timer and the queue itself.
	 */
	private static final LinkedList<Lesson> fifoLes = new LinkedList<Lesson>();
	private static RequestHandle req = null;
	private static Timer timer;
	/**
	 * stateUpdating blocks a second request while one is in flight; serviceRunning tells
	 * sendUpdateWidgetEvent whether stopSelf is still needed.
	 */
	private static boolean stateUpdating = false, serviceRunning = false;

	@Override
	public void onCreate() {
		super.onCreate();
		HLog.e(TAG, "onCreate SERVICE ------------------>");
		serviceRunning = true;
		// Registered through registerReceiver, so it gets these actions as ordinary broadcasts
		// while the service is alive.
		localServiceConn = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				HLog.i(TAG, "LOCAL BROADCAST WORKING ----------------> intentAction : " + intent.getAction());
				if (intent.getAction().equals(REFRESH_ACTION)) {
					updateWidget();
					HLog.i(TAG, "REFRESH_ACTION : : >>>>>>>>>>>>> ");
				} else if (intent.getAction().equals(STOP_WIDGET_TIMER)) {
					stopTimer();
					// stopSelf leads to onDestroy, which also unregisters both receivers.
					stopSelf();
					HLog.e(TAG, "Stopping SERVICE ------------------>");
				} else if(intent.getAction().equals(DEFAULT_UI)){
				    stopTimer();
				    // stopTimer also clears currLesson, so this redraw shows the reset ring and
				    // the placeholder texts.
				    sendUpdateWidgetEvent();
				    HLog.e(TAG, "DEFAULT UI SERVICE ------------------>");
				} else {
					HLog.e(TAG, "REFRESH_ACTION CANCELED, reason : Action: " + intent.getAction());
				}
			}
		};
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(REFRESH_ACTION);
		iFilter.addAction(STOP_WIDGET_TIMER);
		iFilter.addAction(DEFAULT_UI);
		registerReceiver(localServiceConn, iFilter);
		
		// Clock, date and timezone changes shift every start and end in the queue, so the queue
		// has to be rebuilt.
		mDeviceTimeReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		                if(Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
		                || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
		                || Intent.ACTION_DATE_CHANGED.equals(intent.getAction())) {
		                    HLog.w("ClassAppWidget", intent.getAction() + " timer : " + timer + " circleTimerView : " + circleTimerView);
		                    // With no timer running there may be no data yet, so a full load with
		                    // a network request is done; otherwise the cache is enough to rebuild.
		                    if(timer == null){
		                        updateWidget();
		                    } else {
		                        LocalDate now = new LocalDate();
		                        // Joda weeks run Monday to Sunday, so this week's Sunday minus six
		                        // days is its Monday. On a Wednesday, Sunday lies four days ahead
		                        // and six days back from it is the Monday two days ago.
		                        LocalDate monday = now.withDayOfWeek(DateTimeConstants.SUNDAY).minusDays(6);
		                        initDiaryFromApp(monday.toDateTimeAtStartOfDay().toDate(), false);
		                    }
		                } else if(Intent.ACTION_TIME_TICK.equals(intent.getAction())){
		                    if(GeneralUtils.isServiceRunning(WidgetUpdateService.class, context)) {
		                        // The view check matters because updateAppWidgetUI uses
		                        // circleTimerView and the formats, which exist only after init.
		                        if(timer == null && circleTimerView != null){
		                            Log.i("ClassAppWidget", "ACTION_TIME_TICK --------> : ");
		                            sendUpdateWidgetEvent();
		                        } else {
		                            HLog.w("ClassAppWidget", "mDeviceTimeReceiver TIME TICK IGNORED, REASON  timer : " + timer + " circleTimerView : " + circleTimerView);
		                        }
		                    } else {
		                        HLog.w("ClassAppWidget", "mDeviceTimeReceiver TIME TICK IGNORED, REASON : STARTING SERVICE ---------->");
		                        // When GeneralUtils reports the service as not running, the tick
		                        // starts it again, and onStartCommand then runs updateWidget.
		                        context.startService(new Intent(context, WidgetUpdateService.class));
		                    }
		                }
		    }
		};
		
		IntentFilter iFilter1 = new IntentFilter();
		iFilter1.addAction(Intent.ACTION_TIME_TICK);
        iFilter1.addAction(Intent.ACTION_DATE_CHANGED);
		iFilter1.addAction(Intent.ACTION_TIME_CHANGED); 
		iFilter1.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mDeviceTimeReceiver, iFilter1);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceRunning = true;
		HLog.e(TAG, "onStartCommand SERVICE ------------------> intent : "+intent);
		updateWidget();
		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs again, possibly with a null intent, which is only logged.
		return Service.START_STICKY;
	}
	
	@SuppressLint("NewApi")
    @Override
	public void onTaskRemoved(Intent rootIntent) {
	    HLog.e(TAG, "APPLICATION REMOVED FROM TASK LIST ----------->");
	    // Cleared here too, so a later sendUpdateWidgetEvent that finds no widgets skips stopSelf.
	    serviceRunning = false;
	    super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}

	@Override
	public void onDestroy() {
		HLog.e(TAG, "SERVICE ON_DESTROY ----------->");
		serviceRunning = false;
		stopTimer();
		if(req != null) {
			req.cancel(true);
			req = null;
		}
		destroyRegisters();
	}
	
	private void destroyRegisters() {
		// unregisterReceiver throws for a receiver that is not registered; the catch keeps
		// onDestroy going, and the nulled fields make a second call do nothing.
		try {
			if(localServiceConn != null){
				unregisterReceiver(localServiceConn);
				localServiceConn = null;
			}
			if(mDeviceTimeReceiver != null){
                unregisterReceiver(mDeviceTimeReceiver);
                mDeviceTimeReceiver = null;
            }
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	private void updateWidget() {
		ClassmateApplication app = (ClassmateApplication) getApplication();
		ClassEntity cl = app.getCurrClass();
		// Without a current class that has an id nothing is loaded, and the widget keeps whatever
		// it showed last.
		if(cl != null && cl.getId() != null) {
			init();
			LocalDate now = new LocalDate();
	        LocalDate monday = now.withDayOfWeek(DateTimeConstants.SUNDAY).minusDays(6);
	        // true makes updateDairies draw cached data first, then fetch this week and chain one
	        // request for the next week.
	        updateDairies(monday.toDateTimeAtStartOfDay().toDate(), true);
		} else { 
			HLog.e(TAG, "CLASS NOT FOUND :::;::::==========>"+cl);
		}
	}
	
	
	private void init() {
		// Runs once per process: the view and all four formats are created together, so a non-null
		// view means the formats are ready too.
		if(circleTimerView == null){
			int width = GeneralUtils.dp(165f);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
			circleTimerView = new CircleTimerView(getApplicationContext());
			circleTimerView.setLayoutParams(lp);
			circleTimerView.setDrawingCacheEnabled(true);
			// The view is never attached, so measure and layout are done by hand; without this it
			// has no size and its drawing cache holds nothing to copy.
			circleTimerView.measure(width, width);
			circleTimerView.layout(0, 0, width, width);

			Locale local = getApplicationContext().getResources().getConfiguration().locale;
			// All formats use the device locale: hour as two digits, minutes with a leading colon,
			// and a line with the abbreviated weekday, day and full month name.
			hourFormat = new SimpleDateFormat("HH", local);
			minuteFormat = new SimpleDateFormat(":mm",local);
			deviceDateFormat = new SimpleDateFormat("EE, dd MMMM", local);
			tmpDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", local);
		}
	}
	  
	private void updateDairies(Date startDate, boolean needLoadNextWeek) {
		// Cached data is drawn before any request, so the widget shows something at once, even
		// offline.
		if(needLoadNextWeek) {
			initDiaryFromApp(startDate, false);
		}
		
		if (http == null) {
			http = new AsyncHttpClient();
			http.setThreadPool(Executors.newFixedThreadPool(1));
			// One retry with 300 ms between attempts, and 20-second connect and response timeouts.
			http.setMaxRetriesAndTimeout(1, 300);
			http.setConnectTimeout(20000);
			http.setResponseTimeout(20000);
			http.setURLEncodingEnabled(false);
		}
		// Only one request runs at a time; a refresh that arrives while one is pending, or with no
		// network, keeps the cached state.
		if(stateUpdating || !NetworkUtils.isNetworkAvailable(getApplicationContext())){
			return;
		}
		// Reset in every callback below: failure, cancel and success.
		stateUpdating = true;
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		RequestParams rp = new RequestParams();
		// The same week key names the SharedPreferences entries written on success.
		int yearOfWeek = GeneralUtils.yearWeek(cal); 
		rp.put("week",yearOfWeek);
		String uToken = getUserToken(getApplicationContext());
		String baseUrl = "https://diaries.example/api/diaries";
		String url = String.format("%s?token=%s", baseUrl, uToken);
		// The token is kept out of the log
		HLog.d(TAG, "Get daires url:" + baseUrl + " params:" + rp.toString());
		req = http.get(getApplicationContext(), url, rp, new JsonRespHandler() {

			@Override
			public void onFail(int statusCode, String error) {
				// On failure the cached queue and the running timer are left as they are.
				stateUpdating = false;
				HLog.e(TAG,"WIDGET ---------> GET dairies fail, statusCode:" + statusCode + " ErrResp:" + error);
			}

			@Override
			public void onCancel() {
				stateUpdating = false;
				HLog.d(TAG, "GET dairies is cancelled!");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				stateUpdating = false;
				
				try {
					JSONObject data = response.optJSONObject("data");
					// A response without a data object changes nothing.
					if(data != null) {
						if (gson == null) {
							gson = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create();
						}
						ArrayList<DairiesItem> dairiesItems = JsonUtils.parseDairiesItems(null, data, startDate);
						JSONObject jo = new JSONObject();
						jo.put("parityEnabled", data.optInt("parityEnabled", 0));
						// Parity settings are stored beside the diary, with defaults 0 and "odd"
						// when the response omits them.
						jo.put("parity", data.optString("parity", "odd"));
						
				        SharedPreferences shPref = getApplicationContext().getSharedPreferences("com.alvotra.classlife.widgetdiary", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = shPref.edit();
				        editor.putString("daires_" + yearOfWeek, gson.toJson(dairiesItems));
				        editor.putString("extradata_" + yearOfWeek, jo.toString());
				        // commit writes synchronously, so the cache is on disk before the queue is
				        // rebuilt from the same data.
				        editor.commit();
                        // The day list, queue and timer are rebuilt under one lock, so the timer
                        // task never polls a half-built queue. With needLoadNextWeek true, diaries
                        // is cleared first and fresh days replace the cached ones.
                        synchronized (fifoLes) {
				        loadNeededDays(dairiesItems, needLoadNextWeek);
                        refreshWidget(false);
                        hardResetTimer();
                        }
                        // Only the first call chains, passing false, so exactly one extra week is
                        // fetched. stateUpdating was reset above, so this call is not blocked, and
                        // its days are appended to diaries without clearing.
                        if(needLoadNextWeek) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(startDate);
                            c.add(Calendar.DAY_OF_MONTH, 7);
                            updateDairies(c.getTime(), false);
                        }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * stopTimer clears currLesson first, so the new timer's first tick sees a delta of 0 and polls
	 * the head of the freshly built queue.
	 */
	private void hardResetTimer() {
	    stopTimer();
        if(timer == null && fifoLes.size() > 0) {
            timer = new Timer(); 
            // Ticks every second, moving to the next queued period once the current one ends
            timer.schedule(new TimerTask() {
                @Override
                public void run(){
                    synchronized (fifoLes) {
                    long mCurrTime, deltaTime;
                    Calendar lastLessonCal = Calendar.getInstance();
                    lastLessonCal.set(Calendar.MILLISECOND, 0);
                    // Milliseconds are dropped so the countdown moves in whole seconds.
                    mCurrTime = lastLessonCal.getTimeInMillis();
                    
                    if(currLesson != null) {
                        long endTime = currLesson.endTime;
                        deltaTime = endTime - mCurrTime;  
                    } else {
                        deltaTime = 0;
                    }
                    
                    // Example: currLesson ends at 9:45:00. At 9:45:00 the delta is 0, and the next
                    // entry, say a CHANGE from 9:45 to 9:55, is polled.
                    if(deltaTime <= 0){
                        if(fifoLes.size() == 0){
                            // An expired period with an empty queue ends the countdown. stopTimer
                            // clears currLesson, so nothing is drawn below, and the minute tick
                            // later draws the placeholder face.
                            stopTimer();
                        } else {
                            currLesson = fifoLes.poll();
                            if(currLesson.timeType == LessonType.UNTIL_LESSON) 
                                currLesson.startTime = mCurrTime;
                        }
                    } 
                    
                    if(currLesson != null) {
                        // Example: a 45-minute lesson from 9:00, checked at 9:15, gives a duration
                        // of 2,700,000 ms and 900,000 ms accumulated, a third of the ring.
                        long duration = currLesson.endTime - currLesson.startTime;
                        long mAccumulatedTime = mCurrTime - currLesson.startTime;
                        
                        circleTimerView.startIntervalAnimation(duration, currLesson.startTime, mAccumulatedTime);
                        sendUpdateWidgetEvent();
                    }
                    }
                }
            }, 0, 1000);
        } else {
            // Nothing is queued, so the placeholder face is drawn once instead of a countdown.
            sendUpdateWidgetEvent();
        }
	}
	
	/**
	 * Clears currLesson in every case, so the next redraw shows the placeholder and the next timer
	 * starts from the queue head. The timer task calls it when the queue runs out; Timer.cancel
	 * from inside a task lets that running task finish.
	 */
	private static void stopTimer() {
		synchronized (fifoLes) {
		if(timer != null){
		    Log.e(TAG, "STOPPED TIMER WIDGET ....");
            timer.cancel(); 
            timer.purge();
            timer = null;
		}
		currLesson = null;
		}
	}
	
	/**
	 * Returns null when no token is stored.
	 */
	public String getUserToken(Context con) {
		 SharedPreferences shPref = con.getApplicationContext().getSharedPreferences("com.alvotra.classlife.usersstore", Context.MODE_PRIVATE);
         String userAuthToken = null;
         if(shPref.contains("token")) {
        	 userAuthToken = shPref.getString("token", null);
         }
         return userAuthToken;
	}
	

	/**
	 * Reads the cached diary for the current week and for the week after startDate, joins them,
	 * and rebuilds the queue and timer from the result.
	 */
	private void initDiaryFromApp(Date startDate, boolean loadTimes) {
		if (gson == null) {
			gson = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create();
		}
		// The current week key comes from today, not from startDate.
		int yearOfWeek = GeneralUtils.yearWeek(Calendar.getInstance()); 
		SharedPreferences shPref = getApplicationContext().getSharedPreferences("com.alvotra.classlife.widgetdiary", Context.MODE_PRIVATE);
		
		// Fall back to the app's own diary cache when the widget has no data for this week
		if (!shPref.contains("daires_" + yearOfWeek)) {
			shPref = getApplicationContext().getSharedPreferences("com.alvotra.classlife.dairies", Context.MODE_PRIVATE);
		}

		String dairesJson = shPref.getString("daires_" + GeneralUtils.yearWeek(Calendar.getInstance()), null);
		@SuppressWarnings("serial")
		Type listType = new TypeToken<ArrayList<DairiesItem>>() {		}.getType();
		// Gson returns null for a missing entry, so weekDiary may be null here.
		ArrayList<DairiesItem> weekDiary = gson.fromJson(dairesJson, listType);
			
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);
			c.add(Calendar.DAY_OF_MONTH, 7);
			
			dairesJson = shPref.getString("daires_" + GeneralUtils.yearWeek(c), null);
		    ArrayList<DairiesItem> nextWeekDiary = gson.fromJson(dairesJson, listType);
		    // Next-week days are appended after this week's.
		    if(nextWeekDiary != null && !nextWeekDiary.isEmpty()){
		    	if(weekDiary == null) {
		    		weekDiary = new ArrayList<DairiesItem>();
		    	}
		    	weekDiary.addAll(nextWeekDiary);
		    }
		    
        synchronized (fifoLes) {
        // true clears diaries, so the list holds only what was read from the cache here.
        loadNeededDays(weekDiary, true);
        refreshWidget(false);
        hardResetTimer();
        }
	}
	
	/**
	 * Copies into diaries the days dated today or later, in the given order. A null list changes
	 * nothing, and needClear false appends.
	 */
	private void loadNeededDays(ArrayList<DairiesItem> weekDiary, boolean needClear) {
	   if(weekDiary != null) {
            Calendar todayCal = Calendar.getInstance();
            // Today at midnight is the cut-off.
            todayCal.set(Calendar.HOUR_OF_DAY, 0);
            todayCal.set(Calendar.MINUTE, 0);
            todayCal.set(Calendar.SECOND, 0);
            todayCal.set(Calendar.MILLISECOND, 0);
            Calendar diaryCal = Calendar.getInstance();
            diaryCal.set(Calendar.HOUR_OF_DAY, 0);
            diaryCal.set(Calendar.MINUTE, 0);
            diaryCal.set(Calendar.SECOND, 0);
            diaryCal.set(Calendar.MILLISECOND, 0);
            if(diaries == null){
            	diaries = new ArrayList<DairiesItem>();
            }
            if(needClear){
            	diaries.clear();
            }
            
        	for (int i = 0, size = weekDiary.size(); i < size; i++) {
        		if(weekDiary.get(i).getDairyDate() != null){
        			diaryCal.setTime(weekDiary.get(i).getDairyDate());
        			// A day dated today at any hour compares equal or later and is kept;
        			// yesterday's day is dropped.
        			if(diaryCal.compareTo(todayCal) >= 0){
	        			diaries.add(weekDiary.get(i));
	        		}
        		}
        	}
	   }
	}
	
	/**
	 * Rebuilds fifoLes from diaries relative to now: past lessons are skipped, a running lesson
	 * becomes one LESSON entry, and each future lesson gets a waiting entry followed by its LESSON
	 * entry. Example: at 8:30 with lessons 9:00–9:45 and 9:55–10:40, the queue is UNTIL_LESSON
	 * from now to 9:00, LESSON 9:00–9:45, CHANGE 9:45–9:55, LESSON 9:55–10:40.
	 */
	private void refreshWidget(boolean needUpdate) {
		int diariesSize = 0;
		if(diaries != null) {
		    diariesSize = diaries.size();
		}
		
		fifoLes.clear();
		long mCurrTime = System.currentTimeMillis();
		
		HLog.e(TAG, "DIARIES SIZE IS : " + diariesSize);
		for (int i = 0; i < diariesSize; i++) {
		    ArrayList<DairyItem> lessons = diaries.get(i).getItems();
		    if(lessons != null){
	            for (int j = 0, size = lessons.size(); j < size; j++) {
	                // Start and end are resolved against the day's own date, so each day's lessons
	                // become instants on that day.
	                long mStartTime = lessons.get(j).getTime().getStartTime(diaries.get(i).getDairyDate());
	                long mEndTime = lessons.get(j).getTime().getEndTime(diaries.get(i).getDairyDate());
	                if (mCurrTime >= mStartTime && mCurrTime < mEndTime) {
	                    addLesson(lessons.get(j), j, i, mEndTime, mStartTime);
	                } else if (mCurrTime < mStartTime) {
	                    Lesson lesson = new Lesson();
	                    lesson.endTime = mStartTime;

	                    // A day's first lesson is preceded by a wait starting now; a later lesson
	                    // by the break since the previous lesson ended.
	                    if (j == 0) {
	                        lesson.timeType = LessonType.UNTIL_LESSON;
	                        if (i - 1 < 0) {
	                        	Calendar c = Calendar.getInstance();
	                        	c.set(Calendar.MILLISECOND, 0);
	                            lesson.startTime = c.getTimeInMillis();
	                            lesson.endTime = mStartTime;
	                        } else {
	                        	Calendar c = Calendar.getInstance();
	                        	c.set(Calendar.MILLISECOND, 0);
	                            lesson.startTime = c.getTimeInMillis();
	                            lesson.endTime = mStartTime;
	                        }
	                    } else {
	                        lesson.timeType = LessonType.CHANGE;
	                        lesson.startTime = lessons.get(j - 1).getTime().getEndTime(diaries.get(i).getDairyDate());
	                        lesson.endTime = mStartTime;
	                    }

	                    fifoLes.add(lesson);
	                    addLesson(lessons.get(j), j, i, mEndTime, mStartTime);
	                }
	            }
		    }
	        
		}
		// Both callers pass false, so drawing is left to hardResetTimer.
		if(fifoLes.size() > 0 && needUpdate){
		    sendUpdateWidgetEvent();
		}
	}
	
	/**
	 * Draws every placed widget; with none placed, the countdown and the service are stopped. Each
	 * draw holds the queue lock, so the timer cannot change currLesson in the middle of a draw.
	 */
	void sendUpdateWidgetEvent(){
		// Get widget manager & widget ids
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName componentName = new ComponentName(getApplicationContext(), ClassLifeWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        
        if(appWidgetIds == null || appWidgetIds.length == 0){
            HLog.e(TAG, "NOT FOUND ANY WIDGET ID, STOPPING SERVICE ------------->");
            stopTimer();
            if(serviceRunning) {
                stopSelf();
            }
        } else {
            for(int i = 0; i < appWidgetIds.length; i++){
                synchronized (fifoLes) { updateAppWidgetUI(appWidgetManager, appWidgetIds[i]); }
            }
        }
	}
	
	/**
	 * Appends a LESSON entry. lessonNum is the lesson's position in its day and dayIndex is its
	 * day's position in diaries; updateAppWidgetUI uses both for numbering.
	 */
	static void addLesson(DairyItem item, int lessonNum, int dayIndex, long endTime, long startTime) {
		Lesson lesson = new Lesson();
		
		lesson.endTime = endTime;
		lesson.startTime = startTime;
		lesson.subject1 = item.getSubject1();
		lesson.subject2 = item.getSubject2();
		lesson.timeType = LessonType.LESSON;
		lesson.lessonNumber = lessonNum;
		lesson.dayIndex = dayIndex;
		
		fifoLes.add(lesson);
	}
	
	/**
	 * Builds a fresh RemoteViews for one widget from currLesson, the queue head and the device
	 * clock, then pushes it to the widget. init must have run first.
	 */
	private void updateAppWidgetUI(AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.class_app_widget2);
		if (currLesson == null) {
			// Empties the ring for the placeholder face.
			circleTimerView.reset();
		}
		// The cached bitmap holds the ring last drawn by the timer task's startIntervalAnimation.
		Bitmap bitmap = circleTimerView.getDrawingCache();
		views.setImageViewBitmap(R.id.classlifeClockIV, bitmap);
		
		if(currLesson != null) { 
			long circleFullTime = 0;
			Calendar c = Calendar.getInstance();
			c.set(Calendar.MILLISECOND, 0);
			if(currLesson != null) {
				// Time left until the current period ends, in whole seconds' worth of
				// milliseconds.
				circleFullTime = currLesson.endTime - c.getTimeInMillis();
			}
			int sec = (int) ((circleFullTime / 1000) % 60);
			int min = (int) ((circleFullTime / (60 * 1000)) % 60);
			// 360 * 10000 is 3,600,000 ms, one hour. Example: 5,025,000 ms left gives 1 hour, 23
			// minutes and 45 seconds.
			int hours = (int) (circleFullTime / (360 * 10000));
			if(hours > 0){
				views.setTextViewText(R.id.circularTimeHourTV, String.format("%d ч.", hours));
				views.setViewVisibility(R.id.circularTimeHourTV, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.circularTimeHourTV, View.GONE);
			}
			
			if(min < 10)
				views.setTextViewText(R.id.circularTimeMinTV, String.format("0%d", min));
			else views.setTextViewText(R.id.circularTimeMinTV, Long.toString(min));
			
			if(sec < 10) {
				views.setTextViewText(R.id.circularTimeSecTV, String.format(":0%d", sec));
			} else {
				views.setTextViewText(R.id.circularTimeSecTV, String.format(":%d", sec));
			}
			
			int currLessOrderNum;
			// zeroLesson 1 means the day's numbering starts at 0, so the lesson at index 2 shows
			// 2; otherwise it shows 3.
			if(diaries != null && diaries.get(currLesson.dayIndex).zeroLesson == 1){
				currLessOrderNum = currLesson.lessonNumber;
			} else {
				currLessOrderNum = currLesson.lessonNumber + 1;
			}
			
			if(currLesson.timeType == LessonType.LESSON) {
				views.setTextViewText(R.id.classAppWidgetTV, String.format(getString(R.string.appwidget_text_format), currLessOrderNum));
				
			} else if(currLesson.timeType == LessonType.UNTIL_LESSON){
				views.setTextViewText(R.id.classAppWidgetTV, getString(R.string.to_begin_lesson_text));
			} else {
				views.setTextViewText(R.id.classAppWidgetTV, getString(R.string.to_end_change_lesson_text));
			}
			
			if(currLesson.timeType == LessonType.LESSON) {
				if(currLesson.subject1 != null && currLesson.subject1.getTitle() != null && !currLesson.subject1.getTitle().isEmpty()) {
					views.setTextViewText(R.id.lessSubject1TV, currLesson.subject1.getTitle());
					views.setViewVisibility(R.id.lessSubject1TV, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.lessSubject1TV, View.INVISIBLE);
				}
				if(currLesson.subject2 != null && currLesson.subject2.getTitle() != null && !currLesson.subject2.getTitle().isEmpty()) {
					views.setTextViewText(R.id.lessSubject2TV, currLesson.subject2.getTitle());
					views.setViewVisibility(R.id.currSepHorizantal, View.VISIBLE);
					views.setViewVisibility(R.id.lessSubject2TV, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.currSepHorizantal, View.GONE);
					views.setViewVisibility(R.id.lessSubject2TV, View.GONE);
				}
			} else {
				if(currLesson.timeType == LessonType.CHANGE) {
					views.setTextViewText(R.id.lessSubject1TV, getString(R.string.lesson_time_change));
				} else {
					views.setTextViewText(R.id.lessSubject1TV, "");
				}
				views.setViewVisibility(R.id.lessSubject1TV, View.VISIBLE);
				views.setViewVisibility(R.id.currSepHorizantal, View.GONE);
				views.setViewVisibility(R.id.lessSubject2TV, View.GONE);
			}
			
			// Counts the LESSON entries still queued; when none remain, the next block is hidden
			// even if a wait is still queued.
			int lessonsSize = 0;
			for (int i = 0; i < fifoLes.size(); i++) {
				if(fifoLes.get(i).timeType == LessonType.LESSON){
					lessonsSize++;
				}
			}
			
			if(lessonsSize > 0){
				// The queue head is the period after the current one, because the timer has
				// already polled the current one off.
				Lesson nextLesson = fifoLes.get(0);
				if(nextLesson.timeType == LessonType.LESSON) {
					if(nextLesson.subject1 != null && nextLesson.subject1.getTitle() != null && !nextLesson.subject1.getTitle().isEmpty()) {
						views.setTextViewText(R.id.nextLessSubject1TV, nextLesson.subject1.getTitle());
						views.setViewVisibility(R.id.nextLessSubject1TV, View.VISIBLE);
					} else {
						views.setViewVisibility(R.id.nextLessSubject1TV, View.INVISIBLE);
					}
					if(nextLesson.subject2 != null && nextLesson.subject2.getTitle() != null && !nextLesson.subject2.getTitle().isEmpty()) {
						views.setTextViewText(R.id.nextLessSubject2TV, nextLesson.subject2.getTitle());
						views.setViewVisibility(R.id.nextSepHorizantal, View.VISIBLE);
						views.setViewVisibility(R.id.nextLessSubject2TV, View.VISIBLE);
					} else {
						views.setViewVisibility(R.id.nextSepHorizantal, View.GONE);
						views.setViewVisibility(R.id.nextLessSubject2TV, View.GONE);
					}
				} else {
					if(nextLesson.timeType == LessonType.CHANGE){
						views.setTextViewText(R.id.nextLessSubject1TV, getString(R.string.lesson_time_change));
					} else {
						views.setTextViewText(R.id.nextLessSubject1TV, "");
					}
					views.setViewVisibility(R.id.nextLessSubject1TV, View.VISIBLE);
					views.setViewVisibility(R.id.nextSepHorizantal, View.GONE);
					views.setViewVisibility(R.id.nextLessSubject2TV, View.GONE);
				}
			} else {
				views.setViewVisibility(R.id.nextLessSubject1TV, View.GONE);
				views.setViewVisibility(R.id.nextSepHorizantal, View.GONE);
				views.setViewVisibility(R.id.nextLessSubject2TV, View.GONE);
			}
		} else {
			// With no current period, placeholder texts and sample time values fill the face.
			views.setTextViewText(R.id.lessSubject1TV, getString(R.string.current_lesson_txt));
			views.setTextViewText(R.id.classAppWidgetTV, getString(R.string.to_begin_lesson_text));
			views.setViewVisibility(R.id.lessSubject1TV, View.VISIBLE);
			views.setViewVisibility(R.id.currSepHorizantal, View.GONE);
			views.setViewVisibility(R.id.lessSubject2TV, View.GONE);
			views.setViewVisibility(R.id.nextLessSubject1TV, View.GONE);
			views.setViewVisibility(R.id.nextSepHorizantal, View.GONE);
			views.setViewVisibility(R.id.nextLessSubject2TV, View.GONE);
			
			views.setTextViewText(R.id.circularTimeHourTV, getString(R.string.time_example3));
			views.setViewVisibility(R.id.circularTimeHourTV, View.VISIBLE);
			views.setTextViewText(R.id.circularTimeMinTV, getString(R.string.time_example));	
			views.setTextViewText(R.id.circularTimeSecTV, getString(R.string.time_example2));
		}
		
		// The device clock and date are drawn in both cases.
		views.setTextViewText(R.id.deviceTimeHourTV, hourFormat.format(new Date()));
		views.setTextViewText(R.id.deviceTimeMinTV, minuteFormat.format(new Date()));
		views.setTextViewText(R.id.dayNameTV, deviceDateFormat.format(new Date()));
		
		Intent intent = new Intent(getApplicationContext(), ClassLifeWidget.class);
        intent.setAction(CLICK_WIDGET_ACTION);
        // A tap sends CLICK_WIDGET_ACTION to ClassLifeWidget as a broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        views.setOnClickPendingIntent(R.id.classlifeAppWidgetContent, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
