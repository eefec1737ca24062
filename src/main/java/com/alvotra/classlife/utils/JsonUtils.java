/*
 * Converts server JSON objects into the app's entity objects (users, classes, schools, regions,
 * media, diary weeks, timetables, chat messages, game states, ratings, comments, shop items, group
 * chats) and builds small JSON request bodies for game invites and status queries. Every method is
 * static and keeps no state of its own. Parsers call each other: class parsing uses school
 * parsing, which uses recursive region parsing, and diary parsing uses the subject, timetable and
 * file-id parsers. Most fields are read with opt getters, so a missing key yields a default
 * instead of an exception, and many parsers catch exceptions and return whatever they built before
 * the failure. parseUserJson and parseDairiesItems also write into ClassmateApplication (current
 * class, subjects, timetables), and parseUserJson writes into Settings, so calling them has
 * effects beyond the returned object.
 */
package com.alvotra.classlife.utils;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.util.SparseArrayCompat;
import android.util.SparseArray;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.entities.AnswerCom;
import com.alvotra.classlife.entities.BesedkaItem;
import com.alvotra.classlife.entities.Bonus;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.Category;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.Comment;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.DairyItem;
import com.alvotra.classlife.entities.GameReason;
import com.alvotra.classlife.entities.GameResultReyting;
import com.alvotra.classlife.entities.GameStatus;
import com.alvotra.classlife.entities.Hangman;
import com.alvotra.classlife.entities.HangmanAnonym;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.LifeNews;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageStatus;
import com.alvotra.classlife.entities.MessageType;
import com.alvotra.classlife.entities.MonetaItem;
import com.alvotra.classlife.entities.MsgContentType;
import com.alvotra.classlife.entities.NewsItem;
import com.alvotra.classlife.entities.Notifications;
import com.alvotra.classlife.entities.Region;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.entities.School;
import com.alvotra.classlife.entities.Section;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.entities.TTTGameInfo;
import com.alvotra.classlife.entities.TTTMove;
import com.alvotra.classlife.entities.TimeTable;
import com.alvotra.classlife.entities.User;
import com.alvotra.classlife.services.GameMessagesService;
import com.alvotra.classlife.util.HLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для парсинга JSON
 */
public class JsonUtils {

	/**
	 * преобразует JSONObject в entities.User
	 */
	public static User parseUserJson(JSONObject userJsonObj, Context con, ClassmateApplication app) {
		// Builds the logged-in User from the server's user object. With a non-null Context it also
		// mirrors five notification flags into Settings. With a "klass" object it updates the
		// application's current class. app is dereferenced on every path (getUser_2 near the end),
		// so it must be non-null even when there is no "klass".
		String id = userJsonObj.optString("id");
		String email = userJsonObj.optString("email");
		String password = userJsonObj.optString("password");

		String contactEmail = userJsonObj.optString("contactEmail");
		String contactPhone = userJsonObj.optString("contactPhone");
		String contactPhone2 = userJsonObj.optString("additionalPhone");
		String skype = userJsonObj.optString("skype");
		// -1 marks an unknown birth date, the same sentinel parseMasterInfoJS uses.
		long birthDate = userJsonObj.optLong("birthDate", -1);

		String displayName = null;
		// isNull is true both for a missing key and for an explicit JSON null, so displayName
		// stays null in either case instead of taking optString's fallback text.
		if (!userJsonObj.isNull("displayName")) {
			displayName = userJsonObj.optString("displayName");
		}

		String photo = userJsonObj.optString("photo");
		String token = userJsonObj.optString("token");
		String created_at = userJsonObj.optString("created_at");
		String updated_at = userJsonObj.optString("updated_at");
		String classId = userJsonObj.optString("klass_id");
		int coins = userJsonObj.optInt("coins", 0);
		// The mask is read as text and then parsed, so both a JSON number and a numeric string
		// work. A missing key gives 0, and non-numeric text throws NumberFormatException out of
		// this method.
		int accessMask = Integer.parseInt(userJsonObj.optString("accessMask", "0"));

		if (con != null) {
			// Each flag is true only when its value parses to exactly 1, and a missing key counts
			// as 0 (off). The last argument passed to switchNotifyValue is a distinct index from 0
			// to 4 for each of the five flags.
			boolean notifyOnPrivateMessages = (Integer.parseInt(userJsonObj.optString("notifyOnPrivateMessages", "0")) == 1);
			boolean notifyOnPublicMessages = (Integer.parseInt(userJsonObj.optString("notifyOnPublicMessages", "0")) == 1);
			boolean notifyOnBoardMessages = (Integer.parseInt(userJsonObj.optString("notifyOnBoardMessages", "0")) == 1);
			boolean notifyOnDiaryMessages = (Integer.parseInt(userJsonObj.optString("notifyOnDiaryMessages", "0")) == 1);
			boolean notifyOnSchoolMessages = (Integer.parseInt(userJsonObj.optString("notifyOnSchoolMessages", "0")) == 1);
			Settings.switchNotifyValue(con, "notifyOnPrivateMessages", notifyOnPrivateMessages, 0);
			Settings.switchNotifyValue(con, "notifyOnPublicMessages", notifyOnPublicMessages, 1);
			Settings.switchNotifyValue(con, "notifyOnBoardMessages", notifyOnBoardMessages, 2);
			Settings.switchNotifyValue(con, "notifyOnDiaryMessages", notifyOnDiaryMessages, 3);
			Settings.switchNotifyValue(con, "notifyOnSchoolMessages", notifyOnSchoolMessages, 4);
		}

		// After construction, the email field is assigned contactEmail on the next lines,
		// replacing whatever the constructor stored there from the login email.
		User nUser = new User(id, displayName, email, password, photo, created_at, updated_at, classId, token, accessMask);
		nUser.birthday = birthDate;
		nUser.email = contactEmail;
		nUser.phone1 = contactPhone;
		nUser.phone2 = contactPhone2;
		nUser.skype = skype;

		// Same isNull guard as displayName: gender is assigned only when the key is present and
		// non-null.
		if (!userJsonObj.isNull("gender")) {
			nUser.gender = userJsonObj.optString("gender", null);
		}

		// Stats and connections are optional sub-objects. When one is absent, its fields keep the
		// User's own defaults instead of being set to 0 or false here.
		JSONObject statsJS = userJsonObj.optJSONObject("stats");
		if (statsJS != null) {
			nUser.followers = statsJS.optInt("followers", 0);
			nUser.following = statsJS.optInt("following", 0);
			nUser.gdzPhoto = statsJS.optInt("gdzPhoto", 0);
		}

		JSONObject connJS = userJsonObj.optJSONObject("connections");
		if (connJS != null) {
			nUser.isMate = connJS.optBoolean("isMate", false);
			nUser.isFollowing = connJS.optBoolean("isFollowing", false);
			nUser.isFollower = connJS.optBoolean("isFollower", false);
		}

		JSONObject klassJson = userJsonObj.optJSONObject("klass");
		if (klassJson != null) {
			// When a current class already exists, its fields are overwritten in place rather than
			// the object being replaced, so every holder of that reference sees the new id, name,
			// master, photo, group and school ids. Only without an existing class does the freshly
			// parsed entity become current.
			ClassEntity oldClassEntity = app.getCurrClass();
			ClassEntity newClassEntity = parseClassEntity(klassJson);
			HLog.i("JSONUITL:", "parseUserJson: oldClass:" + oldClassEntity + " newClass:" + newClassEntity);
			if (oldClassEntity != null) {
				oldClassEntity.setId(newClassEntity.getId());
				oldClassEntity.setName(newClassEntity.getName());
				oldClassEntity.setMasterId(newClassEntity.getMasterId());
				oldClassEntity.photo = newClassEntity.photo;
				oldClassEntity.group_id = newClassEntity.group_id;
				oldClassEntity.school_id = newClassEntity.school_id;
			} else {
				oldClassEntity = newClassEntity;
			}
			// The school is parsed again from the same "klass" object. If it is absent, a
			// placeholder holding only the id taken from school_id is attached, so the current
			// class always has a non-null school after this branch.
			oldClassEntity.school = parseSchool(klassJson.optJSONObject("school"));
			if (oldClassEntity.school == null) {
				oldClassEntity.school = new School();
				oldClassEntity.school.id = oldClassEntity.school_id;
			}
			app.setCurrClass(oldClassEntity);
			nUser.schoolId = oldClassEntity.school_id;

			// The ownership flag compares the class master id with this user's id, ignoring case.
			// When the class has no master id, the flag is left at whatever the constructor set.
			if (oldClassEntity.getMasterId() != null) {
				nUser.setOwnerOfClassFlag(oldClassEntity.getMasterId().equalsIgnoreCase(id));
				HLog.d("JsonUtil", "[masterId:" + oldClassEntity.getMasterId() + ", id:" + id + "]; equalIgnore:" + oldClassEntity.getMasterId().equalsIgnoreCase(id) + " equal:"
						+ oldClassEntity.getMasterId().equals(id));
			}

		}

		nUser.setCoins(coins);
		// The quantity is not read from JSON. It is copied from the application's existing user_2
		// when there is one, so a refreshed profile keeps the value already held in memory.
		if (app.getUser_2() != null) {
			nUser.setQuantity(app.getUser_2().getQuantity());
		}

		return nUser;
	}

	/**
	 * парсим полные данные пользователя (профиль, класс, статистика, связи)
	 * 
	 * @param masterJS
	 * @return null, если masterJS == null
	 */
	public static Master parseMasterInfoJS(JSONObject masterJS) {
		// Full profile parser: identity, counters, nested class, contacts, stats and connections.
		// It returns null only for null input. Text fields default to "" and id defaults to "-1",
		// unlike parseMasterJson, which defaults id to "".
		Master m = null;
		if (masterJS != null) {
			m = new Master();
			m.id = masterJS.optString("id", "-1");
			m.name = masterJS.optString("displayName", "");
			m.photo = masterJS.optString("photo", "");
			m.setAccessMask(masterJS.optInt("accessMask", 0));
			m.setClassId(masterJS.optString("klass_id", ""));
			m.newMessagesCount = masterJS.optInt("newMessages", 0);
			m.newGamesCount = masterJS.optInt("newGames", 0);
			JSONObject klassJS = masterJS.optJSONObject("klass");
			// schoolId is taken from the nested class's school_id and keeps the Master's default
			// when "klass" is missing.
			if (klassJS != null) {
				m.klass = JsonUtils.parseClassEntity(klassJS);
				m.schoolId = m.klass.school_id;
			}

			m.email = masterJS.optString("contactEmail", "");
			m.birthday = masterJS.optLong("birthDate", -1);
			m.phone1 = masterJS.optString("contactPhone", "");
			m.phone2 = masterJS.optString("additionalPhone", "");
			m.skype = masterJS.optString("skype", "");

			// The isNull guard keeps gender unset both for a missing key and for an explicit JSON
			// null.
			if (!masterJS.isNull("gender")) {
				m.gender = masterJS.optString("gender", null);
			}

			JSONObject statsJS = masterJS.optJSONObject("stats");
			if (statsJS != null) {
				m.followers = statsJS.optInt("followers", 0);
				m.following = statsJS.optInt("following", 0);
				m.gdzPhoto = statsJS.optInt("gdzPhoto", 0);
			}

			JSONObject connJS = masterJS.optJSONObject("connections");
			if (connJS != null) {
				m.isMate = connJS.optBoolean("isMate", false);
				m.isFollowing = connJS.optBoolean("isFollowing", false);
				m.isFollower = connJS.optBoolean("isFollower", false);
			}
		}
		return m;
	}

	/**
	 * Парсим данные по классу
	 * 
	 * @param klassJson
	 * @return
	 */
	public static ClassEntity parseClassEntity(JSONObject klassJson) {
		// A default ClassEntity is created first and replaced by the full constructor when JSON is
		// given. The fourth constructor argument is always 0; the student count is set separately
		// below.
		ClassEntity classEntity = new ClassEntity();
		if (klassJson != null) {
			classEntity = new ClassEntity(klassJson.optString("id"), klassJson.optString("klassName"), klassJson.optString("master_id"), 0);
		}

		// group_id and school_id default to -1 when absent, so callers can tell "no id" apart from
		// a real id.
		classEntity.group_id = klassJson.optInt("group_id", -1);
		classEntity.photo = klassJson.optString("photo", "");
		classEntity.school_id = klassJson.optInt("school_id", -1);
		// The student count accepts either key: "totalUser" is tried first, then "totalUsers",
		// then 0. Example: {"totalUsers":25} with no "totalUser" gives 25.
		classEntity.setStudentsCount(klassJson.optInt("totalUser", klassJson.optInt("totalUsers", 0)));

		// Helper counts stay at the entity's defaults when "helpers" is absent.
		JSONObject helpersJS = klassJson.optJSONObject("helpers");
		if (helpersJS != null) {
			classEntity.helpersDiaryCount = helpersJS.optInt("diary", 0);
			classEntity.helpersBoardCount = helpersJS.optInt("board", 0);
		}

		JSONObject masterJS = klassJson.optJSONObject("master");
		if (masterJS != null) {
			// The class master uses the short parseMasterJson form, so only id, class id, name,
			// photo, counters, access mask and gender are filled.
			classEntity.master = JsonUtils.parseMasterJson(masterJS);
		}

		// school becomes null when the JSON has no "school" object, because parseSchool returns
		// null for null input.
		classEntity.school = JsonUtils.parseSchool(klassJson.optJSONObject("school"));

		return classEntity;
	}

	/**
	 * Парсим данные по школе
	 * 
	 * @param schoolJS
	 * @return
	 */
	public static School parseSchool(JSONObject schoolJS) {
		// Returns null for null input. id defaults to -1, while region_id, group_id and both stats
		// counters default to 0.
		School school = null;
		if (schoolJS != null) {
			school = new School();
			school.id = (schoolJS.optInt("id", -1));
			school.title = (schoolJS.optString("title", ""));
			school.photo = (schoolJS.optString("photo", ""));
			school.region_id = (schoolJS.optInt("region_id", 0));
			school.group_id = (schoolJS.optInt("group_id", 0));

			JSONObject statsJS = schoolJS.optJSONObject("stats");
			if (statsJS != null) {
				school.klassesCount = (statsJS.optInt("klasses", 0));
				school.usersCount = (statsJS.optInt("users", 0));
			}

			// region is null when the school has no "region" object.
			school.region = parseRegion(schoolJS.optJSONObject("region"));

		}
		return school;
	}

	/**
	 * Парсим данные по региону
	 * 
	 * @param regionJS
	 * @return
	 */
	public static Region parseRegion(JSONObject regionJS) {
		// Returns null for null input, so each level of recursion ends at a missing object.
		Region region = null;
		if (regionJS != null) {
			region = new Region();

			region.id = (regionJS.optInt("id", -1));
			region.name = (regionJS.optString("name", ""));
			region.depth = (regionJS.optInt("depth", 0));
			region.parent_id = (regionJS.optInt("parent_id", 0));
			region.isFeatured = (regionJS.optInt("isFeatured", 0));

			// Each entry of "parents" is parsed with this same method, so a parent may carry its
			// own parents. A non-object entry becomes a null element in the list. parents stays
			// null when the array is absent but becomes an empty list when the array is empty.
			JSONArray parentsJS = regionJS.optJSONArray("parents");
			if (parentsJS != null) {
				region.parents = new ArrayList<>();
				for (int i = 0; i < parentsJS.length(); i++) {
					region.parents.add(parseRegion(parentsJS.optJSONObject(i)));
				}
			}
		}
		return region;
	}

	/**
	 * преобразует JSONObject в entities.Master
	 */
	public static Master parseMasterJson(JSONObject masterJsonObj) {
		// Short form of a user, used for class masters and user maps. id and klass_id default to
		// "", and accessMask is parsed from text the same way as in parseUserJson.
		String id = masterJsonObj.optString("id", "");
		String classId = masterJsonObj.optString("klass_id", "");
		String displayName = masterJsonObj.optString("displayName");
		String photo = masterJsonObj.optString("photo");
		int newMessagesCount = masterJsonObj.optInt("newMessages", 0);
		int newGames = masterJsonObj.optInt("newGames", 0);
		int accessMask = Integer.parseInt(masterJsonObj.optString("accessMask", "0"));

		Master m = new Master(id, classId, displayName, photo, newMessagesCount, newGames, accessMask);

		// The same isNull guard as the other user parsers keeps gender unset for a missing key and
		// for a JSON null.
		if (!masterJsonObj.isNull("gender")) {
			m.gender = masterJsonObj.optString("gender", null);
		}
		return m;
	}

	/**
	 * Простой парсер данных по мастеру
	 * 
	 * @param masterJsonObj
	 * @return
	 */
	public static Master parseMasterJS(JSONObject masterJsonObj) {
		// Minimal parser that fills only id, name, photo, class id and school id. school_id
		// defaults to 0 here, not -1.
		Master m = new Master();
		m.id = masterJsonObj.optString("id", "");
		m.name = masterJsonObj.optString("displayName");
		m.photo = masterJsonObj.optString("photo");
		m.classId = masterJsonObj.optString("klass_id", "");
		m.schoolId = (masterJsonObj.optInt("school_id", 0));
		return m;
	}

	/**
	 * массив мастеров в пар-рах
	 * 
	 * @param usersObj
	 * @return
	 */

	public static ArrayList<Master> parseMastersJson(JSONObject usersObj) {
		// The input is an object whose values are user objects under arbitrary keys. The list
		// follows the order of names(), and values that are not objects are skipped. An empty
		// object gives an empty list. Any exception is logged and the entries parsed so far are
		// returned.
		ArrayList<Master> list = new ArrayList<Master>();
		if (usersObj.length() > 0) {
			try {
				JSONArray names = usersObj.names();
				for (int j = 0; j < names.length(); j++) {
					JSONObject mastJson = usersObj.optJSONObject(names.optString(j));
					if (mastJson != null)
						list.add(parseMasterJson(mastJson));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * массив медиа-файлов в параметрах
	 * 
	 * @param filesJsonArr
	 * @param sortOnlyByDescDates
	 * @return
	 */
	public static ArrayList<ImageItem> parseFilesJsons(JSONArray filesJsonArr, boolean sortOnlyByDescDates) {
		// Each array element must be an object. getJSONObject throws on the first one that is not,
		// and the items collected before it are returned. The boolean parameter does not affect
		// the result.
		ArrayList<ImageItem> items = new ArrayList<>();
		try {
			for (int i = 0; i < filesJsonArr.length(); i++) {
				items.add(parseFileJson(filesJsonArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * Keys the map by each file's id. When two files share an id, the later one replaces the
	 * earlier.
	 */
	public static HashMap<String, ImageItem> parseFilesJsonsMap(JSONArray filesJsonArr) {
		HashMap<String, ImageItem> mediesMap = new HashMap<>();
		try {
			for (int i = 0; i < filesJsonArr.length(); i++) {
				ImageItem item = parseFileJson(filesJsonArr.getJSONObject(i));
				mediesMap.put(item.id, item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mediesMap;
	}

	/**
	 * Keys by the exercise id of each flat book/exercise object, so each element needs an
	 * "exercise" object. A repeated exercise id keeps the last entry.
	 */
	public static SparseArrayCompat<ImageItem> parseGdzLinksJsonsMap(JSONArray filesJsonArr) {
		SparseArrayCompat<ImageItem> mediesMap = new SparseArrayCompat<>();
		try {
			for (int i = 0; i < filesJsonArr.length(); i++) {
				ImageItem item = parseSimpleImagesJSON(filesJsonArr.getJSONObject(i));
				mediesMap.put(item.exercise.getId(), item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mediesMap;
	}

	/**
	 * парсим данные по отдельному файл
	 * 
	 * @param fileObjJson
	 * @return
	 */
	public static ImageItem parseFileJson(JSONObject fileObjJson) {
		// Returns null for null input. Fields are filled in layers: top-level values first, then
		// "user" overrides the display name and photo, then "libraryDetails.path" adds book,
		// exercise and sections, and finally "library_media" overrides createdAt, isPersonal,
		// author and source. Because of this order, library_media values win over the top-level
		// ones.
		ImageItem item = null;

		if (fileObjJson != null) {
			String userId = fileObjJson.optString("user_id");
			String fileId = fileObjJson.optString("id");
			String fileUrl = fileObjJson.optString("filepath");
			String fileName = fileObjJson.optString("filename");
			int numLikes = fileObjJson.optInt("numLikes", 0);
			String createdAt = fileObjJson.optString("created_at");

			String updatedAt = fileObjJson.optString("updated_at");
			int isPersonal = fileObjJson.optInt("isPersonal", 0);
			String author = fileObjJson.optString("author", "");
			String source = fileObjJson.optString("source", "");

			item = new ImageItem(fileId, fileUrl, userId, numLikes, createdAt, updatedAt, fileName, author, source, isPersonal);
			item.user_displayName = fileObjJson.optString("user_displayName", "");
			item.user_photo = fileObjJson.optString("user_photo", "");
			item.numComments = fileObjJson.optInt("numComments", 0);
			item.isLiked = fileObjJson.optBoolean("isLiked", false);

			// isNull excludes both a missing key and an explicit JSON null, so only a present
			// "user" value replaces the flat user_displayName and user_photo.
			if (!fileObjJson.isNull("user")) {
				JSONObject userJS = fileObjJson.optJSONObject("user");
				item.user_displayName = userJS.optString("displayName", "");
				item.user_photo = userJS.optString("photo", "");
			}

			JSONObject libraryDetailsJS = fileObjJson.optJSONObject("libraryDetails");
			if (libraryDetailsJS != null) {
				JSONObject pathJS = libraryDetailsJS.optJSONObject("path");
				if (pathJS != null) {
					JSONObject bookJS = pathJS.optJSONObject("book");
					if (bookJS != null) {
						item.book = new Book(bookJS.optInt("id", 0), bookJS.optString("title", ""), bookJS.optInt("subject_id", 0));
						item.book.className = bookJS.optString("class", "");
						item.book.country_id = bookJS.optInt("country_id", -1);

					}

					JSONObject exerciseJS = pathJS.optJSONObject("exercise");
					if (exerciseJS != null) {
						// An exercise's media_count defaults to 0, while each section's defaults
						// to -1, matching the defaults in parseSectionsExercises.
						item.exercise = new Section(exerciseJS.optInt("id", -1), exerciseJS.optString("title", ""), exerciseJS.optInt("media_count", 0));
						item.exercise.book_id = exerciseJS.optInt("book_id", -1);
						item.exercise.section_id = exerciseJS.optInt("section_id", -1);

					}

					JSONArray sectionsJS = pathJS.optJSONArray("sections");
					if (sectionsJS != null) {
						item.sections = new ArrayList<Section>();
						for (int i = 0; i < sectionsJS.length(); i++) {
							JSONObject sectionJS = sectionsJS.optJSONObject(i);
							item.sections.add(new Section(sectionJS.optInt("id", -1), sectionJS.optString("title", ""), sectionJS.optInt("media_count", -1)));

						}
					}

				}
			}

			// Runs after the constructor, so these four fields from library_media replace the
			// values read from the top level.
			if (!fileObjJson.isNull("library_media")) {
				JSONObject libMediaJS = fileObjJson.optJSONObject("library_media");
				item.createdAt = libMediaJS.optString("created_at");
				item.isPersonal = libMediaJS.optInt("isPersonal", 0);
				item.author = libMediaJS.optString("author", "");
				item.source = libMediaJS.optString("source", "");
			}
		}
		return item;
	}

	/**
	 * Парсинг простейшего объекта с книгами
	 * 
	 * @param fileObjJson
	 * @return
	 */
	public static ImageItem parseSimpleImagesJSON(JSONObject fileObjJson) {
		// Reads the same book, exercise and sections shapes as libraryDetails.path in
		// parseFileJson, but directly from the given object. Parts that are absent leave the
		// corresponding fields unset.
		ImageItem imgItem = new ImageItem();
		JSONObject bookJS = fileObjJson.optJSONObject("book");
		if (bookJS != null) {
			imgItem.book = new Book(bookJS.optInt("id", 0), bookJS.optString("title", ""), bookJS.optInt("subject_id", 0));
			imgItem.book.className = bookJS.optString("class", "");
			imgItem.book.country_id = bookJS.optInt("country_id", -1);
		}

		JSONObject exerciseJS = fileObjJson.optJSONObject("exercise");
		if (exerciseJS != null) {
			imgItem.exercise = new Section(exerciseJS.optInt("id", -1), exerciseJS.optString("title", ""), exerciseJS.optInt("media_count", 0));
			imgItem.exercise.book_id = exerciseJS.optInt("book_id", -1);
			imgItem.exercise.section_id = exerciseJS.optInt("section_id", -1);

			// The exercise's mediaCount is then assigned from the outer object's "mediaCount"
			// (default 0), after the constructor received the exercise's own media_count.
			imgItem.exercise.mediaCount = fileObjJson.optInt("mediaCount", 0);

		}

		JSONArray sectionJSAR = fileObjJson.optJSONArray("sections");
		if (sectionJSAR != null) {
			imgItem.sections = new ArrayList<Section>();
			for (int i = 0; i < sectionJSAR.length(); i++) {
				JSONObject sectionJS = sectionJSAR.optJSONObject(i);
				imgItem.sections.add(new Section(sectionJS.optInt("id", -1), sectionJS.optString("title", ""), sectionJS.optInt("media_count", -1)));

			}
		}

		return imgItem;

	}

	/**
	 * парсим относительно понедельника текущей недели
	 * 
	 * @param app
	 * @param dataJSON
	 * @param startDate
	 *            начало недели
	 * @return
	 */
	public static ArrayList<DairiesItem> parseDairiesItems(ClassmateApplication app, JSONObject dataJSON, Date startDate) {

		// Builds one week of diary rows starting at startDate. When parity is enabled the list
		// opens with a header row, followed by one DairiesItem per entry of "lessons". Each day
		// holds one DairyItem per lesson slot, with subjects resolved by id, tasks attached and a
		// timetable time assigned. Subjects and the sorted timetable are also saved into app when
		// app is non-null.
		ArrayList<DairiesItem> list = new ArrayList<>();

		// parityEnabled is used both as a flag (==1) and as a number: it becomes the offset
		// between list index and day index when dates are assigned.
		int parityEnabled = dataJSON.optInt("parityEnabled", 0);
		String parity = dataJSON.optString("parity", "odd");
		Subject subject;

		try {
			JSONArray subjectsArr = dataJSON.optJSONArray("subjects");
			// The "subjects" array must be present, since its length is read directly. relSubjects
			// maps subject id to Subject so lesson slots can look subjects up by the id strings
			// they carry.
			SparseArray<Subject> relSubjects = new SparseArray<>(subjectsArr.length());
			ArrayList<Subject> subjectsList = new ArrayList<>();
			for (int i = 0; i < subjectsArr.length(); i++) {
				JSONObject elem = subjectsArr.optJSONObject(i);
				int subId = Integer.parseInt(elem.optString("id", "0"));
				subject = new Subject(subId, elem.optString("title", ""), elem.optString("teacher", ""), elem.optString("room", ""));

				subjectsList.add(subject);
				relSubjects.put(subId, subject);
			}
			if (app != null)
				app.saveSubjects(subjectsList);

			DairiesItem d;
			if (parityEnabled == 1) {
				d = new DairiesItem();
				d.isTableHeader = true;
				list.add(d);
			}

			// "lessons" and "tasks" are read as text and parsed again. optString on a JSON array
			// returns its JSON text, so the server may send either a real array or a string
			// holding one. An empty or missing value skips all day rows.
			String lessonsStr = dataJSON.optString("lessons", null);
			if (lessonsStr != null && lessonsStr.length() > 0) {
				JSONArray lessonsJSON = new JSONArray(lessonsStr);
				String tasksStr = dataJSON.optString("tasks", "");

				JSONArray tasksJSON = null;
				boolean existsTasks = (tasksStr != null && !tasksStr.isEmpty());
				if (existsTasks) {
					tasksJSON = new JSONArray(tasksStr);
				}
				JSONArray diariesTaskJson;
				JSONObject task1JSON;
				JSONObject task2JSON;
				String subjs;
				JSONObject diariesSubJson;
				int subId1, subId2;
				for (int i = 0; i < lessonsJSON.length(); i++) {
					diariesSubJson = lessonsJSON.optJSONObject(i);
					diariesTaskJson = null;
					// tasks runs parallel to lessons: tasks[i] is an array whose j-th object holds
					// task1 and task2 for lesson slot j of day i.
					if (existsTasks) {
						diariesTaskJson = tasksJSON.optJSONArray(i);
					}

					d = new DairiesItem();
					d.setItems(new ArrayList<DairyItem>());
					d.parity = parity;
					d.parityEnabled = parityEnabled;
					d.zeroLesson = diariesSubJson.optInt("zeroLesson", 0);
					d.showIfEmpty = diariesSubJson.optInt("showIfEmpty", 0);

					JSONArray subjectsJSArr = diariesSubJson.optJSONArray("subjects");

					if (subjectsJSArr != null && subjectsJSArr.length() > 0) {
						DairyItem dItem;
						for (int j = 0; j < subjectsJSArr.length(); j++) {
							dItem = new DairyItem();
							dItem.noLearningDay = (d.showIfEmpty == 1);

							HLog.i("PARSING --->", "DIARIES NUM : " + i + " SUBJECTS NUM : " + j);

							JSONObject subjectJS = subjectsJSArr.optJSONObject(j);
							// With no task entry for this slot, empty objects are used, so the
							// task text becomes "" and the image lists become empty. With an entry
							// that lacks task1 or task2, optJSONObject gives null and that task is
							// skipped entirely.
							if (existsTasks && diariesTaskJson != null && diariesTaskJson.optJSONObject(j) != null) {
								task1JSON = diariesTaskJson.optJSONObject(j).optJSONObject("task1");
								task2JSON = diariesTaskJson.optJSONObject(j).optJSONObject("task2");
							} else {
								task1JSON = new JSONObject();
								task2JSON = new JSONObject();
							}

							subId1 = 0;
							subId2 = 0;
							try {

								try {
									subjs = subjectJS.optString("subject1");
									// The slot value is a subject id as text. An empty string and
									// the text "{}" (an empty JSON object) both leave the id at 0.
									// Non-numeric text is logged and also leaves 0.
									if (subjs != null && !subjs.equals("{}") && !subjs.isEmpty()) {
										subId1 = Integer.parseInt(subjs);
									}
								} catch (Exception e) {

									e.printStackTrace();
								}

								try {
									subjs = subjectJS.optString("subject2");
									if (subjs != null && !subjs.equals("{}") && !subjs.isEmpty()) {
										subId2 = Integer.parseInt(subjs);
									}
								} catch (Exception e) {

									e.printStackTrace();
								}

								// Three cases: a positive id looks the subject up (null if the id
								// is not in "subjects"); an explicitly empty value gets a blank
								// placeholder Subject; a missing key leaves subject1 unset.
								// Example: {"subject1":"12","subject2":""} gives subject 12, a
								// blank second subject, and multiple set to true.
								if (subId1 > 0) {
									dItem.setSubject1(relSubjects.get(subId1));
								} else if (subjectJS.has("subject1") && subjectJS.optString("subject1").isEmpty()) {

									dItem.setSubject1(new Subject());
								}

								// A second subject, real or blank, marks the slot as multiple.
								// Otherwise subject2 is explicitly null, which also covers "{}"
								// and a missing key.
								if (subId2 > 0) {
									dItem.setSubject2(relSubjects.get(subId2));
									dItem.setMultiple(true);
								} else if (subjectJS.has("subject2") && subjectJS.optString("subject2").isEmpty()) {
									dItem.setSubject2(new Subject());
									dItem.setMultiple(true);
								} else {
									dItem.setSubject2(null);

								}
								// task1
								JSONArray tImgsArr;
								JSONArray tSolsArr;
								JSONArray tGdzLinksArr;
								if (task1JSON != null) {

									dItem.setTask1(task1JSON.optString("text", ""));

									tImgsArr = task1JSON.optJSONArray("images");
									// Images and solutions become ImageItems holding only their
									// id. gdzLinks pass true, so each becomes an ImageItem whose
									// exercise Section holds the id.
									dItem.task1Images = JsonUtils.parseFilesIds(tImgsArr, false);

									tSolsArr = task1JSON.optJSONArray("solutions");
									dItem.task1Sols = JsonUtils.parseFilesIds(tSolsArr, false);

									tGdzLinksArr = task1JSON.optJSONArray("gdzLinks");
									dItem.task1GdzLinks = JsonUtils.parseFilesIds(tGdzLinksArr, true);

									// updated_at defaults to -1 and updated_by to null when the
									// task was never edited.
									dItem.task1_updated_at = task1JSON.optLong("updated_at", -1);
									dItem.task1_updated_by = task1JSON.optString("updated_by", null);
								}

								// task2
								if (task2JSON != null) {

									dItem.setTask2(task2JSON.optString("text", ""));

									JSONArray t2ImgsArr;
									JSONArray t2SolsArr;
									JSONArray t2GdzLinksArr;

									t2ImgsArr = task2JSON.optJSONArray("images");
									dItem.task2Images = JsonUtils.parseFilesIds(t2ImgsArr, false);

									t2SolsArr = task2JSON.optJSONArray("solutions");
									dItem.task2Sols = JsonUtils.parseFilesIds(t2SolsArr, false);

									t2GdzLinksArr = task2JSON.optJSONArray("gdzLinks");
									dItem.task2GdzLinks = JsonUtils.parseFilesIds(t2GdzLinksArr, true);

									dItem.task2_updated_at = task2JSON.optLong("updated_at", -1);
									dItem.task2_updated_by = task2JSON.optString("updated_by", null);

								}

								// Runs after both tasks are filled. If any step for this slot
								// throws, the slot is logged and dropped, and the other slots of
								// the day are still parsed.
								dItem.setDZGDZDefaults();
								d.getItems().add(dItem);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} else {
						// A day with no slots gets a single noLearningDay row only when
						// showIfEmpty is 1. Otherwise the day stays empty and later gets no times.
						if (d.showIfEmpty == 1) {
							DairyItem dItem = new DairyItem();
							dItem.noLearningDay = true;
							d.getItems().add(dItem);
						}

					}
					list.add(d);
				}
			}
		} catch (JSONException e) {
			// A JSONException here stops day parsing but keeps the rows built so far, and the
			// timetable is still processed below.
			e.printStackTrace();
		}

		/*********************** PARSE TIMETABLES *************************************************************************************************/
		final ArrayList<TimeTable> timestbs = parseTimeTables(dataJSON.optJSONArray("timetable"));
		// Sorts by dayNumber and then lessonNumber, so each day's group below is in lesson order.
		// Example: entries (day 1, lesson 2) and (day 1, lesson 0) end up as lesson 0 then lesson
		// 2.
		Collections.sort(timestbs, new Comparator<TimeTable>() {

			@Override
			public int compare(TimeTable lhs, TimeTable rhs) {

				return lhs.dayNumber < rhs.dayNumber ? -1 : (lhs.dayNumber > rhs.dayNumber ? 1 : (lhs.getLessonNumber() < rhs.getLessonNumber() ? -1 : (lhs.getLessonNumber() > rhs.getLessonNumber() ? 1 : 0)));
			}
		});

		if (app != null)
			app.saveTimetables(timestbs);

		// Groups the sorted entries by dayNumber. Each day's list keeps the sorted order and is
		// indexed by position, not by lesson number.
		SparseArrayCompat<ArrayList<TimeTable>> timesDays = new SparseArrayCompat<ArrayList<TimeTable>>();
		int timesSize = timestbs.size();
		for (int i = 0; i < timesSize; i++) {
			if (timesDays.get(timestbs.get(i).dayNumber) == null) {
				timesDays.put(timestbs.get(i).dayNumber, new ArrayList<TimeTable>());
			}
			timesDays.get(timestbs.get(i).dayNumber).add(timestbs.get(i));
		}
		timestbs.clear();

		int currListSize = list.size();

		/*********************** SETTING DAYS *************************************************************************************************/
		if (currListSize > 0) {

			// Dates for seven consecutive days from startDate. Together with the header offset,
			// this means at most seven day entries can receive a date.
			Date[] currWeekDates = new Date[8];
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);
			for (int i = 0; i < 7; i++) {
				currWeekDates[i] = c.getTime();
				c.add(Calendar.DAY_OF_WEEK, 1);
			}

			int dayNum;
			// при включённой чётности первый элемент списка - заголовок таблицы
			int startInd = parityEnabled * -1;
			for (int i = Math.abs(startInd); i < currListSize; i++) {
				HLog.i("JSON_UTIL", "setDairyDate : " + currWeekDates[i + startInd]);
				list.get(i).setDairyDate(currWeekDates[i + startInd]);

				if (list.get(i).getItems() != null && list.get(i).getItems().size() > 0) {
					c.setTime(currWeekDates[i + startInd]);
					// понедельник = 0, ..., воскресенье = 6
					dayNum = c.get(Calendar.DAY_OF_WEEK) - 2;
					if (dayNum < 0)
						dayNum = 6;

					ArrayList<DairyItem> items = list.get(i).getItems();
					int itemsSize = items.size();
					int lessonOrder;
					for (int j = 0; j < itemsSize; j++) {
						// lessonOrder is a position in the day's sorted timetable list. With
						// zeroLesson set, slot j takes entry j; otherwise it takes entry j+1.
						// Example: without zeroLesson, the first slot takes the second timetable
						// entry of that day.
						lessonOrder = j + (list.get(i).zeroLesson == 1 ? 0 : 1);

						// The size check keeps lessonOrder within the day's list. Slots beyond it,
						// and days with no timetable at all, get a placeholder time with lesson
						// number -1 and day -1.
						if (timesDays.get(dayNum) != null && timesDays.get(dayNum).size() >= (lessonOrder + 1)) {
							items.get(j).setTime(timesDays.get(dayNum).get(lessonOrder));
						} else {
							items.get(j).setTime(new TimeTable(-1, 0, 0, 0, 0, -1));
						}
					}
				}
			}
		}

		return list;

	}

	/**
	 * парсим медиа-элементы относительно idшников
	 * 
	 * @param filesJSA
	 * @param isExercise
	 * @return
	 */
	public static ArrayList<ImageItem> parseFilesIds(JSONArray filesJSA, boolean isExercise) {
		// Turns an array of ids into ImageItems that carry only an id. Each element is read as an
		// int, so numeric strings work and anything else becomes -1. Example: [5,"7","x"] gives
		// ids "5", "7" and "-1". A null array gives an empty list.
		ArrayList<ImageItem> items = new ArrayList<>();
		if (filesJSA != null) {
			int size = filesJSA.length();
			ImageItem imgItem;
			for (int i = 0; i < size; i++) {
				if (isExercise) {
					imgItem = new ImageItem();
					imgItem.exercise = new Section(filesJSA.optInt(i, -1), "");
				} else {
					imgItem = new ImageItem(Integer.toString(filesJSA.optInt(i, -1)), "");
				}

				items.add(imgItem);
			}
		}

		return items;
	}

	/**
	 * конвертируем лист расписаний в массив JSON-объектов
	 * 
	 * @param timesArr
	 * @return
	 */
	public static JSONArray convertTimeTablesToJSONArr(ArrayList<TimeTable> timesArr) {
		// Output order matches list order. Each element is whatever TimeTable.toJSON produces.
		JSONArray times = new JSONArray();
		for (int i = 0; i < timesArr.size(); i++) {
			times.put(timesArr.get(i).toJSON());
		}

		return times;
	}

	/**
	 * конвертируем масив JSONOBject -> ArrayList TimeTable объектов
	 * 
	 * @param timesArr
	 * @return
	 */
	public static ArrayList<TimeTable> parseTimeTables(JSONArray timesArr) {
		// Passes each element's array index as the default lesson number, so an entry without
		// "lessonNumber" at position 3 gets lesson 3.
		ArrayList<TimeTable> times = new ArrayList<>();
		for (int i = 0; i < timesArr.length(); i++) {
			times.add(parseTimeTable(timesArr.optJSONObject(i), i));
		}
		return times;
	}

	/**
	 * парсим JSONObject расписания
	 * 
	 * @param timeObj
	 * @param defLessNum
	 * @return
	 */
	public static TimeTable parseTimeTable(JSONObject timeObj, int defLessNum) {
		// Each time field is parsed from text, so numbers and numeric strings both work; missing
		// ones become 0 and dayNumber becomes -1. Example: {"startH":"8","startM":"30"} at index 0
		// gives lesson 0, 8:30 to 0:00, day -1.
		return new TimeTable(Integer.parseInt(timeObj.optString("lessonNumber", Integer.toString(defLessNum))), Integer.parseInt(timeObj.optString("startH", "0")),
				Integer.parseInt(timeObj.optString("startM", "0")), Integer.parseInt(timeObj.optString("endH", "0")), Integer.parseInt(timeObj.optString("endM", "0")),
				timeObj.optInt("dayNumber", -1));

	}

	/**
	 * парсим массив в entities.Subject
	 * 
	 * @param subjArr
	 */
	public static ArrayList<Subject> parseSubjects(JSONArray subjArr) {
		// The array must be non-null; each element goes through parseSubject in order.
		ArrayList<Subject> subjects = new ArrayList<Subject>();
		for (int i = 0; i < subjArr.length(); i++) {
			subjects.add(parseSubject(subjArr.optJSONObject(i)));
		}

		return subjects;
	}

	/**
	 * парсим JSONObject в entities.Subject
	 * 
	 * @param subjObj
	 */
	public static Subject parseSubject(JSONObject subjObj) {
		// The id is read as text and parsed, defaulting to 0, the same way diary parsing reads
		// subject ids.
		return new Subject(Integer.parseInt(subjObj.optString("id", "0")), subjObj.optString("title", ""), subjObj.optString("teacher", ""), subjObj.optString("room", ""));

	}

	/**
	 * парсим сообщение (одно) в entities.MessageEvent
	 * 
	 * @param msgJson
	 * @return
	 */
	public static MessageEvent parseMessageJson(JSONObject msgJson, long userId) {
		// Fills a MessageEvent from a chat message object and classifies it. The direction is
		// OUTGOING when the sender is userId. The see status uses "viewed" as an index into
		// MessageSeeStatus. The content type is worked out from the body's prefix.
		MessageEvent msg = new MessageEvent();
		msg.msgId = msgJson.optLong("id");
		msg.chatId = msgJson.optString("chat_id");
		msg.customId = msgJson.optString("customData");
		msg.body = msgJson.optString("message");
		msg.userId = userId;
		msg.senderId = msgJson.optLong("sender_id");
		msg.senderImage = msgJson.optString("sender_image");
		msg.senderDispName = msgJson.optString("sender_title");
		// следим за порядком
		msg.seeStatus = MessageSeeStatus.values()[msgJson.optInt("viewed", 0)];
		msg.directionType = msg.senderId == userId ? MessageType.OUTGOING : MessageType.INCOMING;
		msg.delStatus = MessageStatus.SENT;
		msg.group_title = msgJson.optString("group_title", "");
		// When the server gives no timestamp, the current time in seconds is used, so the message
		// sorts as new.
		msg.created_at_ts = msgJson.optLong("created_at_timestamp", (System.currentTimeMillis() / 1000));
		msg.determineChatType();
		// A body starting with "<:{\"" carries a JSON payload: "url" means a photo, type "sticker"
		// a sticker, type "game" a game invite, and any other type plain text. A payload with
		// neither key, or one that fails to parse, leaves conType at the object's default.
		// Example: <:{"type":"sticker"} gives STICKER.
		if (msg.body.startsWith("<:{\"")) {
			try {
				JSONObject contentJS = new JSONObject(msg.body.replace("<:", ""));
				if (contentJS.has("url")) {
					msg.conType = MsgContentType.PHOTO;
				} else if (contentJS.has("type")) {
					String type = contentJS.optString("type", "");

					if (type.equals("sticker")) {
						msg.conType = MsgContentType.STICKER;
					} else if (type.equals("game")) {
						msg.conType = MsgContentType.GAME;
						// Game status and reason are read from "game_data" when present, otherwise
						// from the payload's top level. getDirection also receives whether the
						// current user sent the message.
						JSONObject gameDataJS = contentJS.optJSONObject("game_data");
						if (gameDataJS != null) {
							msg.gameDirection = GameMessagesService.getDirection(gameDataJS.optInt("status"), msg.senderId == userId ? true : false, gameDataJS.optInt("reason"));

						} else {
							msg.gameDirection = GameMessagesService.getDirection(contentJS.optInt("status"), msg.senderId == userId ? true : false, contentJS.optInt("reason"));
						}
					} else {
						msg.conType = MsgContentType.TEXT;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			msg.conType = MsgContentType.TEXT;
		}
		return msg;
	}

	/**
	 * парсим массив json-объектов в перечень сообщений
	 * 
	 * @param arr
	 * @param currUserId
	 * @param beforeDate
	 *            удаляем ли нулевой элемент?
	 * @return
	 */
	public static ArrayList<MessageEvent> parseHistoryJson(JSONArray arr, long currUserId, boolean beforeDate) {
		// Walks the array from last to first, so the result is in reverse input order. With
		// beforeDate set, element 0 is left out. Example: 4 elements with beforeDate give input
		// indices 3, 2, 1. An empty array gives an empty list.
		ArrayList<MessageEvent> list = new ArrayList<>();

		int size = arr.length() - 1;
		int endIndex = beforeDate ? 1 : 0;
		for (int i = size; i >= endIndex; i--) {
			list.add(JsonUtils.parseMessageJson(arr.optJSONObject(i), currUserId));
		}

		return list;
	}

	/**
	 * конвертируем время в универсальной таймзоне между двумя таймзонами
	 * 
	 * @param dateInUniversalTimeZone
	 * @return
	 */
	public static Date convertTimeZone(Date dateInUniversalTimeZone) {

		// Shifts the instant by the offset of the device's default time zone. The UTC steps
		// subtract 0, since UTC has no raw offset or daylight time, and then the local raw offset,
		// plus DST savings when the shifted instant falls in daylight time, is added. Example: in
		// a zone at UTC+3 without DST, the result is three hours later than the input.
		Calendar c = Calendar.getInstance();
		TimeZone toTZ = c.getTimeZone();

		c.setTime(dateInUniversalTimeZone);
		TimeZone fromTZ = TimeZone.getTimeZone("UTC");

		c.setTimeZone(fromTZ);
		c.add(Calendar.MILLISECOND, (fromTZ.getRawOffset() * (-1)));
		if (fromTZ.inDaylightTime(c.getTime())) {
			c.add(Calendar.MILLISECOND, (c.getTimeZone().getDSTSavings() * (-1)));
		}

		c.add(Calendar.MILLISECOND, (toTZ.getRawOffset()));
		if (toTZ.inDaylightTime(c.getTime())) {
			c.add(Calendar.MILLISECOND, (toTZ.getDSTSavings()));
		}

		return c.getTime();
	}

	/**
	 * Парсинг JSON в категории
	 * 
	 * @param dataObj
	 * @return
	 */
	public static ArrayList<Category> parseCategoriesJSON(JSONObject dataObj) {
		// Keys are numeric category ids and values are titles. A non-numeric key throws
		// NumberFormatException. The list follows the order returned by keys().
		ArrayList<Category> categories = new ArrayList<Category>();
		Iterator<String> keysIt = dataObj.keys();
		String key;
		while (keysIt.hasNext()) {
			key = keysIt.next();
			categories.add(new Category(Integer.parseInt(key), dataObj.optString(key)));
		}
		return categories;

	}

	/**
	 * JSON для отправки приглашений на игру
	 * 
	 * @param withId
	 * @param playersCount
	 * @param difficulty
	 * @param category_id
	 * @return
	 */
	public static JSONObject generateGameInviteJSON(String withId, int playersCount, int difficulty, int category_id) {
		// withId is sent as a JSON number. A non-numeric id throws NumberFormatException, which
		// the JSONException handler does not catch.
		JSONObject obj = new JSONObject();
		try {
			obj.put("with", Long.parseLong(withId));
			obj.put("playersCount", playersCount);
			obj.put("difficulty", difficulty);
			obj.put("category_id", category_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Unlike the hangman invite, the opponent id is sent as a string under "opponentId".
	 */
	public static JSONObject generateTTTGameInviteJSON(int playersCount, String opponentId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("playersCount", playersCount);
			obj.put("opponentId", opponentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * JSON для быстрого поиска игры
	 * 
	 * @param playersCount
	 * @param difficulty
	 * @param category_id
	 * @return
	 */
	public static JSONObject generateFindGameJSON(int playersCount, int difficulty, int category_id) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("playersCount", playersCount);
			obj.put("difficulty", difficulty);
			obj.put("category_id", category_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;

	}

	/**
	 * генерируем игровой json в случае принятия/отклонения приглашения. При
	 * gameId == -888 объект остаётся пустым
	 * 
	 * @param gameId
	 * @return
	 */
	public static JSONObject generateGameAcceptDecInviteJSON(long gameId) {
		// Any gameId other than -888, including other negative values, is put as a number.
		JSONObject obj = new JSONObject();
		if (gameId != -888) {
			try {
				obj.put("gameId", gameId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return obj;
	}

	/**
	 * генерируем игровой json в случае принятия/отклонения приглашения в
	 * Крестики-Нолики
	 * 
	 * @param gameId
	 * @return
	 */
	public static JSONObject generateAcceptDecTTTGameInviteJSON(long gameId) {
		// Unlike the hangman variant, there is no sentinel: gameId is always put.
		JSONObject obj = new JSONObject();
		try {
			obj.put("gameId", gameId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * парсим сообщение с приглашением
	 * 
	 * @param msgString
	 * @return
	 */
	public static Hangman parseHangmanJS(String msgString) {
		// Reads an invite or status payload in one of two shapes. Game fields come from
		// "game_data", or from "game" when "game_data" is missing. Without either, only game_id,
		// status and reason are read from the top level. Parse failures are logged and the
		// partially filled object is returned.
		Hangman hangmanInvite = new Hangman();
		try {
			JSONObject gameJS = new JSONObject(msgString);
			hangmanInvite.message = gameJS.optString("message");
			JSONObject gameDataJS = gameJS.optJSONObject("game_data");

			if (gameDataJS == null && gameJS.has("game"))
				gameDataJS = gameJS.optJSONObject("game");

			if (gameDataJS != null) {
				hangmanInvite.gameId = (gameDataJS.optLong("id"));
				hangmanInvite.userId = (gameDataJS.optLong("userId", -1));
				hangmanInvite.opponentId = (gameDataJS.optLong("with", -1));
				hangmanInvite.difficultyId = (gameDataJS.optInt("difficulty"));
				hangmanInvite.gameCategoryId = (gameDataJS.optInt("category_id"));
				hangmanInvite.categoryName = (gameDataJS.optString("category_name"));
				// status and reason are ordinals that index the enums directly, so the server's
				// numbering must follow the declaration order of GameStatus and GameReason.
				hangmanInvite.status = (GameStatus.values()[(gameDataJS.optInt("status", 0))]);
				hangmanInvite.reason = (GameReason.values()[(gameDataJS.optInt("reason", 0))]);

			} else {
				hangmanInvite.gameId = (gameJS.optLong("game_id"));
				hangmanInvite.status = (GameStatus.values()[(gameJS.optInt("status", 0))]);
				hangmanInvite.reason = (GameReason.values()[(gameJS.optInt("reason", 0))]);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}

		return hangmanInvite;
	}

	/**
	 * парсим загаданное слово при старте игры
	 * 
	 * @param msgString
	 * @return
	 */
	public static String parseStartHangmanJSON(String msgString) {
		// Returns "" when the text is not JSON, has no "game" object or no "word" string; each of
		// these cases throws inside the try and is logged.
		String sentence = "";

		try {
			JSONObject json = new JSONObject(msgString).optJSONObject("game");
			sentence = json.getString("word");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sentence;
	}

	/**
	 * парсим старт анонимной игры и данные соперника
	 * 
	 * @param msgString
	 * @return
	 */
	public static HangmanAnonym parseStartAnonymHangmanJSON(String msgString, int currUserId) {
		// Reads game settings from "game" and the opponent from "players". The opponent is the
		// first player whose id differs from currUserId. If every player is the current user, pair
		// stays null.
		HangmanAnonym hangmanAnonym = new HangmanAnonym();
		try {
			JSONObject startJS = new JSONObject(msgString);
			JSONObject json = startJS.optJSONObject("game");
			hangmanAnonym.playersCount = json.optInt("playersCount", 2);
			hangmanAnonym.difficulty = json.optInt("difficulty", 0);
			hangmanAnonym.word = json.optString("word", "");
			hangmanAnonym.gameId = json.optInt("id", -1);
			hangmanAnonym.gameCategoryId = json.optInt("category_id", -1);
			hangmanAnonym.gameCategoryName = json.optString("category_name", "");

			JSONArray playersArr = startJS.optJSONArray("players");
			if (playersArr != null) {
				JSONObject iObj;
				for (int i = 0; i < playersArr.length(); i++) {
					iObj = playersArr.optJSONObject(i);
					// A player without an id reads as -777, which differs from currUserId, so it
					// is chosen as the opponent and its stored id becomes "-6666".
					if (iObj.optInt("id", -777) != currUserId) {
						hangmanAnonym.pair = new Master();
						hangmanAnonym.pair.setId(Integer.toString(iObj.optInt("id", -6666)));
						hangmanAnonym.pair.setClassId(iObj.optString("klass_id", "-6666"));
						hangmanAnonym.pair.name = iObj.optString("displayName", "");
						hangmanAnonym.pair.photo = iObj.optString("photo");
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return hangmanAnonym;
	}

	/**
	 * парсим JSON по итогам игры
	 * 
	 * @param msgString
	 * @return
	 */
	public static Hangman parseHangmanFinishJSON(String msgString) {
		// Reads the game result. winner_id and gameId default to -99 when missing. Both ratings
		// are filled only when "ratingData" exists; any exception is logged and the partly filled
		// result is returned.
		Hangman hangmanFinish = new Hangman();

		try {

			JSONObject json = new JSONObject(msgString);

			hangmanFinish.setWinnerId(json.optLong("winner_id", -99));
			hangmanFinish.setGameId(json.optLong("gameId", -99));
			// The reason is an ordinal into GameReason, the same indexing as in parseHangmanJS.
			GameReason reason = (GameReason.values()[(json.optInt("reason", 0))]);
			hangmanFinish.setReason(reason);

			JSONObject ratingData = json.optJSONObject("ratingData");
			if (ratingData != null) {
				hangmanFinish.winnerRating = (parseGameResReytingJson(ratingData.optJSONObject("winner")));
				hangmanFinish.looserRating = (parseGameResReytingJson(ratingData.optJSONObject("looser")));
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return hangmanFinish;
	}

	/**
	 * парсим изменение рейтинга по итогам игры
	 * 
	 * @param iObj
	 * @return
	 */
	public static GameResultReyting parseGameResReytingJson(JSONObject iObj) {
		// Accepts two shapes. With "newPosition", the constructor receives old and new position
		// and rating. Without it, the same slots receive userPosition, classPosition, userRating
		// and classRating. Example: {"newPosition":5,"oldPosition":7} takes the first shape.
		GameResultReyting gr;
		if (iObj.optInt("newPosition", -999) != -999) {
			gr = new GameResultReyting(iObj.optInt("id", 0), iObj.optInt("oldPosition", 0), iObj.optInt("newPosition", 0), iObj.optInt("oldRating", 0), iObj.optInt("newRating", 0),
					iObj.optString("klassName", ""), iObj.optInt("growth", 0));
		} else {
			gr = new GameResultReyting(iObj.optInt("id", 0), iObj.optInt("userPosition", 0), iObj.optInt("classPosition", 0), iObj.optInt("userRating", 0), iObj.optInt("classRating", 0),
					iObj.optString("klassName", ""), iObj.optInt("growth", 0));
		}
		// If userId ends up 0 after construction, it is filled from "klass_id" read as an int.
		// klassId always holds klass_id as text, "0" when absent.
		if (gr.userId == 0)
			gr.userId = iObj.optInt("klass_id", 0);

		gr.klassId = iObj.optString("klass_id", "0");

		return gr;
	}

	/**
	 * парсим игровой рейтинг в список Master-ов
	 * 
	 * @param arr
	 * @return
	 */
	public static ArrayList<Master> parseGameReytingJson(JSONArray arr) {
		// Converts a game leaderboard into Masters with games, wins and percentage. Any exception
		// is logged and the entries parsed so far are still sorted and returned.
		ArrayList<Master> list = new ArrayList<>();

		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject gamerJson = arr.optJSONObject(i);
				String userId = gamerJson.optString("user_id", "");
				String displayName = gamerJson.optString("displayName", "");
				String photo = gamerJson.optString("photo", "");
				int totalGames = gamerJson.optInt("totalGames", 0);
				int totalWins = gamerJson.optInt("totalWins", 0);
				int percentage = gamerJson.optInt("percentage", 0);
				Master m = new Master(userId, null, displayName, photo, 0);
				m.setTotalGames(totalGames);
				m.setTotalWins(totalWins);
				m.setPercentage(percentage);
				list.add(m);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sorts by percentage descending, then total games descending, then name ascending.
		// Example: two players at 60% with 10 and 12 games put the 12-game player first.
		Collections.sort(list, new Comparator<Master>() {

			@Override
			public int compare(Master e1, Master e2) {

				return e1.percentage > e2.percentage ? -1 : (e1.percentage < e2.percentage ? 1 : (e1.totalGames > e2.totalGames ? -1 : (e1.totalGames < e2.totalGames ? 1 : e1.name
						.compareTo(e2.name))));
			}

		});
		return list;
	}

	/**
	 * Парсим события школьной жизни
	 * 
	 * @param dataObj
	 * @return
	 */
	public static LifeServiceEntity parseLifeServiceJson(JSONObject dataObj) {

		// The event sits two levels deep: outer "data" holds sender and name, and its own "data"
		// holds the user id, receiver, access mask and chat id. Without the inner object those
		// stay null or 0. chat_id is null when absent rather than "".
		JSONObject lsObj = dataObj.optJSONObject("data");
		String sender = lsObj.optString("sender");
		String name = lsObj.optString("name");

		JSONObject data = lsObj.optJSONObject("data");
		String userId = null, receiver = null, chatId = null;
		int accessMask = 0;
		if (data != null) {
			userId = data.optString("userId");
			receiver = data.optString("receiver");
			accessMask = data.optInt("accessMask");
			chatId = data.optString("chat_id", null);
		}

		return new LifeServiceEntity(name, sender, userId, accessMask, receiver, chatId);
	}

	/**
	 * парсим предметы ГДЗ
	 * 
	 * @param subjectsJSon
	 * @return
	 */
	public static ArrayList<Subject> parseGDZSubjects(JSONArray subjectsJSon) {
		// Uses only id and title; teacher and room are not part of GDZ subjects.
		ArrayList<Subject> subjs = new ArrayList<>();
		JSONObject subject;
		for (int i = 0; i < subjectsJSon.length(); i++) {
			subject = subjectsJSon.optJSONObject(i);
			subjs.add(new Subject(subject.optInt("id", 0), subject.optString("title", "")));
		}
		return subjs;
	}

	/**
	 * парсим книги
	 * 
	 * @param booksJSon
	 * @return
	 */
	public static ArrayList<Book> parseBooks(JSONArray booksJSon) {
		ArrayList<Book> books = new ArrayList<>();
		JSONObject bookJS;
		Book b;
		for (int i = 0; i < booksJSon.length(); i++) {
			bookJS = booksJSon.optJSONObject(i);

			// "class" is read twice: as text for the class numbers and as an int for class_id.
			// Text such as "5-6" gives class_id -1.
			b = new Book(bookJS.optInt("id", 0), bookJS.optString("title", ""), bookJS.optInt("subject_id", 0));

			b.setClassNums(bookJS.optString("class", ""));
			b.class_id = bookJS.optInt("class", -1);
			b.author = bookJS.optString("author", "");
			b.publisher = bookJS.optString("publisher", "");

			// Media is parsed only when the key exists. An explicit JSON null gives null, because
			// parseFileJson returns null for null input.
			if (bookJS.has("media")) {
				b.media = parseFileJson(bookJS.optJSONObject("media"));
			}
			books.add(b);
		}
		return books;
	}

	/**
	 * парсим разделы или упражнения учебника
	 * 
	 * @param sectionsJSon
	 * @param isExercise
	 * @return
	 */
	public static ArrayList<Section> parseSectionsExercises(JSONArray sectionsJSon, boolean isExercise) {
		ArrayList<Section> sections = new ArrayList<>();
		Section sec;
		JSONObject secExer;
		for (int i = 0; i < sectionsJSon.length(); i++) {
			secExer = sectionsJSon.optJSONObject(i);
			sec = new Section(secExer.optInt("id", 0), secExer.optString("title", ""));
			// Exercises default media_count to 0 and sections to -1, the same split as in
			// parseFileJson.
			if (isExercise) {
				sec.setMediaCount(secExer.optInt("media_count", 0));
			} else {
				sec.setMediaCount(secExer.optInt("media_count", -1));
			}

			sections.add(sec);
		}
		return sections;
	}

	/**
	 * игровой JSONObject по статусу игры
	 * 
	 * @param gameId
	 * @return
	 */
	public static JSONObject generateGameStatusJSON(long gameId) {
		// The same body as generateGameAcceptDecInviteJSON for a real id, but without the -888
		// check.
		JSONObject argObj = new JSONObject();
		try {
			argObj.put("gameId", gameId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return argObj;
	}

	/**
	 * Builds the same {"gameId": id} body as generateGameStatusJSON, for tic-tac-toe games.
	 */
	public static JSONObject generateGameStatusTTTJSON(long gameId) {
		JSONObject argObj = new JSONObject();
		try {
			argObj.put("gameId", gameId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return argObj;
	}

	/**
	 * парсим новости и рекламу
	 * 
	 * @param dataObj
	 * @return
	 */
	public static ArrayList<NewsItem> parseNewsAds(JSONArray dataObj) {
		// The array must be non-null. Each element gives one NewsItem with counters defaulting to
		// 0.
		ArrayList<NewsItem> list = new ArrayList<>();
		int size = dataObj.length();
		JSONObject iObj;
		for (int i = 0; i < size; i++) {
			iObj = dataObj.optJSONObject(i);
			list.add(new NewsItem(iObj.optInt("id", 0), iObj.optString("title", ""), iObj.optString("description", ""), iObj.optString("closedDescription", ""), iObj.optInt(
					"numViews", 0), iObj.optInt("numViewsRequired", 0), iObj.optInt("closed", 0)));
		}

		return list;
	}

	/**
	 * парсинг магазина монет
	 * 
	 * @param dataArr
	 * @return
	 */
	public static ArrayList<MagazinItem> parseMagazinJSON(JSONArray dataArr) {
		// A null array gives an empty list. Each category carries its own coin items, parsed from
		// its "items" array by parseCoinsJSON.
		ArrayList<MagazinItem> list = new ArrayList<>();
		if (dataArr != null) {
			int size = dataArr.length();
			JSONObject iObj;
			for (int i = 0; i < size; i++) {
				iObj = dataArr.optJSONObject(i);
				list.add(new MagazinItem(iObj.optInt("id", -1), iObj.optString("title"), iObj.optInt("premium"), iObj.optInt("parent_category_id"), iObj.optString("image_url"), iObj
						.optInt("deliverable"), parseCoinsJSON(iObj.optJSONArray("items"))));
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * парсим товары магазина монет
	 * 
	 * @param dataArr
	 * @return
	 */
	public static ArrayList<MonetaItem> parseCoinsJSON(JSONArray dataArr) {
		// A null array gives an empty list. id, category_id, itemValue and purchased default to
		// -1; other numbers default to 0 and texts to "".
		ArrayList<MonetaItem> list = new ArrayList<>();
		if (dataArr != null) {
			int size = dataArr.length();
			JSONObject iObj;
			for (int i = 0; i < size; i++) {
				iObj = dataArr.optJSONObject(i);
				list.add(new MonetaItem(iObj.optInt("id", -1), iObj.optString("title"), iObj.optInt("price"), iObj.optString("displayPrice"), iObj.optString("product_id_android"), iObj
						.optString("image_url"), iObj.optString("preview_image_url"), iObj.optString("description"), iObj.optInt("category_id", -1), iObj.optString("itemKey"), iObj
						.optInt("itemValue", -1), iObj.optInt("purchased", -1)));
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * парсим инвентарь (сохраненные вещи)
	 * 
	 * @param dataArr
	 * @return
	 */
	public static HashMap<String, Integer> parseInventoryJSON(JSONArray dataArr) {
		// Maps itemKey to itemValue, with -1 when the value is missing. A repeated key keeps the
		// last value, and entries without a key share the "" key.
		HashMap<String, Integer> inventory = new HashMap<>();
		if (dataArr != null && dataArr.length() > 0) {
			JSONObject iObj;
			for (int i = 0; i < dataArr.length(); i++) {
				iObj = dataArr.optJSONObject(i);
				inventory.put(iObj.optString("itemKey"), iObj.optInt("itemValue", -1));
			}
		}
		return inventory;
	}

	/**
	 * парсим список бонусов
	 * 
	 * @param dataObj
	 * @return
	 */
	public static ArrayList<Bonus> parseBonusList(JSONObject dataObj) {
		// The "bonus" array must be present, since its length is read directly.
		JSONArray bonusJsonArr = dataObj.optJSONArray("bonus");
		ArrayList<Bonus> list = new ArrayList<>();
		for (int i = 0; i < bonusJsonArr.length(); i++) {
			JSONObject item = bonusJsonArr.optJSONObject(i);
			list.add(parseBonus(item));
		}

		return list;
	}

	/**
	 * парсим бонус за день
	 * 
	 * @param bonusObj
	 * @return
	 */
	public static Bonus parseBonus(JSONObject bonusObj) {
		// dayNumber defaults to -1; both coin counts default to 0.
		return new Bonus(bonusObj.optInt("dayNumber", -1), bonusObj.optInt("coins", 0), bonusObj.optInt("userCoins", 0));
	}

	/**
	 * парсим рейтинги классов
	 * 
	 * @param dataArr
	 * @return
	 */
	public static ArrayList<Reyting> parseReytingJSON(JSONArray dataArr) {
		// Each element is delegated to parseClassReytingJson, so a malformed entry becomes its
		// "unkown" placeholder instead of ending the loop.
		ArrayList<Reyting> list = new ArrayList<>();
		if (dataArr != null) {
			int size = dataArr.length();
			JSONObject iObj;
			for (int i = 0; i < size; i++) {
				iObj = dataArr.optJSONObject(i);
				list.add(JsonUtils.parseClassReytingJson(iObj));
			}
			return list;
		}
		return list;
	}

	/**
	 * парсим рейтинг игроков
	 * 
	 * @param dataArr
	 * @return
	 */
	public static ArrayList<Reyting> parseOneGamerReytingJson(JSONArray dataArr) {
		ArrayList<Reyting> list = new ArrayList<>();
		if (dataArr != null) {
			int size = dataArr.length();
			JSONObject iObj;
			Reyting r;
			for (int i = 0; i < size; i++) {
				iObj = dataArr.optJSONObject(i);
				// Reyting fields are reused here: reward holds totalGames, and rating holds
				// percentage.
				r = new Reyting();
				r.userId = iObj.optInt("user_id", -1);
				r.reward = iObj.optInt("totalGames", -1);
				r.displayName = iObj.optString("displayName", "");
				r.photo = iObj.optString("photo", "");
				r.rating = iObj.optInt("percentage", 0);
				r.position = iObj.optInt("position", 0);
				list.add(r);
			}
			return list;
		}
		return list;
	}

	/**
	 * парсим рейтинг игроков вместе с их классами
	 * 
	 * @param dataArr
	 * @return
	 */
	public static ArrayList<Reyting> parseTwoGamerReytingsJson(JSONArray dataArr) {
		ArrayList<Reyting> list = new ArrayList<>();
		if (dataArr != null) {
			int size = dataArr.length();
			JSONObject iObj;
			Reyting r;
			for (int i = 0; i < size; i++) {
				iObj = dataArr.optJSONObject(i);

				// position falls back to the array index when the server omits it, so an unranked
				// list still gets 0, 1, 2 and so on.
				r = new Reyting(iObj.optInt("user_id", -1), iObj.optInt("rating", 0), iObj.optInt("position", i), iObj.optString("displayName"), iObj.optString("photo", ""));
				r.klassId = iObj.optInt("klass_id", -1);
				r.klassName = iObj.optString("klassName", "");
				list.add(r);
			}
			return list;
		}
		return list;
	}

	/**
	 * парсим рейтинг одного игрока
	 * 
	 * @param iObj
	 * @return
	 */
	public static Reyting parseTwoGamerReytingJson(JSONObject iObj) {

		// Reads the user id from "userId" (camel case), not "user_id". When klass_id is missing,
		// klassId is filled from "user_id" instead.
		Reyting r = new Reyting(iObj.optInt("userId", -1), iObj.optInt("rating", 0), iObj.optInt("position", 0), iObj.optString("displayName"), iObj.optInt("totalGames"));
		r.klassId = iObj.optInt("klass_id", -1);
		r.klassName = iObj.optString("klassName", "");
		if (r.klassId == -1)
			r.klassId = iObj.optInt("user_id", -1);
		return r;
	}

	/**
	 * парсим рейтинг пользователя
	 * 
	 * @param uJs
	 * @return
	 */
	public static Reyting parseUserReytingJson(JSONObject uJs) {
		// Flat mapping of a user's rating together with class id, class name and reward.
		return new Reyting(uJs.optInt("user_id", -1), uJs.optInt("klass_id", -1), uJs.optInt("rating", 0), uJs.optInt("position", 0), uJs.optString("klassName"), uJs.optString(
				"displayName"), uJs.optString("photo", ""), uJs.optInt("reward", 0));
	}

	/**
	 * парсим рейтинг класса
	 * 
	 * @param iObj
	 * @return
	 */
	public static Reyting parseClassReytingJson(JSONObject iObj) {

		// With a top-level klass_id, the object itself is the rating. Otherwise the first element
		// of "ratings" is used, and iObj is reassigned to it, so "school" is then looked up on
		// that element. A missing or empty "ratings" array, or any exception, gives the
		// placeholder Reyting(-1, -1, -1, "unkown", -1).
		Reyting r;
		try {
			if (iObj.optInt("klass_id", -1) == -1) {
				JSONArray ratingsArr = iObj.optJSONArray("ratings");
				if (ratingsArr == null || ratingsArr.length() == 0) {
					r = new Reyting(-1, -1, -1, "unkown", -1);
				} else {

					iObj = iObj.optJSONArray("ratings").optJSONObject(0);
					r = new Reyting(iObj.optInt("klass_id", -1), iObj.optInt("rating", -1), iObj.optInt("position", -1), iObj.optString("klassName"), iObj.optInt("reward"));
				}

			} else {
				r = new Reyting(iObj.optInt("klass_id", -1), iObj.optInt("rating", -1), iObj.optInt("position", -1), iObj.optString("klassName"), iObj.optInt("reward"));

			}
			if (iObj.has("school")) {
				r.school = parseSchool(iObj.optJSONObject("school"));
			}
		} catch (NullPointerException e1) {
			e1.printStackTrace();
			r = new Reyting(-1, -1, -1, "unkown", -1);
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reyting(-1, -1, -1, "unkown", -1);
		}
		return r;
	}

	/**
	 * парсим игру Крестики-Нолики
	 * @param startJS
	 * @param currUserId
	 * @return
	 */
	public static TTTGameInfo parseTTTGameInfo(JSONObject startJS, long currUserId) {
		// Builds a tic-tac-toe state from a start, status or finish payload. Game fields come from
		// "game", or "game_data" when "game" is missing, and all default to -1. The opponent,
		// winning row and ratings are read from the payload's top level.
		TTTGameInfo gInfo = new TTTGameInfo();
		JSONObject gameJS = startJS.optJSONObject("game");
		if (gameJS == null)
			gameJS = startJS.optJSONObject("game_data");

		if (gameJS != null) {
			gInfo.id = gameJS.optLong("id", -1);
			gInfo.turn = gameJS.optInt("turn", -1);
			gInfo.type = gameJS.optInt("type", -1);
			gInfo.fieldSize = gameJS.optInt("fieldSize", -1);
			gInfo.matchInRow = gameJS.optInt("matchInRow", -1);
			gInfo.moveTime = gameJS.optInt("moveTime", -1);
			gInfo.startDelay = gameJS.optInt("startDelay", -1);
			gInfo.userId = gameJS.optLong("userId", -1);
			gInfo.opponentId = gameJS.optLong("opponentId", -1);
			gInfo.bet = gameJS.optInt("bet", -1);
			gInfo.winnerId = gameJS.optLong("winnerId", -1);
			gInfo.status = gameJS.optInt("status", -1);
			gInfo.reason = gameJS.optInt("reason", -1);
		}

		gInfo.senderId = startJS.optLong("sender_id", -1);

		JSONObject playersObj = startJS.optJSONObject("players");
		if (playersObj != null) {
			JSONObject pairJS;
			long pairPlayerId = 1;
			try {
				// Players are keyed "1" and "2". The opponent is "1" unless its id equals
				// currUserId; a missing id also reads as currUserId. In that case "2" is used, and
				// pairPlayerId records which slot the opponent holds. A missing key throws
				// JSONException, which is logged and leaves pair unset.
				pairJS = playersObj.getJSONObject("1");
				if (pairJS == null || pairJS.optLong("id", currUserId) == currUserId) {
					pairJS = playersObj.getJSONObject("2");
					pairPlayerId = 2;
				}
				gInfo.pair = new Master();
				gInfo.pair.setId(Long.toString(pairJS.optLong("id", -6666)));
				gInfo.pair.setClassId(pairJS.optString("klass_id", "-6666"));
				gInfo.pair.name = pairJS.optString("displayName", "");
				gInfo.pair.photo = pairJS.optString("photo");
				gInfo.pairPlayerId = pairPlayerId;

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		gInfo.winner = startJS.optInt("winner");
		JSONArray winnerRowJS = startJS.optJSONArray("winnerRow");
		if (winnerRowJS != null) {
		
			try{
				// Each element is an [x, y] pair turned into a Point. An element that fails to
				// parse stops the loop, and the remaining slots of the array stay null.
				gInfo.winnerRow = new Point[winnerRowJS.length()];
				JSONArray p;

				for(int i=0; i<winnerRowJS.length(); i++){
					p = winnerRowJS.getJSONArray(i);
					gInfo.winnerRow[i] = new Point(p.getInt(0),p.getInt(1));
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}

		JSONObject ratingData = startJS.optJSONObject("ratingData");
		if (ratingData != null) {
			gInfo.winnerRating = parseGameResReytingJson(ratingData.optJSONObject("winner"));
			gInfo.looserRating = parseGameResReytingJson(ratingData.optJSONObject("looser"));
		}

		return gInfo;
	}

	/**
	 * парсим Позицию клетки ходьбы в игре Крестики-нолики
	 * @param msgString
	 * @return
	 */
	public static TTTMove parseMovedTTTPos(String msgString) {
		// Numeric fields default to -1, and x and y to 0. Only the first entry of "error" is kept.
		// Unparsable text leaves the defaults.
		TTTMove move = new TTTMove();
		try {
			JSONObject dataJS = new JSONObject(msgString);

			move.x = dataJS.optInt("x", 0);
			move.y = dataJS.optInt("y", 0);
			move.playerId = dataJS.optInt("player", -1);
			move.senderId = dataJS.optInt("sender_id", -1);
			move.success = dataJS.optInt("success", -1);
			move.moveTime = dataJS.optInt("moveTime", -1);
			move.currentTurn = dataJS.optInt("currentTurn", -1);

			JSONArray errorArr = dataJS.optJSONArray("error");
			if (errorArr != null)
				move.error = errorArr.optString(0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return move;
	}

	/**
	 * Парсим данные по комментариям
	 * @param commentsJS
	 * @return
	 */
	public static ArrayList<Comment> parseComments(JSONArray commentsJS) {
		// Works in two passes. The first parses every comment and records id to number. The second
		// gives each comment whose parent is in the same batch that parent's number. Example: a
		// comment with id 10 and number 3, followed by a reply with parent_id 10, gives the reply
		// parentNumber 3. Null comments are left out of both the list and the map.
		ArrayList<Comment> list = new ArrayList<>();
		if (commentsJS != null) {
			int size = commentsJS.length();
			JSONObject comJS;
			SparseArrayCompat<Integer> parentIdsNums = new SparseArrayCompat<>();
			Comment comment;
			for (int i = 0; i < size; i++) {
				comJS = commentsJS.optJSONObject(i);
				comment = parseComment(comJS);

				if (comment != null) {
					parentIdsNums.put(comment.id, comment.number);
					list.add(comment);
				}
			}

			Comment com;
			size = list.size();
			for (int i = 0; i < size; i++) {
				com = list.get(i);
				// parent_id -1 means a top-level comment. A parent outside this batch keeps any
				// parentNumber already set from an embedded "parent" object.
				if (com.parent_id != -1 && parentIdsNums.get(com.parent_id, -1) != -1) {
					com.parentNumber = parentIdsNums.get(com.parent_id);
				}
			}

			return list;
		}

		return list;
	}

	/**
	 * Parses one comment. An embedded "parent" is parsed recursively, and its number is copied to
	 * parentNumber. An embedded "user" is parsed in full. A null input returns an empty Comment
	 * with the default field values.
	 */
	public static Comment parseComment(JSONObject comJS) {
		Comment comment = new Comment();
		if (comJS != null) {
			comment.id = (comJS.optInt("id", -1));
			comment.parent_id = (comJS.optInt("parent_id", -1));
			comment.object_id = (comJS.optInt("object_id", -1));
			comment.user_id = (comJS.optInt("user_id", -1));
			comment.comment = (comJS.optString("comment", ""));
			comment.number = (comJS.optInt("number", 0));
			// created_at is in seconds and falls back to the current time, as message timestamps
			// do.
			comment.created_at = (comJS.optLong("created_at", (System.currentTimeMillis() / 1000)));
			if (comJS != null) {
				if (!comJS.isNull("parent")) {
					JSONObject parentJS = comJS.optJSONObject("parent");
					if (parentJS != null) {
						comment.parent = parseComment(comJS.optJSONObject("parent"));
						comment.parentNumber = (comment.parent.number);
					}
				}
			}
			if (comJS != null) {
				if (!comJS.isNull("user")) {
					JSONObject userJS = comJS.optJSONObject("user");
					if (userJS != null) {
						comment.user = (parseMasterInfoJS(userJS));
						if(comment.user == null)
							comment = null;
					}
				}
			}

		}
		return comment;
	}

	/**
	 * парсим уведомления об ответах на комментарии и лайках
	 * @param answersJS
	 * @return
	 */
	public static ArrayList<AnswerCom> parseAnsToComments(JSONArray answersJS) {
		// Skips entries of type "news". Every other type must match a Notifications constant name
		// exactly, since valueOf is used. Comment notifications read their "comment" object; all
		// other types read "like". Media comes from inside that object.
		ArrayList<AnswerCom> list = new ArrayList<>();
		AnswerCom answerCom;
		if (answersJS != null) {
			int size = answersJS.length();
			JSONObject ansJS;
			for (int i = 0; i < size; i++) {
				ansJS = answersJS.optJSONObject(i);
				if(!ansJS.optString("type", "comment").equals("news")){
					answerCom = new AnswerCom();
					answerCom.id = ansJS.optInt("id", -1);
					answerCom.status = (ansJS.optString("status", ""));
					answerCom.created_at = (ansJS.optLong("created_at", (System.currentTimeMillis() / 1000)));
					answerCom.type = (Notifications.valueOf(ansJS.optString("type", "comment")));

					if (answerCom.type == Notifications.comment) {
						JSONObject comJS = ansJS.optJSONObject("comment");
						answerCom.comment = (parseComment(comJS));
						answerCom.media = (parseFileJson(comJS.optJSONObject("media")));
					} else {
						JSONObject likeJS = ansJS.optJSONObject("like");
						answerCom.comment = parseComment(likeJS);
						answerCom.media = (parseFileJson(likeJS.optJSONObject("media")));
					}

					list.add(answerCom);				
				}
			}
		}
		return list;
	}

	/**
	 * парсим новости
	 * @param dataJSArr
	 * @return
	 */
	public static ArrayList<LifeNews> parseLifeNewsJSArr(JSONArray dataJSArr) {
		// The array must be non-null. created_at defaults to -1 when missing.
		ArrayList<LifeNews> items = new ArrayList<LifeNews>();
		int size = dataJSArr.length();
		JSONObject lifeNewJS;
		LifeNews lifeNew;
		for (int i = 0; i < size; i++) {
			lifeNewJS = dataJSArr.optJSONObject(i);
			lifeNew = new LifeNews(lifeNewJS.optInt("id", -1), lifeNewJS.optString("title"), lifeNewJS.optString("content"), lifeNewJS.optLong("created_at", -1));
			items.add(lifeNew);
		}

		return items;
	}

	/**
	 * парсим беседки (групповые чаты)
	 * @param besedkaJS
	 * @return
	 */
	public static ArrayList<BesedkaItem> parseBesedkaItems(JSONArray besedkaJS) {
		// The chat type comes from the "type" text, but any id starting with "public:" is forced
		// to PREDEFINED regardless of that type. The last constructor argument is always 0.
		ArrayList<BesedkaItem> items = new ArrayList<>();
		int size = besedkaJS.length();
		JSONObject bJS;
		BesedkaItem b;
		for (int i = 0; i < size; i++) {
			bJS = besedkaJS.optJSONObject(i);
			b = new BesedkaItem(bJS.optString("id"), bJS.optString("title"), bJS.optString("photo"), ChatType.generate(bJS.optString("type")), bJS.optInt("numMembers"), 0);

			if (b.id.startsWith("public:"))
				b.type = ChatType.PREDEFINED;
			items.add(b);
		}

		return items;
	}

}
