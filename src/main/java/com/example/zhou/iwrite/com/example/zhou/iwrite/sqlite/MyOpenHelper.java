/*
 * Creates the app's local SQLite database at version 1, running one "create table" statement per
 * TABLES entry. onCreate runs only when the database file does not exist yet, and onUpgrade does
 * nothing, so an edit to TABLES reaches only databases created after it.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The app's own local tables (stored articles, history, local id, help list, fans, black list).
public class MyOpenHelper extends SQLiteOpenHelper {
    /**
     * Each entry is a table name with its column list, appended as is to "create table ";
     * HisArticle alone has a primary key.
     */
    private static final String[] TABLES = {
            "WriteZAN(article text)",
            "StoreArticle(article text)",
            "StoreShare(title text, filelink text)",
            "HisArticle(_id integer primary key autoincrement, article text)",
            "LocalID(username text)",
            "HelpList(helplink text, answernum text)",
            "FansUser(userid text, score text, asknum text, answernum text)",
            "BlackUser(username text, netname text)",
            "StoreJiqiao(title text, dateday integer)"};

    public MyOpenHelper(Context context) {
        // A null cursor factory means the default cursors are used.
        super(context, "iwrite_local.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String t : TABLES)
            db.execSQL("create table " + t);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
