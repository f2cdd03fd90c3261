/*
 * Creates and opens the app's local SQLite database through one shared DatabaseHelper. Creation
 * and upgrade follow the same path: every listed table and index is dropped and then built again,
 * so an upgrade discards stored rows instead of migrating them. The tables hold matches, chat
 * messages, failed message statuses, notifications, main numbers and call history.
 */
package com.dortazo.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    /**
     * The first call creates the shared instance from the given context. Later calls return that
     * same instance and ignore their context argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context);
        return instance;
    }

    private DatabaseHelper(Context context){
        // Database file "Dortazo", schema version 35. Raising the version runs onUpgrade, which
        // wipes every table.
        super(context, "Dortazo", null, 35);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Dropping first lets onCreate also serve as the upgrade path, because tables left from an
        // older schema are removed before they are created again.
        dropTables(sqLiteDatabase);
        createTables(sqLiteDatabase);
    }

    private void dropTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Matches");
        sqLiteDatabase.execSQL("DROP Index IF EXISTS IX_MessageId");
        sqLiteDatabase.execSQL("DROP Index IF EXISTS IX_UserId");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ChatMessages");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ChatMessagesFailedStatuses");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Notifications");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS MainNumber");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS History");
    }

    private void createTables(SQLiteDatabase sqLiteDatabase) {
        // A row whose (dialCode, number) pair already exists replaces the old row, and the
        // replacement gets a new autoincrement id.
        sqLiteDatabase.execSQL("CREATE TABLE Matches(id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER DEFAULT -1, name TEXT,secondaryName TEXT,job TEXT,dialCode INTEGER,number INTEGER,email TEXT,imageUrl TEXT,userId INTEGER,date INTEGER,hasMatch INTEGER DEFAULT 1,UNIQUE(dialCode, number) ON CONFLICT REPLACE)");
        // ---- message_id, type, user_id, user_name, user_image, date, text, status, is_new
        sqLiteDatabase.execSQL("CREATE TABLE ChatMessages(id INTEGER PRIMARY KEY AUTOINCREMENT,messageId INTEGER NOT NULL,type INTEGER,userId INTEGER,userName TEXT,userImage TEXT,date INTEGER,Message TEXT,Status INTEGER,isNew INTEGER NOT NULL)");
        sqLiteDatabase.execSQL("CREATE INDEX IX_UserId ON ChatMessages(userId ASC);");
        sqLiteDatabase.execSQL("CREATE INDEX IX_MessageId ON ChatMessages(messageId ASC);");
        // ----- message_id, user_id, status, date
        sqLiteDatabase.execSQL("CREATE TABLE ChatMessagesFailedStatuses(id INTEGER PRIMARY KEY AUTOINCREMENT,messageId INTEGER NOT NULL,userId INTEGER NOT NULL,status INTEGER NOT NULL,date INTEGER NOT NULL,UNIQUE(messageId) ON CONFLICT REPLACE)");
        sqLiteDatabase.execSQL("CREATE TABLE Notifications(id INTEGER PRIMARY KEY AUTOINCREMENT,type INTEGER,date INTEGER, userId INTEGER,names TEXT,others INTEGER,parameters TEXT,isNew INTEGER NOT NULL)");
        sqLiteDatabase.execSQL("CREATE TABLE MainNumber(id TEXT PRIMARY KEY,contactId INTEGER ,  number TEXT , UNIQUE(id,contactId) ON CONFLICT REPLACE)");
        sqLiteDatabase.execSQL("CREATE TABLE History( id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER, dialCode INTEGER, number INTEGER, name TEXT ,imageUrl TEXT ,type INTEGER DEFAULT -1 ,contactId INTEGER ,userId INTEGER ,facebookID TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Every upgrade, whatever the old version, rebuilds the schema from scratch and loses
        // every stored row.
        onCreate(sqLiteDatabase);
    }
}
