/*
 * Tests pushes handled by MyFirebaseMessagingService: the payload is written to DBHelper, posted
 * to NotificationManager, and raises the dashboard's badge. The tests also cover
 * NotificationActivity listing, opening, reloading and clearing those rows. Service requests and
 * pushes come from the ServiceResults helpers, and the lender's queued payloads are replayed into
 * the app in order. Notifications are read straight from the database to check read and unread
 * status.
 */
package com.lorlavo.aminika.activities

import android.app.Activity
import android.app.Instrumentation
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorlavo.aminika.R
import com.lorlavo.aminika.fragment.BottomSheetCreditWorthiness
import com.lorlavo.aminika.fragment.BottomSheetDelinquency
import com.lorlavo.aminika.fragment.BottomSheetIdentityCheck
import com.lorlavo.aminika.freshBroadcasts
import com.lorlavo.aminika.launch
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.passTime
import com.lorlavo.aminika.readyDashboard
import com.lorlavo.aminika.utils.Firebase.MyFirebaseMessagingService
import com.lorlavo.aminika.utils.db.DBHelper
import com.lorlavo.aminika.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

// J22 pushes and the notifications screen: a push is stored, notified, broadcast and counted on
// the dashboard's badge; the screen lists newest first, opens results and messages, clears,
// reloads on pull.
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /**
     * Runs the shared freshBroadcasts helper before every test.
     */
    @Before
    fun freshProcess() = freshBroadcasts()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads every stored row. A row that is not a JSONObject fails the cast.
     */
    private fun stored() = (DBHelper(app, null).getAllNotifications() as List<*>).map { it as JSONObject }

    /**
     * Scrolls first and lets 50 ms pass so the RecyclerView binds that position. The `!!` fails if
     * the row is still not laid out.
     */
    private fun row(n: Activity, i: Int): View {
        val list = n.findViewById<RecyclerView>(R.id.my_notifications)
        list.scrollToPosition(i)
        passTime(50)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun badge(d: DashboardActivity) = d.findViewById<View>(R.id.notification_detector).visibility

    /**
     * Counts dialogs shown since the test began, so the total grows with each new "empty" dialog.
     */
    private fun emptyDialogs() = ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(android.R.id.message)?.text == "No notifications found!" }

    @Test
    fun pushIsStoredNotifiedAndCountedOnTheBadge_newTokenGoesToTheLender() {
        val d = readyDashboard()
        val me = lenderOf(d)
        assertEquals(View.GONE, badge(d))
        requestService(d, customerOf(me, "45678901"), "3")
        pushToApp(outboxOf(me).last())
        val row = stored().single()
        // For one request of service "3", both type and service are "3" and status "0" means
        // unread.
        assertEquals(listOf("3", "3", "Credit Worthiness", "0"), listOf("type", "service", "name", "status").map { row.getString(it) })
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("New notification! please checkout", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(View.VISIBLE, badge(d))

        // A new Firebase token must reach the lender's record.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-8")
        check(waitFor { me.firebase_token == "fcm-token-8" })
    }

    @Test
    fun screenListsNewestFirstOpensResultsAndMessagesReloadsAndClears() {
        val d = readyDashboard()
        val me = lenderOf(d)
        val c = customerOf(me, "56789012")
        requestService(d, c, "1")
        requestService(d, c, "2")
        requestService(d, c, "3") // no loans: not rated, its push carries a null score
        // Index 0 is the oldest transaction, the service "1" request.
        val declined = referencesOf(me)[0]
        setTxnStatus(declined, "10") // the customer declines: the stand-in queues a message
        // Delivered oldest first. The decline message is queued last, so it lands newest.
        outboxOf(me).forEach { pushToApp(it) }
        d.findViewById<View>(R.id._notification).performClick()
        val n = launch(nextStarted()!!)
        val ready = "Service requested is ready, Please check it out."
        val message = "Jane Wanjiru declined consent to request $declined."
        // Newest first: the message, then the results for services 3, 2 and 1.
        assertEquals(listOf("Identity Check|$message", "Credit Worthiness|$ready", "Delinquency|$ready", "Identity Check|$ready"), (0..3).map {
            row(n, it).findViewById<TextView>(R.id.notification_title).text.toString() + "|" + row(n, it).findViewById<TextView>(R.id.notification_body).text
        })

        // Rows 1 to 3 hold services 3, 2 and 1, and each opens its own bottom sheet.
        for ((i, sheet) in listOf(1 to BottomSheetCreditWorthiness::class, 2 to BottomSheetDelinquency::class, 3 to BottomSheetIdentityCheck::class)) {
            row(n, i).findViewById<View>(R.id.notification_read).performClick()
            passTime(50)
            // The sheet just opened is the last fragment added.
            val shown = (n as FragmentActivity).supportFragmentManager.fragments.last()
            assertTrue(sheet.isInstance(shown))
            (shown as DialogFragment).dismiss()
        }
        // A message row shows its text in a dialog instead of a sheet.
        row(n, 0).findViewById<View>(R.id.notification_read).performClick()
        assertEquals(message, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_msg).text.toString())
        // Opening the rows marks every stored notification as read ("1").
        assertTrue(stored().all { it.getString("status") == "1" })
        // The badge is only recomputed on resume. With nothing unread it hides.
        Instrumentation().apply { callActivityOnPause(d); callActivityOnResume(d) }
        assertEquals(View.GONE, badge(d))

        // Written straight to the database with no push, so only a reload can show it.
        DBHelper(app, null).insertNotification("2", "2", "Delinquency", "{}", "2024-05-01 10:00")
        val pull = n.findViewById<SwipeRefreshLayout>(R.id.refresh_notifications)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The four earlier rows plus the one just inserted make 5.
        assertEquals(5, n.findViewById<RecyclerView>(R.id.my_notifications).adapter!!.itemCount)

        n.findViewById<View>(R.id.more_notification_action).performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Clear all notifications", menu.menu.getItem(0).title)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        passTime(50)
        // Clearing empties the table, and the now-empty list shows the "no notifications" dialog
        // once.
        assertEquals(emptyList<JSONObject>(), stored())
        assertEquals(1, emptyDialogs())
    }

    @Test
    fun emptyListDialogShowsOnceAndOnlyTheResumedScreenReloads() {
        // An empty database shows the dialog on first load.
        val first = Robolectric.buildActivity(NotificationActivity::class.java).setup()
        assertEquals(1, emptyDialogs()) // S10
        // Fully destroyed, so it cannot answer later broadcasts.
        first.pause().stop().destroy()
        DBHelper(app, null).insertNotification("1", "1", "Identity Check", "{}", "2024-05-01 10:00")
        // Left resumed after two pause/resume cycles. With a row stored, these reloads add no
        // empty dialog.
        Robolectric.buildActivity(NotificationActivity::class.java).setup().pause().resume().pause().resume()
        DBHelper(app, null).deleteAllNotification()
        // With nothing stored, the resumed screen's reload finds the table empty and shows the
        // dialog once more. The destroyed first screen adds none, so the total is 2.
        pushToApp(emptyMap()) // a push without data only broadcasts
        assertEquals(2, emptyDialogs()) // S9: one reload, by the resumed screen
    }
}
