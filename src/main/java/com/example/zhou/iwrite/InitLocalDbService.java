/*
 * Runs when started and opens the app's private SQLite database. Only when the file did not exist
 * beforehand does it create the two tables and load rows from a raw text resource. It then passes
 * the open database to CacheInfoMgr, stops itself, and is not restarted if killed.
 */
package com.example.zhou.iwrite;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// Makes sure the essay database (writelist, typelist) exists, built from res/raw/writelist.txt (lines `table: key=value;`), and hands it to CacheInfoMgr.
public class InitLocalDbService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String strDbName = getResources().getString(R.string.db_name);
        // Existence is checked before opening because openOrCreateDatabase creates the file, which
        // would hide that it is new.
        boolean bNewDb = !getDatabasePath(strDbName).exists();
        SQLiteDatabase db = openOrCreateDatabase(strDbName, MODE_PRIVATE, null);
        if (bNewDb)
            fillDatabase(db);
        CacheInfoMgr.Instance().setDatabase(db);
        stopSelf();
        return START_NOT_STICKY;
    }

    private void fillDatabase(SQLiteDatabase db) {
        db.execSQL("create table writelist(_id integer primary key autoincrement, name text, maintype text, subtype text, wordnum integer)");
        db.execSQL("create table typelist(maintype text, subtype text)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.writelist), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int nColon = line.indexOf(':');
                if (nColon < 0)
                    continue;
                ContentValues values = new ContentValues();
                // Each field splits on its first '=' only; e.g. "writelist: name=Spring;
                // wordnum=800" inserts name "Spring" and wordnum "800" into writelist. Fields with
                // nothing before the '=' are skipped, as are lines with no colon.
                for (String field : line.substring(nColon + 1).split(";")) {
                    int nEq = field.indexOf('=');
                    if (nEq > 0)
                        values.put(field.substring(0, nEq).trim(), field.substring(nEq + 1).trim());
                }
                db.insert(line.substring(0, nColon).trim(), null, values);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
