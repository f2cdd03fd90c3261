/*
 * Gives the app its data access. It reads the device call log through the content resolver. It
 * also reads and writes the app's own SQLite tables for matches, call history, chat messages, chat
 * status records, notifications and chosen main numbers. A single static instance and a static
 * writable database handle are shared by all callers. getInstance creates the instance on first
 * use and reopens the database when it is missing or closed, so it must run before any method that
 * touches the database field. Each query method opens a cursor, maps rows to model objects by
 * column position, closes the cursor and returns the result.
 */
package com.dortazo.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortazo.app.database.notifications.ChatMessage;
import com.dortazo.app.database.notifications.ChatMessageDetails;
import com.dortazo.app.database.notifications.ListItem;
import com.dortazo.app.database.notifications.MatchItem;
import com.dortazo.app.database.notifications.MessageRecord;
import com.dortazo.app.database.notifications.Notification;
import com.dortazo.app.database.notifications.Conversation;
import com.dortazo.app.models.PushNotification;
import com.dortazo.app.models.ContactProfile;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalDataStore {

    /**
     * Static so every caller shares one handle; openDatabase reassigns it whenever getInstance
     * finds it null or closed.
     */
    private static SQLiteDatabase database;
    private static LocalDataStore instance;
    /**
     * Set by the constructor and read by openDatabase, so the constructor has to run before the
     * first open; getInstance keeps that order.
     */
    private static DatabaseHelper helper;
    /**
     * Kept from the first getInstance call, since later calls reuse the instance; used for content
     * resolver queries and handed to each Notification.
     */
    private Context context;

    /**
     * The returned instance always carries the context passed on the very first call; contexts
     * passed later are not stored.
     */
    public static LocalDataStore getInstance(Context context) {
        if (instance == null)
            instance = new LocalDataStore(context);

        // Checked on every call, not only the first, so a handle closed elsewhere is reopened
        // before the instance is handed out.
        if (database == null || !database.isOpen())
            openDatabase();

        // Wait until this thread no longer holds the database lock
        while (database.isDbLockedByCurrentThread()) {
        }

        return instance;
    }

    /**
     * Private so instances come only through getInstance; it fills the static helper that
     * openDatabase needs.
     */
    private LocalDataStore(Context context) {
        helper = DatabaseHelper.getInstance(context);
        this.context = context;
    }

    /**
     * A SQLException from getWritableDatabase propagates out through getInstance.
     */
    private static void openDatabase() throws SQLException {
        database = helper.getWritableDatabase();
    }

    /**
     * _ID identifies at most one call-log row, so true means that row was deleted and false means
     * no row had that id.
     */
    public boolean deleteCallLog(long id) {
        int result = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_ID = " + id, null);
        return result == 1;
    }

    /**
     * Returns at most the ten newest call-log entries whose cached normalized number equals
     * fullNumber. The limit rides inside the sort string. Returns null when the provider gives no
     * cursor.
     */
    public List<Conversation> getCallLogsByNumber(String fullNumber) {
        Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI, null,
                CallLog.Calls.CACHED_NORMALIZED_NUMBER + " = ?",
                new String[]{fullNumber},
                "date desc limit 10");

        if (cursor == null) {
            return null;
        }

        // Indexes are resolved once per cursor so the loop reads every row by position.
        int idIndex = cursor.getColumnIndex(CallLog.Calls._ID);
        int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
        int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
        int normalizeNumberIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NORMALIZED_NUMBER);
        // Stays -1 below API 23; the lookup and the read below sit behind the same version check,
        // so the -1 is never used.
        int photoUriIndex = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            photoUriIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI);

        List<Conversation> callLogs = new ArrayList<>();

        while (cursor.moveToNext()) {
            Conversation callLog = new Conversation();
            // Read first only so the containment filter below can run before the rest of the row
            // is mapped.
            callLog.rawNumber = cursor.getString(numberIndex);

            // Only keep entries whose raw number is part of the requested number
            if (!fullNumber.contains(callLog.rawNumber)) {
                // For example, with fullNumber "+15551234567", a raw number "5551234567" is kept
                // and "5551234568" is skipped; skipped rows still count toward the query's limit
                // of ten.
                continue;
            }

            callLog.id = cursor.getLong(idIndex);
            callLog.rawNumber = cursor.getString(numberIndex);
            callLog.normalizedNumber = cursor.getString(normalizeNumberIndex);
            callLog.name = cursor.getString(nameIndex);
            callLog.type = cursor.getInt(typeIndex);
            callLog.date = cursor.getLong(dateIndex);
            callLog.duration = cursor.getString(durationIndex);

            // Same API 23 gate as the index lookup above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                callLog.photoUri = cursor.getString(photoUriIndex);

            callLogs.add(callLog);
        }

        // Closed after the loop; the returned Conversation objects hold copied values and need no
        // open cursor.
        cursor.close();

        return callLogs;
    }

    /**
     * Keyset paging over the system call log. Pass after as 0 or less for the first page, or a row
     * id from the previous page to get only rows with a smaller _ID. Each page holds at most
     * pageSize rows, newest date first. Example: pageSize 20, after 0 gives the first 20 rows; if
     * the smallest id among them is 480, calling with after 480 returns rows with _ID below 480.
     */
    public List<Conversation> getCallLogsPage(long after, int pageSize) {
        String selection = null;
        String[] selectionArgs = null;

        // With no selection every call-log row qualifies, and the limit in the sort clause cuts
        // the result to pageSize.
        if (after > 0) {
            selection = CallLog.Calls._ID + " < ?";
            selectionArgs = new String[]{String.valueOf(after)};
        }

        // The filter is on _ID while the order is on date.
        Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI, null, selection, selectionArgs,
                "date desc limit " + pageSize);

        if (cursor == null) {
            return null;
        }

        int idIndex = cursor.getColumnIndex(CallLog.Calls._ID);
        int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
        int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
        int normalizeNumberIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NORMALIZED_NUMBER);
        int photoUriIndex = -1;

        // Photo URI column only exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            photoUriIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI);

        List<Conversation> callLogs = new ArrayList<>();

        while (cursor.moveToNext()) {
            Conversation callLog = new Conversation();
            callLog.id = cursor.getLong(idIndex);
            callLog.rawNumber = cursor.getString(numberIndex);
            callLog.normalizedNumber = cursor.getString(normalizeNumberIndex);
            callLog.name = cursor.getString(nameIndex);
            callLog.type = cursor.getInt(typeIndex);
            callLog.date = cursor.getLong(dateIndex);
            callLog.duration = cursor.getString(durationIndex);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                callLog.photoUri = cursor.getString(photoUriIndex);

            callLogs.add(callLog);
        }

        cursor.close();

        return callLogs;
    }

    /**
     * Collects ids of up to twenty newest calls that are not voicemail and have a cached name,
     * keeping only the newest id per name. Returns null when the provider gives no cursor.
     */
    public String[] getRecentCallIds() {
        // Only _ID and CACHED_NAME are projected because only those are read. In SQL, a NULL name
        // makes "!= ''" not true, so unnamed calls are excluded as well as empty names.
        Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID, CallLog.Calls.CACHED_NAME},
                "(" + CallLog.Calls.TYPE + " != " + CallLog.Calls.VOICEMAIL_TYPE + " AND " + CallLog.Calls.CACHED_NAME + " != '')",
                null,
                "date desc limit 20");

        if (cursor == null) {
            return null;
        }

        int idIndex = cursor.getColumnIndex(CallLog.Calls._ID);
        int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        List<String> result = new ArrayList<>();
        // Names seen so far; add returns false on a repeat, so older calls from the same name are
        // dropped. Example: rows Ann(9), Bob(8), Ann(5) give ["9", "8"].
        Set<String> names = new HashSet<>();

        // Keep only the most recent call per contact name
        while (cursor.moveToNext()) {
            String name = cursor.getString(nameIndex);
            if (names.add(name)) {
                result.add(cursor.getString(idIndex));
            }
        }

        cursor.close();

        // Ids stay strings so getCallLogsByRecentIds can pass them straight as selection
        // arguments.
        return result.toArray(new String[0]);
    }

    /**
     * Two steps: first the newest call id per cached name, then full rows for those ids, newest
     * first and capped at ten. The result therefore holds at most one entry per name. Returns null
     * when either query yields no cursor.
     */
    public List<Conversation> getCallLogsByRecentIds() {
        String[] ids = getRecentCallIds();

        if (ids == null) {
            return null;
        }

        // One placeholder per id; three ids give "_ID in (?,?,?)", bound to the ids array in
        // order.
        Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                null,
                CallLog.Calls._ID + " in (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")",
                ids,
                "date desc limit 10");

        if (cursor == null) {
            return null;
        }

        // Unlike the other call-log readers, this one reads no normalized number, so that field is
        // left unset on each Conversation.
        int idIndex = cursor.getColumnIndex(CallLog.Calls._ID);
        int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
        int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
        int photoUriIndex = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            photoUriIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI);

        List<Conversation> callLogs = new ArrayList<>();

        while (cursor.moveToNext()) {
            Conversation callLog = new Conversation();
            callLog.id = cursor.getLong(idIndex);
            callLog.rawNumber = cursor.getString(numberIndex);
            callLog.name = cursor.getString(nameIndex);
            callLog.type = cursor.getInt(typeIndex);
            callLog.date = cursor.getLong(dateIndex);
            callLog.duration = cursor.getString(durationIndex);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                callLog.photoUri = cursor.getString(photoUriIndex);

            callLogs.add(callLog);
        }

        cursor.close();

        return callLogs;
    }

    /**
     * Writes no type or hasMatch value, so SQLite fills those columns with their defaults; the
     * insert's row id is discarded.
     */
    public void insertMatchDetails(String name, String secName, String job, int dialCode, long number, String email
            , String imageUrl, long userId, long date) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("secondaryName", secName);
        values.put("job", job);
        values.put("dialCode", dialCode);
        values.put("number", number);
        values.put("email", email);
        values.put("imageUrl", imageUrl);
        values.put("userId", userId);
        values.put("date", date);
        database.insert("Matches", null, values);
    }

    /**
     * Stamps the row with the current wall-clock time in milliseconds; returns the new row id, or
     * -1 when SQLiteDatabase.insert fails.
     */
    public long insertHistory(int type, String name, long number, String imageUrl, long dialCode, long userId, long contactId, String facebookID) {
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("dialCode", dialCode);
        values.put("number", number);
        values.put("name", name);
        values.put("imageUrl", imageUrl);
        values.put("type", type);
        values.put("contactId", contactId);
        values.put("userId", userId);
        values.put("facebookID", facebookID);
        return database.insert("History", null, values);
    }

    /**
     * Unlike insertMatchDetails, this sets type and leaves out secondaryName; returns the row id,
     * or -1 on failure.
     */
    public long insertTypedMatch(int type, String name, String job, int dialCode, long number, String email, String imageUrl, long userId, long date) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("name", name);
        values.put("job", job);
        values.put("dialCode", dialCode);
        values.put("number", number);
        values.put("email", email);
        values.put("imageUrl", imageUrl);
        values.put("userId", userId);
        values.put("date", date);

        return database.insert("Matches", null, values);
    }

    /**
     * Only date and number are set; hasMatch false is stored as 0, which the match readers map to
     * valid == false.
     */
    public long insertPendingMatch(long date, int dialCode, long number) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("dialCode", dialCode);
        values.put("number", number);
        values.put("hasMatch", false);

        return database.insert("Matches", null, values);
    }

    /**
     * Returns every history row, newest id first. Positions follow the select list: 0 name, 1
     * number, 2 dialCode, 3 imageUrl, 4 id, 5 type, 6 contactId, 7 userId, 8 facebookID.
     */
    public List<ContactProfile> getHistory() {
        List<ContactProfile> callHistory = new ArrayList<>();
        Cursor cursor = database.rawQuery("select name, number ,dialCode ,imageUrl , id ,type , contactId, userId , facebookID from History order by id desc", null);

        if (cursor == null)
            return callHistory;

        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop never
        // runs and an empty list comes back.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ContactProfile contact = new ContactProfile();
            contact.name = cursor.getString(0);
            contact.number = cursor.getLong(1);
            contact.dialCode = cursor.getInt(2);
            contact.imageUrl = cursor.getString(3);
            contact.id = cursor.getLong(4);
            contact.type = cursor.getInt(5);
            contact.contactID = cursor.getInt(6);
            contact.userId = cursor.getInt(7);
            contact.facebookID = cursor.getString(8);
            callHistory.add(contact);
        }

        cursor.close();
        return callHistory;
    }

    /**
     * Finds matches whose dial code and number, joined as text, equal any given string. For
     * example, dialCode 44 and number 7700900123 give "447700900123", so callers must pass digits
     * only, without "+" or separators. A null array is treated as empty.
     */
    public List<MatchItem> getMatchesByFullNumbers(String[] numbers) {
        List<MatchItem> items = new ArrayList<>();
        if (numbers == null)
            numbers = new String[]{};

        // SQLite lets WHERE use the FullNumber alias; that column sits at index 10 and is not
        // read, which puts hasMatch at 11.
        Cursor cursor = database.rawQuery("select id,name,secondaryName,job,dialCode,number,email,imageUrl,userId,date,(DialCode || Number) AS FullNumber,hasMatch from Matches WHERE FullNumber in (" + TextUtils.join(",", Collections.nCopies(numbers.length, "?")) + ")", numbers);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            MatchItem item = new MatchItem();
            item.localId = cursor.getLong(0);
            item.name = cursor.getString(1);
            item.secondaryName = cursor.getString(2);
            item.job = cursor.getString(3);
            item.dialCode = cursor.getInt(4);
            item.number = cursor.getLong(5);
            item.email = cursor.getString(6);
            item.imageUrl = cursor.getString(7);
            item.userId = cursor.getLong(8);
            item.timestamp = cursor.getLong(9);
            // Only a stored 1 counts as valid; a NULL hasMatch from the other insert methods reads
            // as 0 through getInt.
            item.valid = cursor.getInt(11) == 1;
            items.add(item);
        }
        cursor.close();

        return items;
    }

    /**
     * Exact-match variant; with no FullNumber column, hasMatch is at index 10 here.
     */
    public List<MatchItem> getMatchesByDialCodeAndNumber(int dialCode, long number) {
        List<MatchItem> items = new ArrayList<>();

        Cursor cursor = database.rawQuery(
                "select id,name,secondaryName,job,dialCode,number,email,imageUrl,userId,date,hasMatch FROM Matches WHERE dialCode = ? AND number = ?"
                , new String[]{String.valueOf(dialCode), String.valueOf(number)});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            MatchItem item = new MatchItem();
            item.localId = cursor.getLong(0);
            item.name = cursor.getString(1);
            item.secondaryName = cursor.getString(2);
            item.job = cursor.getString(3);
            item.dialCode = cursor.getInt(4);
            item.number = cursor.getLong(5);
            item.email = cursor.getString(6);
            item.imageUrl = cursor.getString(7);
            item.userId = cursor.getLong(8);
            item.timestamp = cursor.getLong(9);
            item.valid = cursor.getInt(10) == 1;
            items.add(item);
        }
        cursor.close();

        return items;
    }

    /**
     * All four values must match, so a wrong type or number deletes nothing even when the id
     * exists.
     */
    public void deleteMatch(int type, int dialCode, long number, long id) {
        database.execSQL("delete from Matches WHERE type = ? AND dialCode = ? AND number = ?  AND id = ?",
                new Object[]{type, dialCode, number, id});
    }

    /**
     * Removes every match of that type and number, whatever its id.
     */
    public void deleteMatchesByNumber(int type, int dialCode, long number) {
        database.execSQL("delete from Matches WHERE type = ? AND dialCode = ? AND number = ?",
                new Object[]{type, dialCode, number});
    }

    public void clearHistory() {
        database.execSQL("delete from History");
    }

    /**
     * The id is the History row id, as read into ContactProfile.id by getHistory.
     */
    public void deleteHistoryEntry(long id) {
        database.execSQL("delete from History WHERE id = ?", new Object[]{id});
    }

    /**
     * Checks whether any local row already carries this server message id; limit 1 stops the scan
     * at the first hit.
     */
    public boolean hasChatMessage(long messageId) {
        Cursor cursor = database.rawQuery(
                "select id from ChatMessages where messageId = ? limit 1",
                new String[]{String.valueOf(messageId)}
        );

        boolean hasMessage = cursor.getCount() > 0;

        cursor.close();

        return hasMessage;
    }

    /**
     * Stores the server-assigned id in messageId; isNew is stored as 1 or 0 so the unread queries
     * can count and sum it.
     */
    public long insertChatMessage(long id, int type, long userId, String userName, String userImage, long date, String message, int status, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put("messageId", id);
        values.put("type", type);
        values.put("userId", userId);
        values.put("userName", userName);
        values.put("userImage", userImage);
        values.put("date", date);
        values.put("message", message);
        values.put("status", status);
        values.put("isNew", isNew ? 1 : 0);

        return database.insert("ChatMessages", null, values);
    }

    /**
     * SQLite identifiers are case-insensitive, so IsNew and UserId address the isNew and userId
     * columns.
     */
    public void markChatMessagesReadForUser(long userId) {
        database.execSQL("UPDATE ChatMessages Set IsNew = 0 WHERE UserId = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * An aggregate without GROUP BY always yields one row, so moveToFirst succeeds even with no
     * unread messages and the result is 0.
     */
    public int getUnreadChatCount() {
        Cursor cursor = database.rawQuery("select count(isNew) from ChatMessages where IsNew = 1", null);
        cursor.moveToFirst();
        int numberOfNewMessages = cursor.getInt(0);
        cursor.close();
        return numberOfNewMessages;
    }

    /**
     * Key is the number of users with unread messages, value is the total unread count. Example:
     * user A has 3 and user B has 1, giving groups 3 and 1 and the entry (2, 4). With nothing
     * unread the grouped query has no rows, and the result is (0, 0).
     */
    public AbstractMap.SimpleEntry<Integer, Integer> getUnreadChatSummary() {
        Cursor cursor = database.rawQuery("select count(isNew) from ChatMessages where IsNew = 1 group by UserId", null);
        cursor.moveToFirst();
        int numberOfNewMessages = 0;
        int numberOfContacts = 0;
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            numberOfNewMessages += cursor.getInt(0);
            numberOfContacts++;
        }
        cursor.close();
        return new AbstractMap.SimpleEntry<>(numberOfContacts, numberOfNewMessages);
    }

    /**
     * messageId 0 marks a message with no server id yet; the local row id returned here is what
     * updateChatMessageIdAndStatus later uses to swap in the server id.
     */
    public long insertChatMessageWithoutId(int type, long userId, String userName, String userImage, long date, String message, int status, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put("messageId", 0);
        values.put("type", type);
        values.put("userId", userId);
        values.put("userName", userName);
        values.put("userImage", userImage);
        values.put("date", date);
        values.put("message", message);
        values.put("status", status);
        values.put("isNew", isNew ? 1 : 0);

        return database.insert("ChatMessages", null, values);
    }

    /**
     * Matches on the server message id; the next two methods match on the local row id instead.
     */
    public void updateMessageStatusByMessageId(long messageId, int status, long date) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("date", date);
        database.update("ChatMessages", values, "messageId=?", new String[]{String.valueOf(messageId)});
    }

    public void updateChatMessageStatusById(long id, int status, long date) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("date", date);
        database.update("ChatMessages", values, "Id=?", new String[]{String.valueOf(id)});
    }

    public void updateChatStatusById(long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        database.update("ChatMessages", values, "Id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Replaces the messageId placeholder with the server id and records the new status and date in
     * one update.
     */
    public void updateChatMessageIdAndStatus(long localId, long serverId, int status, long date) {
        ContentValues values = new ContentValues();
        values.put("messageId", serverId);
        values.put("status", status);
        values.put("date", date);
        database.update("ChatMessages", values, "Id=?", new String[]{String.valueOf(localId)});
    }

    /**
     * Pages start at 1, and the offset is (page - 1) * count. Example: page 3 with count 20 skips
     * 40 rows and returns the next 20, newest first.
     */
    public List<ListItem> getChatMessagesPage(long userId, int page, int count) {
        List<ListItem> messages = new ArrayList<>();

        // select * relies on the table's column order matching the positions readChatMessage
        // reads.
        Cursor cursor = database.rawQuery("select * from (select * from ChatMessages  WHERE UserId = ? order by date desc) limit ?,?", new String[]{String.valueOf(userId), String.valueOf((page - 1) * count), String.valueOf(count)});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            messages.add(readChatMessage(cursor));
        }
        cursor.close();

        return messages;
    }

    /**
     * With limit 1 the loop runs at most once; the result is null when no row has that server id.
     */
    public ChatMessage getChatMessageByMessageId(long messageId) {
        ChatMessage res = null;

        Cursor cursor = database.rawQuery("select * from ChatMessages WHERE MessageId = ? limit 1", new String[]{String.valueOf(messageId)});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            res = readChatMessage(cursor);
        }
        cursor.close();

        return res;
    }

    /**
     * Returns up to ten unread messages, ordered by date ascending, then userId descending within
     * equal dates.
     */
    public List<ChatMessage> getNewChatMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        Cursor cursor = database.rawQuery("select id,messageId,type,userId,userName,userImage,date,message,status,isNew from ChatMessages WHERE isNew = 1  order by date,userId desc limit 10", null);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            messages.add(readChatMessage(cursor));
        }

        cursor.close();

        return messages;
    }

    /**
     * Returns messages whose status is 0 or 4 in insertion order, oldest local id first.
     */
    public List<ChatMessage> getPendingChatMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        Cursor cursor = database.rawQuery(
                "select id,messageId,type,userId,userName,userImage,date,message,status,isNew from ChatMessages WHERE Status = ? OR Status = ?  order by id asc"
                , new String[]{String.valueOf(0), String.valueOf(4)});

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            messages.add(readChatMessage(cursor));
        }

        cursor.close();

        return messages;
    }

    /**
     * One row per user, where column 10, sum(isNew), is that user's unread count. The other
     * columns come from whichever row SQLite picks within each group, and groups are ordered by
     * that row's id, descending.
     */
    public List<ChatMessageDetails> getChatConversations() {
        List<ChatMessageDetails> contacts = new ArrayList<>();
        Cursor cursor = database.rawQuery("select id,messageId,type,userId,userName,userImage,date,message,status,isNew,sum(isNew) from ChatMessages group by userId order by id desc", null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            contacts.add(readChatConversation(cursor));
        }
        cursor.close();
        return contacts;
    }

    public void deleteChatMessagesForUser(long userId) {
        database.execSQL("DELETE FROM ChatMessages WHERE UserId = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * Reads by position: columns 0 to 9 must be id, messageId, type, userId, userName, userImage,
     * date, message, status and isNew. Any isNew above 0 counts as new.
     */
    public ChatMessage readChatMessage(Cursor cursor) {
        ChatMessage message = new ChatMessage();
        message.itemId = cursor.getLong(0);
        message.messageId = cursor.getLong(1);
        message.viewType = cursor.getInt(2);
        message.userId = cursor.getLong(3);
        message.userName = cursor.getString(4);
        message.userImage = cursor.getString(5);
        message.timestamp = cursor.getLong(6);
        message.content = cursor.getString(7);
        message.status = cursor.getInt(8);
        message.isNew = cursor.getInt(9) > 0;
        return message;
    }

    /**
     * Same layout as readChatMessage, plus the per-user unread sum at column 10.
     */
    public ChatMessageDetails readChatConversation(Cursor cursor) {
        ChatMessageDetails message = new ChatMessageDetails();
        message.itemId = cursor.getLong(0);
        message.messageId = cursor.getLong(1);
        message.viewType = cursor.getInt(2);
        message.userId = cursor.getLong(3);
        message.userName = cursor.getString(4);
        message.userImage = cursor.getString(5);
        message.timestamp = cursor.getLong(6);
        message.content = cursor.getString(7);
        message.status = cursor.getInt(8);
        message.isNew = cursor.getInt(9) > 0;
        message.count = cursor.getInt(10);
        return message;
    }

    /**
     * Status records go to their own table, apart from ChatMessages; returns the new row id, or -1
     * on failure.
     */
    public long insertFailedStatus(long id, long userId, int status, long date) {
        ContentValues values = new ContentValues();
        values.put("messageId", id);
        values.put("userId", userId);
        values.put("status", status);
        values.put("date", date);

        return database.insert("ChatMessagesFailedStatuses", null, values);
    }

    /**
     * select * means readFailedStatus's positions follow the table's column order; rows come
     * oldest id first.
     */
    public List<MessageRecord> getFailedStatuses() {
        List<MessageRecord> messages = new ArrayList<>();

        Cursor cursor = database.rawQuery("select * from ChatMessagesFailedStatuses order by id asc", null);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            messages.add(readFailedStatus(cursor));
        }

        cursor.close();

        return messages;
    }

    /**
     * Matches the table's row Id, the value read into MessageRecord.id, not
     * MessageRecord.messageId.
     */
    public void deleteFailedStatus(long messageId) {
        database.execSQL("DELETE FROM ChatMessagesFailedStatuses WHERE Id = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * Matches the local row Id, ChatMessage.itemId, not the server messageId.
     */
    public void deleteChatMessage(long messageId) {
        database.execSQL("DELETE FROM ChatMessages WHERE Id = ?", new String[]{String.valueOf(messageId)});
    }

    public MessageRecord readFailedStatus(Cursor cursor) {
        MessageRecord message = new MessageRecord();
        message.id = cursor.getLong(0);
        message.messageId = cursor.getLong(1);
        message.userId = cursor.getLong(2);
        message.status = cursor.getInt(3);
        message.date = cursor.getLong(4);
        return message;
    }

    /**
     * Names are joined with commas, so ["Ann", "Bob"] becomes "Ann,Bob". Parameters are stored as
     * a JSON object string. A null list or map leaves that column unset.
     */
    public long insertNotification(int type, long date, long userId, List<String> names, int others, HashMap<String, String> parameters, boolean isNew) {
        Gson gson = new Gson();
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("date", date);
        values.put("userId", userId);
        if (names != null)
            values.put("names", org.apache.commons.lang3.StringUtils.join(names, ","));
        values.put("others", others);
        if (parameters != null)
            values.put("parameters", gson.toJson(parameters));
        values.put("isNew", isNew ? 1 : 0);

        return database.insert("Notifications", null, values);
    }

    /**
     * Clears the unread flag on every notification at once; the empty array binds no arguments.
     */
    public void markAllNotificationsRead() {
        database.execSQL("UPDATE Notifications Set IsNew = 0", new String[0]);
    }

    /**
     * Returns all notifications, newest first; one Gson and one map Type are built per call and
     * reused for every row.
     */
    public List<Notification> getNotifications() {
        List<Notification> notifications = new ArrayList<>();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type, so Gson rebuilds a
        // HashMap<String, String> rather than an untyped map.
        Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();

        Cursor cursor = database.query("Notifications", new String[]{"id", "type", "date", "userId", "names", "others", "parameters", "isNew"},
                null, null,
                null, null,
                "date desc");

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            notifications.add(readNotification(cursor, gson, mapType));
        }

        cursor.close();

        return notifications;
    }

    /**
     * Only type 4 rows are read, each wrapped in a PushNotification.
     */
    public List<PushNotification> getGeneralMessages() {
        List<PushNotification> generalMessages = new ArrayList<>();
        Gson gson = new Gson();
        Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();

        Cursor cursor = database.query("Notifications", new String[]{"id", "type", "date", "userId", "names", "others", "parameters", "isNew"},
                "type=?", new String[]{String.valueOf(4)},
                null, null,
                "date desc");

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            generalMessages.add(new PushNotification(readNotification(cursor, gson, mapType)));
        }

        cursor.close();

        return generalMessages;
    }

    /**
     * On an empty table sum returns NULL, which getInt reads as 0.
     */
    public int getUnreadNotificationCount() {
        Cursor cursor = database.rawQuery("select sum(isNew) from Notifications", null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Column order must match the projection used in getNotifications and getGeneralMessages. A
     * null or empty parameters value leaves notification.data unset.
     */
    public Notification readNotification(Cursor cursor, Gson gson, Type type) {
        Notification notification = new Notification(context);
        notification.id = cursor.getLong(0);
        notification.type = cursor.getInt(1);
        notification.timestamp = cursor.getLong(2);
        notification.userId = cursor.getLong(3);
        notification.names = cursor.getString(4);
        notification.count = cursor.getInt(5);
        String parameters = cursor.getString(6);
        if (parameters != null && !parameters.equals("")) {
            notification.data = gson.fromJson(parameters, type);
        }
        // read is the inverse of the stored flag: isNew 0 gives read true, and 1 gives read false.
        notification.read = cursor.getInt(7) == 0;
        return notification;
    }

    /**
     * Returns the number from the first row whose id or contactId matches; because of the OR, a
     * row matching only contactId also counts. Returns null when no row matches.
     */
    public String getMainNumber(String id, long contactID) {
        Cursor cursor = database.rawQuery("select number FROM MainNumber WHERE id = ? OR contactId = ? "
                , new String[]{String.valueOf(id), String.valueOf(contactID)});
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        String number = cursor.getString(0);
        cursor.close();

        return number;
    }

    /**
     * Acts as an upsert. If any row matches id or contactId, all such rows are deleted first, so
     * afterwards one row holds this pair. Both branches insert the same values.
     */
    public void setMainNumber(String id, String number, long contactID) {
        if (getMainNumber(id, contactID) == null) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("contactId", contactID);
            values.put("number", number);
            database.insert("MainNumber", null, values);
        }
        else {
            deleteMainNumber(id, contactID);
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("contactId", contactID);
            values.put("number", number);
            database.insert("MainNumber", null, values);
        }
    }

    /**
     * Deletes every row matching either value, not only rows holding both.
     */
    private void deleteMainNumber(String id, long contactID) {
        database.execSQL("DELETE FROM MainNumber WHERE id = ? or contactId = ?"
                , new String[]{String.valueOf(id), String.valueOf(contactID)});
    }
}
