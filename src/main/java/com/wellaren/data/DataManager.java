/*
 * An SQLiteOpenHelper for wellaren.db at version 1, which creates the Module, Feed and ForumTopic
 * tables on the first open. Module rows are read only through queryModules, and booleans are
 * stored as the integers 0 and 1. ForumTopic rows are keyed by module id and the server's topic
 * id, and they store the last page index that openTopic resumes from. currentModule is kept in
 * memory only and is never written to the database.
 */
package com.wellaren.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store of modules, feeds and forum topics.
 */
public final class DataManager extends SQLiteOpenHelper {
	/**
	 * The order of these columns fixes the cursor indexes 0 to 12 that queryModules reads;
	 * reordering them would shift every field.
	 */
	private static final String MODULE_COLUMNS = "ModuleId, Type, Name, GroupName, SortOrder, Guid, Icon, Address, "
			+ "IsCheckable, IsExplorable, IsAdded, IsCreatedByUser, IsIconFilter";

	/**
	 * Volatile so that a module set on one thread is seen on others; it is null until first set.
	 */
	private volatile Module currentModule;

	public DataManager(Context context) {
		super(context, "wellaren.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY AUTOINCREMENT, Type TEXT, Name TEXT, "
				+ "GroupName TEXT, SortOrder INTEGER, Guid TEXT, Icon TEXT, Address TEXT, IsCheckable INTEGER, "
				+ "IsExplorable INTEGER, IsAdded INTEGER, IsCreatedByUser INTEGER, IsIconFilter INTEGER)");
		db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, "
				+ "Link TEXT, Title TEXT, IsCreatedByUser INTEGER)");
		db.execSQL("CREATE TABLE ForumTopic (ForumTopicId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, "
				+ "ApiForumId TEXT, ApiTopicId TEXT, LastPageIndex INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The module on screen; MainActivity sets it. */
	public Module getCurrentModule() {
		return currentModule;
	}

	public void setCurrentModule(Module module) {
		currentModule = module;
	}

	public List<Module> getModules() {
		return queryModules(null, null);
	}

	public List<Module> getModulesByType(String type) {
		return queryModules("Type = ?", new String[] { type });
	}

	public List<Module> getModulesByGuid(String guid) {
		return queryModules("Guid = ?", new String[] { guid });
	}

	public Module getModule(long moduleId) {
		List<Module> modules = queryModules("ModuleId = ?", new String[] { String.valueOf(moduleId) });
		// Returns null when no row has this id.
		return modules.isEmpty() ? null : modules.get(0);
	}

	/**
	 * Changes only the IsAdded column. An id with no matching row updates nothing.
	 */
	public void setModuleAdded(Long moduleId, boolean added) {
		ContentValues values = new ContentValues();
		values.put("IsAdded", added ? 1 : 0);
		getWritableDatabase().update("Module", values, "ModuleId = ?", new String[] { String.valueOf(moduleId) });
	}

	public void insertModule(Module module) {
		ContentValues values = new ContentValues();
		values.put("Type", module.getType());
		values.put("Name", module.getName());
		values.put("GroupName", module.getGroupName());
		values.put("SortOrder", module.getSortOrder());
		values.put("Guid", module.getGuid());
		values.put("Icon", module.getIcon());
		values.put("Address", module.getAddress());
		values.put("IsCheckable", module.getIsCheckable() ? 1 : 0);
		values.put("IsExplorable", module.getIsExplorable() ? 1 : 0);
		values.put("IsAdded", module.getIsAdded() ? 1 : 0);
		values.put("IsCreatedByUser", module.getIsCreatedByUser() ? 1 : 0);
		values.put("IsIconFilter", module.getIsIconFilter() ? 1 : 0);
		// ModuleId is left out, so AUTOINCREMENT assigns it, and the new row id is written back
		// into the module. SQLiteDatabase.insert returns -1 on failure, and that value would be
		// stored.
		module.setModuleId(getWritableDatabase().insert("Module", null, values));
	}

	public void insertFeed(Feed feed) {
		ContentValues values = new ContentValues();
		values.put("ModuleId", feed.getModuleId());
		values.put("Guid", feed.getGuid());
		values.put("Link", feed.getLink());
		values.put("Title", feed.getTitle());
		values.put("IsCreatedByUser", feed.getIsCreatedByUser() ? 1 : 0);
		// As with modules, the generated row id is copied back into the feed.
		feed.setFeedId(getWritableDatabase().insert("Feed", null, values));
	}

	public ForumTopic getForumTopic(long moduleId, String topicId) {
		Cursor c = getReadableDatabase().rawQuery("SELECT ForumTopicId, ApiForumId, LastPageIndex FROM ForumTopic "
				+ "WHERE ModuleId = ? AND ApiTopicId = ?", new String[] { String.valueOf(moduleId), topicId });
		try {
			// An empty result returns null; the finally block still closes the cursor.
			if (!c.moveToFirst()) {
				return null;
			}
			// Only the first matching row is read if several share the module and topic id.
			ForumTopic topic = new ForumTopic();
			topic.setForumTopicId(c.getLong(0));
			topic.setModuleId(moduleId);
			topic.setApiForumId(c.getString(1));
			topic.setApiTopicId(topicId);
			topic.setLastPageIndex(c.getInt(2));
			return topic;
		} finally {
			c.close();
		}
	}

	/** Inserts the topic, or updates it when it has an id. */
	public void saveForumTopic(ForumTopic topic) {
		ContentValues values = new ContentValues();
		values.put("ModuleId", topic.getModuleId());
		values.put("ApiForumId", topic.getApiForumId());
		values.put("ApiTopicId", topic.getApiTopicId());
		values.put("LastPageIndex", topic.getLastPageIndex());
		// A topic with a null id is inserted and then receives its new id, so saving it again
		// updates that row. A topic loaded through getForumTopic already has an id and is updated
		// in place.
		if (topic.getForumTopicId() == null) {
			topic.setForumTopicId(getWritableDatabase().insert("ForumTopic", null, values));
		} else {
			getWritableDatabase().update("ForumTopic", values, "ForumTopicId = ?",
					new String[] { String.valueOf(topic.getForumTopicId()) });
		}
	}

	private List<Module> queryModules(String where, String[] args) {
		List<Module> modules = new ArrayList<Module>();
		// For example, "Type = ?" with ["Explore"] becomes "SELECT … FROM Module WHERE Type = ?
		// ORDER BY SortOrder, ModuleId". A null where returns every row. ModuleId breaks ties
		// between equal SortOrder values, which keeps the order stable.
		Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module"
				+ (where == null ? "" : " WHERE " + where) + " ORDER BY SortOrder, ModuleId", args);
		try {
			while (c.moveToNext()) {
				Module m = new Module();
				m.setModuleId(c.getLong(0));
				m.setType(c.getString(1));
				m.setName(c.getString(2));
				m.setGroupName(c.getString(3));
				m.setSortOrder(c.getInt(4));
				m.setGuid(c.getString(5));
				m.setIcon(c.getString(6));
				m.setAddress(c.getString(7));
				// Only a stored value of exactly 1 reads as true.
				m.setIsCheckable(c.getInt(8) == 1);
				m.setIsExplorable(c.getInt(9) == 1);
				m.setIsAdded(c.getInt(10) == 1);
				m.setIsCreatedByUser(c.getInt(11) == 1);
				m.setIsIconFilter(c.getInt(12) == 1);
				modules.add(m);
			}
		} finally {
			c.close();
		}
		return modules;
	}
}
