/*
 * Keeps event JSON strings in a local SQLite table so they can be loaded as a batch and deleted by
 * id once handled, and also holds an in-app campaign table whose rows can be disabled. A single
 * store and a shared open helper are created lazily from the application context. Saving, loading,
 * deleting and disabling each open the writable database, do their work and close it again, all
 * while holding the store's monitor, so these operations on one instance run one at a time. Saving
 * also trims the event table back toward 500 rows.
 */
package renlevo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class EventStore {

    /**
     * Store handed out by getInstance, created on its first call.
     */
    public static EventStore instance;
    /**
     * Helper shared through EventDatabaseHelper.getInstance, so stores built by the constructor
     * share one helper for the same database file.
     */
    public static EventDatabaseHelper sharedHelper;

    public EventDatabaseHelper dbHelper;
    /**
     * The order matters: loadEvents reads index 0 as the row id and index 1 as the event JSON.
     */
    public String[] columns = {
            " _id ",
            "event"
    };
    public Context context;
    /**
     * Replaced by openDatabase whenever it is null or no longer open, so a handle closed by
     * closeDatabase is reopened on the next operation.
     */
    public SQLiteDatabase database;

    /**
     * The first caller's application context is kept, as the helper keeps it, never an Activity.
     */
    public static synchronized EventStore getInstance(final Context context) {
        // Later calls return the first instance and ignore their context argument.
        if (instance == null) {
            instance = new EventStore(context.getApplicationContext());
        }

        return instance;
    }

    public EventStore(final Context context) {
        this.context = context;
        dbHelper = EventDatabaseHelper.getInstance(context);
    }

    public final void openDatabase() {
        synchronized (this) {
            // If the helper is null nothing is opened, which is why saveEvent and loadEvents check
            // the field for null; the first getWritableDatabase call may run onCreate or
            // onUpgrade.
            if (dbHelper != null && (database == null || !database.isOpen())) {
                database = dbHelper.getWritableDatabase();
            }
        }
    }

    /**
     * Closing the helper closes the database it handed out; the field is then closed and cleared
     * only if it is still open.
     */
    public final void closeDatabase() {
        synchronized (this) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            if (database != null && database.isOpen()) {
                database.close();
                database = null;
            }
        }
    }

    public final void saveEvent(final String eventJson) {
        //openDatabase is used to get dbHelper instance...and database instance from dbHelper
        synchronized (this) {
            // Null or empty JSON is ignored without touching the database.
            if (!TextUtils.isEmpty(eventJson)) {
                openDatabase();

                if (database != null) {
                    // Create new entry
                    final ContentValues values = new ContentValues();
                    values.put("event", eventJson);

                    // Insert it into the database
                    database.insert("vessel_events", null, values);
                    // Trimming uses the handle that is still open, which is why it comes before
                    // closeDatabase.
                    trimEvents(database);
                }
                closeDatabase();
            }
        }
    }

    /**
     * Returns null when no database could be opened. Otherwise the batch text holds each event on
     * its own line in query order, with ids in the same order: rows 3 and 7 holding A and B give
     * "A\nB" and {"3","7"}. With no rows the text is empty and the id array has length zero.
     */
    public final synchronized EventBatch loadEvents() {
        //openDatabase is used to get dbHelper instance...and database instance from dbHelper
        openDatabase();
        if (database == null) {
            closeDatabase();
            return null;
        }
        // Fetch all stored events from the database
        final StringBuilder json = new StringBuilder();
        final Cursor cursor = database.query("vessel_events", columns, null, null, null, null, null);
        cursor.moveToFirst();
        final List<String> idList = new ArrayList<>();
        // first is true only for the first row, so newlines go between events and none comes
        // first.
        for (boolean first = true; !cursor.isAfterLast(); first = false) {

            if (!first) {
                json.append('\n');
            }
            json.append(cursor.getString(1));
            idList.add(cursor.getString(0));

            cursor.moveToNext();
        }

        cursor.close();
        closeDatabase();
        return new EventBatch(json.toString(), idList.toArray(new String[idList.size()]));
    }

    /**
     * Works inside one transaction on a handle the caller keeps open, and only when more than 500
     * rows exist. Rows are walked in query order and those whose event_type is set and is not
     * push, init or user (ignoring case) are deleted until 500 remain or rows run out. E.g. 503
     * rows starting push, custom, custom, custom: push stays, the three customs go, leaving 500.
     */
    public final void trimEvents(final SQLiteDatabase database) {
        synchronized (this) {
            try {
                final String tableName = "vessel_events";
                database.beginTransaction();

                final Cursor cursor = database.query(tableName, new String[]{" _id ", "event"}, null, null, null, null, null);
                int recordCount = cursor.getCount();
                if (recordCount > 500) {

                    cursor.moveToFirst();
                    String trimEventType;
                    recordCount = cursor.getCount();
                    SQLiteStatement stmt = database.compileStatement("DELETE from " + tableName + " where " + " _id " + "= ?");

                    // Drop the oldest events, keeping push, init and user events
                    while (recordCount > 500 && !cursor.isAfterLast()) {
                        String jsonString = cursor.getString(1);
                        // Row text that is not valid JSON throws here; the catch only logs, and
                        // since the transaction was never marked successful, deletions made in
                        // this pass are rolled back.
                        JSONObject jsonObject = new JSONObject(jsonString);
                        trimEventType = jsonObject.optString("event_type", "");
                        // Rows with an empty or missing event_type are kept, just like the three
                        // named types.
                        if (!TextUtils.isEmpty(trimEventType) && !trimEventType.equalsIgnoreCase("push") && !trimEventType.equalsIgnoreCase("init") && !trimEventType.equalsIgnoreCase("user")) {
                            stmt.bindLong(1, cursor.getLong(0));
                            stmt.execute();
                            recordCount--;
                        }
                        cursor.moveToNext();
                    }
                    stmt.close();
                }
                cursor.close();
                // The deletions are committed only when endTransaction runs in the finally block
                // after this mark.
                database.setTransactionSuccessful();

            } catch (Exception e) {
                Log.e("MKTO", "Failed to close & save all session");
            } finally {
                // Runs on success and on failure; without the successful mark the changes are
                // rolled back.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Takes the ids of a loaded batch and deletes each row with one compiled statement rebound per
     * id; an empty array deletes nothing but still opens and closes the database.
     */
    public final synchronized void deleteEvents(final String[] idArray) {

        //openDatabase is used to get dbHelper instance...and database instance from dbHelper
        openDatabase();
        final SQLiteStatement statement = database.compileStatement("delete from vessel_events where _id =?");
        for (final String uuid : idArray) {
            statement.bindString(1, uuid);
            statement.execute();
        }
        statement.close();
        closeDatabase();
    }

    /**
     * Sets mkto_is_enable to -1 on the in-app row with this campaignId; an unknown id updates no
     * rows.
     */
    public final synchronized void disableInAppCampaign(String campaignId) {

        //openDatabase is used to get dbHelper instance...and database instance from dbHelper
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("mkto_is_enable", -1);
        database.update("mkto_inapp", values, "campaignId=?", new String[]{String.valueOf(campaignId)});
        closeDatabase();
    }

    //Create the SQlLite Database
    public static final class EventDatabaseHelper extends SQLiteOpenHelper {

        public static synchronized EventDatabaseHelper getInstance(final Context context) {

            if (sharedHelper == null) {
                // Built from the application context so the shared helper holds no Activity.
                sharedHelper = new EventDatabaseHelper(context.getApplicationContext());
            }
            return sharedHelper;
        }

        public EventDatabaseHelper(final Context context) {
            super(context, "dorderia", null, 2);
        }

        /**
         * Runs once, when the database file is first created.
         */
        public void onCreate(final SQLiteDatabase database) {
            final String createStatement = "create table vessel_events( _id INTEGER PRIMARY KEY, event TEXT NOT NULL);";
            database.execSQL(createStatement);

            final String inappStatement = "CREATE TABLE IF NOT EXISTS mkto_inapp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, inapp_msg TEXT NOT NULL, " +
                    "campaignId TEXT NOT NULL unique, " +
                    "mkto_inapp_start_at TEXT NOT NULL, " +
                    "mkto_inapp_endtime TEXT NOT NULL, " +
                    "mkto_inapp_trigger_event TEXT NOT NULL, " +
                    "mkto_is_enable INTEGER NOT NULL, " +
                    "mkto_is_paused INTEGER NOT NULL, " +
                    "mkto_inapp_frequency TEXT NOT NULL);";

            database.execSQL(inappStatement);

        }

        /**
         * Drops both tables and recreates them empty, so stored events and campaigns are discarded
         * when the version changes.
         */
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            if (oldVersion != newVersion) {
                // IF EXISTS lets this run even when a table is already missing.
                database.execSQL("DROP TABLE IF EXISTS vessel_events");
                database.execSQL("DROP TABLE IF EXISTS mkto_inapp");
                final String createStatement = "create table vessel_events( _id INTEGER PRIMARY KEY, event TEXT NOT NULL);";
                database.execSQL(createStatement);

                final String inappStatement = "CREATE TABLE IF NOT EXISTS mkto_inapp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, inapp_msg TEXT NOT NULL, " +
                        "campaignId TEXT NOT NULL unique, " +
                        "mkto_inapp_start_at TEXT NOT NULL, " +
                        "mkto_inapp_endtime TEXT NOT NULL, " +
                        "mkto_inapp_trigger_event TEXT NOT NULL, " +
                        "mkto_is_enable INTEGER NOT NULL, " +
                        "mkto_is_paused INTEGER NOT NULL, " +
                        "mkto_inapp_frequency TEXT NOT NULL);";

                database.execSQL(inappStatement);
            }
        }
    }
}
