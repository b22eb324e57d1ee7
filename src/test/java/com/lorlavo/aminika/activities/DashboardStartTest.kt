/*
 * Robolectric tests of the dashboard's start-up: the Firebase token upload, the reference lists
 * saved to the session, the stats, the line and pie charts and the overdue list. `seedLoans`
 * writes three loans into `lender.state` under its lock before the start asks for stats. Each test
 * waits on `loadStatsDialog` closing before it reads the screen. `answering` makes chosen paths
 * fail to cover the error paths, and the tab test checks that each tab shows exactly one matching
 * container.
 */
package com.lorlavo.aminika.activities

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.lorlavo.aminika.R
import com.lorlavo.aminika.answering
import com.lorlavo.aminika.lender
import com.lorlavo.aminika.loggedIn
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.passTime
import com.lorlavo.aminika.utils.Firebase.FirebaseOperation
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.visibleTexts
import com.lorlavo.aminika.waitFor
import lenderstub.Customer
import lenderstub.Infos
import lenderstub.Loan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneId

// J8 the dashboard's start (Firebase token, reference lists, stats, charts, overdue loans), its
// failures, and its navigation.
@RunWith(RobolectricTestRunner::class)
class DashboardStartTest {

    /**
     * The session holds the logged-in user's id as a string, so it is converted before comparing
     * it with the server's user ids.
     */
    private fun userId(d: DashboardActivity) = MySession(d).retrieveSession("user_id").toString().toInt()

    /**
     * Text of the newest dialog's standard message view; null when there is no dialog or it has no
     * such view.
     */
    private fun latestMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Reads the shown text of each view id, in the order the ids are given.
     */
    private fun texts(d: DashboardActivity, vararg ids: Int) = ids.map { d.findViewById<TextView>(it).text.toString() }

    /** Three loans of [userId]: active today, overdue 12 days today, overdue 30 days two months ago. */
    private fun seedLoans(userId: Int) = synchronized(lender.state) {
        // All writes go through `lender.state` inside its lock, because the server answers on
        // another thread.
        val s = lender.state
        // The Nairobi zone fixes which calendar day counts as today, whatever zone the host runs
        // in.
        val today = LocalDate.now(ZoneId.of("Africa/Nairobi"))
        // Adds one customer surnamed Kamau and one loan for that customer. The loan has a single
        // info record holding the amount, the balance, the days in arrears and the status `Ref`
        // looked up by id. `first` throws if no status has that id.
        fun loan(name: String, status: String, amount: String, balance: String, days: String, date: LocalDate) {
            // The identity number is built from the state's sequence, so each seeded customer gets
            // its own number.
            val c = Customer(s.nextId(), userId, "2", "${20000000 + s.seq}", first_name = name, last_name = "Kamau")
            val id = s.nextId()
            s.customers += c
            s.loans += Loan(id, userId, c.id, "LN$id", "1", infos = mutableListOf(Infos("$id", "$id", "$date", "${date.plusMonths(6)}",
                "72", amount, balance, balance, "$date", status, "${date}T09:00:00", days, "100.00", "1", "100.00", "$date",
                s.frequencies[2], s.loanStatuses.first { it.id == status })))
        }
        // Status 1 with no arrears, dated today, so it counts in today's loans and not in the
        // overdue list.
        loan("Amina", "1", "1000.00", "1000.00", "0", today)
        // Status 2 with 12 days in arrears and a balance of 300, dated today.
        loan("Baraka", "2", "500.00", "300.00", "12", today)
        // Status 2 with 30 days in arrears and a balance of 1,500, dated two months back, so it
        // lands at a different point on the line chart.
        loan("Chege", "2", "2000.00", "1500.00", "30", today.minusMonths(2))
    }

    @Test
    fun startLoadsListsStatsChartsAndOverdueLoans() {
        // `loggedIn()` lands on the dashboard, whose start-up then runs its calls on the main
        // looper.
        val d = loggedIn() as DashboardActivity
        // the start's calls go out one after another on the main looper, so the loans are in before stats are asked
        seedLoans(userId(d))
        // The stats dialog closes only once the start-up has finished, so every value read below
        // is final.
        assertTrue(waitFor { !d.loadStatsDialog.isShowing })
        val session = MySession(d)
        // Each reference list must now be in the session. A null for any key fails with that key
        // as the message.
        for (key in listOf("business_type", "identity_types", "line_of_business", "country", "county", "loan_types", "loan_status",
                "loan_payment_frequency", "currency")) assertNotNull(key, session.retrieveSession(key))
        // The server's record of this user, read under the lock.
        val me = synchronized(lender.state) { lender.state.users.first { it.id == userId(d) } }
        // The start-up must have sent the device's current Firebase token to the user record.
        assertEquals(FirebaseOperation().getToken(), me.firebase_token)
        // Worked from the seeded loans: booked 1,000 + 500 + 2,000 = 3,500; the overdue balances
        // 300 + 1,500 = 1,800; today's loans 1,000 + 500 = 1,500; and 3 loans in total.
        assertEquals(listOf("KES. 3,500", "KES. 1,800", "KES. 1,500", "3"),
            texts(d, R.id.total_loan_booked, R.id.overdue_value, R.id.loans_today, R.id.active_loans))
        // The line chart's y values, one per point.
        val line = d.findViewById<LineChart>(R.id.chart).data.dataSet.entries.map { it.y }
        // Seven points: the loan from two months back adds 2,000 at index 4, and today's two loans
        // add 1,000 + 500 = 1,500 at the last index.
        assertEquals(listOf(0f, 0f, 0f, 0f, 2000f, 0f, 1500f), line)
        val pie = d.findViewById<PieChart>(R.id.pie_chart).data.dataSet.entries
        // The shares go by loan count: one performing loan of three rounds to 33, two
        // non-performing loans round to 67.
        assertEquals(listOf("Performing" to 33, "Not performing" to 67), pie.map { it.label to Math.round(it.y) })
        // Lets the overdue list lay out its rows before their text is read.
        passTime(50)
        val overdue = visibleTexts(d.findViewById<RecyclerView>(R.id.customers_loan_overdue_list))
        // The 30-day loan must come before the 12-day loan. A missing name gives index -1, which
        // falls outside the range and fails the check.
        assertTrue(overdue.toString(), overdue.indexOf("Chege Kamau") in 0 until overdue.indexOf("Baraka Kamau"))
        // The loan with no arrears must not appear in the overdue list.
        assertTrue("Amina Kamau" !in overdue)
    }

    @Test
    fun tabsAndButtonsOpenTheirScreens() {
        val d = loggedIn() as DashboardActivity
        assertTrue(waitFor { !d.loadStatsDialog.isShowing })
        // Clicks each button and records the simple class name of the activity it started, or null
        // if nothing started.
        val opened = listOf(R.id._profile, R.id._help, R.id._notification, R.id.transaction_history_click).map {
            d.findViewById<View>(it).performClick()
            nextStarted()?.component?.shortClassName?.substringAfterLast('.')
        }
        // The profile button opens the customer chooser, not a profile screen.
        assertEquals(listOf("ChooseCustomerActivity", "HelpActivity", "NotificationActivity", "TransactionHistoryActivity"), opened)
        val houses = listOf(R.id.dashboard_house, R.id.customer_house, R.id.loan_house, R.id.topup_house)
        // Rotating `houses` by one pairs each tab with its own container: the customer tab with
        // `customer_house`, loan with `loan_house`, top-up with `topup_house`, and the dashboard
        // tab last with `dashboard_house`.
        for ((tab, house) in listOf(R.id.customer_click, R.id.loan_click, R.id.top_up_click, R.id.dashboard_click).zip(houses.drop(1) + houses[0])) {
            d.findViewById<View>(tab).performClick()
            // After each click, exactly the paired container is visible and the other three are
            // not.
            assertEquals(listOf(house), houses.filter { d.findViewById<View>(it).visibility == View.VISIBLE })
        }
        waitFor(2) { false } // the tabs' replies land here, not in the next test
    }

    @Test
    fun failingReferenceListSendsToLogin() = answering(mapOf("configs/loan-types" to "{}"), 503) {
        loggedIn()
        // The configuration error dialog appears instead of the dashboard carrying on.
        assertTrue(waitFor { latestMessage() == "System configuration error! System cannot complete configuration, please try again." })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Gives the click's work time to start the next activity.
        passTime(50)
        assertEquals(LoginSignupActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun statsWithoutDataCloseTheStartDialog() = answering(mapOf("/stats" to """{"api_code":1010,"data":null}""")) {
        val d = loggedIn() as DashboardActivity
        assertTrue(waitFor { !d.loadStatsDialog.isShowing })
    }
}
