/*
 * Runs DBHelper's notification table through insert, listing, marking and delete on Robolectric's
 * application context, mapping each returned JSONObject row to its name.
 */
package com.lorlavo.aminika.utils.db

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DBHelperTest {

    private fun names(rows: Any) = (rows as ArrayList<*>).map { (it as JSONObject).getString("name") }

    @Test
    fun notificationsTable() {
        val db = DBHelper(RuntimeEnvironment.getApplication(), null)
        db.insertNotification("1", "1", "first", "{}", "2024-01-01")
        db.insertNotification("3", "1", "second", "{}", "2024-01-02")
        db.insertNotification("", "6", "third", "{}", "2024-01-03")
        // New notifications come back in reverse of insertion order.
        assertEquals(listOf("third", "second", "first"), names(db.getNewNotifications()))

        val second = (db.getNewNotifications() as ArrayList<*>)[1] as JSONObject
        assertEquals("3", second.getString("service"))
        // Marking uses the id read from the row's JSON; the row then leaves the new list but stays
        // in the full one.
        db.updateNotification(second.getString("id"))
        assertEquals(listOf("third", "first"), names(db.getNewNotifications()))
        val all = db.getAllNotifications() as ArrayList<*>
        assertEquals(listOf("third", "second", "first"), names(all))
        assertEquals("1", (all[1] as JSONObject).getString("status"))

        // Clearing the table leaves the full list empty.
        db.deleteAllNotification()
        assertEquals(0, (db.getAllNotifications() as ArrayList<*>).size)
    }
}
