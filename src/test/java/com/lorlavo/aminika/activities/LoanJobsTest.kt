/*
 * Robolectric tests of the loan screens, driven from the dashboard or a customer's page. The
 * helpers seed customers and loans into `lender.state` under its lock, then click through the UI
 * and poll with `until`, which lets the looper clock run on each try. Dialogs are answered with
 * `ok`, dates with `pick`, and bottom sheets are found through the fragment manager. After each
 * save, the test reads the server's stored record back with `loanOf`. The lists page 20 rows at a
 * time and fetch the next page when scrolled to the end, so several tests seed more than 20 items
 * and use `scrollToEnd`.
 */
package com.lorlavo.aminika.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorlavo.aminika.R
import com.lorlavo.aminika.fragment.BottomSheetAddNewLoan
import com.lorlavo.aminika.fragment.BottomSheetCustomerLoanDetails
import com.lorlavo.aminika.launch
import com.lorlavo.aminika.lender
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.passTime
import com.lorlavo.aminika.readyDashboard
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.visibleTexts
import com.lorlavo.aminika.waitFor
import lenderstub.Customer
import lenderstub.Infos
import lenderstub.Loan
import lenderstub.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// J13-J17: add a loan from the dashboard's customer picker, browse and search the loans, see a
// loan's details and history, record a repayment, send to collection, edit and delete.
@RunWith(RobolectricTestRunner::class)
class LoanJobsTest {

    /**
     * The device's local day, used for picked dates and checked against what gets stored.
     */
    private val today = LocalDate.now()

    /** waitFor, letting the looper's clock run so layouts, frames and scrolls happen too. */
    private fun until(cond: () -> Boolean) = assertTrue(waitFor { passTime(20); cond() })

    /**
     * Adds a customer owned by the logged-in user, whose id is read from the session as a string.
     * The identity number is built from the new id.
     */
    private fun customer(first: String, last: String = "Test") = synchronized(lender.state) {
        val id = lender.state.nextId()
        Customer(id, (MySession(RuntimeEnvironment.getApplication()).retrieveSession("user_id") as String).toInt(), "2",
            "${20000000 + id}", first_name = first, last_name = last).also { lender.state.customers += it }
    }

    /** A loan of 10,000 to [c]: type 1, monthly, status [status]; with [paid], a repayment of 2,000 after it. */
    private fun loan(c: Customer, number: String, status: String = "1", paid: Boolean = false) = synchronized(lender.state) {
        // Each `nextId()` call takes a fresh id: one for the loan, one for each info record.
        val s = lender.state
        val id = s.nextId()
        // Fixed dates are used here. Only status 2 gets 12 days in arrears; every other status
        // gets 0.
        val first = Infos("${s.nextId()}", "$id", "2025-01-10", "2025-06-10", "72", "10000.00", "10000.00", "0.00", "2025-02-10",
            status, "2025-01-10T09:00:00", if (status == "2") "12" else "0", "2000.00", "0", "2000.00", "2025-02-10",
            s.frequencies[2], s.loanStatuses.first { it.id == status })
        val infos = mutableListOf(first)
        // The repayment record goes in at index 0, so `infos[0]` is always the newest. With `paid`
        // set, that is the record with the 8,000 balance, and the original 10,000 record follows
        // it.
        if (paid) infos.add(0, first.copy(id = "${s.nextId()}", current_balance = "8000.00", status_date = "2025-02-10T10:00:00"))
        Loan(id, c.userId, c.id, number, "1", "School fees", "", "5", infos).also { s.loans += it }
    }

    /**
     * Null once no stored loan has that transaction number, which is how a deletion is checked.
     */
    private fun loanOf(number: String) = synchronized(lender.state) { lender.state.loans.firstOrNull { it.transaction_number == number } }

    /**
     * The app's own dialogs put their text in `dialog_msg`; plain AlertDialogs use the platform
     * message view. Null when there is no dialog.
     */
    private fun dialogText(): String? = ShadowDialog.getLatestDialog()?.let { d ->
        (d.findViewById<TextView>(R.id.dialog_msg) ?: d.findViewById(android.R.id.message))?.text?.toString()
    }

    /** Waits for the dialog saying [msg] and presses its Ok. */
    private fun ok(msg: String) {
        until { dialogText() == msg && ShadowDialog.getLatestDialog().isShowing }
        val d = ShadowDialog.getLatestDialog()
        (d.findViewById<View>(R.id.success_dialog_ok) ?: (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
        passTime(20)
    }

    /**
     * Opens the field's date picker, sets the date and confirms, so the app's date listener runs
     * just as it would for a user.
     */
    private fun pick(field: View, date: LocalDate) {
        field.performClick()
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, hence `monthValue - 1`.
        d.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        passTime(20)
    }

    /** Stores the session's currency codes with padding, which the currency list trims away. */
    private fun padCurrencyCodes() = MySession(RuntimeEnvironment.getApplication()).let {
        // Rewrites the stored currency list so the code appears with spaces around it. The
        // currency spinner must still show and store the trimmed code.
        it.CreateSessionConfigCurrency(it.retrieveSession("currency").toString().replace("\"KES\"", "\" KES \""))
    }

    /**
     * Sets each field's text directly. Text watchers on the field still fire.
     */
    private fun type(a: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, v) -> a.findViewById<TextView>(id).text = v }

    /**
     * Zero while a list has no adapter yet.
     */
    private fun rows(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    /**
     * Going back to the top first makes the smooth scroll always travel to the last row. The 3,000
     * ms lets the animation finish and the list's end-of-list check ask for the next page.
     */
    private fun scrollToEnd(rv: RecyclerView) {
        rv.scrollToPosition(0)
        passTime(100)
        rv.smoothScrollToPosition(rows(rv) - 1)
        passTime(3000)
    }

    /**
     * Waits until row `i` is bound to a view before clicking that row's `view_more_info`.
     */
    private fun clickRow(rv: RecyclerView, i: Int = 0) {
        until { rv.findViewHolderForAdapterPosition(i) != null }
        rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.view_more_info).performClick()
    }

    /**
     * Polls for the first attached fragment of type T. `reified` lets `filterIsInstance` check T
     * at runtime, and `also` keeps the match for the return.
     */
    private inline fun <reified T> sheet(a: Activity): T {
        var f: T? = null
        until { (a as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull().also { f = it } != null }
        return f!!
    }

    /**
     * Clicking the loan tab shows and loads the loan list. The same list view is returned on every
     * call.
     */
    private fun loanTab(d: DashboardActivity): RecyclerView {
        d.findViewById<View>(R.id.loan_click).performClick()
        return d.findViewById(R.id.customers_loan_list)
    }

    /**
     * Opens the first row's details and checks that the sheet shows `number`, so that loan must
     * sort first in the list.
     */
    private fun openLoan(d: DashboardActivity, number: String): BottomSheetCustomerLoanDetails {
        val list = loanTab(d)
        until { rows(list) > 0 }
        clickRow(list)
        return sheet<BottomSheetCustomerLoanDetails>(d).also { until { it.isResumed } }.also { assertEquals(number, it.transaction_number1) }
    }

    /** Opens the update pane, picks [status] and fills [amount] and a collection date. */
    private fun fillUpdate(s: BottomSheetCustomerLoanDetails, status: Int, amount: String) {
        // The spinner and field lookups need the sheet's view, so the sheet must be resumed.
        val v = s.requireView()
        v.findViewById<View>(R.id.update_loan_button).performClick()
        passTime(100)
        // Position 0 is the spinner's prompt. Other positions pick a status, and the pause lets
        // its listener update the pane.
        v.findViewById<Spinner>(R.id.select_loan_status).setSelection(status)
        passTime(100)
        v.findViewById<TextView>(R.id.update_loan_amount).text = amount
        pick(v.findViewById(R.id.loan_collect_date), today)
    }

    /**
     * Extras `AddNewLoanActivity` reads to fill in the client, just as the customer picker would
     * pass them.
     */
    private fun addLoanIntent(c: Customer) = Intent(RuntimeEnvironment.getApplication(), AddNewLoanActivity::class.java)
        .putExtra("name", "${c.first_name} ${c.last_name}").putExtra("id", "${c.id}")
        .putExtra("identity_type_id", "2").putExtra("identity_number", c.number)

    @Test
    fun newLoanFromTheDashboardRefreshesTheLoanList() {
        // `readyDashboard()` gives a dashboard whose start-up has finished.
        val d = readyDashboard()
        padCurrencyCodes()
        customer("Amina", "Wanjiru")
        d.findViewById<View>(R.id.add_new_loan_button).performClick()
        val picker = sheet<BottomSheetAddNewLoan>(d)
        // The new customer is the only one, so it sits in row 0 of the picker.
        clickRow(picker.customers_list_to_loan)
        val a = launch(nextStarted()!!) as AddNewLoanActivity
        // The picker sheet closes once it has launched the loan form.
        until { picker.isRemoving || !picker.isAdded }
        assertEquals("Amina Wanjiru", a.findViewById<TextView>(R.id.client_name).text.toString())
        val type = a.findViewById<Spinner>(R.id.select_loan_type)
        // Index 0 is the prompt. The loan types follow in the order the server lists them.
        assertEquals(listOf("Select Loan Type", "Business loan", "Personal loan", "Asset finance"), (0 until type.count).map { type.getItemAtPosition(it) })
        // The padded code comes back trimmed.
        assertEquals("KES", a.findViewById<Spinner>(R.id.select_currency).selectedItem)
        type(a, R.id.loan_amount to "9000", R.id.loan_duration to "3")
        // The current balance follows the loan amount as it is typed.
        assertEquals("9000", a.findViewById<TextView>(R.id.current_balance).text.toString())
        // Instalment = amount / duration: 9,000 / 3 = 3,000.
        assertEquals("3000", a.findViewById<TextView>(R.id.instalment_amount).text.toString())
        // The shown end date is today plus the duration in months: 3.
        assertEquals("${today.plusMonths(3)}", a.findViewById<TextView>(R.id.loan_end_date_display).text.toString())
        // The three pickers write padded dates; opened again, each still offers the days from today
        // on, so a pick can be corrected to an earlier day.
        pick(a.findViewById(R.id.transaction_dated), today)
        // Picked due date a month on, and an end date four months on that overrides the computed
        // three.
        pick(a.findViewById(R.id.installment_due_dated_), today.plusMonths(1))
        pick(a.findViewById(R.id.loan_end_date), today.plusMonths(4))
        for (field in listOf(R.id.transaction_dated, R.id.installment_due_dated_, R.id.loan_end_date)) {
            a.findViewById<View>(field).performClick()
            // A picker's minimum date must not be later than now, so today and earlier picks
            // remain reachable.
            assertTrue((ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker.minDate <= System.currentTimeMillis())
            ShadowDialog.getLatestDialog().dismiss()
        }
        // Reopening and dismissing the pickers leaves the chosen due date unchanged.
        assertEquals("${today.plusMonths(1)}", a.findViewById<TextView>(R.id.installment_due_dated_display).text.toString())
        type.setSelection(1)
        a.findViewById<Spinner>(R.id.select_loan_status).setSelection(1)
        // Spinner position 3 is stored below as frequency id "3".
        a.findViewById<Spinner>(R.id.select_repayment_frequency).setSelection(3)
        type(a, R.id.overdue_amount to "0", R.id.days_in_arrears to "0", R.id.next_installment_amount to "3000",
            R.id.installment_in_arrears to "0", R.id.transaction_number to "TX100")
        a.findViewById<View>(R.id.save_new_loan).performClick()
        // The success message is confirmed before the form closes.
        ok("Customer loan added successfully. Please refresh loan list.")
        assertTrue(a.isFinishing)
        val l = loanOf("TX100")!!.infos[0]
        // Stored values: transaction date today; due date the picked end date (+4 months, not the
        // computed +3); next instalment +1 month; amount with two decimals; frequency id 3;
        // currency 72 from the trimmed code.
        assertEquals(listOf("$today", "${today.plusMonths(4)}", "${today.plusMonths(1)}", "9000.00", "3", "72"),
            listOf(l.transaction_date, l.transaction_date_due, l.next_instalment_date, l.loan_amount, l.payment_frequency.id, l.currency_id))
        // "auto-load-loans" opened the loan tab with the new loan.
        val list = d.findViewById<RecyclerView>(R.id.customers_loan_list)
        until { rows(list) == 1 && d.findViewById<View>(R.id.loan_house).isShown }
    }

    @Test
    fun newLoanChecksItsFieldsAndRefusesATakenNumber() {
        readyDashboard()
        // The customer already holds a loan numbered TX7, so that number is taken.
        val c = customer("Baraka")
        loan(c, "TX7")
        val a = launch(addLoanIntent(c))
        val save = a.findViewById<View>(R.id.save_new_loan)
        // Each save below stops at the first failing check, in this order: loan type, amount,
        // status, frequency, due date, then the server's number check.
        save.performClick()
        ok("Please select loan type.")
        a.findViewById<Spinner>(R.id.select_loan_type).setSelection(1)
        save.performClick()
        // An empty amount is marked on the field itself, not in a dialog.
        assertEquals("required", a.findViewById<TextView>(R.id.loan_amount).error)
        type(a, R.id.loan_amount to "5000", R.id.loan_duration to "5")
        save.performClick()
        ok("Please select loan status.")
        a.findViewById<Spinner>(R.id.select_loan_status).setSelection(1)
        type(a, R.id.overdue_amount to "0", R.id.days_in_arrears to "0", R.id.next_installment_amount to "1000")
        save.performClick()
        ok("Please select repayment frequency.")
        a.findViewById<Spinner>(R.id.select_repayment_frequency).setSelection(1)
        type(a, R.id.installment_in_arrears to "0")
        save.performClick()
        // Without a picked due date, the display field is marked as required.
        assertEquals("required", a.findViewById<TextView>(R.id.installment_due_dated_display).error)
        pick(a.findViewById(R.id.installment_due_dated_), today.plusDays(7))
        type(a, R.id.transaction_number to "TX7")
        save.performClick()
        // The server refuses the taken number, and the app reports it as a toast.
        until { ShadowToast.getTextOfLatestToast() == "Transaction number exist! please use different number." }
        // The refused save must not add a second loan for this customer.
        assertEquals(1, synchronized(lender.state) { lender.state.loans.count { it.clientId == c.id } })

        // S13: a missing payment-frequency list names itself, not the loan types.
        MySession(a).deleteSpecificSession("loan_payment_frequency")
        // Opens the form again with the frequency list gone from the session.
        launch(addLoanIntent(c))
        assertEquals("Error getting payment frequencies! Please update system configuration and try again.", dialogText())
    }

    @Test
    fun addLoanSheetPagesSearchesAndViewsAll() {
        // 30 customers in all: 25 match "Alpha" and 5 do not.
        val d = readyDashboard()
        (1..25).forEach { customer("Alpha$it") }
        (1..5).forEach { customer("Beta$it") }
        d.findViewById<View>(R.id.add_new_loan_button).performClick()
        val s = sheet<BottomSheetAddNewLoan>(d)
        val list = s.customers_list_to_loan
        // The first page holds 20 of the 30.
        until { rows(list) == 20 }
        fun search(word: String) {
            s._search_customer.setText(word)
            s.do_search.performClick()
        }
        search("Nobody")
        // A search with no match shows the not-found panel.
        until { s.search_not_found.visibility == View.VISIBLE }
        // S20, S17: a later search hides the panel, and its scroll loads its own next page.
        search("Alpha")
        until { rows(list) == 20 }
        assertEquals(View.GONE, s.search_not_found.visibility)
        scrollToEnd(list)
        // The second search page adds the remaining 5 Alpha customers: 20 + 5 = 25.
        until { rows(list) == 25 }
        scrollToEnd(list)
        // Scrolling again asks for page 3 of the same search, which is read from the server's
        // request log.
        until { lender.log.any { "name=Alpha&page=3" in it } }
        // Waits out that empty reply before the next step.
        waitFor(1) { false }
        // S16, S19: "view all" shows page 1 once, and scrolling pages on after the search ended.
        s.view_all_screen.performClick()
        // Going back to the unfiltered list starts again at page 1 with 20 rows.
        until { rows(list) == 20 }
        scrollToEnd(list)
        // The next page then brings in the other 10: 30 in all.
        until { rows(list) == 30 }
    }

    @Test
    fun pickerAndLoanDetailsOutliveRotation_aFailureAfterThePickerClosed() {
        readyDashboard()
        loan(customer("Gamma1"), "TR1")
        (2..3).forEach { customer("Gamma$it") }
        // A separate dashboard controller, so the activity can be recreated like a rotation.
        val ctl = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        until { !ctl.get().loadStatsDialog.isShowing }
        ctl.get().findViewById<View>(R.id.add_new_loan_button).performClick()
        val s = sheet<BottomSheetAddNewLoan>(ctl.get())
        // A search that fails once the sheet is closed (nothing listens on port 1).
        Api.BASE_URL = "http://127.0.0.1:1/"
        // The finally block restores the server address, so later requests and tests reach the
        // server again.
        try {
            s._search_customer.setText("Gamma")
            s.do_search.performClick()
            s.dismiss()
            // Detaches the sheet before the failing reply comes back. The two-second wait lets
            // that reply arrive after the sheet is gone.
            ctl.get().supportFragmentManager.executePendingTransactions()
            waitFor(2) { false }
        } finally {
            Api.BASE_URL = lender.baseUrl
        }
        ctl.get().findViewById<View>(R.id.add_new_loan_button).performClick()
        sheet<BottomSheetAddNewLoan>(ctl.get())
        // After recreation the picker sheet is restored and loads all three Gamma customers.
        ctl.recreate()
        until { rows(sheet<BottomSheetAddNewLoan>(ctl.get()).customers_list_to_loan) == 3 }
        // TR1 is the only loan, so it is the first row.
        openLoan(ctl.get(), "TR1")
        ctl.recreate()
        val details = sheet<BottomSheetCustomerLoanDetails>(ctl.get()).also { until { it.isResumed } }
        assertEquals("TR1", details.transaction_number1)
        // The restored details still show the customer and the amount; amounts display as
        // lowercase "kes" with a thousands separator.
        assertTrue(visibleTexts(details.requireView()).containsAll(listOf("Gamma1 Test", "kes 10,000")))
    }

    @Test
    fun updatePaneOfALoanWithoutABalanceOffersEveryStatus() {
        val d = readyDashboard()
        val l = loan(customer("Baraka", "Otieno"), "TN1")
        // The balance is stored as the text "null", not as a number.
        synchronized(lender.state) { l.infos[0] = l.infos[0].copy(current_balance = "null") }
        val v = openLoan(d, "TN1").requireView()
        v.findViewById<View>(R.id.update_loan_button).performClick()
        passTime(100)
        // With no usable balance the status spinner is not narrowed: 5 entries.
        assertEquals(5, v.findViewById<Spinner>(R.id.select_loan_status).count)
    }

    @Test
    fun loanListPagesSearchesByNameAndSaysNoLoans() {
        val d = readyDashboard()
        val list = loanTab(d)
        // The empty state shows before any loan exists.
        until { d.findViewById<View>(R.id.no_loans_found).isShown }
        loan(customer("Zawadi", "Otieno"), "TZ1")
        val c = customer("Client")
        (1..24).forEach { loan(c, "TC$it") }
        loanTab(d)
        until { rows(list) == 20 }
        scrollToEnd(list)
        // Scrolling to the end brings in the last 5 rows: 20 + 5.
        until { rows(list) == 25 }
        val field = d.findViewById<TextView>(R.id.search_customer_by_name)
        val go = d.findViewById<View>(R.id.do_search_by_name)
        field.text = "Zawadi"
        go.performClick()
        // A name search narrows the list to the one matching loan.
        until { rows(list) == 1 }
        until { visibleTexts(list).contains("Zawadi Otieno") }
        // S7: after a miss the list reloads as page 1, and scrolling still reaches rows 21-25.
        field.text = "Nobody"
        go.performClick()
        // A miss shows a toast and reloads the list as page 1 with 20 rows.
        until { ShadowToast.getTextOfLatestToast() == "The searched customer is not found." && rows(d.findViewById(R.id.customers_loan_list)) == 20 }
        scrollToEnd(list)
        until { rows(list) == 25 }
    }

    @Test
    fun loanRowsRecycledFromActiveLoansShowOnlyTheirOwnStatusAndAmount() {
        val d = readyDashboard()
        val c = customer("Rehema")
        // Listed last, on rows recycled from "Active" ones: loans with a status the app doesn't know and no amount.
        val amount = Infos::class.java.getDeclaredField("loan_amount").apply { isAccessible = true }
        (1..3).forEach { n -> synchronized(lender.state) {
            // Status id 5 with no amount, under the lock.
            loan(c, "TU$n").infos.replaceAll { it.copy(status = Ref("5", "Restructured", "T05")).also { i -> amount.set(i, null) } }
        } }
        (1..15).forEach { loan(c, "TA$it") }
        val list = loanTab(d)
        // 3 + 15 = 18 loans, all on the first page.
        until { rows(list) == 18 }
        scrollToEnd(list)
        until { list.findViewHolderForAdapterPosition(17) != null }
        // The last row (position 17) must show its own missing amount as "---", not an amount left
        // over from a reused row.
        assertEquals(listOf("Rehema Test", "kes ---"), visibleTexts(list.findViewHolderForAdapterPosition(17)!!.itemView))
    }

    @Test
    fun loanDetailsHistoryAndARepayment() {
        val d = readyDashboard()
        // With `paid` set, the loan has two records: balance 8,000 after a 2,000 repayment, and
        // the original 10,000.
        loan(customer("Imani", "Kariuki"), "TD1", paid = true)
        val s = openLoan(d, "TD1")
        val v = s.requireView()
        assertTrue(visibleTexts(v).containsAll(listOf("Imani Kariuki", "Business loan", "kes 10,000", "kes 8,000", "Monthly", "Active")))
        v.findViewById<View>(R.id.repayment_history).performClick()
        val history = v.findViewById<RecyclerView>(R.id.loan_history_list)
        // History lists both records with their amounts and balances.
        until { rows(history) == 2 && visibleTexts(history).containsAll(listOf("Amount Paid : 2,000", "balance : 8,000", "balance : 10,000")) }
        v.findViewById<View>(R.id.close_customer_details).performClick()
        // Status position 0 is the prompt, so the first save is refused.
        fillUpdate(s, 0, "2000.50")
        v.findViewById<View>(R.id.update_loan_save_button).performClick()
        ok("Please select credit status")
        // A refused save leaves the details sheet open.
        assertTrue(s.isAdded)
        // Position 3 is the paid status, refused because a balance remains.
        v.findViewById<Spinner>(R.id.select_loan_status).setSelection(3)
        passTime(100)
        v.findViewById<View>(R.id.update_loan_save_button).performClick()
        // Status 1 with a next instalment date is then accepted.
        ok("Status cannot be paid! ensure amount is cleared or change the status.")
        v.findViewById<Spinner>(R.id.select_loan_status).setSelection(1)
        passTime(100)
        pick(v.findViewById(R.id.loan_next_date), today.plusMonths(1))
        v.findViewById<View>(R.id.update_loan_save_button).performClick()
        ok("Customer loan updated successfully.")
        val l = loanOf("TD1")!!.infos[0]
        // New balance = 8,000 − 2,000.50 = 5,999.50. The next date is the picked date, and the
        // status date is today's date part.
        assertEquals(listOf("2000.50", "5999.50", "${today.plusMonths(1)}", "$today"),
            listOf(l.instalments_amount, l.current_balance, l.next_instalment_date, l.status_date.substring(0, 10)))
        // After saving, the sheet closes and the loan tab shows.
        until { !s.isAdded && d.findViewById<View>(R.id.loan_house).isShown }
    }

    @Test
    fun overdueLoanGoesToCollectionThenIsDeleted() {
        val d = readyDashboard()
        // Status 2 gives the loan 12 days in arrears, which the details show.
        loan(customer("Juma"), "TO1", status = "2")
        var s = openLoan(d, "TO1")
        assertTrue(visibleTexts(s.requireView()).contains("12"))
        s.requireView().findViewById<View>(R.id.send_to_collection_button).performClick()
        ok("Customer loan sent to collection successfully.")
        // The server marks the loan `SENT`.
        assertEquals("SENT", loanOf("TO1")!!.collection_status)
        s = openLoan(d, "TO1")
        // Reopened, a loan already sent to collection no longer offers the button.
        assertFalse(s.requireView().findViewById<View>(R.id.send_to_collection_button).isShown)
        moreAction(s, 1)
        // Delete asks for confirmation first; the second `ok` is the result.
        ok("Confirm to delete loan?")
        ok("Customer loan deleted successfully.")
        assertEquals(null, loanOf("TO1"))
    }

    /** Presses item [i] of the details' "more" menu (0 Edit, 1 Delete). */
    private fun moreAction(s: BottomSheetCustomerLoanDetails, i: Int) {
        s.requireView().findViewById<View>(R.id.more_loan_action).performClick()
        passTime(20)
        // Depth-first search for the first ListView in the popup's view tree; null if there is
        // none.
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        // Clicks position `i` with no item view, which the list passes to its click listener.
        list(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!.performItemClick(null, i, 0)
        passTime(20)
    }

    @Test
    fun editLoanFromTheDetailsMenuKeepsItsDescription() {
        val d = readyDashboard()
        // The padded currency code must still map to currency 72 when the edit is saved.
        padCurrencyCodes()
        loan(customer("Neema", "Achieng"), "TE1")
        moreAction(openLoan(d, "TE1"), 0)
        val a = launch(nextStarted()!!)
        // In edit mode the form hides the new-loan save button and offers `update_loan_details`
        // instead.
        assertFalse(a.findViewById<View>(R.id.save_new_loan).isShown)
        // Fields are prefilled from the loan. The stored 10000.00 shows as 10000.
        assertEquals(listOf("Neema Achieng", "10000", "School fees", "Business loan", "Monthly", "Active"), listOf(
            R.id.client_name, R.id.loan_amount, R.id.transaction_description).map { a.findViewById<TextView>(it).text.toString() } +
            listOf(R.id.select_loan_type, R.id.select_repayment_frequency, R.id.select_loan_status).map { a.findViewById<Spinner>(it).selectedItem })
        type(a, R.id.loan_amount to "12000", R.id.loan_duration to "6")
        a.findViewById<View>(R.id.update_loan_details).performClick()
        ok("Customer loan updated successfully.")
        val l = loanOf("TE1")!!
        // The edit stores the new amount and duration, and keeps the description and currency.
        assertEquals(listOf("12000.00", "School fees", "6", "72"), listOf(l.infos[0].loan_amount, l.transaction_description, l.loan_duration, l.infos[0].currency_id))
    }

    @Test
    fun repaymentFromACustomersPageSendsTheLoanNumber() {
        readyDashboard()
        val c = customer("Wanjiku", "Mwangi")
        loan(c, "TP1")
        // The customer's page, opened with the extras it reads; it lists this customer's loans.
        val page = launch(Intent(RuntimeEnvironment.getApplication(), SearchResultViewMoreActivity::class.java)
            .putExtra("user_id", "${c.id}").putExtra("name", "Wanjiku Mwangi").putExtra("number", c.number)
            .putExtra("identity_type", "2").putExtra("no_of_loan", "1").putExtra("phone_number", ""))
        clickRow(page.findViewById(R.id.customers_loan_search_list))
        val s = sheet<BottomSheetCustomerLoanDetails>(page)
        until { s.isResumed }
        // S18: the update goes to this loan's number, not to "".
        fillUpdate(s, 1, "1500.50")
        // A collection date picked too early can be moved later again: the picker still goes up to today.
        val collect = s.requireView().findViewById<View>(R.id.loan_collect_date)
        // A collection date three days back.
        pick(collect, today.minusDays(3))
        collect.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Reopened, the picker's maximum date is still today, so the date can move later
            // again.
            assertEquals(today, Instant.ofEpochMilli(datePicker.maxDate).atZone(ZoneId.systemDefault()).toLocalDate())
            cancel()
        }
        s.requireView().findViewById<View>(R.id.update_loan_save_button).performClick()
        ok("Customer loan updated successfully.")
        // Balance = 10,000 − 1,500.50 = 8,499.50, saved on TP1.
        assertEquals("8499.50", loanOf("TP1")!!.infos[0].current_balance)
    }
}
