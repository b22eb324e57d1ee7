/*
 * Handles incoming push messages and token refreshes for the app. For each message it makes sure
 * the notification channel exists and parses the data payload into Model.FirebaseReceived.
 * Category "2" then sends a payment broadcast and stops. Any other message gets a category and
 * title derived from its service id, is stored in the local database, and is followed by a system
 * notification and local broadcasts to listening screens. The derived category also decides
 * whether a transaction-history broadcast goes out. Token refreshes are forwarded to
 * UpdateFirebaseToken along with the stored session token and user id.
 */
package com.lorlavo.aminika.utils.Firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.NotificationActivity
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.UtilClss
import com.lorlavo.aminika.utils.db.DBHelper

/**
 * The messaging library, not app code, calls onMessageReceived and onNewToken on this service.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * These fields live on the service instance; title and notification_category are reset at the
     * start of each message, so nothing of an earlier message is stored or broadcast with it.
     */
    var localDB = DBHelper(this, null)
    /**
     * Fixed body text for every posted notification; this class never reassigns it.
     */
    var msg :String = "New notification! please checkout"
    var title :String = "Aminika"
    var notification_category: String = "0"
    var txn_number: String = ""

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The channel id comes from resources, so the channel created below and the builder in
        // notification() use the same id.
        val CHANNEL_ID = getString(R.string.CHANNEL_ID)
        title = "Aminika"
        notification_category = "0"
        // This runs on every message; the platform allows registering an existing channel id again
        // without making a second channel.
        createNotificationChannel(CHANNEL_ID)
        // With an empty data payload nothing is parsed or stored. A notification and the
        // fired-notification and fired-dashboard broadcasts still go out, and the category stays
        // "0", so no history broadcast is sent.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            val gson = Gson()
            // The string form of the payload map is what Gson parses, and the same string is
            // stored in the database below.
            val jsonStr = remoteMessage.data.toString()

            val fireReceived = gson.fromJson(jsonStr, Model.FirebaseReceived::class.java)

            // Category "2" only signals the payment screen: the message is not stored, no
            // notification is shown and no other broadcast is sent.
            if(fireReceived.notification_category.toString()=="2")
            {
                val paymentIntent = Intent("fired-payment-notification")
                // You can also include some extra data.
                paymentIntent.putExtra("message", 1)
                LocalBroadcastManager.getInstance(this).sendBroadcast(paymentIntent)
                return
            }

            // Service ids 1 to 4 each get their own title, and the category becomes "6" or "7" if
            // it was sent that way, otherwise the service id itself. For example, service_id "3"
            // with category "5" gives category "3" and title "Credit Worthiness", while category
            // "7" keeps "7".
            if(fireReceived.content.service_id == "1")
            {
                notification_category = if(fireReceived.notification_category=="6" || fireReceived.notification_category=="7")
                    fireReceived.notification_category.toString() else fireReceived.content.service_id
                title = "Identity Check"
            }
            else if (fireReceived.content.service_id == "2")
            {
                notification_category = if(fireReceived.notification_category=="6" || fireReceived.notification_category=="7")
                    fireReceived.notification_category.toString() else fireReceived.content.service_id
                title = "Delinquency"
            }
            else if (fireReceived.content.service_id == "3")
            {
                notification_category = if(fireReceived.notification_category=="6" || fireReceived.notification_category=="7")
                    fireReceived.notification_category.toString() else fireReceived.content.service_id
                title = "Credit Worthiness"
            }
            else if (fireReceived.content.service_id == "4")
            {
                notification_category = if(fireReceived.notification_category=="6" || fireReceived.notification_category=="7")
                    fireReceived.notification_category.toString() else fireReceived.content.service_id
                title = "Payment Behaviour"
            }
            else
            {
                // For any other service id the category is kept as sent and title stays
                // "Aminika".
                notification_category = fireReceived.notification_category.toString()
            }

            // "HH" is the 24-hour clock, so 14:05 is stored as "14:05".
            val currentDate = UtilClss().getCurrentDate("yyyy-MM-dd HH:mm")
            // Each row holds the service id, the derived category, the title, the raw payload
            // string and the time of receipt.
            localDB.insertNotification(
                fireReceived.content.service_id.toString(),
                notification_category,
                title,
                remoteMessage.data.toString(),
                currentDate)
        }
        // The notification always uses the fixed msg and the title "Aminika", not the title
        // derived above.
        notification(CHANNEL_ID, msg, "Aminika")

        // These two broadcasts go out for every message that reaches this point, whatever its
        // category, so open screens can refresh.
        val intent = Intent("fired-notification")
        // You can also include some extra data.
        intent.putExtra("message", 1)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        val intentdash = Intent("fired-dashboard")
        // You can also include some extra data.
        intentdash.putExtra("message", 1)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentdash)

        // Categories 1 to 4, 6 and 7 trigger a history refresh, while "0", "5" and any other value
        // do not. For example, service_id "2" with category "5" yields "2", so this broadcast is
        // sent.
        if(notification_category=="1" || notification_category=="2" || notification_category=="3"
            || notification_category=="4" || notification_category=="6" || notification_category=="7")
        {
            val historyIntent = Intent("fired-Trns-history")
            // You can also include some extra data.
            historyIntent.putExtra("message", txn_number)
            LocalBroadcastManager.getInstance(this).sendBroadcast(historyIntent)
        }
    }

    /**
     * FCM calls this when it issues a new token. It reads the saved auth token and user id from
     * the session and passes all three to UpdateFirebaseToken, which sends them asynchronously.
     */
    override fun onNewToken(token: String) {
        Log.d("Refreshed_token", "Refreshed token: $token")
        val authToken = MySession(this).retrieveSession("my_token")
        val user_id = MySession(this).retrieveSession("user_id")
        //update token here
        UpdateFirebaseToken().updateFirebase(authToken.toString(), user_id.toString(), token)
    }

    /**
     * Builds and posts a single notification that opens NotificationActivity when tapped.
     */
    private fun notification(CHANNEL_ID: String, msg: String, title: String) {
        //Clicking the notification opens NotificationActivity
        var resultIntent = Intent(this, NotificationActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP reuses an existing NotificationActivity instead of stacking a
        // new copy, and closes any activities above it.
        resultIntent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE stops receivers from changing the intent, and Android 12 and later
        // require a mutability flag here. Because request code 0 is always used, later
        // notifications match the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, 0 , resultIntent, PendingIntent.FLAG_IMMUTABLE)
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)//when notification come sound play form default setting
        val mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.logoappicon) //Send small icon
            .setSound(notificationSound)
            .setContentTitle(title)
            .setContentText(msg)//msg here
            .setTicker(title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)

        // A fixed id means each new notification replaces the previous one instead of adding
        // another entry.
        val notificationID = 0
        // This auto cancels the notification after clicking on it.
        mBuilder.setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(notificationID, mBuilder.build())
    }

    private fun createNotificationChannel(channelId: String) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            // Default importance on API 26+ matches the PRIORITY_DEFAULT the builder uses on older
            // versions.
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
