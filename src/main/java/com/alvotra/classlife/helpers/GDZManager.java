/*
 * Singleton holding GDZ state: the last chosen book in SharedPreferences, an in-memory list of
 * favourite books, and one-time wizard flags for each user. Each wizard check formats a
 * user-specific key and passes it to checkFlag. checkFlag returns the stored value and then stores
 * true, so each check returns false on its first call for a user and true after that.
 */
package com.alvotra.classlife.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.util.HLog;

import java.util.ArrayList;

public class GDZManager {
	private static final String TAG = GDZManager.class.getSimpleName();
	private static GDZManager _instance = new GDZManager();
	private ArrayList<Book> favBooks = new ArrayList<Book>();
	public static final String CLASS_SUBJ_KEY = "com.alvotra.classlife.savedgdz";
	public static final String BOOK_KEY = "com.alvotra.classlife.bookkey";
	public static final String LESSON_KEY = "com.alvotra.classlife.lessonkey";
	public static final String CLASS_ADD_SOL_KEY = "com.alvotra.classlife.addsolution";
	private static final String GDZ_WIZARDS = "com.alvotra.classlife.wizardsgdz";
	
	/**
	 * %s takes the user id; for example, WIZARD_BOOK with id 42 gives "wizard_book_userid_42".
	 */
	public static final String WIZARD_ADD_SOLUTION = "wizard_add_sol_userid_%s";
	public static final String WIZARD_BOOK = "wizard_book_userid_%s";
	public static final String WIZARD_ADD_LESSON = "wizard_add_lesson_userid_%s";
	public static final String WIZARD_LESSON = "wizard_lesson_userid_%s";
	public static final String WIZARD_ADD_IMG_CLASS = "wizard_add_imgclass_userid_%s";
	private GDZManager() {}

	public static GDZManager getInstance() {
		return _instance;
	}

	/**
	 * Stores only the two ids; the title is not saved.
	 */
	public void saveBook(Context con, Book book) {
		HLog.d(TAG, "Saving classId:" + book.getId() + "subjectId:"+ book.getSubjectId());
		SharedPreferences.Editor editor = con.getSharedPreferences(CLASS_SUBJ_KEY, Context.MODE_PRIVATE).edit();
		editor.putInt("gdzClassId", book.getId());
		editor.putInt("gdzSubjectId", book.getSubjectId());
		editor.commit();
	}
	
	/**
	 * Rebuilds a Book with the fixed gdz_text title; both ids are 0 when nothing was saved.
	 */
	public Book getSavedGDZ(Context con){
		SharedPreferences pref = con.getSharedPreferences(CLASS_SUBJ_KEY, Context.MODE_PRIVATE);
		int classId = pref.getInt("gdzClassId", 0);
		int subjectId = pref.getInt("gdzSubjectId", 0);
		Book book = new Book(classId, con.getString(R.string.gdz_text), subjectId);
		HLog.d(TAG, "getSavedGDZ :"+book);
		return book;
	}
	
	/**
	 * Returns the field itself, so callers that change the list change the manager's state.
	 */
	public ArrayList<Book> getFavBooks() {
		return favBooks;
	}
	
	/**
	 * Maps each favourite id to true for fast membership checks; duplicate ids collapse into one
	 * entry.
	 */
	public SparseBooleanArray existsIds(){
		SparseBooleanArray ids = new SparseBooleanArray(); 
		for(Book book: favBooks){
			ids.put(book.getId(), true);
		}
		return ids;
	}

	/**
	 * Removes only the first book with the id; break stops the loop before the removal shifts the
	 * indexes.
	 */
	public void removeBookById(int id){
		int size = favBooks.size();
		for (int i = 0; i < size; i++) {
			if (favBooks.get(i).getId() == id) {
				favBooks.remove(i);
				break;
			}
		}

	}
	
	
	public void setFavBooks(ArrayList<Book> favBooks) {
		this.favBooks = favBooks;
	}
	
	// WIZARDS
	
	public boolean checkAddSolutionWizard(Context con, String userId){
		return checkFlag(con, GDZ_WIZARDS, String.format(WIZARD_ADD_SOLUTION, userId));
	}
	
	public boolean checkBookWizard(Context con, String userId){
		return checkFlag(con, GDZ_WIZARDS, String.format(WIZARD_BOOK, userId));
	}
	
	public boolean checkAddLessonWizard(Context con, String userId){
		return checkFlag(con, GDZ_WIZARDS, String.format(WIZARD_ADD_LESSON, userId));
	}
	
	public boolean checkLessonWizard(Context con, String userId){
		return checkFlag(con, GDZ_WIZARDS, String.format(WIZARD_LESSON, userId));
	}
	
	public boolean checkAddImgToClassWizard(Context con, String userId){
		return checkFlag(con, GDZ_WIZARDS, String.format(WIZARD_ADD_IMG_CLASS, userId));
	}
	
	/**
	 * Read-then-set on one key: a missing key reads as false, is stored as true, and false is
	 * returned.
	 */
	private boolean checkFlag(Context con, String keyFile, String key){
		SharedPreferences pref = con.getSharedPreferences(keyFile, Context.MODE_PRIVATE);
		boolean val = pref.getBoolean(key, false);
		if(!val){
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(key, true);
			editor.commit();
		}
		return val;
	}
}
