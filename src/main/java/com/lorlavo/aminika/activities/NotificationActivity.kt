/*
 * Reads every stored notification from DBHelper and reshapes each one into JSON. It then parses
 * that JSON with Gson into Model.Notification and gives the resulting data to NotificationAdaptor.
 * loadData is the single reload path, shared by onResume, swipe-to-refresh, the broadcast receiver
 * and refreshList. An empty store shows a blocking dialog that closes the screen.
 */
package com.lorlavo.aminika.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.adaptor.NotificationAdaptor
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.db.DBHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows notifications stored through DBHelper, reloading on swipe, on resume and on
 * "fired-notification" local broadcasts received while resumed.
 */
class NotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        val mRecyclerView = findViewById<RecyclerView>(R.id.my_notifications)
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        notificationAdaptor = NotificationAdaptor(this)
        mRecyclerView.adapter = notificationAdaptor

        val clearAllButton = findViewById<ImageView>(R.id.more_notification_action)
        clearAllButton.setOnClickListener {
            // The popup's menu comes from top_menu, and its items are matched by title text, not
            // by id.
            val popup = PopupMenu(this, clearAllButton)
            //inflating menu from xml resource
            popup.menuInflater.inflate(R.menu.top_menu, popup.menu)
            //adding click listener
            popup.setOnMenuItemClickListener { item ->
                if (item.title == getString(R.string.clear_notification)) {
                    // After every row is deleted, recreate re-runs onCreate and onResume, so
                    // loadData finds nothing and shows the "No notifications found!" dialog.
                    DBHelper(this, null).deleteAllNotification()
                    recreate()
                }
                // Returning false reports the item as not handled by this listener.
                false
            }
            //displaying the popup
            popup.show()
        }

        val closeButton = findViewById<ImageView>(R.id.close_screen)
        closeButton.setOnClickListener { finish() }

        // The list is loaded by onResume, which also runs on the first display.

        val refreshNotifications = findViewById<SwipeRefreshLayout>(R.id.refresh_notifications)
        refreshNotifications.setOnRefreshListener { loadData() }

    }
    /**
     * Reloads the list when a matching local broadcast arrives; it is registered only between
     * onResume and onPause.
     */
    var mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = loadData()
    }
    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keep the receiver active only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver,
            IntentFilter("fired-notification")
        )
        loadData()
    }
    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onPause()
    }
    /**
     * Assigned in onCreate, which always runs before the onResume call to loadData.
     */
    private lateinit var notificationAdaptor: NotificationAdaptor
    fun loadData() {
        val allNotifications = DBHelper(this, null).getAllNotifications() as ArrayList<*>
        // Index of the last element; for example, 3 rows give 2, so the loop covers 0..2. An empty
        // list gives -1, but the isNotEmpty check skips the loop.
        val listSize = allNotifications.size - 1
        if (allNotifications.isNotEmpty()) {
            val notificationArray = JSONArray()
            val notice = JSONObject()
            for (i in 0..listSize) {
                // Each row must be a JSONObject holding all seven keys, or getString throws
                // JSONException. The stored "name" is renamed to "title" for the model.
                val notificationObject = allNotifications[i] as JSONObject
                val notification = JSONObject()
                notification.put("title", notificationObject.getString("name"))
                notification.put("status", notificationObject.getString("status"))
                notification.put("service", notificationObject.getString("service"))
                notification.put("type", notificationObject.getString("type"))
                notification.put("body", notificationObject.getString("body"))
                notification.put("id", notificationObject.getString("id"))
                notification.put("date", notificationObject.getString("date"))
                Log.d("type_of_notification", "" + notificationObject)
                notificationArray.put(notification)
            }
            notice.put("data", notificationArray)
            Log.d("data_usedd", notice.toString())
            // The wrapper {"data": [...]} is shaped to match Model.Notification, so Gson can map
            // the array to its data field.
            val allEvents = Gson().fromJson(notice.toString(), Model.Notification::class.java)
            notificationAdaptor.setEvent(allEvents.data)
        } else {
            // Because loadData also runs on every resume, this non-cancellable dialog appears each
            // time the store is empty, and its Ok button finishes the activity.
            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage("No notifications found!")
            builder.setPositiveButton("Ok") { dialog, which ->
                dialog.cancel()
                finish()
            }
            builder.setCancelable(false)
            builder.show()
        }
        // Stops the swipe spinner on both branches, including when loadData was not started by a
        // swipe.
        val refreshNotifications = findViewById<SwipeRefreshLayout>(R.id.refresh_notifications)
        refreshNotifications.isRefreshing = false
    }

    /**
     * Public entry point that simply runs the same reload as loadData.
     */
    fun refreshList() {
        loadData()
    }
}
