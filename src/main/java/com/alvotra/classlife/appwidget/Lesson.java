package com.alvotra.classlife.appwidget;

import com.alvotra.classlife.entities.Subject;

/**
 * A period the widget counts down: a lesson, the break before it, or the wait until the first
 * lesson of the day. Times are in milliseconds.
 */
public class Lesson {

	public enum LessonType {
		UNTIL_LESSON, CHANGE, LESSON
	}

	public LessonType timeType;
	public long startTime;
	public long endTime;
	public int dayIndex;
	public int lessonNumber;
	public Subject subject1;
	public Subject subject2;

	public Lesson() {
	}

	@Override
	public String toString() {
		return "Lesson [timeType=" + timeType + ", startTime=" + startTime + ", endTime=" + endTime + ", lessonNumber=" + lessonNumber + "]";
	}
}
