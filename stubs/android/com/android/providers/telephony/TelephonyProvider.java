/*
 * Stand-in for the phone's telephony provider (authority "telephony", part of the system, not of
 * this app): the APN table content://telephony/carriers and the preferred APN
 * content://telephony/carriers/preferapn, over SQLite. Runs and tests register it the way the phone
 * has it, e.g. Robolectric.setupContentProvider(TelephonyProvider.class, "telephony").
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {

	private static final int URL_CARRIERS = 1;
	private static final int URL_PREFERAPN = 2;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI("telephony", "carriers", URL_CARRIERS);
		matcher.addURI("telephony", "carriers/preferapn", URL_PREFERAPN);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "telephony.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " apn TEXT, user TEXT, password TEXT, proxy TEXT, port TEXT)");
				db.execSQL("CREATE TABLE preferapn (apn_id INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (matcher.match(uri)) {
		case URL_CARRIERS:
			return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
		case URL_PREFERAPN:
			// 首选 APN 所在的那一行
			return db.query("carriers", projection, "_id IN (SELECT apn_id FROM preferapn)",
					null, null, null, null);
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != URL_CARRIERS)
			return null;
		long id = helper.getWritableDatabase().insert("carriers", null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// 只设首选 APN
		Long apnId = values.getAsLong("apn_id");
		if (matcher.match(uri) != URL_PREFERAPN || apnId == null)
			return 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("preferapn", null, null);
		ContentValues row = new ContentValues();
		row.put("apn_id", apnId);
		db.insert("preferapn", null, row);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and gives 0, unlike the phone's provider, which removes the matching
		// rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, unlike the phone's provider, which gives MIME types for its carrier
		// URIs.
		return null;
	}
}
