/*
 * Drives the service-history screen end to end on Robolectric. Requests are made through the app
 * or added straight into the shared `lender` state, and the screen is opened from the dashboard or
 * from a customer's page. The helpers read the list through its RecyclerView adapter and tap a
 * row's transaction_house view. They take the last fragment as the sheet that tap opened, and they
 * count transaction GETs in `lender.log`. Loading is asynchronous, so every row count is polled
 * with waitFor and wrapped in check, which throws when the wait fails.
 */
package com.lorlavo.aminika.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorlavo.aminika.R
import com.lorlavo.aminika.fragment.BottomSheetCreditWorthiness
import com.lorlavo.aminika.fragment.BottomSheetDelinquency
import com.lorlavo.aminika.fragment.BottomSheetIdentityCheck
import com.lorlavo.aminika.fragment.BottomSheetPaymentBehaviour
import com.lorlavo.aminika.fragment.BottomSheetTxnHistoryFailed
import com.lorlavo.aminika.freshBroadcasts
import com.lorlavo.aminika.launch
import com.lorlavo.aminika.lender
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.passTime
import com.lorlavo.aminika.readyDashboard
import com.lorlavo.aminika.visibleTexts
import com.lorlavo.aminika.waitFor
import lenderstub.ServiceTxn
import lenderstub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// J23 service history: opened from the dashboard, a customer's page and the request-sent dialog;
// result sheets for successful rows, the failed sheet's retry and refresh, pages of 20, search
// and the seven filters.
@RunWith(RobolectricTestRunner::class)
class TransactionHistoryActivityTest {

    @Before
    fun freshProcess() = freshBroadcasts()

    /**
     * Counts every row the adapter has loaded, not only the rows on screen; the `!!` fails the
     * test if the list has no adapter yet.
     */
    private fun rows(h: Activity) = h.findViewById<RecyclerView>(R.id.my_transactions).adapter!!.itemCount

    /**
     * Scrolls only to an index the adapter already has, then lets 50 ms of layout run so the
     * holder exists; it returns null when row i was never laid out, which the Success poll below
     * tolerates while it waits.
     */
    private fun row(h: Activity, i: Int): View? {
        val list = h.findViewById<RecyclerView>(R.id.my_transactions)
        if (i < rows(h)) list.scrollToPosition(i)
        passTime(50)
        return list.findViewHolderForAdapterPosition(i)?.itemView
    }

    /** Taps row [i] and returns the sheet it opened. */
    private fun open(h: Activity, i: Int): Fragment {
        // The click goes to the row's transaction_house view, so that view is what must open the
        // sheet.
        row(h, i)!!.findViewById<View>(R.id.transaction_house).performClick()
        passTime(50)
        // The sheet just shown is taken as the last fragment added, so this relies on the click
        // adding no other fragment.
        return (h as FragmentActivity).supportFragmentManager.fragments.last()
    }

    private fun history(d: DashboardActivity): Activity {
        d.findViewById<View>(R.id.transaction_history_click).performClick()
        // An empty client_id is what the dashboard's entry passes, while the customer page passes
        // the customer's id.
        return launch(nextStarted()!!.also { assertEquals("", it.getStringExtra("client_id")) })
    }

    private fun scrollToEnd(h: Activity) {
        // Smooth-scrolling to the last loaded row reaches the end of the list; 1500 ms lets the
        // scroll finish and the next page's request start.
        h.findViewById<RecyclerView>(R.id.my_transactions).smoothScrollToPosition(rows(h) - 1)
        passTime(1500)
    }

    /**
     * Prefix match, so requests with page or filter query strings still count; the log is read
     * under its own lock, as the other readers in these tests do.
     */
    private fun calls(u: User) = synchronized(lender.log) { lender.log.count { it.startsWith("GET /api/v1/users/${u.id}/transactions") } }

    @Test
    fun opensFromCustomerPageRequestDialogAndDashboard_successRowsShowTheirResult() {
        val d = readyDashboard()
        val c = customerOf(lenderOf(d), "23456789")
        val page = launch(Intent(d, SearchResultViewMoreActivity::class.java).putExtra("name", c.name).putExtra("number", c.number)
            .putExtra("no_of_loan", "0").putExtra("identity_type", "2").putExtra("user_id", "${c.id}").putExtra("phone_number", c.phone_number))
        // Each of the four service buttons must start the history screen once its request-sent
        // dialog is closed.
        for (service in listOf(R.id.identity_check, R.id.delinquency_check, R.id.credit_worthiness_check, R.id.payment_behaviour_check)) {
            page.findViewById<View>(service).performClick()
            closeRequestSubmitted()
            assertEquals(TransactionHistoryActivity::class.java.name, nextStarted()?.component?.className)
        }
        history(d)
        // A request for a second customer, which the customer page's history must leave out: 4
        // rows, not 5.
        requestService(d, customerOf(lenderOf(d), "23456780"), "1")
        page.findViewById<View>(R.id.transaction_history).performClick()
        val h = launch(nextStarted()!!.also { assertEquals("${c.id}", it.getStringExtra("client_id")) })
        check(waitFor { rows(h) == 4 })
        // The filters keep to this customer's requests.
        h.findViewById<View>(R.id.identity_check_transactions).performClick()
        check(waitFor { rows(h) == 1 })
        h.findViewById<View>(R.id.all_transactions).performClick()
        check(waitFor { rows(h) == 4 })
        // Rows come newest first, so the last request (payment behaviour) is row 0 and the first
        // (identity check) is row 3.
        listOf(BottomSheetPaymentBehaviour::class, BottomSheetCreditWorthiness::class, BottomSheetDelinquency::class, BottomSheetIdentityCheck::class)
            .forEachIndexed { i, sheet ->
                val shown = open(h, i)
                assertTrue("row $i opened $shown", sheet.isInstance(shown))
                if (i == 3) assertTrue(visibleTexts(shown.view!!).containsAll(listOf("Jane", "Wanjiru", "23456789", "Kenyan")))
                (shown as DialogFragment).dismiss()
            }
    }

    @Test
    fun failedRowRequestsAgainAndProcessingRowRefreshes() {
        val d = readyDashboard()
        val me = lenderOf(d)
        val c = customerOf(me, "34567890")
        requestService(d, c, "1")
        requestService(d, c, "2")
        val (identity, delinquency) = referencesOf(me)
        // The newer delinquency request is row 0; the sheets below show its status 2 as
        // Processing... and the identity request's status 6 as Failed.
        setTxnStatus(identity, "6")
        setTxnStatus(delinquency, "2")
        val h = history(d)
        check(waitFor { rows(h) == 2 })

        val processing = open(h, 0) as BottomSheetTxnHistoryFailed
        assertEquals("Processing...", processing.txn_status_success.text.toString())
        // The stored status changes before refresh is tapped, so row 0 can only read Success if
        // refresh reloads the row from the server.
        setTxnStatus(delinquency, "9")
        processing.txn_history_refresh.performClick()
        check(waitFor { row(h, 0)?.findViewById<TextView>(R.id.trans_status_success)?.text == "Success" })

        val failed = open(h, 1) as BottomSheetTxnHistoryFailed
        assertEquals("Failed", failed.txn_status_fail.text.toString())
        // Retrying a failed row opens the request-sent dialog; closing it here must start no
        // activity, and one more reference must exist.
        failed.txn_history_request.performClick()
        closeRequestSubmitted()
        assertEquals(3, referencesOf(me).size)
        assertNull(nextStarted())
    }

    @Test
    fun retryWithoutAnIdentityIsRefused_aScoreSheetOutlivesRotation() {
        val d = readyDashboard()
        val me = lenderOf(d)
        synchronized(lender.state) {
            // Added directly: a failed service 2 row with an empty identity number, and a
            // later-dated finished service 3 row whose result holds a score.
            lender.state.transactions += ServiceTxn(me.id, "REF${lender.state.nextId()}", "2024-05-01T10:00:00", "Jane Wanjiru",
                mapOf("id" to "0", "number" to "", "identity_type_id" to "2", "phone_number" to "0711222333"), "2", "6", null)
            lender.state.transactions += ServiceTxn(me.id, "REF${lender.state.nextId()}", "2024-05-02T10:00:00", "Jane Wanjiru",
                mapOf("id" to "0", "number" to "45678901", "identity_type_id" to "2", "name" to "Jane Wanjiru"), "3", "9", mapOf("metro_score" to "640"))
        }
        d.findViewById<View>(R.id.transaction_history_click).performClick()
        // Built through a controller rather than launch, so that recreate() can be called on this
        // same activity later.
        val ctl = Robolectric.buildActivity(TransactionHistoryActivity::class.java, nextStarted()).setup()
        check(waitFor { rows(ctl.get()) == 2 })
        (open(ctl.get(), 1) as BottomSheetTxnHistoryFailed).txn_history_request.performClick()
        assertEquals("identity missing. Please request the service again", ShadowToast.getTextOfLatestToast())
        assertEquals(2, referencesOf(me).size)
        open(ctl.get(), 0)
        // The score sheet opened just before must come back through the fragment manager after
        // recreation and still show SATISFACTORY.
        ctl.recreate()
        check(waitFor { ctl.get().supportFragmentManager.fragments.any { it is BottomSheetCreditWorthiness && it.view?.let(::visibleTexts)?.contains("SATISFACTORY") == true } })
    }

    @Test
    fun pagesOf20KeepTheirFilterAndRestart_searchAndTheSevenFilters() {
        val d = readyDashboard()
        val me = lenderOf(d)
        synchronized(lender.state) {
            // 3 + 2 + 1 + 22 = 28 rows. The failed filter's count of 6 is the 3 + 2 + 1 rows with
            // status 6, 4 or 8, and success counts the 22 rows with status 9. Each inner list is a
            // List<Any>, so n is cast and the other values go through string templates.
            for ((n, service, status, number) in listOf(listOf(3, "2", "6", "11112222"), listOf(2, "3", "4", "22223333"),
                    listOf(1, "4", "8", "33334444"), listOf(22, "1", "9", "44445555"))) repeat(n as Int) {
                lender.state.transactions += ServiceTxn(me.id, "REF${lender.state.nextId()}", "2024-05-01T10:00:00", "Jane Wanjiru",
                    mapOf("id" to "0", "number" to "$number", "identity_type_id" to "2", "name" to "Jane Wanjiru"), "$service", "$status", null)
            }
        }
        val h = history(d)
        // The first page holds 20 of the 28 rows, and reaching the end loads the other 8.
        check(waitFor { rows(h) == 20 })
        scrollToEnd(h)
        check(waitFor { rows(h) == 28 })
        fun filter(id: Int, shown: Int) {
            h.findViewById<View>(id).performClick()
            check(waitFor { rows(h) == shown }) { "${h.resources.getResourceEntryName(id)}: ${rows(h)} rows" }
        }
        filter(R.id.success_transactions, 20)
        scrollToEnd(h)
        check(waitFor { rows(h) != 20 })
        assertEquals(22, rows(h)) // the second page keeps the filter (S24)
        // Counting before the scroll shows that the third page is still requested, though it adds
        // no rows.
        val before = calls(me)
        scrollToEnd(h) // an empty third page ends paging ...
        check(waitFor { calls(me) > before })
        // Waits on a condition that never holds, which gives any late reply time to land before
        // the filter changes.
        waitFor(1) { false }
        filter(R.id.all_transactions, 20)
        scrollToEnd(h)
        check(waitFor { rows(h) == 28 }) // ... until the next first page (S19)
        // Expected counts follow the seeded groups: 6 failed; 20 for identity, the page size
        // capping its 22 rows; then 2, 1 and 3 for services 3, 4 and 2.
        filter(R.id.failed_transactions, 6)
        filter(R.id.identity_check_transactions, 20)
        filter(R.id.credit_worthiness_transactions, 2)
        filter(R.id.payment_behaviour_transactions, 1)
        filter(R.id.delinquency_transactions, 3)

        // This number belongs only to the single service 4 row.
        h.findViewById<TextView>(R.id._search_customer).text = "33334444"
        h.findViewById<View>(R.id.do_search).performClick()
        check(waitFor { rows(h) == 1 })
        // A number with no rows shows view_all_screen, and clicking it reloads the first
        // unfiltered page of 20.
        h.findViewById<TextView>(R.id._search_customer).text = "99999999"
        h.findViewById<View>(R.id.do_search).performClick()
        check(waitFor { h.findViewById<View>(R.id.view_all_screen).isShown })
        h.findViewById<View>(R.id.view_all_screen).performClick()
        check(waitFor { rows(h) == 20 })
    }
}
