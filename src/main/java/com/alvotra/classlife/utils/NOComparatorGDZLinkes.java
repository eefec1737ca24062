package com.alvotra.classlife.utils;

import com.alvotra.classlife.entities.ImageItem;

import java.util.Comparator;

/**
 * Orders the answer-book exercises linked to a task by exercise title, in natural order.
 */
public class NOComparatorGDZLinkes implements Comparator<ImageItem> {

	@Override
	public int compare(ImageItem a, ImageItem b) {
		return NaturalOrderComparator.compareNatural(title(a), title(b));
	}

	private static String title(ImageItem item) {
		return item.exercise != null ? item.exercise.title : "";
	}
}
