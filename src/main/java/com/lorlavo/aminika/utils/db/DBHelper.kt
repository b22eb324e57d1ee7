/*
 * Stores notifications in one SQLite table and hands them back as JSON rows. insertNotification
 * adds a row with status "0", updateNotification sets one row's status to "1", getNewNotifications
 * returns only rows still at "0", and getAllNotifications returns every row. The column names in
 * the companion object are shared by the schema, the writes and the readers. Each reader returns a
 * list of JSONObject typed as Any, with newest _id first.
 */
package com.lorlavo.aminika.utils.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class DBHelper(context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, DATABASE_NAME,factory, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The _id column is an integer primary key, so SQLite assigns it when insertNotification
        // leaves it out. Every other column, including status and date, is text.
        val CREATE_NOTIFICATION_TABLE = ("create table $NOTIFICATION_TABLE_NAME($COLUMN_NOTIFICATION_ID integer primary key, $COLUMN_NOTIFICATION_SERVICE text, $COLUMN_NOTIFICATION_TYPE text, $COLUMN_NOTIFICATION_STATUS text, $COLUMN_NOTIFICATION_TITLE text, $COLUMN_NOTIFICATION_DATE text, $COLUMN_NOTIFICATION_BODY text)")
        db.execSQL(CREATE_NOTIFICATION_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any change of DATABASE_VERSION drops the table and builds it again, so every stored
        // notification is lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS  $NOTIFICATION_TABLE_NAME")
        onCreate(db)
    }


    /**
     * The date is stored exactly as passed, as text. Ordering in the readers uses _id, not this
     * value.
     */
    fun insertNotification(serviceId: String, type: String, title: String, body: String, date: String) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(COLUMN_NOTIFICATION_SERVICE, serviceId)
        values.put(COLUMN_NOTIFICATION_TYPE, type)
        // Every new row starts at status "0", which is the value getNewNotifications filters on.
        values.put(COLUMN_NOTIFICATION_STATUS, "0")
        values.put(COLUMN_NOTIFICATION_TITLE, title)
        values.put(COLUMN_NOTIFICATION_BODY, body)
        values.put(COLUMN_NOTIFICATION_DATE, date)
        db.insert(NOTIFICATION_TABLE_NAME, null, values)
        db.close()
    }

    fun updateNotification(id: String) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(COLUMN_NOTIFICATION_STATUS, "1")
        // The id is matched against _id. For example, updateNotification("5") sets row 5 to status
        // "1", so that row no longer appears in getNewNotifications. An id with no matching row
        // changes nothing.
        db.update(NOTIFICATION_TABLE_NAME, values, "_id = ?", arrayOf(id))
        db.close()
    }

    /**
     * Callers must cast the result to a list of JSONObject. The title column comes back under the
     * key "name".
     */
    fun getNewNotifications(): Any {
        val data = ArrayList<JSONObject>()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $NOTIFICATION_TABLE_NAME WHERE _status ='0' ORDER BY _id DESC", null)
        // On an empty result, isAfterLast is already true, so the loop is skipped and an empty
        // list is returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val row = JSONObject()
            try {
                row.put("id", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_ID)))
                row.put("service", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_SERVICE)))
                row.put("type", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_TYPE)))
                row.put("status", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_STATUS)))
                row.put("name", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_TITLE)))
                row.put("date", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_DATE)))
                row.put("body", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_BODY)))
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            // The row is added even if a put threw, so it may lack the keys after the failing one.
            data.add(row)
            cursor.moveToNext()
        }
        cursor.close()
        return data
    }

    fun getAllNotifications(): Any {
        val data = ArrayList<JSONObject>()
        val db = this.readableDatabase
        // Reads rows of both statuses, in the same descending _id order as getNewNotifications.
        val cursor = db.rawQuery("SELECT * FROM $NOTIFICATION_TABLE_NAME ORDER BY _id DESC", null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val row = JSONObject()
            try {
                row.put("id", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_ID)))
                row.put("service", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_SERVICE)))
                row.put("type", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_TYPE)))
                row.put("status", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_STATUS)))
                row.put("name", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_TITLE)))
                row.put("date", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_DATE)))
                row.put("body", cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_BODY)))
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            data.add(row)
            cursor.moveToNext()
        }
        cursor.close()
        return data
    }

    fun deleteAllNotification() {
        val db = this.readableDatabase
        // A null where clause removes every row.
        db.delete(NOTIFICATION_TABLE_NAME, null, null)
        db.close()
    }


    companion object {

        /**
         * Raising this number makes onUpgrade wipe and recreate the table on existing installs.
         */
        private const val DATABASE_VERSION = 3
        private const val DATABASE_NAME = "aminika.db"
        const val NOTIFICATION_TABLE_NAME = "notification"
        const val COLUMN_NOTIFICATION_ID = "_id"
        const val COLUMN_NOTIFICATION_SERVICE = "_service"
        const val COLUMN_NOTIFICATION_TYPE = "_type"
        const val COLUMN_NOTIFICATION_STATUS = "_status"
        const val COLUMN_NOTIFICATION_TITLE = "_name"
        const val COLUMN_NOTIFICATION_DATE = "_date"
        const val COLUMN_NOTIFICATION_BODY = "_body"
    }
}
