package com.alvotra.classlife.services.image;

/**
 * Told of the picture the user took or picked. Both calls come from a worker thread.
 */
public interface ImageChooserListener {
	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
