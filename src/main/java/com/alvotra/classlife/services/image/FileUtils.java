package com.alvotra.classlife.services.image;

import android.content.Context;

import com.alvotra.classlife.ClassmateApplication;

import java.io.File;

/**
 * Where the app keeps the pictures it takes, picks and makes.
 */
public class FileUtils {

	/** The app's folder of that name on the shared storage, made if missing. */
	static File getDirectory(Context context, String folderName) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, folderName);
		dir.mkdirs();
		return dir;
	}

	/** Where a game result's screenshot is written before it is shared. */
	public static String getScreenShotImagPath() {
		return new File(getDirectory(ClassmateApplication.mContext, "classlifescreenshots"), "game_result.png").getAbsolutePath();
	}
}
