/*
 * Stores messages, data usage, snapshot and recording media, and voice files in one SQLite file.
 * Every public method is synchronized on the class and opens its own connection, then closes it in
 * a finally block, so no connection is shared between calls. initDb must run first, because no
 * other method creates a table. Queries return JSON rows, a map holding one sum, or a list of
 * string maps.
 */
package com.ralviria.bfyy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用本地数据库(MainActivity.DB_PATH)：系统消息、流量记录、抓拍录像记录、语音记录
 */
public class DbUtil {

	private static String TAG = DbUtil.class.getCanonicalName();

	/**
	 * 打开数据库，文件不存在时创建
	 */
	private static SQLiteDatabase openDb() {
		File file = new File(MainActivity.DB_PATH);
		// Missing parent folders are created first, because openOrCreateDatabase creates only the
		// file itself.
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		return SQLiteDatabase.openOrCreateDatabase(file, null);
	}

	/**
	 * 初始化数据库：建表
	 */
	public static synchronized void initDb() {
		SQLiteDatabase db = openDb();
		try {
			// 系统消息
			db.execSQL("create table if not exists MSG (id varchar(64) primary key, account varchar(64), msgtitle text, msgcontent text, url text)");
			// 流量记录，nettype：0 移动网络
			db.execSQL("create table if not exists data_flow (id varchar(64) primary key, deviceid varchar(64), dataflow double, nettype integer, createdtime varchar(20))");
			// 抓拍录像记录，type：0 抓拍，1 录像
			db.execSQL("create table if not exists media (id integer primary key autoincrement, deviceid varchar(64), type integer, filename text, filepath text, createdtime varchar(20))");
			// 语音记录
			db.execSQL("create table if not exists voice (id integer primary key autoincrement, deviceid varchar(64), filetime varchar(20), filename text, filepath text, status integer, createtime varchar(20))");
		} finally {
			db.close();
		}
	}

	/**
	 * 执行SQL语句
	 */
	public static synchronized void execMySQL(String sql) {
		SQLiteDatabase db = openDb();
		try {
			db.execSQL(sql);
		} finally {
			db.close();
		}
	}

	/**
	 * 保存抓拍(type 0)或录像(type 1)记录
	 */
	public static synchronized void insertRecord(String did, int type, String filename, String filepath) {
		// createdtime is stored as text in this form, so sorting it as text orders rows by time
		// and the monthly sum can match a yyyy-MM prefix.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		SQLiteDatabase db = openDb();
		try {
			// Values are bound as arguments, so names containing quotes need no escaping; id comes
			// from autoincrement.
			db.execSQL("insert into media (deviceid, type, filename, filepath, createdtime) values (?, ?, ?, ?, ?)",
					new Object[] { did, type, filename, filepath, time });
		} finally {
			db.close();
		}
	}

	/**
	 * 删除文件记录
	 */
	public static synchronized void delFile(String path, String name) {
		SQLiteDatabase db = openDb();
		try {
			// Rows are matched on both path and name; no file on disk is removed here.
			db.execSQL("delete from media where filepath = ? and filename = ?", new Object[] { path, name });
		} finally {
			db.close();
		}
	}

	/**
	 * 查询设备的抓拍("image")或录像("video")记录，mac为空时查询所有设备，按时间倒序
	 */
	public static synchronized JSONObject query(String cmd, String mac) throws JSONException {
		JSONObject obj = new JSONObject();
		// Any cmd other than image or video returns an empty rows array without opening the
		// database.
		String type = "image".equals(cmd) ? "0" : "video".equals(cmd) ? "1" : null;
		if (type == null) {
			obj.put("rows", new JSONArray());
			return obj;
		}
		SQLiteDatabase db = openDb();
		try {
			// A null mac drops the device filter; rows with equal times fall back to the higher id
			// first.
			Cursor c = mac == null
					? db.rawQuery("select * from media where type = ? order by createdtime desc, id desc", new String[] { type })
					: db.rawQuery("select * from media where type = ? and deviceid = ? order by createdtime desc, id desc", new String[] { type, mac });
			obj.put("rows", toJson(c));
		} finally {
			db.close();
		}
		return obj;
	}

	/**
	 * 查询帐号的系统消息
	 */
	public static synchronized JSONArray querySysMsgList(String account) throws JSONException {
		SQLiteDatabase db = openDb();
		try {
			// The finally block closes the database after toJson has read and closed the cursor.
			return toJson(db.rawQuery("select * from MSG where account = ?", new String[] { account }));
		} finally {
			db.close();
		}
	}

	/**
	 * 统计本月某网络类型的流量(字节)，结果的"dataflow"为Double
	 */
	public static synchronized Map<String, Object> queryDataFlowCurrMonth(int nettype) {
		String month = new SimpleDateFormat("yyyy-MM").format(new Date());
		Map<String, Object> map = new HashMap<String, Object>();
		SQLiteDatabase db = openDb();
		try {
			Cursor c = db.rawQuery("select sum(dataflow) from data_flow where nettype = ? and createdtime like ?",
					new String[] { String.valueOf(nettype), month + "-%" });
			// An aggregate query always returns one row, so moveToFirst succeeds; with no matching
			// rows the sum is SQL NULL.
			map.put("dataflow", Double.valueOf(c.moveToFirst() ? c.getDouble(0) : 0));
			c.close();
		} finally {
			db.close();
		}
		Log.i(TAG, "dataflow of " + month + ": " + map);
		return map;
	}

	/**
	 * 保存语音记录
	 */
	public static synchronized void insertVoice(String did, long filetime, String filename, String filepath, int status, String createtime) {
		SQLiteDatabase db = openDb();
		try {
			db.execSQL("insert into voice (deviceid, filetime, filename, filepath, status, createtime) values (?, ?, ?, ?, ?, ?)",
					new Object[] { did, String.valueOf(filetime), filename, filepath, status, createtime });
		} finally {
			db.close();
		}
	}

	/**
	 * 查询设备的语音记录
	 */
	public static synchronized List<Map<String, String>> queryVoice(String did) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		SQLiteDatabase db = openDb();
		try {
			// Rows come back in insert order, each as a map from column name to its string value.
			Cursor c = db.rawQuery("select filetime, filename, filepath, status, createtime from voice where deviceid = ? order by id",
					new String[] { did });
			while (c.moveToNext()) {
				Map<String, String> voice = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++)
					voice.put(c.getColumnName(i), c.getString(i));
				list.add(voice);
			}
			c.close();
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * 查询结果转为JSON数组，每行一个对象
	 */
	private static JSONArray toJson(Cursor c) throws JSONException {
		JSONArray rows = new JSONArray();
		while (c.moveToNext()) {
			JSONObject row = new JSONObject();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// The column type picks the JSON value: integers as long, reals as double, NULL as
				// JSONObject.NULL, and anything else read as a string.
				switch (c.getType(i)) {
				case Cursor.FIELD_TYPE_INTEGER:
					row.put(c.getColumnName(i), c.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					row.put(c.getColumnName(i), c.getDouble(i));
					break;
				case Cursor.FIELD_TYPE_NULL:
					row.put(c.getColumnName(i), JSONObject.NULL);
					break;
				default:
					row.put(c.getColumnName(i), c.getString(i));
				}
			}
			rows.put(row);
		}
		// The cursor is closed here, so callers must not use it after this call.
		c.close();
		return rows;
	}
}
