/*
 * Wraps a single SQLiteDatabase handle for the app. openDatabase creates the inner OpenHelper and
 * stores a writable handle in dbInstance. The query, insert, delete, update, raw-SQL and
 * transaction methods all share that handle until closeDatebase drops it, so callers must open the
 * database first. OpenHelper builds six tables from the names in DB_CONST and, when the version
 * rises, drops and recreates them all. The write and transaction methods catch and log every
 * exception and report failure through their return value, usually 0; the select overloads let
 * exceptions reach the caller and hand back a Cursor the caller must close.
 */
package com.prilabex.once.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prilabex.once.common.DB_CONST.*;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static com.prilabex.once.common.DB_CONST.*;

public class DBHelper {

	/**
	 * Shared handle: null until openDatabase succeeds and null again after closeDatebase. Both
	 * methods test for null to decide whether to act.
	 */
	private SQLiteDatabase dbInstance;
	/**
	 * Replaced on every open made while dbInstance is null; it supplies the database name and
	 * version to SQLiteOpenHelper.
	 */
	private OpenHelper openHelper;
	private Context cont;

	/**
	 * Only keeps the context; no database work happens until openDatabase.
	 */
	public DBHelper(Context context)
	{
		this.cont = context;
	}

	public void openDatabase()
	{
		try{
			// Opens only while no handle is held (none yet, or closed by closeDatebase), and later
			// calls keep the existing handle. Errors are only logged, so dbInstance stays null
			// after a failed open.
			if(null == dbInstance)
			{
				openHelper = new OpenHelper(cont);
				dbInstance = openHelper.getWritableDatabase();
			}
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("DBHelper openDatabase:",ex.getMessage());
		}
	}

	public void closeDatebase()
	{
		try{
			if(null != dbInstance)
				dbInstance.close();
			// A later openDatabase opens it again.
			dbInstance = null;
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("DBHelper closeDatebase:",ex.getMessage());
		}
	}

	/**
	 * Intended sequence is beginTransaction, the writes, setTransactionSuccessful, then
	 * endTransaction. SQLiteDatabase commits at endTransaction only if setTransactionSuccessful
	 * was called in between, and rolls back otherwise. All three do nothing while the database is
	 * not open.
	 */
	public void beginTransaction()
	{
		try
		{
			if(dbInstance != null)
				dbInstance.beginTransaction();
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("beginTransaction:",ex.getMessage());
		}
	}
	public void setTransactionSuccessful()
	{
		try
		{
			if(dbInstance != null)
				dbInstance.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("setTransaction:",ex.getMessage());
		}
	}

	/**
	 * Must follow every beginTransaction, because the transaction stays open on this shared handle
	 * until it is ended.
	 */
	public void endTransaction()
	{
		try{
			if(dbInstance!= null){
				dbInstance.endTransaction();
			}
		}catch(Exception ex)
		{
			if(ex.getMessage()!=null){
				Log.e("endTransaction:",ex.getMessage());
			}
		}
	}

	/**
	 * @param limit 传NULL表示搜索全部，结果集不做任何限制
	 */
	public Cursor select(String tb_name, ContentValues cv,String order,String limit)
	{
		// Builds an AND-ed equality filter from cv: each entry whose value is neither null nor
		// empty becomes key=? with its value bound. For example, {userId:"7", conversationId:"3"}
		// gives " userId=?  AND conversationId=? " with args {"7","3"}, in HashMap iteration
		// order. A null or empty cv, or one with only null or empty values, leaves both null, so
		// every row is returned.
		String sel_condition = null;
		String[] whereValue = null;
		if(cv != null && cv.size() > 0){
			Map<String,String> map = new HashMap<String,String>();
			Iterator<Map.Entry<String, Object>> it = cv.valueSet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object val = entry.getValue();
				// Skipped entries add no condition at all, so an empty value cannot be used to
				// match empty columns.
				if(val!=null&&!"".equals(val))
					map.put(key, (String)val);
			}
			if(map != null && map.size()>0)
			{
				// The array is sized from the filtered map, and each condition and its argument
				// are added in the same loop, so each ? lines up with its value whatever order the
				// keys come out in.
				whereValue = new String[map.size()];
				int count = 0;
				Iterator<String> keyIt = map.keySet().iterator();
				while(keyIt.hasNext())
				{
					Object key = keyIt.next();

					if(count == 0)
					{
						sel_condition = " "+key +"=? ";
						whereValue[count] = map.get(key);
					}
					else
					{
						sel_condition +=" AND "+key +"=? ";
						whereValue[count] = map.get(key);
					}
					count++;
				}
			}
		}
		// Null columns fetch every column in table order. order and limit go straight into ORDER
		// BY and LIMIT, and a null leaves either one out.
		Cursor cursor =
				dbInstance.query(tb_name, null,
						sel_condition, whereValue,
						null, null,
						order,limit);
		return cursor;
	}

	/**
	 * The caller supplies the WHERE text with ? placeholders and matching args; no LIMIT is
	 * applied.
	 */
	public Cursor select(String tb_name,String selection,String[] selectionArgs,String order)
	{
		Cursor cursor = dbInstance.query(tb_name, null, selection,
				selectionArgs, null, null, order);
		return cursor;
	}

	/**
	 * Runs any row-returning SQL as given; exceptions are not caught here.
	 */
	public Cursor select(String sql, String[] selectionArgs)
	{
		Cursor cursor = dbInstance.rawQuery(sql, selectionArgs);
		return cursor;
	}

	/**
	 * Returns the new row ID, -1 when SQLiteDatabase.insert reports failure, or 0 when an
	 * exception was caught. Since _id autoincrements from 1, any value below 1 means nothing was
	 * inserted.
	 */
	public long insert(String tb_name, ContentValues cv)
	{
		long state = 0;
		try
		{
			state = dbInstance.insert(tb_name, null, cv);
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("DBHelper insert:",ex.getMessage());
		}
		return state;
	}



	/**
	 * 删除满足条件的记录
	 */
	public long delete(String tb_name, String key, String values)
	{
		// Deletes the rows where the single column key equals values, and returns how many were
		// removed, or 0 on error.
		long state = 0;
		try
		{
			String where = key + " = ?";
			String[] whereValue ={values};
			state = dbInstance.delete(tb_name,where, whereValue);
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("DBHelper delete:", ex.getMessage());
		}
		return state;
	}

	/**
	 * Returns 1 if execSQL ran without throwing and 0 otherwise; it gives no row counts and is not
	 * meant for statements that return rows.
	 */
	public long exeSql(String sql)
	{
		long state = 0;
		try
		{
			dbInstance.execSQL(sql);
			state = 1;
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("DBHelper exeSql:",ex.getMessage());
		}
		return state;
	}

	/**
	 * 删除 表 数据
	 * @param tb_name
	 * @param where	列
	 * @param whereValue 列的 值 与 where 对应
	 * @return
	 */
	public long delete(String tb_name, String[] where, String[] whereValue)
	{
		// Joins the column names into an AND-ed filter; for example, where {"userId","chatObjId"}
		// gives "userId = ? and chatObjId = ?  ". whereValue must hold one value per column, in
		// the same order.
		long state = 0;
		try
		{
			StringBuilder sb = new StringBuilder();
			if(where != null)
			{
				for(String sql : where){
					if(sb.length() == 0){
						sb.append(sql).append(" = ?");
					}else{
						sb.append(" and ").append(sql).append(" = ?  ");
					}
				}
			}
			// A null or empty where array deletes every row with a plain DELETE and returns 1
			// rather than a row count, so the result means different things on the two paths.
			if(sb != null && sb.length() > 0){
				// 删除满足条件的数据
				state = dbInstance.delete(tb_name, sb.toString(), whereValue);
			}else{
				//将表数据全部删除
				String sql_chat = "delete from "+tb_name;
				dbInstance.execSQL(sql_chat);
				state = 1;
			}
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("DBHelper delete:",ex.getMessage());
		}
		return state;
	}

	/**
	 * @param where  如：userId=96583
	 */
	public long delete(String tb_name, String where, String[] whereValue)
	{
		// where is passed unchanged, so values can be written into it directly or bound through ?
		// and whereValue. A null where deletes every row. Returns the number of rows deleted, or 0
		// on error.
		long state = 0;
		try
		{
			state = dbInstance.delete(tb_name, where, whereValue);
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("DBHelper delete:",ex.getMessage());
		}
		return state;
	}

	/**
	 * 针对修改特定条件下的数据
	 * @param tb_name 数据库表名
	 * @param cv ContentValues对象，在其内的所有值皆表修改后的值
	 * @param sqlWhereTerm  sql where表达式，如有多参数，可用？表示，并由whereValue填充
	 * @param whereValue  where子句中？号的填充数组
	 * @return 返回更新的记录个数
	 */
	public long update(String tb_name, ContentValues cv,
									   String sqlWhereTerm, String[] whereValue)
	{
		// Returns the number of rows changed, or 0 on error; a null sqlWhereTerm updates every row
		// of the table.
		long state = 0;
		try
		{
			state = dbInstance.update(tb_name, cv,
					sqlWhereTerm, whereValue);
		}
		catch(Exception ex)
		{
			if(ex.getMessage()!=null)
				Log.e("DBHelper update:",ex.getMessage());
		}
		return state;
	}

	/**
	 * SQLiteOpenHelper calls onCreate when the database file is first created, and onUpgrade when
	 * the stored version is lower than VERSION.
	 */
	public class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {
			super(context, DB_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates all six tables. onUpgrade calls this after dropping them, so a new table
			// needs its create call here and a matching drop there.
			db.execSQL(this.getUserCreateSQL());
			db.execSQL(this.getMessageCreateSQL());
			db.execSQL(this.getChatCreateSQL());
			db.execSQL(this.getNearbyInfoCreateSQL());
			db.execSQL(this.getHotInfoCreateSQL());
			db.execSQL(this.getUserPlusInfoCreateSQL());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops and recreates every table regardless of oldVersion and newVersion, so any
            // version bump discards all stored rows.
            String sql = "drop table if exists " + TABLE_USER;
            db.execSQL(sql);
            String sql_message = "drop table if exists " + TABLE_MESSAGE;
            db.execSQL(sql_message);
            String sql_chat = "drop table if exists " + TABLE_CHAT;
            db.execSQL(sql_chat);
            String sql_nearby = "drop table if exists " + TABLE_NEARBYINFO;
            db.execSQL(sql_nearby);
            String sql_hotinfo = "drop table if exists " + TABLE_HOTINFO;
            db.execSQL(sql_hotinfo);
            String sql_userplus = "drop table if exists " + TABLE_USERPLUS;
            db.execSQL(sql_userplus);
			onCreate(db);
		}

		/**
		 * The trailing numbers are column positions, which match cursor indexes when a select
		 * overload fetches all columns. Only the last column leaves out the comma before the
		 * closing parenthesis.
		 */
		private String getUserCreateSQL() {
			StringBuffer sb = new StringBuffer();
			sb.append("create table ").append(TABLE_USER).append(" (")
					.append("_id integer primary key autoincrement, ")	// 0 id
					.append(USER.TOKEN).append(" text, ")				// 1
					.append(USER.LOGIN_WAY).append(" integer, ")		// 2
					.append(USER.IS_NEW_REG).append(" integer, ")		// 3
					.append(USER.USER_ID).append(" integer, ")			// 4
					.append(USER.NICK_NAME).append(" text, ")			// 5
					.append(USER.HEAD_IMG_KEY).append(" text, ")		// 6
					.append(USER.HEAD_IMG_URL).append(" text, ")		// 7
					.append(USER.ADDRESS_CODE).append(" text, ")		// 8
					.append(USER.ADDRESS_STRING).append(" text, ")		// 9
					.append(USER.SEX).append(" integer, ")				// 10
					.append(USER.BIRTHDAY).append(" text, ")			// 11
					.append(USER.AGE).append(" integer, ")				// 12
					.append(USER.WORK_TAG_ID).append(" integer, ")		// 13
					.append(USER.WORK_TAG).append(" text, ")			// 14
					.append(USER.SIGNATURE).append(" text, ")			// 15
					.append(USER.STATUSES_TOTAL).append(" integer, ")	// 16
					.append(USER.GIFT_TOTAL).append(" integer, ")		// 17
					.append(USER.IS_VIP).append(" text, ")				// 18
					.append(USER.VIP_EXPIRES_TIME).append(" text, ")	// 19
					.append(USER.VIP_LEVEL).append(" integer, ")		// 20
					.append(USER.PHONE).append(" text, ") 				// 21
                    .append(USER.BIND_WX).append(" integer, ") 			// 22
					.append(USER.BIND_QQ).append(" integer, ") 			// 23
                    .append(USER.BING_WX_OPENID).append(" text, ") 		// 24
					.append(USER.BING_QQ_OPENID).append(" text, ") 		// 25
                    .append(USER.COIN_TOTAL).append(" integer, ") 		// 26
                    .append(USER.COIN_BUY_TOTAL).append(" integer, ") 	// 27
                    .append(USER.COIN_USE_TOTAL).append(" integer, ") 	// 28
                    .append(USER.IS_FRIEND).append(" text, ") 			// 29
					.append(USER.IS_BLACK).append(" text, ") 			// 30
					.append(USER.FRIEND_STATUS).append(" integer ") 	// 31
					.append(");");
			return sb.toString();
		}

		/**
		 * Same pattern as the user table; MESSAGE.USER becomes the column userId.
		 */
		private String getMessageCreateSQL() {
			StringBuffer sb = new StringBuffer();
			sb.append("create table ").append(TABLE_MESSAGE).append(" (")
					.append("_id integer primary key autoincrement, ") // 0 id
					.append(MESSAGE.USER).append(" integer, ") // 1
					.append(MESSAGE.CLIENT_MESSAGE_ID).append(" text, ") // 2
					.append(MESSAGE.TO_USER_ID).append(" integer, ") // 3
					.append(MESSAGE.MESSAGE_TYPE).append(" integer, ") // 4
					.append(MESSAGE.MESSAGE_CONTENT).append(" text, ") // 5
					.append(MESSAGE.ATTR1).append(" text, ") // 6
					.append(MESSAGE.ATTR2).append(" text, ") // 7
					.append(MESSAGE.ATTR3).append(" text, ") // 8
					.append(MESSAGE.MESSAGE_ID).append(" integer, ") // 9
					.append(MESSAGE.CONVERSATION_ID).append(" integer, ") // 10
					.append(MESSAGE.FROM_USER_ID).append(" integer, ") // 11
					.append(MESSAGE.CREATE_TIME).append(" text, ") // 12
					.append(MESSAGE.CREATE_TIME_STAMP).append(" text ") // 13
					.append(");");
			return sb.toString();
		}

		/**
		 * Chat table; CHAT.USER also becomes userId, the same column name used in the message
		 * table.
		 */
		private String getChatCreateSQL() {
			StringBuffer sb = new StringBuffer();
			sb.append("create table ").append(TABLE_CHAT).append(" (")
					.append("_id integer primary key autoincrement, ") // 0 id
					.append(CHAT.USER).append(" integer, ") // 1
					.append(CHAT.CHAT_OBJ_ID).append(" integer, ") // 2
					.append(CHAT.CONVERSATION_ID).append(" integer, ") // 3
					.append(CHAT.IS_LAUNCH).append(" text, ") // 4
                    .append(CHAT.FRIEND_STATUS).append(" integer, ") // 5
                    .append(CHAT.TIME).append(" text, ") // 6
                    .append(CHAT.BADGE).append(" integer, ") // 7
                    .append(CHAT.STATUS).append(" integer ") // 8
					.append(");");
			return sb.toString();
		}

        /**
         * Nearby table, built the same way; the trailing numbers give each column's position.
         */
        private String getNearbyInfoCreateSQL() {
            StringBuffer sb = new StringBuffer();
            sb.append("create table ").append(TABLE_NEARBYINFO).append(" (")
                    .append("_id integer primary key autoincrement, ") // 0 id
                    .append(NEARBYINFO.USER_ID).append(" integer, ") // 1
                    .append(NEARBYINFO.STATUSES_ID).append(" integer, ") // 2
                    .append(NEARBYINFO.IMAGE_URL).append(" text, ") // 3
                    .append(NEARBYINFO.ICON_URL).append(" text, ") // 4
                    .append(NEARBYINFO.NICK_NAME).append(" text, ") // 5
                    .append(NEARBYINFO.TALK).append(" text, ") // 6
                    .append(NEARBYINFO.CREATE_TIME).append(" text, ") // 7
                    .append(NEARBYINFO.FAVORABLE).append(" text, ") // 8
                    .append(NEARBYINFO.SHARE_COUNT).append(" text, ") // 9
                    .append(NEARBYINFO.IS_PRAISE).append(" integer, ") // 10
                    .append(NEARBYINFO.DATA_TYPE).append(" text ") // 11
                    .append(");");
            return sb.toString();
        }

        /**
         * Hot table, built the same way; the trailing numbers give each column's position.
         */
        private String getHotInfoCreateSQL() {
            StringBuffer sb = new StringBuffer();
            sb.append("create table ").append(TABLE_HOTINFO).append(" (")
                    .append("_id integer primary key autoincrement, ") // 0 id
                    .append(HOTINFO.STATUSES_ID).append(" integer, ") // 1
                    .append(HOTINFO.USER_ID).append(" integer, ") // 2
                    .append(HOTINFO.CONTENT).append(" text, ") // 3
                    .append(HOTINFO.IMG_KEY).append(" text, ") // 4
                    .append(HOTINFO.IMG_SIZE).append(" integer, ") // 5
                    .append(HOTINFO.IMG_WIDTH).append(" integer, ") // 6
                    .append(HOTINFO.IMG_HEIGHT).append(" integer, ") // 7
                    .append(HOTINFO.CREATE_TIME).append(" text, ") // 8
                    .append(HOTINFO.PRAISE_COUNT).append(" integer, ") // 9
                    .append(HOTINFO.SHARE_COUNT).append(" integer, ") // 10
                    .append(HOTINFO.IS_PRAISE).append(" integer ") // 11
                    .append(");");
            return sb.toString();
        }

        /**
         * Extra per-user entries; the last one built by onCreate, so it is also the last recreated
         * on upgrade.
         */
        private String getUserPlusInfoCreateSQL() {
            StringBuffer sb = new StringBuffer();
            sb.append("create table ").append(TABLE_USERPLUS).append(" (")
                    .append("_id integer primary key autoincrement, ") // 0 id
                    .append(USERPLUSINFO.USER_ID).append(" integer, ") // 1
                    .append(USERPLUSINFO.INFO_TYPE).append(" text, ") // 2
                    .append(USERPLUSINFO.INFO_DETAIL).append(" text, ") // 3
                    .append(USERPLUSINFO.ATT1).append(" text, ") // 4
                    .append(USERPLUSINFO.ATT2).append(" text, ") // 5
                    .append(USERPLUSINFO.ATT3).append(" text, ") // 6
                    .append(USERPLUSINFO.CREATE_TIME).append(" text ") // 7
                    .append(");");
            return sb.toString();
        }
	}

}
