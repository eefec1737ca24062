/*
 * Static helpers used across the app for date and time text, unit conversion, keyboard control,
 * exporting images to the gallery, sorting images, caching typefaces and laying out classmates in
 * a two-column grid. The static initializer reads the display size and status bar height through
 * ClassmateApplication.mContext, so that context must be set before the class is first touched.
 * initStickers, getMsgDate and getTypeface fill their caches on first use. Arguments named
 * unixTime are seconds and are multiplied by 1000, while the simpleTime arguments are already
 * milliseconds. generateClassParts merges saved grid positions in a caller's map with a fresh
 * classmate list and writes the result back to that map and to the application.
 */
package com.alvotra.classlife.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.util.HLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class GeneralUtils {
	private static final String TAG = GeneralUtils.class.getName();
	/**
	 * Typefaces keyed by asset path and filled by getTypeface; a typeface that failed to load is
	 * not stored, so its path is tried again on the next call.
	 */
	private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

	/**
	 * Russian short month names, loaded from resources on the first call to getMsgDate(Context,
	 * long, boolean) and reused after that; index 0 is the first month.
	 */
	public static String[] russShortMonthNames = null;

	/**
	 * Filled by checkDisplaySize, which the static initializer runs when the class loads; x holds
	 * the width and y the height, in pixels.
	 */
	public static Point displaySize = new Point();
	public static DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Height of the system status bar in pixels, read in the static initializer; it stays 0 when
	 * the platform dimension resource cannot be found.
	 */
	public static int statusBarHeight = 0;
	public static int stickerSize = 1;

	/**
	 * Forty sticker bitmaps, null until initStickers runs; slots 0 to 19 hold group 1 and slots 20
	 * to 39 hold group 2.
	 */
	public static Bitmap[] stickers;
	public static void initStickers(){
		// Decoding happens only when the array is missing or shorter than 40; a full-length array
		// returns at once, so repeated calls cost nothing.
		if (stickers == null || stickers.length < 40) stickers = new Bitmap[40];
		else return;
		int group = 1;
		int number = 1;
		for (int i = 1; i <= 40; i++) {
			// number runs from 1 to 20 within a group and then rolls over to the next group; at i
			// = 21 the name becomes sticker_2_1 and its bitmap lands in slot 20.
			if (number > 20) {
				group++;
				number = 1;
				if (group > 2) return;
			}
			final String RES_NAME = String.format(Locale.US, "sticker_%d_%d", group, number);
			// getIdentifier finds the drawable by name in the app package at run time, so a
			// sticker added under the same naming scheme needs no code change here.
			final int DRAWABLE_ID = ClassmateApplication.mContext.getResources().getIdentifier(RES_NAME, "drawable", ClassmateApplication.mContext.getPackageName());
			stickers[i - 1] = BitmapFactory.decodeResource(ClassmateApplication.mContext.getResources(), DRAWABLE_ID);
			number++;
		}
	}
	static {
		// Runs once, when the class loads, and reads resources through
		// ClassmateApplication.mContext, so that context must already be set.
		checkDisplaySize();
		int resourceId = ClassmateApplication.mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = ClassmateApplication.mContext.getResources().getDimensionPixelSize(resourceId);
		}
	}


	/**
	 * Gets the Russian day-of-week name for the given date; the Context argument is not read.
	 */
	public static String getDayName(Context con, Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String currDayName = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("ru"));
		// String.replace swaps every occurrence of the first character for its uppercase form,
		// using Russian casing rules.
		return currDayName.replace(currDayName.substring(0, 1), currDayName.substring(0, 1).toUpperCase(new Locale("ru")));
	}


	/**
	 * Produces the two-digit day, a space, then the lowercased Russian short month name with its
	 * last character dropped; a month text of n characters keeps n - 1 of them.
	 */
	public static String getMsgDate(Date date) {
		Locale loc = new Locale("ru", "RU");
		SimpleDateFormat sdfMonthName = new SimpleDateFormat("MMM", loc);
		SimpleDateFormat sdfDayNum = new SimpleDateFormat("dd", loc);
		String s = sdfMonthName.format(date).toLowerCase(loc);
		return sdfDayNum.format(date) + " " + s.substring(0, s.length() - 1);
	}

	/**
	 * unixTime is in seconds. When isUTC is true, Joda-Time moves the instant into the device
	 * zone; otherwise SimpleDateFormat reads the day and month in that zone. Either way the month
	 * number picks a name from the cached array, so month 3 uses index 2.
	 */
	public static String getMsgDate(Context con, long unixTime, boolean isUTC) {
		if (russShortMonthNames == null) {
			russShortMonthNames = con.getResources().getStringArray(R.array.russian_short_month_names);
		}

		StringBuilder msgDate = new StringBuilder();
		int month;
		if (isUTC) {
			DateTime dt = new DateTime(unixTime * 1000L);
			try {
				// Joda-Time may not know a zone ID the platform reports; if so, the code falls
				// back to the zone of DateTime.now(), which is Joda's default zone.
				dt = dt.toDateTime(DateTimeZone.forID(Calendar.getInstance().getTimeZone().getID()));
			} catch (Exception e) {
				e.printStackTrace();
				dt = dt.toDateTime(DateTime.now().getZone());
			}
			DateTimeFormatter dtfMonth = DateTimeFormat.forPattern("M");
			DateTimeFormatter dtfDay = DateTimeFormat.forPattern("dd");
			month = Integer.parseInt(dtfMonth.print(dt));
			msgDate.append(dtfDay.print(dt));
		} else {
			Locale current = con.getResources().getConfiguration().locale;
			TimeZone currTimezone = Calendar.getInstance().getTimeZone();
			SimpleDateFormat sdfMonthName = new SimpleDateFormat("M", current);
			sdfMonthName.setTimeZone(currTimezone);
			SimpleDateFormat sdfDayNum = new SimpleDateFormat("dd", current);
			sdfDayNum.setTimeZone(currTimezone);
			// Pattern "M" gives the month as 1 to 12 without padding, and parseInt turns it into
			// the array index plus one.
			month = Integer.parseInt(sdfMonthName.format(new Date(unixTime * 1000L)).toLowerCase(current));
			msgDate.append(sdfDayNum.format(new Date(unixTime * 1000L)));
		}
		msgDate.append(" ");
		// The resource array must have at least twelve entries, one per month, or a month past its
		// end throws.
		msgDate.append(russShortMonthNames[month - 1]);
		return msgDate.toString();
	}

	/**
	 * Returns 24-hour "HH:mm" text for a timestamp given in seconds. The UTC branch computes it
	 * with Joda-Time in the device zone, and the other branch with SimpleDateFormat.
	 */
	public static String getMsgTime(Context con, long unixTime, boolean isUTC) {
		String time;
		if (isUTC) {
			DateTime dt = new DateTime(unixTime * 1000L);
			try {
				dt = dt.toDateTime(DateTimeZone.forID(Calendar.getInstance().getTimeZone().getID()));
			} catch (Exception e) {
				e.printStackTrace();
				dt = dt.toDateTime(DateTime.now().getZone());
			}
			final DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm");
			time = dtf.print(dt);
		} else {
			final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", new Locale("ru"));
			sdf.setTimeZone(Calendar.getInstance().getTimeZone());
			time = sdf.format(new Date(unixTime * 1000L));

		}
		return time;
	}

	/**
	 * Returns milliseconds for a timestamp given in seconds. Changing a DateTime's zone changes
	 * only its field values, not the instant, so both branches give unixTime * 1000: for 1000
	 * seconds the result is 1000000.
	 */
	public static long convertIfUTC(Context con, long unixTime, boolean isUTC) {
		long millis;
		if (isUTC) {
			DateTime dt = new DateTime(unixTime * 1000L);
			try {
				dt = dt.toDateTime(DateTimeZone.forID(Calendar.getInstance().getTimeZone().getID()));
			} catch (Exception e) {
				e.printStackTrace();
				dt = dt.toDateTime(DateTime.now().getZone());
			}
			millis = dt.getMillis();
		} else {
			millis = new Date(unixTime * 1000L).getTime();
		}
		return millis;
	}


	/**
	 * Checks if the given unix time, converted to the local timezone, lies between the dates of
	 * simpleTimeStart and simpleTimeEnd, comparing calendar dates only.
	 *
	 * @return false if its date is after the end's or before the start's, otherwise true
	 */
	public static boolean isSimpleDateGreaterOrEqual (long unixTime, long simpleTimeEnd, long simpleTimeStart) {
		// unixTime is in seconds, while simpleTimeEnd and simpleTimeStart are already
		// milliseconds. Only local dates are compared, so when start and end fall on the same day,
		// any moment of that local day returns true.
		boolean res = false;
		DateTime dt = new DateTime(unixTime * 1000L);
		try {
			dt = dt.toDateTime(DateTimeZone.forID(Calendar.getInstance().getTimeZone().getID()));
		} catch (Exception e) {
			e.printStackTrace();
			dt = dt.toDateTime(DateTime.now().getZone());
		}
		// Calendar.getInstance uses the default zone, so each bound becomes a local date in the
		// same way as the converted unix time.
		Calendar currDateEnd = Calendar.getInstance();
		currDateEnd.setTimeInMillis(simpleTimeEnd);
		HLog.i(TAG, "unixDate:" + dt);
		HLog.i(TAG, "currDateEnd:" + currDateEnd.getTime());
		Calendar currDateStart = Calendar.getInstance();
		currDateStart.setTimeInMillis(simpleTimeStart);
		HLog.i(TAG, "currDateStart:" + currDateStart.getTime());
		if (!dt.toLocalDate().isAfter(LocalDate.fromCalendarFields(currDateEnd)) &&
				!dt.toLocalDate().isBefore(LocalDate.fromCalendarFields(currDateStart))) {
			res = true;
		}

		return res;
	}

	/**
	 * Sets the time to local midnight. When addTwoSevenDay is true it then adds 13 days, so day 1
	 * of a month at 15:30 becomes day 14 at 00:00.
	 */
	public static Date getOnlyDate(Date date, boolean addTwoSevenDay) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (addTwoSevenDay) c.add(Calendar.DAY_OF_WEEK, 13);
		return c.getTime();
	}

	/**
	 * Looks at no more than ten running tasks and stops at the first whose top activity's short
	 * class name contains "activities.ClassChatActivity". It returns true only when that task
	 * holds more than one activity, and false when no such task is found.
	 */
	public static boolean havePrevActs(Context con) {
		boolean res = false;
		ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfoList = am.getRunningTasks(10);
		for (Iterator<ActivityManager.RunningTaskInfo> itr = runningTaskInfoList.iterator(); itr.hasNext(); ) {
			ActivityManager.RunningTaskInfo runningTaskInfo = itr.next();
			int id = runningTaskInfo.id;
			CharSequence desc = runningTaskInfo.description;
			int numOfActivities = runningTaskInfo.numActivities;
			// getShortClassName drops the package prefix for classes inside the app package, which
			// is why a partial name is matched with contains.
			String topActivity = runningTaskInfo.topActivity.getShortClassName();
			HLog.i("Utils", "Id:" + id + " desc:" + desc + " numOfActs:" + numOfActivities + " toAct:" + topActivity);
			if (topActivity.contains("activities.ClassChatActivity")) {
				res = (numOfActivities > 1);
				break;
			}
		}
		return res;
	}

	/**
	 * Looks the URL's extension up in the platform MIME table; the result is null when the table
	 * knows no type for that extension.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * applyDimension multiplies by the display density and the cast truncates: 10 dp at density
	 * 1.5 gives 15, and 3 dp gives 4, since 4.5 is truncated.
	 */
	public static int convertDpToPixel(Context con, float dp) {
		Resources resources = con.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return px;
	}

	/**
	 * Преобразование DP в пиксели.
	 */
	public static int dp(float dp_value) {
			// Does the same conversion as convertDpToPixel but goes through the application
			// context, so no Context argument is needed.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp_value, ClassmateApplication.mContext.getResources().getDisplayMetrics());
			return px;
	}

	public static int convertPixelToDip(Context con, int pixel) {
		Resources r = con.getResources();
		// Dividing by density and casting truncates: 100 px at density 3 gives 33.
		int dip = (int) (pixel / r.getDisplayMetrics().density);
		return dip;
	}

	public static DisplayImageOptions getDefaultUserDispOpt() {
		// Builds a new options object on each call. The square avatar drawable stands in for an
		// empty URI or a failed load, images are cached in memory and on disk, and EXIF
		// orientation is applied.
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ava_square)
				.showImageOnFail(R.drawable.ava_square)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	}

	/**
	 * Fills the shared displayMetrics and displaySize in place. Below API 13 it uses getWidth and
	 * getHeight, and from API 13 it uses getSize. Any exception is logged and leaves the previous
	 * values.
	 */
	@SuppressLint("NewApi")
	public static void checkDisplaySize() {
		try {
			WindowManager manager = (WindowManager) ClassmateApplication.mContext.getSystemService(Context.WINDOW_SERVICE);
			if (manager != null) {
				Display display = manager.getDefaultDisplay();
				if (display != null) {
					display.getMetrics(displayMetrics);
					if (Build.VERSION.SDK_INT < 13) {
						displaySize.set(display.getWidth(), display.getHeight());
					} else {
						display.getSize(displaySize);
					}
					Log.e("GUTIL", "display size = " + displaySize.x + " " + displaySize.y + " " + displayMetrics.xdpi + "x" + displayMetrics.ydpi);
				}
			}
		} catch (Exception e) {
			Log.e("GUTIL", "Error", e);
		}
	}

	/**
	 * Trim extra spaces
	 */
	public static String removeExtraSpaces(String s) {

		// Trims both ends, then keeps a space only when the character before it is not a space, so
		// "a   b  c" becomes "a b c". Only code point 32 counts, so tabs and other whitespace pass
		// through. A null argument throws.
		StringBuilder sb = new StringBuilder();
		int currCodeP;
		int predCodeP;
		String s1 = s.trim();

		for (int i = 0; i < s1.length(); i++) {
			currCodeP = s1.codePointAt(i);
			// Stands in for the missing predecessor at index 0. Any value other than 32 works
			// here, so the first character is always kept.
			predCodeP = -77;
			if (i - 1 >= 0) predCodeP = s1.codePointAt(i - 1);

			if ((currCodeP == 32 && predCodeP != 32) || currCodeP != 32) {
				sb.append(s1.charAt(i));
			}
		}

		return sb.toString();
	}

	public static boolean isExternalStorageWritable() {
		// Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Copies a loaded image to Pictures/classlife as item.id plus an extension. The source is the
	 * image loader's disk cache entry for item.photo, or else the file at item.localPhoto. Nothing
	 * is copied when neither file exists or storage is not writable, and an existing target is
	 * left alone. Exceptions are logged, not thrown.
	 */
	public static void galleryAddPic(ImageItem item, ClassmateApplication app, Context con) {
		try {
			File f = app.imageLoader.getDiskCache().get(item.photo);
			boolean fileFinded = (f != null && f.exists());
			if (!fileFinded && item.localPhoto != null) {
				f = new File(item.localPhoto);
			}
			if (f != null && f.exists() && isExternalStorageWritable()) {
				HLog.d(TAG, "Photo file:" + f.getAbsolutePath());
				// The extension is taken from the last '.' in item.photo, dot included, and
				// lowercased. A photo path with no dot makes substring throw, and the outer catch
				// logs it.
				int index = item.photo.lastIndexOf('.');
				String ext = item.photo.substring(index).toLowerCase(new Locale("en_US"));
				File dir = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES) + "/classlife");
				if (!dir.exists()) dir.mkdirs();
				File newFile = new File(dir + "/" + item.id + ext);
				HLog.d(TAG, "to File path:" + newFile.getAbsolutePath());

				if (newFile.exists() && newFile.isFile()) {
					HLog.d(TAG, "File already exists in external storage");
				} else {
					copyFile(f, newFile);

					// Scanning the new file makes the media store list it, so gallery apps can
					// show it; the callback only logs.
					MediaScannerConnection.scanFile(con, new String[]{newFile.getAbsolutePath()}, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									HLog.i("Added Image notified to system", "Scanned " + path + ": uri=" + uri);
								}
							});

					HLog.i(TAG, "Image file successfully added to sd card folder");
				}
			} else {
				HLog.d(TAG, "Can't add image to external storage, file not found or not external storage, isExternalStorageWritable:" + isExternalStorageWritable() + " file:" + f + " location:" + item.photo);
			}
		} catch (Exception e) {
			HLog.d(TAG, "fail  copying image file to ext storage, reason:", e);
		}
	}

	/** Copies the whole file; both channels are closed whether or not the copy succeeds. */
	private static void copyFile(File from, File to) throws IOException {
		// The output channel is opened inside the try, so a failure to create the target still
		// closes the source channel.
		FileChannel src = new FileInputStream(from).getChannel();
		FileChannel dst = null;
		try {
			dst = new FileOutputStream(to).getChannel();
			dst.transferFrom(src, 0, src.size());
		} finally {
			try {
				src.close();
			} finally {
				if (dst != null) dst.close();
			}
		}
	}

	/**
	 * Builds the same Pictures/classlife path from item.id and item.photo's extension as
	 * galleryAddPic, so an image exported there is found and deleted. A missing file is only
	 * logged, and exceptions are printed rather than thrown.
	 */
	public static void removePhotoFromGallery(ImageItem item, Context con) {
		try {
			File dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES) + "/classlife");
			if (!dir.exists()) dir.mkdirs();
			int index = item.photo.lastIndexOf('.');
			String ext = item.photo.substring(index).toLowerCase(new Locale("en_US"));
			File newFile = new File(dir + "/" + item.id + ext);
			HLog.d(TAG, "remove File path:" + newFile.getAbsolutePath());

			if (newFile.exists() && newFile.isFile()) {
				String filePath = newFile.getAbsolutePath();
				newFile.delete();

				if (newFile != null && newFile.exists()) {
					con.deleteFile(filePath);
				}

				// Scanning the removed path lets the media store drop its entry for the deleted
				// file.
				MediaScannerConnection.scanFile(con, new String[]{filePath}, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								HLog.i("Deleted Image notified to system", "Scanned " + path + ": uri=" + uri);
							}
						});
				HLog.i(TAG, "Image file successfully deleted from sd card folder");
			} else {
				HLog.d(TAG, "File already removed from external storage");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces each "%CLASS_ID%" in s with the current class's id, or with the user's class id
	 * when no class is current. A NullPointerException along the way, including one from a null
	 * id, is caught and s comes back unchanged.
	 */
	public static String changeClassId(String s, ClassmateApplication app) {
		final String classRegex = "%CLASS_ID%";

		try {
			String classId;
			if (app.getCurrClass() == null) {
				classId = app.getUser_2().getClassId();
			} else {
				classId = app.getCurrClass().getId();
			}
			s = s.replace(classRegex, classId);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Packs the ISO week-based year and week number into one int as year * 100 + week, so
	 * week-year 2015 and week 5 give 201505 and the values sort in calendar order. Days near the
	 * turn of the year can belong to the neighbouring week-year.
	 */
	public static int yearWeek(Calendar cal) {
		DateTime dt = new DateTime(cal);
		return dt.weekyear().get() * 100 + dt.weekOfWeekyear().get();
	}

	/**
	 * Divides by scaledDensity, which includes the user's font scale, and truncates to int before
	 * returning a float: 50 px at scaledDensity 3 gives 16.0.
	 */
	public static float convertPixelToSip(Context con, int pixel) {
		Resources r = con.getResources();
		int sip = (int) (pixel / r.getDisplayMetrics().scaledDensity);
		return sip;
	}


	/**
	 * Returns a new Point with the activity's default display size in pixels. HONEYCOMB_MR2 is API
	 * 13, the same threshold that checkDisplaySize uses.
	 */
	public static Point getScreenSize(BaseActivity act) {
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			size = getNewApiScreenSize(display);
		} else {
			size = new Point(display.getWidth(), display.getHeight());
		}
		return size;
	}

	/**
	 * getSize is kept in its own method so the API 13 call sits behind the version check in
	 * getScreenSize.
	 */
	@SuppressLint("NewApi")
	private static Point getNewApiScreenSize(Display dsp) {
		Point size = new Point();
		dsp.getSize(size);
		return size;
	}

	/**
	 * Sorts in place with the most likes first. On equal likes the newer item comes first, dated
	 * by createdAt, or by updateAt when createdAt is null or empty. If either date fails to parse,
	 * the pair compares as equal.
	 */
	public static void sortImageItems(ArrayList<ImageItem> items) {
		Collections.sort(items, new Comparator<ImageItem>() {
			@Override
			public int compare(ImageItem lhs, ImageItem rhs) {
				int res = 0;
				if (lhs.numLikes == rhs.numLikes) {
					// Constants.APP_DATE_FORMAT must match the format of both date strings, or
					// parsing fails and the pair keeps its relative order.
					DateFormat df = Constants.APP_DATE_FORMAT;
					try {
						Date dateLhs;
						if (lhs.createdAt != null && !lhs.createdAt.isEmpty()) {
							dateLhs = df.parse(lhs.createdAt);
						} else dateLhs = df.parse(lhs.updateAt);
						Date dateRhs = (rhs.createdAt != null && !rhs.createdAt.isEmpty()) ? df.parse(rhs.createdAt) : df.parse(rhs.updateAt);
						if (dateLhs.before(dateRhs)) {
							res = 1;
						} else if (dateLhs.after(dateRhs)) {
							res = -1;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (lhs.numLikes > rhs.numLikes) {
					res = -1;
				} else {
					res = 1;
				}

				return res;
			}
		});
	}

	/**
	 * Sorts in place, newest first, by createdAt with updateAt as the fallback. Likes are ignored,
	 * and items whose dates fail to parse compare as equal.
	 */
	public static void sortImgItemsByDescDate(ArrayList<ImageItem> items) {
		Collections.sort(items, new Comparator<ImageItem>() {
			@Override
			public int compare(ImageItem lhs, ImageItem rhs) {
				int res = 0;
				DateFormat df = Constants.APP_DATE_FORMAT;
				try {
					Date dateLhs;
					if (lhs.createdAt != null && !lhs.createdAt.isEmpty()) {
						dateLhs = df.parse(lhs.createdAt);
					} else dateLhs = df.parse(lhs.updateAt);

					Date dateRhs;
					if (rhs.createdAt != null && !rhs.createdAt.isEmpty()) {
						dateRhs = df.parse(rhs.createdAt);
					} else dateRhs = df.parse(rhs.updateAt);

					if (dateLhs.before(dateRhs)) res = 1;
					else if (dateLhs.after(dateRhs)) res = -1;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return res;
			}
		});
	}

	/**
	 * Hides the keyboard using v's window, or the focused view's window when v is null. When
	 * neither exists, getCurrentFocus returns null and the resulting exception is caught and
	 * printed.
	 */
	public static void hideSoftKeyboard(TextView v, BaseActivity act) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder binder = v != null ? v.getWindowToken() : act.getCurrentFocus().getWindowToken();
			if (binder != null) {
				inputMethodManager.hideSoftInputFromWindow(binder, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * toggleSoftInput flips the keyboard state. SHOW_FORCED applies when showing and
	 * HIDE_IMPLICIT_ONLY when hiding, so a call while the keyboard is open may close it.
	 */
	public static void showSoftKeyboard(BaseActivity act) {
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * SHOW_FORCED keeps the keyboard open for et until it is hidden explicitly.
	 */
	public static void showSoftKeyboard(BaseActivity act, EditText et) {
		InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(et, InputMethodManager.SHOW_FORCED);
	}
	/**
	 * Requests the keyboard twice, first with SHOW_IMPLICIT and then with no flags; a null view
	 * does nothing.
	 */
	public static void showKeyboard(View view){
		if(view!=null) {
			((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
			((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,0);
		}
	}
	/**
	 * Lays out classmates in rows of two cells and returns the id in each cell. Saved positions
	 * come from idsMasters, while newData is the fresh list and has two news entries appended to
	 * it. On return, idsMasters holds exactly the masters in the grid, and their positions go to
	 * app.syncClassmatesPoses. The method is synchronized on the class, so calls run one at a
	 * time.
	 */
	public synchronized static String[][] generateClassParts(ClassmateApplication app, ConcurrentHashMap<String, Master> idsMasters, ArrayList<Master> newData) {
		HLog.d(TAG, "--------------beginning positions classmates---------------------");
		//создаём новости
		Master newsM = new Master();
		// Both news entries carry the same counter: the "news" value from ClassPage.counters, or 0
		// when that value is absent.
		newsM.id = "-99998888";
		newsM.photo = "drawable://2130838827";
		Integer newsCount = ClassPage.counters.get("news");
		if (newsCount == null) newsCount = 0;
		newsM.newMessagesCount = newsCount;
		newData.add(newsM);
		Master newsM1 = new Master();
		newsM1.id = "-99997777";
		newsM1.photo = "drawable://2130838672";
		newsM1.newMessagesCount = newsCount;
		newData.add(newsM1);

		// Indexes the fresh list by id, so each saved master can be checked for membership.
		HashMap<String, Master> currentUsers = new HashMap<String, Master>();
		int i = 0;
		for (i = 0; i < newData.size(); i++) {
			currentUsers.put(newData.get(i).getId(), newData.get(i));
		}

		Master mSendInvite = null;
		int maxExistedRowCount = 0;
		Enumeration<String> keys = idsMasters.keys();
		String nextKey;
		// A saved master survives only if it is still in the fresh list or is the invite button.
		// For a surviving classmate, its row, column, invite flag and online state are copied onto
		// the fresh object, which then replaces it in the map; all others are removed.
		// maxExistedRowCount ends as the highest surviving row plus one.
		while (keys.hasMoreElements()) {
			nextKey = keys.nextElement();
			Master master = idsMasters.get(nextKey);
			Master masterNew = currentUsers.get(master.getId());
			if (masterNew != null || master.isGrandSendInvite()) {
				maxExistedRowCount = Math.max(master.itemPos + 1, maxExistedRowCount);
				if (master.isGrandSendInvite()) mSendInvite = master;
				else {
					masterNew.itemPos = master.itemPos;
					masterNew.selfPos = master.selfPos;
					masterNew.grandSendInvite = master.grandSendInvite;
					masterNew.isOnline = master.isOnline;
					idsMasters.put(nextKey, masterNew);
				}
			} else {
				idsMasters.remove(nextKey);
			}
		}
		currentUsers.clear();
		ConcurrentHashMap<String, Master> newIdsMasters = new ConcurrentHashMap<>();

		// Rows hold newData plus the invite button, two per row, rounded up, with at least 12. If
		// the saved layout fits, one spare row is added; otherwise the saved row count is used.
		// Example: 7 entries plus the invite make 8, which needs 4 rows, raised to 12. With saved
		// rows up to index 2 the grid gets 13 rows, and with a saved count of 15 it gets 15.
		int currMastersSize = newData.size() + 1;
		int size = (int) (currMastersSize / 2);
		size += currMastersSize % 2; // one column has only one master, if any
		size = Math.max(size, 12);

		if (size >= maxExistedRowCount) {
			size += 1;
		} else {
			size = maxExistedRowCount;
		}

		HLog.i(TAG, "Size:" + size + " maxExistsRCount:" + maxExistedRowCount);
		String[][] newItems = new String[size][2]; // 2 - рядности

		// When no invite button was saved, a new one is made at row 0, column 0, and the
		// application records that position.
		if (mSendInvite == null) {
			mSendInvite = new Master(true, UUID.randomUUID().toString());
			mSendInvite.setGrandSendInvite(true);
			mSendInvite.setPositions(0, 0);
			app.saveInviteButtonPos(0, 0, mSendInvite.getId());
		}
		newItems[mSendInvite.getItemPos()][mSendInvite.getSelfPos()] = mSendInvite.getId();
		newIdsMasters.put(mSendInvite.getId(), mSendInvite);

		// Saved masters go back to their cells in map order. When two claim the same cell, only
		// the first is kept, and the other is placed by the loop below.
		keys = idsMasters.keys();
		while (keys.hasMoreElements()) {
			nextKey = keys.nextElement();
			Master master = idsMasters.get(nextKey);
			if (newItems[master.getItemPos()][master.getSelfPos()] == null) {
				newItems[master.getItemPos()][master.getSelfPos()] = master.getId();
				newIdsMasters.put(master.getId(), master);
			}
		}

		int freeColumn;
		int indexRow = 0;
		// Walks newData two entries at a time: i covers one and i + 1 the next, and the extra
		// increment plus the loop's own gives a step of 2. A master not yet in newIdsMasters takes
		// the first free cell scanning from indexRow, left column before right; the condition's
		// first alternative implies its second, so only that membership decides. indexRow only
		// grows, so rows above it are never scanned again.
		for (i = 0; i < newData.size(); i++) {
			Master m1 = newData.get(i);
			boolean searching = true;
			freeColumn = 0;
			// place masters not yet positioned into the first free cell
			if ((newItems[m1.getItemPos()][m1.getSelfPos()] == null
					&& newIdsMasters.get(m1.getId()) == null) || newIdsMasters.get(m1.getId()) == null) {
				while (searching) {
					for (int j = 0; j < 2; j++) {
						if (newItems[indexRow][j] == null) {
							freeColumn = j;
							searching = false;
							break;
						}
					}
					if (searching) indexRow += 1;
				}
				m1.setItemPos(indexRow);
				m1.setSelfPos(freeColumn);
				newItems[m1.getItemPos()][m1.getSelfPos()] = m1.getId();
				newIdsMasters.put(m1.getId(), m1);
			}
			if (i + 1 < newData.size()) {
				Master m2 = newData.get(i + 1);
				freeColumn = 0;
				if ((newItems[m2.getItemPos()][m2.getSelfPos()] == null
						&& newIdsMasters.get(m2.getId()) == null) || newIdsMasters.get(m2.getId()) == null) {
					searching = true;
					while (searching) {
						for (int j = 0; j < 2; j++) {
							if (newItems[indexRow][j] == null) {
								freeColumn = j;
								searching = false;
								break;
							}
						}
						if (searching) indexRow += 1;
					}
					m2.setItemPos(indexRow);
					m2.setSelfPos(freeColumn);
					newItems[m2.getItemPos()][m2.getSelfPos()] = m2.getId();
					newIdsMasters.put(m2.getId(), m2);
				}
			}
			i += 1;
		}

		// fill empty cells with placeholder masters
		for (i = 0; i < size; i++) {
			// Placeholders get random UUID ids, so every cell of the returned grid holds an id,
			// and the placeholders are synced along with the real masters.
			if (newItems[i][0] == null) {
				Master m1 = new Master(true, UUID.randomUUID().toString());
				m1.setPositions(i, 0);
				newItems[m1.getItemPos()][m1.getSelfPos()] = m1.getId();
				newIdsMasters.put(m1.getId(), m1);

			}
			if (newItems[i][1] == null) {
				Master m2 = new Master(true, UUID.randomUUID().toString());
				m2.setPositions(i, 1);
				newItems[m2.getItemPos()][m2.getSelfPos()] = m2.getId();
				newIdsMasters.put(m2.getId(), m2);
			}
		}
		// The caller's map is emptied and refilled rather than replaced, so every holder of that
		// map sees the new layout.
		idsMasters.clear();
		Enumeration<String> idKeys = newIdsMasters.keys();
		while (idKeys.hasMoreElements()) {
			String newKey = idKeys.nextElement();
			idsMasters.put(newKey, newIdsMasters.get(newKey));
		}
		// A failure to sync positions is printed and does not stop the grid from being returned.
		try {
			app.syncClassmatesPoses(newIdsMasters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HLog.d(TAG, "-----------------------------------");
		return newItems;
	}

	/**
	 * The subject name of the default Android debug signing certificate, which isDebuggable
	 * compares against the app's signatures.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

	/**
	 * Returns false for a null context. Otherwise it reads FLAG_DEBUGGABLE from the app info. Only
	 * when that lookup throws NameNotFoundException does it check the signing certificates for the
	 * debug subject, stopping at the first match. Lookup or certificate errors leave the result
	 * false.
	 */
	public static boolean isDebuggable(Context ctx) {
		boolean debuggable = false;
		boolean problemsWithData = false;

		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();
			try {
				ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
				debuggable = (0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
			} catch (PackageManager.NameNotFoundException e) {
				// fall back to checking the signing certificate
				problemsWithData = true;
			}

			try {
				if (problemsWithData) {
					PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
					Signature[] signatures = pinfo.signatures;
					for (int i = 0; i < signatures.length; i++) {
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
						X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
						debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
						if (debuggable)
							break;
					}
				}
			} catch (PackageManager.NameNotFoundException | CertificateException e) {
//debuggable variable will remain false

			}
		}

		return debuggable;
	}

	/**
	 * Copies the app database to Downloads under a name holding only the hour and minute, so a
	 * second copy in the same minute overwrites the first. Returns true only when the database
	 * exists and the copy raised no IOException.
	 */
	public static boolean copyAppDatabaseToExternalStorage(Context appCon) {
		try {

			SimpleDateFormat sdf = new SimpleDateFormat("HH_mm", Locale.US);
			String currDate = sdf.format(new Date());
			File backupDB = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS), "classlifedb_buckup_" + currDate + ".db");
			File currentDB = appCon.getDatabasePath("classlife.db");
			if (currentDB.exists()) {
				copyFile(currentDB, backupDB);
				HLog.i("Database successfully", " copied to download folder");
				return true;
			}
		} catch (IOException e) {
			HLog.d("Replication Database", "fail, reason:", e);
		}

		return false;
	}

	/**
	 * unixTime is the birth instant in seconds. Example: years 24 apart, with the birthday on the
	 * 15th and today the 14th of the same month, give 23.
	 */
	public static int getAge(long unixTime) {
		Calendar dob = Calendar.getInstance();
		dob.setTime(new Date(unixTime * 1000L));
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
		// Age drops by one when today's month and day come before the birth month and day.
		if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
				|| (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * Milliseconds since boot, counting deep sleep. The value is not affected by wall-clock
	 * changes, so the difference between two calls measures elapsed time.
	 */
	public static long getTimeNow() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Returns the largest of the three sizes; for example, 4, 6 and 5 give 6.
	 */
	public static float calculateRadiusOffset(float strokeSize, float dotStrokeSize, float markerStrokeSize) {
		return Math.max(strokeSize, Math.max(dotStrokeSize, markerStrokeSize));
	}

	/**
	 * Calculates the largest value of dot size, circle size and marker size in pixels. These three
	 * sizes are the largest possible visible sizes of a section of the timer. The largest size is used
	 * to calculate an appropriate offset for the radius to ensure that the edge of a view will be
	 * calculated correctly.
	 */
	public static float calculateRadiusOffset(Resources resources) {
		// Returns 0 for null resources. Otherwise getDimension gives each size in pixels for the
		// current display.
		float strokeSize;
		float dotStrokeSize;
		float markerStrokeSize;

		float radiusOffset = 0;
		if (resources != null) {
			strokeSize = resources.getDimension(R.dimen.circletimer_circle_size);
			dotStrokeSize = resources.getDimension(R.dimen.circletimer_dot_size);
			markerStrokeSize = resources.getDimension(R.dimen.circletimer_marker_size);

			radiusOffset = calculateRadiusOffset(strokeSize, dotStrokeSize, markerStrokeSize);
		}

		return radiusOffset;
	}

	/**
	 * Compares fully qualified class names against every running service that ActivityManager
	 * reports, and returns true if any one matches.
	 */
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isServiceRunning = false;
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				isServiceRunning = true;
			}
		}
		return isServiceRunning;
	}

	/**
	 * The check, creation and insertion happen inside one lock on the cache, so two threads asking
	 * for the same path create the typeface only once. Returns null when the asset cannot be
	 * loaded.
	 */
	public static Typeface getTypeface(String assetPath) {
		synchronized (typefaceCache) {

			if (!typefaceCache.containsKey(assetPath)) {
				try {
					Typeface t = Typeface.createFromAsset(ClassmateApplication.mContext.getAssets(), assetPath);
					typefaceCache.put(assetPath, t);
				} catch (Exception e) {

					HLog.e("Typefaces", "Could not get typeface '" + assetPath + "' because " + e.getMessage());
					return null;
				}
			}

			return typefaceCache.get(assetPath);
		}
	}

	/**
	 * Each font helper passes a fixed asset path under fonts/ to getTypeface, so all of them share
	 * its cache.
	 */
	public static Typeface LatoLight() {
		return GeneralUtils.getTypeface("fonts/LatoLight.ttf");
	}

	public static Typeface LatoRegular() {
		return GeneralUtils.getTypeface("fonts/LatoRegular.ttf");
	}

	public static Typeface RBold() {
		return GeneralUtils.getTypeface("fonts/Roboto-Bold.ttf");
	}
	public static Typeface RLight() {
			return GeneralUtils.getTypeface("fonts/Roboto-Light.ttf");
	}
	public static Typeface RRegular() {
		return GeneralUtils.getTypeface("fonts/RobotoRegular.ttf");
	}

	/**
	 * Returns the bottom stable inset of the view's window, read via reflection.
	 * Android 5.0 or higher only
	 */
	public static int getViewInset(View view) {
		// Reads the hidden View.mAttachInfo field and its mStableInsets field through reflection.
		// Returns 0 below API 21, for a null view, for a view not attached to a window, and when
		// any reflective step fails, which is logged.
		int insets = 0;
		if (view != null && Build.VERSION.SDK_INT >= 21) {
			try {
				Field mAttachInfoField = View.class.getDeclaredField("mAttachInfo");
				mAttachInfoField.setAccessible(true);
				Object mAttachInfo = mAttachInfoField.get(view);
				if (mAttachInfo != null) {
					Field mStableInsetsField = mAttachInfo.getClass().getDeclaredField("mStableInsets");
					mStableInsetsField.setAccessible(true);
					Rect rect = (Rect) mStableInsetsField.get(mAttachInfo);
					insets = rect.bottom;
				}
			} catch (Exception e) {
				HLog.e(TAG, "Error", e);
			}
		}
		return insets;
	}


}
