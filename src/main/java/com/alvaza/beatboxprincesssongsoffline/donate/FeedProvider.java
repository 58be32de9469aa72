/*
 * Every call resolves the uri through MATCHER to a table and, for a uri ending in an id, to an
 * extra _id condition. Writes notify observers of the whole table's uri, which is also the
 * notification uri set on every query cursor, so a cursor over items refreshes after any item
 * changes.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves FeedContract's channels and items from SQLite. Inserting a channel whose link is stored
 * already gives back that channel's uri and leaves the row as it is; an item with a stored
 * (channel_id, video_id) replaces it. Items come newest first unless a query names its order.
 */
public class FeedProvider extends ContentProvider
{
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		// Even codes mean a whole table and odd codes one row, and codes below 2 mean channels;
		// table, tableUri and where all rely on this.
		MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.FeedChannels.TABLE, 0);
		MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.FeedChannels.TABLE + "/#", 1);
		MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.FeedItems.TABLE, 2);
		MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.FeedItems.TABLE + "/#", 3);
	}

	private SQLiteOpenHelper helper;

	private static final class Helper extends SQLiteOpenHelper
	{
		Helper(Context context)
		{
			super(context, "feed.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
			// The UNIQUE pair lets insert's CONFLICT_REPLACE replace an item with the same channel
			// and video.
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT, UNIQUE (channel_id, video_id))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	@Override
	public boolean onCreate()
	{
		helper = new Helper(getContext());
		return true;
	}

	private static String table(Uri uri)
	{
		int match = MATCHER.match(uri);
		if(match < 0) throw new IllegalArgumentException("Unknown uri " + uri);
		// For example, items/7 matches 3, which is not below 2, so it resolves to the items table.
		return match < 2 ? FeedContract.FeedChannels.TABLE : FeedContract.FeedItems.TABLE;
	}

	private static Uri tableUri(Uri uri)
	{
		return MATCHER.match(uri) < 2 ? FeedContract.FeedChannels.CONTENT_URI : FeedContract.FeedItems.CONTENT_URI;
	}

	/** Narrows the selection to the row that a uri ending in an id names. */
	private static String where(Uri uri, String selection)
	{
		if(MATCHER.match(uri) % 2 == 0) return selection;
		String byId = "_id=" + ContentUris.parseId(uri);
		// For example, items/7 with selection title=? gives _id=7 AND (title=?); the parentheses
		// keep an OR in the caller's selection from escaping the id check.
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	private void notifyChange(Uri uri)
	{
		getContext().getContentResolver().notifyChange(tableUri(uri), null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Only items get a default order, and channels come in whatever order SQLite returns.
		if(sortOrder == null && table(uri).equals(FeedContract.FeedItems.TABLE)) sortOrder = "pubdate DESC";
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = table(uri);
		if(table.equals(FeedContract.FeedChannels.TABLE))
		{
			Cursor cursor = db.query(table, new String[] { "_id" }, "link=?", new String[] { values.getAsString("link") }, null, null, null);
			try
			{
				// An existing link returns early, so that path neither writes nor notifies.
				if(cursor.moveToFirst()) return ContentUris.withAppendedId(tableUri(uri), cursor.getLong(0));
			}
			finally
			{
				cursor.close();
			}
		}
		// CONFLICT_REPLACE deletes the clashing row and inserts the new one, so a replaced item
		// gets a new _id.
		long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		notifyChange(uri);
		return ContentUris.withAppendedId(tableUri(uri), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
		// Observers are notified even when no row changed.
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
