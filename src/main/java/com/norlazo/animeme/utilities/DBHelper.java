/*
 * Local SQLite store holding a friend list, which carries a friend or blocked flag, and two
 * single-column id sets, liked and collection. onCreate builds all three tables with if not
 * exists, and onUpgrade reruns it, so an upgrade adds missing tables but leaves existing ones as
 * they are. The generic insert, exists and delete methods take a table name, and the getters
 * expose the private table and column names to pass in. getAllBlackList reads back friend rows
 * whose flag is 0.
 */
package com.norlazo.animeme.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlazo.animeme.model.Friend;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Taken from Constants.APP_NAME, which makes that constant the database file name.
     */
    private static final String DATABASE_NAME = Constants.APP_NAME;
    private final String FRIEND_LIST_TABLE_NAME = "friend_list";
    private final String FRIEND_LIST_COLUMN_ID = "id";
    private final String FRIEND_LIST_COLUMN_NAME = "name";
    private final String FRIEND_LIST_COLUMN_URL = "url";
    private final String FRIEND_LIST_COLUMN_CREATED = "created";
    private final String FRIEND_LIST_COLUMN_IS_FRIEND = "is_friend";
    private final String LIKED_TABLE_NAME = "liked";
    private final String LIKED_COLUMN_ID = "id";
    private final String COLLECTION_TABLE_NAME = "collection";
    private final String COLLECTION_COLUMN_ID = "id";

    public DBHelper(Context context) {
        // Schema version 1; onUpgrade runs only when this number is raised.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the text primary key, so a second insert with the same id fails instead of adding
        // a duplicate row.
        db.execSQL("create table if not exists " + FRIEND_LIST_TABLE_NAME + "" +
                "(" + FRIEND_LIST_COLUMN_ID + " text primary key," +
                " " + FRIEND_LIST_COLUMN_NAME + " text," +
                FRIEND_LIST_COLUMN_URL + " text," +
                FRIEND_LIST_COLUMN_CREATED + " text," +
                FRIEND_LIST_COLUMN_IS_FRIEND + " integer)");

        db.execSQL("create table if not exists " + LIKED_TABLE_NAME + "(" + LIKED_COLUMN_ID + " text primary key)");
        db.execSQL("create table if not exists " + COLLECTION_TABLE_NAME + "(" + COLLECTION_COLUMN_ID + " text primary key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every create statement uses if not exists, so rerunning onCreate never drops data and
        // never alters a table that already exists.
        onCreate(db);
    }

    /**
     * SQLiteDatabase.insert reports an error, such as a repeated id, by returning -1 instead of
     * throwing; that result is not read, and this method returns true on every path.
     */
    public boolean insertFriendList(String id, String name, String url, String createdTime, int isFriend) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FRIEND_LIST_COLUMN_ID, id);
        contentValues.put(FRIEND_LIST_COLUMN_NAME, name);
        contentValues.put(FRIEND_LIST_COLUMN_URL, url);
        contentValues.put(FRIEND_LIST_COLUMN_CREATED, createdTime);
        contentValues.put(FRIEND_LIST_COLUMN_IS_FRIEND, isFriend);
        db.insert(FRIEND_LIST_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Inserts one value into one column of any table, as in insertTableWithId(getLikedTableName(),
     * getLikedColumnId(), memeId); an id already in liked or collection is not added again.
     */
    public boolean insertTableWithId(String tableName, String columnRowName, String rowName) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(columnRowName, rowName);
        db.insert(tableName, null, contentValues);
        return true;
    }

    public boolean isRowExistById(String table, String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Filters on a column named id, which all three tables have; the id is bound as a query
        // argument, and a non-zero count means the row exists.
        Cursor res = db.rawQuery("Select * from " + table + " where id = ?", new String[]{String.valueOf(id)});
        if (res.getCount() <= 0) {
            res.close();
            return false;
        }
        res.close();
        return true;
    }

    public Integer deleteRowById(String table, String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows deleted: 0 when none match, and at most 1 in these tables
        // because id is each table's primary key.
        return db.delete(table,
                "id = ? ",
                new String[]{id});
    }

    /**
     * Returns friend_list rows with is_friend 0, sorted by name. An empty result gives an empty
     * list, because on an empty cursor isAfterLast is true right after moveToFirst.
     */
    public ArrayList<Friend> getAllBlackList() {
        ArrayList<Friend> blackList = new ArrayList<Friend>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + FRIEND_LIST_TABLE_NAME + " where " + FRIEND_LIST_COLUMN_IS_FRIEND + " = 0 order by " + FRIEND_LIST_COLUMN_NAME, null);
        res.moveToFirst();

        while (res.isAfterLast() == false) {
            String id = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_ID));
            String name = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_NAME));
            String url = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_URL));
            String created = res.getString(res.getColumnIndex(FRIEND_LIST_COLUMN_CREATED));
            Integer isFriend = res.getInt(res.getColumnIndex(FRIEND_LIST_COLUMN_IS_FRIEND));
            blackList.add(new Friend(id, name, url, created, isFriend));
            res.moveToNext();
        }
        res.close();
        return blackList;
    }

    public void closeDB() {
        // getReadableDatabase opens the database if needed and returns the helper's shared
        // instance, which is then closed; a later get call reopens it.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * These getters let callers pass the private table and column names to the generic insert,
     * exists and delete methods.
     */
    public String getFriendListTableName() {
        return FRIEND_LIST_TABLE_NAME;
    }

    public String getLikedTableName() {
        return LIKED_TABLE_NAME;
    }

    public String getCollectionTableName() {
        return COLLECTION_TABLE_NAME;
    }

    public String getLikedColumnId() {
        return LIKED_COLUMN_ID;
    }

    public String getCollectionColumnId() {
        return COLLECTION_COLUMN_ID;
    }
}
