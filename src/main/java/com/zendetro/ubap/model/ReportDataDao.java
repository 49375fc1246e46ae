/*
 * Keeps report records in a local SQLite database, ubap.db, with save, update, delete and query
 * helpers on the report_data table. Each call opens the database through the helper, which creates
 * both tables on first use. Rows carry a status: save writes the status it is given, update
 * replaces content and sets status to 1, and the queries select by status and type, with -1
 * meaning every row.
 */
package com.zendetro.ubap.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ReportData 的DAO操作类。
 * 
 * 
 */
public class ReportDataDao extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static final String DB_NAME = "ubap.db";

	public ReportDataDao(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	public ReportDataDao(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order id, content, type, time, status is what the positional insert in save and
		// the cursor indexes 0 to 4 in every query depend on.
		db.execSQL("CREATE TABLE IF NOT EXISTS report_data (id VARCHAR(40) primary key , content text, type INTEGER, time long, status integer)");
		db.execSQL("create table if not exists event_trace (id varchar(40) primary key, event_trace text)");
	}

	/**
	 * 更新版本
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only report_data is dropped; onCreate then rebuilds it, and event_trace keeps its rows
		// because its create uses IF NOT EXISTS.
		db.execSQL("DROP TABLE IF EXISTS report_data");
		onCreate(db);
	}

	/**
	 * 删除一条数据
	 */
	public void delete(String id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("report_data", "id=?", new String[] { id });
	}

	/**
	 * 删除status为0的数据
	 */
	public void deleteUncerrectData() {
		this.getWritableDatabase().execSQL("delete from report_data where status=0");
	}

	/**
	 * 删除所有
	 */
	public void delete() {
		this.getWritableDatabase().execSQL("delete from report_data");
	}

	/**
	 * 保存一条数据，时间取当前时间
	 */
	public void save(ReportData reportData) {
		SQLiteDatabase db = getWritableDatabase();
		// The stored time is always the moment of saving, not any time held by the object; a
		// duplicate id fails the primary key and throws.
		db.execSQL("insert into report_data values(?,?,?,?,?)", new Object[] {
				reportData.getId(), reportData.getContent(), reportData.getType(),
				new Date().getTime(), reportData.getStatus() });
	}

	/**
	 * 更新一条数据的内容，并将status置为1
	 */
	public void update(ReportData reportData) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update report_data set content=?, status=1 where id=?",
				new Object[] { reportData.getContent(), reportData.getId() });
	}

	/**
	 * 根据ID查找数据
	 */
	public ReportData findById(String id) {
		ReportData reportData = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from report_data where id=?",
				new String[] { id });
		while (cursor.moveToNext()) {
			// Cursor columns are mapped by position into the constructor as id, type, content,
			// time, status; id is the primary key, so at most one row matches.
			reportData = new ReportData(cursor.getString(0), cursor.getInt(2),
					cursor.getString(1), cursor.getLong(3), cursor.getInt(4));
		}
		cursor.close();
		return reportData;
	}

	/**
	 * 查询一条指定类型、status为0的数据
	 */
	public ReportData find(Integer type) {
		ReportData reportData = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from report_data where type=? and status=0 order by time desc",
				new String[] { type.toString() });
		// Rows come newest first and the loop keeps overwriting, so the result is the oldest
		// matching row, or null when none match.
		while (cursor.moveToNext()) {
			reportData = new ReportData(cursor.getString(0), cursor.getInt(2),
					cursor.getString(1), cursor.getLong(3), cursor.getInt(4));
		}
		cursor.close();
		return reportData;
	}

	/**
	 * 按status得到数据，status为-1时得到全部数据
	 */
	public List<ReportData> getAll(int status) {
		List<ReportData> reports = new ArrayList<ReportData>();
		SQLiteDatabase db = getReadableDatabase();
		// -1 returns every row, even those with null content; any other status also requires
		// non-null content.
		if (status == -1) {
			Cursor cursor = db.rawQuery("select * from report_data", null);
			while (cursor.moveToNext()) {
				reports.add(new ReportData(cursor.getString(0), cursor.getInt(2), cursor
						.getString(1), cursor.getLong(3), cursor.getInt(4)));
			}
			cursor.close();
		} else {
			Cursor cursor = db.rawQuery(
					"select * from report_data where status=? and content is not null",
					new String[] { status + "" });
			while (cursor.moveToNext()) {
				reports.add(new ReportData(cursor.getString(0), cursor.getInt(2), cursor
						.getString(1), cursor.getLong(3), cursor.getInt(4)));
			}
			cursor.close();
		}
		return reports;
	}

}
