/*
 * Key-value store for settings in a single SQLite table, named from app.api. SQLiteOpenHelper runs
 * onCreate on first open and onUpgrade when DATABASE_VERSION rises. update checks the key through
 * query, then rewrites the value or inserts a row, so it works as an upsert; insert fails on an
 * existing key.
 */
package syvolia.demon.func.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import syvolia.config.app;

public class SQLiteHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME    = app.api.sql_lib;
	/**
	 * Raising this makes onUpgrade drop and recreate the table, losing every stored pair.
	 */
	private static final int    DATABASE_VERSION = 1;
	private static final String TABLE_NAME       = app.api.sql_table_config_name;

	public SQLiteHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql = "" +
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
				" key VARCHAR(256) PRIMARY KEY," +
				" val VARCHAR(65535)" +
				")";

		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;

		db.execSQL(sql);

		onCreate(db);
	}

	public Cursor select()
	{
		SQLiteDatabase db = this.getReadableDatabase();

		// Returns every row; the caller closes the cursor.
		return db.query(TABLE_NAME, null, null, null, null, null, null);
	}

	public long insert(String key, String val)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues  cv = new ContentValues();

		cv.put("key", key);
		cv.put("val", val);

		// Returns the new row id, or -1 when the key already exists.
		return db.insert(TABLE_NAME, null, cv);
	}

	/**
	 * args must hold exactly one value, which is bound to the ? placeholder; limit 0,1 returns at
	 * most the first match.
	 */
	public Cursor query(String[] args)
	{
		SQLiteDatabase db     = this.getReadableDatabase();
		String         sql = "" +
				"SELECT * FROM " + TABLE_NAME + " WHERE " +
				"key = ? " +
				"limit 0,1";

		return db.rawQuery(sql, args);
	}

	public void delete(String key)
	{
		SQLiteDatabase db          = this.getWritableDatabase();
		String         where       = "key = ?";
		String[]       whereValue = {key};
		db.delete(TABLE_NAME, where, whereValue);
	}

	public void update(String key, String val)
	{
		SQLiteDatabase db          = this.getWritableDatabase();
		ContentValues  cv          = new ContentValues();
		String         where       = "key = ?";
		String[]       whereValue  = {key};

		// 首先进行查询

		Cursor cursor = this.query(whereValue);

		// A count above zero means the key exists, so only val is changed.
		if (cursor.getCount() > 0)
		{
			cv.put("val", val);
			db.update(TABLE_NAME, cv, where, whereValue);
		}
		else
		{
			cv.put("key", key);
			cv.put("val", val);
			db.insert(TABLE_NAME, null, cv);
		}
		cursor.close();
	}
}
