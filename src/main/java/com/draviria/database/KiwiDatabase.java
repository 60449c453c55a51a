/*
 * Wraps one Android SQLiteDatabase handle per instance, opening a file whose name is built from
 * the scope, the database name and, for per-user files, the signed-in user's ID. On first setup,
 * open() creates the db_info and kv tables and lets a subclass add its own through
 * initCustomTables; on later opens it runs checkVersion and upgrade instead. The other methods are
 * thin helpers over that handle: SQL text building, conversion of cursor rows into column-name
 * maps, counts, inserts, updates, deletes, and a key-value store with lifetimes in seconds. Most
 * helpers return null, false, 0 or -1 instead of throwing when the handle is not open.
 */
package com.draviria.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KiwiDatabase {

	/**
	 * Null until open() succeeds, and null again after close().
	 */
	private SQLiteDatabase mDatabase;

	private String fileName;
	protected int version = 1;
	protected String name;
	private Scope scope = Scope.Private;

	/**
	 * The ordinal prefixes the file name (Global 0, Private 1), so reordering the constants would
	 * open different files.
	 */
	enum Scope {
		/** 全局的，和用户无关的数据库 */
		Global,

		/** 每个用户独立的数据库 */
		Private,
		/** 内存数据库 */
		Memory
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean open() {
		// An already open handle returns at once, without rechecking the version.
		if (null != mDatabase) {
			return true;
		}

		// A signed-in user is required even for the Global and Memory scopes, because these checks
		// run before the scope is looked at.
		if (null == KiwiManager.sessionManager) {
			LogUtils.e("null==KiwiManager.sessionManager", "");
			return false;
		}
		if (null == KiwiManager.sessionManager.getSelfUser()) {
			LogUtils.e("null==KiwiManager.sessionManager.getSelfUser()", "");
			return false;
		}

		// 初始化数据库文件路径
		String userID = String.valueOf(KiwiManager.sessionManager.getSelfUser()
				.getUserId());
		// Files are named <scope ordinal>.md5(userID).md5(name).db for Private and <scope
		// ordinal>.md5(name).db for Global, so each user gets a separate file for each name.
		if (scope == Scope.Memory) {
			fileName = ":memory:";
		} else if (scope == Scope.Private) {
			fileName = LangUtils.format("%d.%s.%s.db", scope.ordinal(),
					IOUtils.md5(userID), IOUtils.md5(name));
		} else if (scope == Scope.Global) {
			fileName = LangUtils.format("%d.%s.db", scope.ordinal(),
					IOUtils.md5(name));
		}

		LogUtils.d("open sqlite file : %s", fileName);
		try {
			mDatabase = KiwiManager.getApplicationContext().openOrCreateDatabase(fileName,
					Context.MODE_PRIVATE, null);
		} catch (Exception e) {
			LogUtils.e(" failed to open database, name = %s", fileName);
			return false;
		}

		// 第一步 检查db_info表中的记录数
		String key = "db_info";
		// countForTable returns -1 when db_info does not exist yet, and the check below treats
		// that like an empty table, so a new file gets set up.
		int count = countForTable(key);

		// 数量小于或者等于0，说明数据库未初始化
		// 新建db_info，并进行初始化
		if (count <= 0) {
			// 按照版本初始化数据库
			initTables();
		} else {
			// 第二步 如果表存在
			// 取出版本号
			checkVersion();
		}
		return true;
	}

	public void checkVersion() {
		ArrayList<HashMap<String, Object>> dicts = this.query(
				"select value from db_info where key=?", new String[] { "version" });
		HashMap<String, Object> dict = LangUtils.getLastObj(dicts);

		// A missing version row counts as version 1 and an unparseable value as 0; the new version
		// is stored only when upgrade returns true, so stored "1" with version 3 calls upgrade(1,
		// 3) and then writes "3".
		int currentDatabaseVersion = 1;
		if (dict == null) {
			currentDatabaseVersion = 1;
		} else {
			currentDatabaseVersion = LangUtils.parseInt(dict.get("value"), 0);
		}

		// 第三步 如果新版本高于当前数据库版本
		// 需要进行升级操作, 并且设置新的版本号
		if (currentDatabaseVersion < version) {
			if (upgrade(currentDatabaseVersion, version)) {
				// 更新最新版本号到系统中
				this.update("update db_info set value=? where key=?",
						String.valueOf(version), "version");
			}

		}

	}

	private void initTables() {
		// 初始化数据库
		// 1. 创建db_info表
		String createInfoDB = "create table if not exists db_info (key text, value text, primary key(key))";
		this.createTable(createInfoDB);

		// 2. 插入version信息
		ContentValues v = new ContentValues();
		v.put("key", "version");
		// The version row is written as 1 whatever version the subclass declares, so the next
		// open() runs checkVersion and upgrade from 1.
		v.put("value", 1);
		insert("db_info", v);

		// 3. 创建kv表
		String createKV = "create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))";
		createTable(createKV);

		// 由具体的子类进行特定的表的初始化
		initCustomTables();
	}

	public boolean upgradeVersion(int oldVersion, int newVersion) {
		return true;
	}

	public void close() {
		if (null != mDatabase) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	/**
	 * create table
	 */
	public synchronized boolean createTable(String createSQL) {
		// Returns false both when the handle is not open and when execSQL throws.
		boolean ret = false;
		if (mDatabase != null) {
			try {
				mDatabase.execSQL(createSQL);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "Failed to create table with sql %s", createSQL);
			}
		}
		return ret;
	}

	/**
	 * The transaction methods call the handle directly and so need a successful open().
	 */
	public void beginTransaction() {
		mDatabase.beginTransaction();
	}

	private void setTransactionSuccessful() {
		mDatabase.setTransactionSuccessful();
	}

	/**
	 * Marks the transaction successful before ending it, so ending through here commits the work
	 * rather than rolling it back.
	 */
	public void endTransaction() {
		setTransactionSuccessful();
		mDatabase.endTransaction();
	}

	public boolean inTransaction() {
		return mDatabase.inTransaction();
	}

	public void initCustomTables() {
		// 由子类创建特定的表
	}

	/**
	 * 执行升级操作，根据不同的版本号，进行不同的数据库操作 子类可以进行“覆盖”
	 * 
	 * @return boolean
	 */
	public boolean upgrade(int oldVersion, int newVersion) {
		return true;
	}

	// COUNT
	public int countForTable(String tableName) {
		return countForTable(tableName, null);
	}

	/**
	 * 获取表中行数
	 * 
	 * @return 失败返回-1，成功大于且等于0
	 */
	public int countForTable(String tableName, String where) {
		// -1 means there is no open handle or the statement failed, for example on a missing
		// table; where is appended as raw SQL after " where ".
		int rntValue = -1;

		if (mDatabase != null) {
			try {
				String condition = LangUtils.isEmpty(where) ? "" : " where "
						+ where;
				String sql = "select count(1) from " + tableName + condition;

				SQLiteStatement stm = mDatabase.compileStatement(sql);
				rntValue = (int) (stm.simpleQueryForLong());
			} catch (SQLException e) {
				LogUtils.e(e, "failed to execute countForTable %s", tableName);
			}
		}
		return rntValue;
	}

	public long insert(String table, ContentValues args) {
		return insert(table, args, Conflict.ConflictNone);
	}

	public long insert(String table, ContentValues args, Conflict conflict) {
		if (mDatabase != null) {
			Long ret = mDatabase.insertWithOnConflict(table, null, args,
					conflict.ordinal());
			return ret;
		}
		// 0 means there is no open handle; Android reports a failed insert as -1.
		return 0;
	}

	/**
	 * 增删改 insert/delete/update. Not synchronized on this object: a sync thread holds a database
	 * transaction while it calls here, so a second lock taken in the other order would deadlock.
	 */
	public boolean update(String sql, Object... args) {
		boolean rntValue = false;
		if (mDatabase != null) {
			try {
				// Swapping a null args array for an empty one means execSQL always receives an
				// array.
				if (args == null)
					args = new Object[0];
				mDatabase.execSQL(sql, args);
				rntValue = true;
			} catch (SQLException e) {
				LogUtils.e(e, "failed to update %s, args %s", sql,
						LangUtils.toString(args));
			}
		}
		return rntValue;
	}

	@SuppressLint("NewApi")
	public ArrayList<HashMap<String, Object>> query(String sql, Object[] args) {
		// Returns null when the handle is not open, when rawQuery fails or when reading rows
		// throws, and returns an empty list when no row matches.
		if (mDatabase != null) {
			Cursor cursor = null;
			try {
				cursor = mDatabase.rawQuery(sql, convertBindArgs(args));
			} catch (Exception e) {
				LogUtils.e(e, "Failed to rawQuery %s: %s", sql,
						LangUtils.toString(args));
			}

			if (cursor != null) {
				try {
					int columnCount = cursor.getColumnCount();
					ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

					while (true) {
						if (!cursor.moveToNext())
							break;
						HashMap<String, Object> rntValue = new HashMap<String, Object>();
						for (int i = 0; i < columnCount; ++i) {
							Object obj = null;
							String columnName = cursor.getColumnName(i);
							// Cursor.getType exists from API level 11; below that level
							// KiwiDatabaseConfig.getDbType supplies the type.
							int type = 0;
							if (SysUtils.API_LEVEL >= 11) {
								type = cursor.getType(i);
							} else {
								type = KiwiDatabaseConfig.getDbType(cursor, i);
							}
							switch (type) {
							case Cursor.FIELD_TYPE_BLOB: {
								obj = cursor.getBlob(i);
							}
								break;
							case Cursor.FIELD_TYPE_FLOAT: {
								obj = cursor.getDouble(i);
							}
								break;
							case Cursor.FIELD_TYPE_INTEGER: {
								obj = cursor.getLong(i);
							}
								break;
							case Cursor.FIELD_TYPE_STRING: {
								obj = cursor.getString(i);
							}
								break;
							// SQL NULL and unknown types leave obj null, so the column key is
							// still present with a null value.
							default:
								break;
							}
							rntValue.put(columnName, obj);
						}
						result.add(rntValue);
					}
					return result;
				} catch (Exception e) {
					LogUtils.e(e, "Failed to execute newQueryResult");
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	public static String[] convertBindArgs(Object[] args) {
		if (args == null)
			return null;

		String[] rntValue = new String[args.length];
		for (int i = 0; i < args.length; ++i) {
			Object arg = args[i];
			// Android cannot bind null here, so each null becomes the empty string after a
			// warning; every other value is bound through toString, so Integer 3 is bound as "3".
			if (arg == null) {
				LogUtils.w(
						"null binding is not supported on Android, %s",
						LangUtils.toString(args));
				rntValue[i] = "";
			} else {
				rntValue[i] = arg.toString();
			}
		}

		return rntValue;
	}

	/**
	 * 设置sqlite的synchronous值
	 * 
	 * @param level
	 */
	public void setSynchronousLevel(int level) {
		String pragma = "PRAGMA synchronous=" + level;
		update(pragma);
	}

	public synchronized void kvSave(String key, String value, long time,
			int lifeTime) {
		if (mDatabase != null) {
			try {
				// REPLACE overwrites any row with the same key, since key is the kv primary key;
				// failures are only logged.
				mDatabase.execSQL(
						"REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)",
						new Object[] { key, value, time, lifeTime });
			} catch (Exception e) {
				LogUtils.e(
						"Failed to kvSave (%s, %s), %d, %d",
						key, value, time, lifeTime);
			}
		}
	}

	public void kvSave(String key, String value) {
		// These overloads stamp utime with the current time in seconds; a lifeTime of -1 means the
		// entry never expires.
		kvSave(key, value, System.currentTimeMillis() / 1000, -1);
	}

	public void kvSave(String key, String value, int lifeTime) {
		kvSave(key, value, System.currentTimeMillis() / 1000, lifeTime);

	}

	public void kvSaveInt(String key, int value, int lifeTime) {
		kvSave(key, String.valueOf(value), System.currentTimeMillis() / 1000,
				lifeTime);
	}

	public void kvSaveInt(String key, int value) {
		kvSave(key, String.valueOf(value), System.currentTimeMillis() / 1000,
				-1);
	}

	/**
	 * 从kv表中读取某个key返回string
	 * 
	 * @param key
	 * @return 如果没有找到对应的key的内容，返回null
	 */
	public synchronized String newKV(String key) {
		String rntValue = null;
		if (null == key) {
			return rntValue;
		}
		if (mDatabase != null) {
			Cursor cursor = null;
			try {
				String sql = LangUtils
						.format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)",
								System.currentTimeMillis() / 1000);

				cursor = mDatabase.rawQuery(sql, new String[] { key });
				if (cursor != null) {
					if (cursor.moveToNext()) {
						rntValue = cursor.getString(0);
					}
				}
			} catch (Exception e) {
				LogUtils.e(e, "Failed to execute newKV %s", key);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return rntValue;
	}

	public int kvInt(String key, int defaultValue) {
		// An absent or expired key gives null from newKV, which intValue then receives together
		// with defaultValue.
		String rntValue = newKV(key);
		return LangUtils.intValue(rntValue, defaultValue);
	}

	/*
	 * 删除kv表中数据
	 * 
	 * @param uId
	 */
	public boolean deleteKv(String uId) {
		String sql = String.format("delete from kv where key=?");
		// Returns true whenever the statement runs, even if no row had that key.
		return update(sql, uId);
	}

	public boolean updateTable(String tableName, ContentValues values,
			String where, String[] args) {
		return updateTable(tableName, values, where, args, Conflict.ConflictNone);
	}

	public boolean updateTable(String tableName, ContentValues values,
			String where, String[] args, Conflict conflict) {
		boolean result = false;
		if (mDatabase != null) {
			// 返回受影响行数
			int count = mDatabase.updateWithOnConflict(tableName, values,
					where, args, conflict.ordinal());
			result = (count > 0);
		}

		return result;
	}

	public long insertIntoTable(String tableName, ContentValues values) {
		return insert(tableName, values);
	}

	public long insertIntoTable(String tableName, ContentValues values,
			Conflict conflict) {
		return insert(tableName, values, conflict);
	}

	public boolean deleteFromTable(String tableName, String where,
			String[] whereArgs) {
		boolean result = false;
		if (mDatabase != null) {
			// Deleting zero rows is logged as an error and returns false, so deleting from an
			// empty table reports failure.
			int ret = mDatabase.delete(tableName, where, whereArgs);
			if (ret == 0) {
				LogUtils.e(
						"deleteFromTable %s delete error, where = %s,args  = %s",
						tableName, where, whereArgs);
			}
			result = (ret >= 1);
		}
		return result;
	}

	public ArrayList<HashMap<String, Object>> queryTable(String tableName,
			String selection, String filter, Object[] params, String group,
			String order) {
		// A limit of 0 adds no limit clause.
		return queryTable(tableName, selection, filter, params, group, order, 0);
	}

	public ArrayList<HashMap<String, Object>> queryTable(String tableName,
			String selection, String filter, Object[] params, String group,
			String order, int limit) {

		if (!LangUtils.isNotEmpty(selection)) {
			selection = "*";
		}

		// Empty arguments give "select * from T"; a full call builds "select * from T where ( f )
		// group by g order by o limit n", and the parentheses keep an or inside f together.
		String sql = LangUtils.format("select %s from %s", selection, tableName);
		StringBuilder sb = new StringBuilder(sql);

		if (LangUtils.isNotEmpty(filter)) {
			sb.append(LangUtils.format(" where ( %s ) ", filter));
		}
		if (LangUtils.isNotEmpty(group)) {
			sb.append(LangUtils.format(" group by %s ", group));
		}
		if (LangUtils.isNotEmpty(order)) {
			sb.append(LangUtils.format(" order by %s ", order));
		}
		if (limit > 0) {
			sb.append(LangUtils.format(" limit %d", limit));
		}

		ArrayList<HashMap<String, Object>> result = query(sb.toString(), params);

		return result;
	}

	private static final String[] kConflictValue = { "", " OR ROLLBACK ",
			" OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE " };

	/**
	 * The ordinal is passed to Android as the conflict algorithm, so the order must match
	 * SQLiteDatabase's CONFLICT_NONE through CONFLICT_REPLACE, 0 to 5.
	 */
	enum Conflict {
		ConflictNone, ConflictRollback, ConflictAbort, ConflictFail, ConflictIgnore, ConflictReplace
	}

}
