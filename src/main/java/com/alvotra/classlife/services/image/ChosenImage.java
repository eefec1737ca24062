package com.alvotra.classlife.services.image;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A picture the user took or picked: its copy in the app's folder and its thumbnail.
 */
public class ChosenImage implements Parcelable {
	private final String filePathOriginal;
	private final String fileThumbnail;

	public ChosenImage(String filePathOriginal, String fileThumbnail) {
		this.filePathOriginal = filePathOriginal;
		this.fileThumbnail = fileThumbnail;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}

	public String getFileThumbnail() {
		return fileThumbnail;
	}

	public boolean isCreatedThumbnail() {
		return fileThumbnail != null && new File(fileThumbnail).exists();
	}

	public boolean deleteOriginalFile() {
		return filePathOriginal != null && new File(filePathOriginal).delete();
	}

	public boolean deleteThubnailFile() {
		return fileThumbnail != null && new File(fileThumbnail).delete();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(filePathOriginal);
		dest.writeString(fileThumbnail);
	}

	public static final Parcelable.Creator<ChosenImage> CREATOR = new Parcelable.Creator<ChosenImage>() {
		@Override
		public ChosenImage createFromParcel(Parcel in) {
			return new ChosenImage(in.readString(), in.readString());
		}

		@Override
		public ChosenImage[] newArray(int size) {
			return new ChosenImage[size];
		}
	};
}
