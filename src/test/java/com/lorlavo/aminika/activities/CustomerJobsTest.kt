/*
 * Exercises the lender's customer screens against the lender server run by `lender`. The tests
 * cover the paged customer list and its search; the add, view, edit and delete sheets; the
 * identity-number search and its customer page; and the paid checks with their wallet top-up.
 * Customers and loans are seeded straight into lender.state under its lock and read back to
 * confirm what the app sent. Helpers click, type, and wait for dialogs, toasts, bottom-sheet
 * fragments and popup-menu items, each wait polling the main looper through waitFor. Some tests
 * rebuild the activity with recreate to check that sheets keep their state. One test routes calls
 * through answering so that it can feed replies with empty or null lists.
 */
package com.lorlavo.aminika.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorlavo.aminika.R
import com.lorlavo.aminika.answering
import com.lorlavo.aminika.fragment.BottomSheetAddNewCustomer
import com.lorlavo.aminika.fragment.BottomSheetAddNewCustomerView
import com.lorlavo.aminika.fragment.BottomSheetPayWithWallet
import com.lorlavo.aminika.launch
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.lender
import com.lorlavo.aminika.passTime
import com.lorlavo.aminika.readyDashboard
import com.lorlavo.aminika.utils.Base64code
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.visibleTexts
import com.lorlavo.aminika.waitFor
import lenderstub.Customer
import lenderstub.Infos
import lenderstub.Loan
import lenderstub.Photo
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
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

// J9-J12 and J19-J21: the customer list, adding, viewing, editing and deleting customers, the
// identity search, the customer page and the paid services, against the stand-in lender server.
@RunWith(RobolectricTestRunner::class)
class CustomerJobsTest {

    /**
     * The logged-in user's id, read from the session and parsed as an Int for comparison with the
     * server's ids.
     */
    private fun Activity.uid() = MySession(this).retrieveSession("user_id").toString().toInt()

    /**
     * Adds a customer owned by [uid] with identity type "2" and a fixed phone number, under the
     * state lock that the server threads also take. The display name is surname then first name,
     * for example "Doe Ann7". An empty [photo] adds no photo. The customer is returned, so tests
     * can use its id and number.
     */
    private fun seed(uid: Int, number: String, first: String, photo: String = "") = synchronized(lender.state) {
        Customer(lender.state.nextId(), uid, "2", number, first_name = first, last_name = "Doe", name = "Doe $first",
            phone_number = "0712000111").also { c -> if (photo != "") c.photos += Photo("1", photo); lender.state.customers += c }
    }

    /**
     * These helpers act on views found under the receiver. view() is the window's decor view, so
     * it reaches every view in the activity's own window, but not views in dialogs.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.error(id: Int) = findViewById<EditText>(id).error?.toString()
    private fun Activity.view(): View = window.decorView

    /**
     * Reads the latest dialog's text from the first of three ids it contains: an AlertDialog's
     * message, the app's dialog_msg, or dialog_fund_msg. The result is empty when there is no
     * dialog or none of these views exist.
     */
    private fun dialogText(): String = ShadowDialog.getLatestDialog()?.let { d ->
        listOf(android.R.id.message, R.id.dialog_msg, R.id.dialog_fund_msg).firstNotNullOfOrNull { d.findViewById<TextView>(it) }?.text
    }?.toString() ?: ""

    /**
     * The dialog must still be showing, so an earlier dismissed dialog with the same text does not
     * satisfy the wait.
     */
    private fun awaitDialog(text: String) =
        check(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && dialogText() == text }) { "no dialog '$text' but '${dialogText()}'" }

    /** Presses the latest dialog's button (the positive one of an AlertDialog). */
    private fun pressDialog(id: Int = android.R.id.button1) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /**
     * The toast text is compared exactly, and a toast left over from an earlier step with the same
     * text also matches.
     */
    private fun awaitToast(text: String) = check(waitFor { ShadowToast.getTextOfLatestToast() == text }) { "no toast '$text'" }

    /**
     * Waits until a fragment of type T has a showing dialog, then returns the root view of the
     * last fragment of that type in the manager's list.
     */
    private inline fun <reified T : DialogFragment> FragmentActivity.sheet(): View {
        check(waitFor { supportFragmentManager.fragments.any { it is T && it.dialog?.isShowing == true } }) { "${T::class.simpleName} not shown" }
        return supportFragmentManager.fragments.filterIsInstance<T>().last().requireView()
    }

    /**
     * Waits until the adapter reports [expected] items and at least one row is laid out, so both
     * the data and the row views are ready. On timeout the message gives the last count seen.
     */
    private fun rows(a: Activity, expected: Int): RecyclerView = a.findViewById<RecyclerView>(R.id.customers_list).also { rv ->
        check(waitFor { rv.adapter?.itemCount == expected && rv.childCount > 0 }) { "rows ${rv.adapter?.itemCount}, expected $expected" }
    }

    /** Scrolls the list to its end and lets it settle, which loads the next page. */
    private fun scrollToEnd(rv: RecyclerView) {
        // Three seconds of the looper's clock let the smooth scroll reach the last item, which the
        // list needs before it asks for its next page.
        rv.smoothScrollToPosition(rv.adapter!!.itemCount - 1)
        passTime(3000)
    }

    private fun pick(spinner: Spinner, position: Int) {
        // Selects by position rather than by name. Waiting one second with a test that never holds
        // simply lets the selection callback, and any fetch it starts, run.
        spinner.setSelection(position)
        waitFor(1) { false }
    }

    @Test
    fun customerListPagesAndSearches() {
        val dash = readyDashboard()
        dash.view().click(R.id.customer_click)
        check(waitFor { dash.findViewById<View>(R.id.no_customers_found).isShown })
        for (i in 1..25) seed(dash.uid(), "%08d".format(20000000 + i), "Ann$i")
        dash.view().click(R.id.customer_click)
        // Twenty-five customers are seeded, numbered 20000001 to 20000025. The first load shows 20
        // rows, and the scroll then brings the last 5.
        scrollToEnd(rows(dash, 20))
        rows(dash, 25)
        dash.view().type(R.id.search_customer_by_name_id, "20000007")
        dash.view().click(R.id.do_search_by_name_id)
        // A search by exact number gives one row. Its name shows as the surname followed by the
        // lower-cased first name.
        assertTrue("Doe ann7" in visibleTexts(rows(dash, 1)).joinToString())
        dash.view().type(R.id.search_customer_by_name_id, "ann2")
        dash.view().click(R.id.do_search_by_name_id)
        // "ann2" matches Ann2 and Ann20 to Ann25, which is 7 rows, so the search ignores case and
        // matches part of a name.
        rows(dash, 7)
        // A miss reloads the whole list from page 1, and scrolling still reaches rows 21-25 (S6).
        dash.view().type(R.id.search_customer_by_name_id, "nobody")
        dash.view().click(R.id.do_search_by_name_id)
        awaitToast("The searched customer is not found.")
        scrollToEnd(rows(dash, 20))
        rows(dash, 25)
    }

    @Test
    fun addCustomerChecksTheRulesAndUploadsThePhoto() {
        val dash = readyDashboard()
        dash.view().click(R.id.customer_click)
        check(waitFor { dash.findViewById<View>(R.id.no_customers_found).isShown })
        dash.view().click(R.id.add_new_customer_button)
        val add = dash.sheet<BottomSheetAddNewCustomer>()
        add.click(R.id.add_customer_save)
        awaitDialog("Please select identity type.")
        // With nothing set, saving stops at the identity type. pressDialog presses the
        // AlertDialog's positive button to close it.
        pressDialog()
        // Business registration (id 17): a business type and then a business name are required.
        pick(add.findViewById(R.id.select_identity_type), 6)
        // Position 6 of the identity list is the business registration entry, which asks for a
        // business type and name.
        add.click(R.id.add_customer_save)
        assertEquals("required", add.error(R.id.customer_identity_number))
        add.type(R.id.customer_identity_number, "BRN7731")
        add.click(R.id.add_customer_save)
        awaitDialog("Please select business type.")
        pressDialog()
        pick(add.findViewById(R.id.select_bis_type), 1)
        add.click(R.id.add_customer_save)
        // Once a business type is picked at position 1, the business name is checked next.
        assertEquals("required", add.error(R.id.customer_bis_name))
        // National id: 5-8 digits, then surname and first name, then a Kenyan phone number.
        pick(add.findViewById(R.id.select_bis_type), 0)
        // Resetting the business type to position 0 and picking identity position 1 switches the
        // form to the national-id rules.
        pick(add.findViewById(R.id.select_identity_type), 1)
        add.type(R.id.customer_identity_number, "12")
        add.click(R.id.add_customer_save)
        // "12" has only two digits, so it is refused.
        assertEquals("invalid identity number", add.error(R.id.customer_identity_number))
        add.type(R.id.customer_identity_number, "30117733")
        add.click(R.id.add_customer_save)
        assertEquals("invalid surname", add.error(R.id.customer_s_name))
        add.type(R.id.customer_s_name, "Otieno")
        add.type(R.id.customer_f_name, "Mary")
        add.click(R.id.add_customer_save)
        assertEquals("required", add.error(R.id.customer_phone_number))
        add.type(R.id.customer_phone_number, "12345")
        add.click(R.id.add_customer_save)
        assertEquals("invalid phone number", add.error(R.id.customer_phone_number))
        add.type(R.id.customer_phone_number, "0712345678")
        // The camera answers as Android's does without EXTRA_OUTPUT: a thumbnail in "data".
        shadowOf(dash.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Take" } })
        // Clicking the camera button starts the capture activity for a result. receiveResult then
        // returns an 8x8 bitmap through the activity to the add sheet.
        add.click(R.id.camera_start)
        val shot = shadowOf(dash).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        shadowOf(dash).receiveResult(shot.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        add.click(R.id.add_customer_save)
        awaitDialog("Customer added successfully.")
        pressDialog(R.id.success_dialog_ok)
        // The new row shows the customer, and the server holds exactly one photo for identity
        // number 30117733.
        assertTrue("Otieno mary" in visibleTexts(rows(dash, 1)).joinToString())
        assertEquals(1, lender.state.customers.single { it.number == "30117733" }.photos.size)
        // The same identity again is refused by the server.
        dash.view().click(R.id.add_new_customer_in_list_button)
        val again = dash.sheet<BottomSheetAddNewCustomer>()
        pick(again.findViewById(R.id.select_identity_type), 1)
        again.type(R.id.customer_identity_number, "30117733")
        again.type(R.id.customer_s_name, "Otieno")
        again.type(R.id.customer_f_name, "Mary")
        again.type(R.id.customer_phone_number, "0712345678")
        again.click(R.id.add_customer_save)
        // The second add uses a fresh sheet opened from the list's own add button.
        awaitDialog("Customer details exist! please cross check and try again.")
    }

    @Test
    fun viewEditDeleteCustomerAndAddPhone() {
        val dash = readyDashboard()
        // Base64code encodes the bitmap so that the seeded photo can be decoded by the view sheet
        // into a BitmapDrawable.
        val photo = Base64code().encode(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        seed(dash.uid(), "30228844", "Jane", photo)
        dash.view().click(R.id.customer_click)
        rows(dash, 1).getChildAt(0).performClick()
        var sheet = dash.sheet<BottomSheetAddNewCustomerView>()
        // The sheet shows the seeded fields. "0, Add Loan?" reflects that no loans were seeded for
        // this customer.
        assertTrue(visibleTexts(sheet).containsAll(listOf("Jane", "Doe", "30228844", "0712000111", "No", "0, Add Loan?")))
        assertTrue(sheet.findViewById<ImageView>(R.id.my_pic).drawable is BitmapDrawable)
        // Another phone number for the customer; the same number twice is refused.
        sheet.click(R.id.add_phone_number)
        val phone = ShadowDialog.getLatestDialog()
        phone.findViewById<View>(R.id.add_phone_dialog_ok).performClick()
        // OK with an empty number sets "required" on the dialog's own field and sends nothing.
        assertEquals("required", phone.findViewById<EditText>(R.id.phone_number).error)
        phone.findViewById<EditText>(R.id.phone_number).setText("0722333444")
        phone.findViewById<View>(R.id.add_phone_dialog_ok).performClick()
        awaitDialog("Customer phone number added successfully.")
        pressDialog(R.id.success_dialog_ok)
        sheet.click(R.id.add_phone_number)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.phone_number).setText("0722333444")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.add_phone_dialog_ok).performClick()
        // The second dialog asks for the same number, and the server's refusal arrives as a toast.
        awaitToast("Phone number exist! please use different number.")
        // Edit keeps the photo: the update answers as an update (S15).
        sheet.click(R.id.more_customer_action)
        // Item 0 of the customer's popup menu opens the edit sheet.
        menuItem(0)
        val edit = dash.sheet<BottomSheetAddNewCustomer>()
        assertEquals("Doe", edit.findViewById<EditText>(R.id.customer_s_name).text.toString())
        edit.type(R.id.customer_f_name, "Janet")
        // Waits for the stored photo to load into the edit sheet, so the save runs with the photo
        // in place.
        check(waitFor { edit.findViewById<ImageView>(R.id.image_captured).drawable is BitmapDrawable })
        edit.click(R.id.add_customer_save)
        awaitDialog("Customer record updated successfully. Please refresh customer list.")
        pressDialog(R.id.success_dialog_ok)
        assertTrue("Doe janet" in visibleTexts(rows(dash, 1)).joinToString())
        // Delete, after confirming.
        rows(dash, 1).getChildAt(0).performClick()
        sheet = dash.sheet<BottomSheetAddNewCustomerView>()
        sheet.click(R.id.more_customer_action)
        // Item 1 of the same menu asks to confirm the delete.
        menuItem(1)
        awaitDialog("Confirm to delete client?")
        pressDialog()
        awaitDialog("Customer deleted successfully. Please refresh customer list.")
        pressDialog(R.id.success_dialog_ok)
        // After the only customer is deleted, the empty-list view shows again.
        check(waitFor { dash.findViewById<View>(R.id.no_customers_found).isShown })
    }

    @Test
    fun customerSheetsKeepTheirCustomerOnRotation() {
        readyDashboard()
        // readyDashboard logs in and fills the session. A second dashboard is then built through
        // its controller so that recreate can rebuild it.
        val ctl = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        check(waitFor { !ctl.get().loadStatsDialog.isShowing })
        seed(ctl.get().uid(), "30661122", "Rose")
        ctl.get().view().click(R.id.customer_click)
        rows(ctl.get(), 1).getChildAt(0).performClick()
        ctl.get().sheet<BottomSheetAddNewCustomerView>()
        // Rebuilding while the view sheet is open must bring it back with the same customer's
        // fields.
        ctl.recreate()
        ctl.get().sheet<BottomSheetAddNewCustomerView>().also { assertTrue(visibleTexts(it).containsAll(listOf("Rose", "30661122"))) }
            .click(R.id.more_customer_action)
        menuItem(0)
        ctl.get().sheet<BottomSheetAddNewCustomer>()
        ctl.recreate()
        // The edit sheet also survives a rebuild and keeps the first name it was opened with.
        assertEquals("Rose", ctl.get().sheet<BottomSheetAddNewCustomer>().findViewById<EditText>(R.id.customer_f_name).text.toString())
    }

    @Test
    fun emptyOrMissingListsInRepliesEndPagingAndShowNoPhotoOrLoans() = answering(mapOf(
            "page=2&size=20" to """{"api_code":1010,"data":null}""", "/photos" to """{"api_code":1010,"data":[]}""",
            "/identity/30114477" to """{"api_code":1010,"data":[]}""")) {
        // Inside answering, the relay replies to page 2 with null data, to photo lists with an
        // empty list, and to the identity lookup for 30114477 with an empty list.
        val dash = readyDashboard()
        // Twenty customers fill the first page exactly, so scrolling asks for page 2.
        for (i in 1..19) seed(dash.uid(), "%08d".format(30114400 + i), "Ann$i")
        val c = seed(dash.uid(), "30114477", "Lulu")
        dash.view().click(R.id.customer_click)
        // A later page without a list ends the paging.
        scrollToEnd(rows(dash, 20))
        // The count stays at 20 after the scroll, so the null list ended the paging. Scrolling
        // back puts row 0 on screen to be clicked.
        rows(dash, 20).scrollToPosition(0)
        passTime(100)
        rows(dash, 20).getChildAt(0).performClick()
        // A customer whose photo list is empty opens to view and to edit.
        val sheet = dash.sheet<BottomSheetAddNewCustomerView>()
        // Row 0 is expected to be Lulu, the customer whose identity lookup returns an empty list.
        assertTrue(visibleTexts(sheet).contains("30114477"))
        sheet.click(R.id.more_customer_action)
        menuItem(0)
        val edit = dash.sheet<BottomSheetAddNewCustomer>()
        // One second lets the edit sheet finish loading before its fields are read, even though no
        // photo arrives.
        waitFor(1) { false }
        assertEquals("Lulu", edit.findViewById<EditText>(R.id.customer_f_name).text.toString())
        // A customer page whose lookup finds no one shows no loans.
        val page = launch(Intent(dash, SearchResultViewMoreActivity::class.java).putExtra("name", "Lulu Doe").putExtra("number", c.number)
            .putExtra("no_of_loan", "0").putExtra("identity_type", "2").putExtra("user_id", "${c.id}").putExtra("phone_number", "")) as SearchResultViewMoreActivity
        check(waitFor { !page.loadDialog.isShowing })
        assertFalse(page.findViewById<View>(R.id.loan_details_view).isShown)
        assertTrue(page.findViewById<View>(R.id.search_service).isShown)
    }

    /**
     * Searches from the dashboard, launches the started SearchResultActivity, and gives it 500 ms
     * for its posted work.
     */
    private fun search(dash: DashboardActivity, number: String): SearchResultActivity {
        dash.view().type(R.id.search_customer, number)
        dash.view().click(R.id.do_search)
        return (launch(nextStarted()!!) as SearchResultActivity).also { passTime(500) }
    }

    /**
     * Waits until the header reads exactly "Search result (n)" and the found section is shown.
     */
    private fun results(s: Activity, n: Int) =
        check(waitFor { s.findViewById<TextView>(R.id.search_results).text == "Search result ($n)" && s.findViewById<View>(R.id.search_found).isShown })

    /** Waits for the "Request submitted" dialog and presses its OK, which opens the history. */
    private fun requestSubmitted() {
        // Polls the success dialog's title, then checks that OK opens TransactionHistoryActivity.
        check(waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.success_title)?.text == "Request submitted" })
        pressDialog(R.id.success_dialog_ok)
        assertEquals(TransactionHistoryActivity::class.java.name, nextStarted()?.component?.className)
    }

    /** Opens the top-up sheet from the insufficient-funds dialog and checks it asks for [deficit]. */
    private fun topUp(a: FragmentActivity, deficit: Int): View {
        // The dialog names the deficit, and the top-up sheet opened from it must show the same
        // amount in the form "Kes. n".
        awaitDialog("You have insufficient funds! please top up $deficit to complete the service.")
        pressDialog(R.id.fund_dialog_ok)
        return a.sheet<BottomSheetPayWithWallet>().also { assertTrue("Kes. $deficit" in visibleTexts(it)) }
    }

    @Test
    fun searchByIdentityNumberAndAddAsCustomer() {
        val dash = readyDashboard()
        seed(dash.uid(), "30335577", "Peter")
        val s = search(dash, "30335577")
        results(s, 1)
        s.view().type(R.id._search_customer, "30335578")
        s.view().click(R.id.do_search)
        // No customer has 30335578, so the not-found section shows, and adding opens a sheet
        // prefilled with that number.
        check(waitFor { s.findViewById<View>(R.id.search_not_found).isShown })
        s.view().click(R.id.add_to_customer_save)
        val add = s.sheet<BottomSheetAddNewCustomer>()
        assertEquals("30335578", add.findViewById<EditText>(R.id.customer_identity_number).text.toString())
        pick(add.findViewById(R.id.select_identity_type), 1)
        add.type(R.id.customer_s_name, "Kamau")
        add.type(R.id.customer_f_name, "John")
        add.type(R.id.customer_phone_number, "0712345678")
        add.click(R.id.add_customer_save)
        awaitDialog("Customer added successfully.")
        pressDialog(R.id.success_dialog_ok)
        // The sheet must have left the fragment manager before the search is repeated. The repeat
        // then finds the new customer.
        check(waitFor { s.supportFragmentManager.fragments.none { it is BottomSheetAddNewCustomer } })
        s.view().click(R.id.do_search)
        results(s, 1)
    }

    @Test
    fun serviceForAPersonNotYetACustomerAfterATopUp() {
        // Makes Settings.canDrawOverlays report true for the app.
        ShadowSettings.setCanDrawOverlays(true)
        val dash = readyDashboard()
        val s = search(dash, "30446688")
        check(waitFor { s.findViewById<View>(R.id.search_not_found).isShown })
        // Without the identity types the phone dialog stays closed until they are fetched (S21).
        MySession(s).deleteSpecificSession("identity_types")
        s.view().click(R.id.identity_check)
        awaitToast("Please try again...")
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.phone_dialog_ok) != null })
        // The app fetches the identity types back into the session, after which the phone dialog
        // opens.
        check(waitFor { MySession(s).retrieveSession("identity_types") != null })
        s.view().click(R.id.identity_check)
        val phone = ShadowDialog.getLatestDialog()
        val number = phone.findViewById<EditText>(R.id.phone_number)
        val ok = phone.findViewById<View>(R.id.phone_dialog_ok)
        ok.performClick()
        // Checks run in the order of phone presence, phone form, then identity type. The identity
        // type is reported by a toast, not on the field.
        assertEquals("required", number.error)
        number.setText("12345")
        ok.performClick()
        assertEquals("invalid phone number", number.error)
        number.setText("0712345678")
        ok.performClick()
        assertEquals("select identity type", ShadowToast.getTextOfLatestToast())
        pick(phone.findViewById(R.id.spinner_identity_type), 1)
        ok.performClick()
        // With an empty wallet, the fee of 50 is the whole deficit.
        val pay = topUp(s, 50)
        pay.click(R.id.mpesa_pay)
        pay.click(R.id.pay_wallet_submit)
        // Choosing M-Pesa and submitting brings the PIN prompt toast for KES 50.00.
        awaitToast("Enter your M-Pesa PIN to complete payment of KES 50.00.")
        s.view().click(R.id.identity_check)
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.phone_number).setText("0712345678")
            pick(findViewById(R.id.spinner_identity_type), 1)
            findViewById<View>(R.id.phone_dialog_ok).performClick()
        }
        // After the M-Pesa top-up, the repeated request with the same phone and identity type is
        // submitted.
        requestSubmitted()
    }

    @Test
    fun customerPageShowsLoansAndRequestsServices() {
        ShadowSettings.setCanDrawOverlays(true)
        val dash = readyDashboard()
        val c = seed(dash.uid(), "30557799", "Grace")
        synchronized(lender.state) {
            // The loan takes the server's second status and third frequency. The page is expected
            // to show 12000.00 as "kes 12,000" and that status as "Overdue".
            val status = lender.state.loanStatuses[1]
            lender.state.loans += Loan(lender.state.nextId(), dash.uid(), c.id, "TX30557799", "1", infos = mutableListOf(
                Infos("1", "1", "2024-01-10", "2024-12-10", "72", "12000.00", "8000.00", "2000.00", "2024-06-10", "2",
                    "2024-06-11T10:00:00", "30", "1000.00", "2", "1000.00", "2024-07-10", lender.state.frequencies[2], status)))
        }
        val s = search(dash, "30557799")
        results(s, 1)
        s.findViewById<RecyclerView>(R.id.customers_search_list).getChildAt(0).performClick()
        val page = launch(nextStarted()!!) as SearchResultViewMoreActivity
        val loans = page.findViewById<RecyclerView>(R.id.customers_loan_search_list)
        check(waitFor { loans.adapter?.itemCount == 1 && loans.childCount == 1 })
        assertTrue(visibleTexts(page.view()).containsAll(listOf("Grace Doe", "30557799", "1", "National ID", "kes 12,000", "Overdue")))
        page.view().click(R.id.create_loan)
        // Create loan starts AddNewLoanActivity with the customer's id in extra "id". The history
        // button passes the same id in extra "client_id".
        assertEquals("${c.id}", nextStarted()!!.also { assertEquals(AddNewLoanActivity::class.java.name, it.component?.className) }.getStringExtra("id"))
        page.view().click(R.id.transaction_history)
        assertEquals("${c.id}", nextStarted()!!.getStringExtra("client_id"))
        // With an empty wallet each service first asks for a top-up: by Airtel, then by Equitel.
        for ((service, channel, fee, paybill) in listOf(Quad(R.id.delinquency_check, R.id.airtel_channel, 100, "AMINIKA"),
                Quad(R.id.identity_check, R.id.equtel_channel, 50, "247247"))) {
            // Each pass taps the service, picks the channel in the top-up sheet, and checks that
            // the paybill step names [paybill]. The pass then goes back and taps the service
            // again, which is submitted.
            page.view().click(service)
            val pay = topUp(page, fee)
            pay.click(channel)
            pay.click(R.id.pay_wallet_submit)
            check(waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.paybill_text)?.text == "5. Enter Business Name. ($paybill)." })
            pressDialog(R.id.back_to_payment_channel)
            page.view().click(service)
            requestSubmitted()
        }
        // Adding 250 to the wallet lets both remaining services submit without a top-up dialog.
        synchronized(lender.state) { lender.state.users.first { it.id == dash.uid() }.wallet += java.math.BigDecimal(250) }
        for (service in listOf(R.id.credit_worthiness_check, R.id.payment_behaviour_check)) {
            page.view().click(service)
            requestSubmitted()
        }
        // Left while its loans still load, the page closes its loading dialog.
        synchronized(lender.state) { Robolectric.buildActivity(SearchResultViewMoreActivity::class.java, page.intent).setup().destroy() }
        // The server threads wait for the state lock held during setup and destroy, so the page's
        // loan fetch is still open when the page goes. The latest dialog, the page's loading
        // dialog, must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // One second lets the released request finish before the test ends.
        waitFor(1) { false }
    }

    @Test
    fun customerPageShowsALoanWithNoAmount() {
        val dash = readyDashboard()
        val c = seed(dash.uid(), "30668800", "Faith")
        synchronized(lender.state) {
            val s = lender.state
            val infos = Infos("1", "1", "2024-01-10", "2024-12-10", "72", "", "8000.00", "0.00", "2024-06-10", "1",
                "2024-06-11T10:00:00", "0", "1000.00", "0", "1000.00", "2024-07-10", s.frequencies[2], s.loanStatuses[0])
            // The server sends this loan with no amount.
            Infos::class.java.getDeclaredField("loan_amount").apply { isAccessible = true }.set(infos, null)
            // The reflected null amount stands in for a loan sent with no amount, which the
            // constructor call above cannot express.
            s.loans += Loan(s.nextId(), dash.uid(), c.id, "TX30668800", "1", infos = mutableListOf(infos))
        }
        val s = search(dash, "30668800")
        results(s, 1)
        s.findViewById<RecyclerView>(R.id.customers_search_list).getChildAt(0).performClick()
        val loans = (launch(nextStarted()!!) as SearchResultViewMoreActivity).findViewById<RecyclerView>(R.id.customers_loan_search_list)
        check(waitFor { loans.childCount == 1 })
        // A null amount shows as "kes ---", and the first loan status shows as "Active".
        assertEquals(listOf("kes ---", "Active"), visibleTexts(loans))
    }

    @Test
    fun rotationWhileATopUpIsSentKeepsThePaySheet() {
        ShadowSettings.setCanDrawOverlays(true)
        val dash = readyDashboard()
        val c = seed(dash.uid(), "30992211", "Mercy")
        // Built through a controller so that recreate can rebuild the page while the top-up is in
        // flight.
        val ctl = Robolectric.buildActivity(SearchResultViewMoreActivity::class.java, Intent(dash, SearchResultViewMoreActivity::class.java)
            .putExtra("user_id", "${c.id}").putExtra("name", "Mercy Doe").putExtra("number", c.number)
            .putExtra("identity_type", "2").putExtra("no_of_loan", "0").putExtra("phone_number", c.phone_number)).setup()
        ctl.get().view().click(R.id.delinquency_check)
        val pay = topUp(ctl.get(), 100)
        pay.click(R.id.airtel_channel)
        // The stand-in answers only once the screen is rebuilt, to the sheet that asked.
        synchronized(lender.state) {
            pay.click(R.id.pay_wallet_submit)
            ctl.recreate()
        }
        // The rebuilt page still shows the pay sheet, asking for 100.
        assertTrue(visibleTexts(ctl.get().sheet<BottomSheetPayWithWallet>()).contains("Kes. 100"))
        // One second lets the held request finish after the lock is released.
        waitFor(1) { false }
    }

    /**
     * One row of the service loop: the view to tap, the payment channel, the fee, and the business
     * name that the paybill instructions must show.
     */
    private data class Quad(val service: Int, val channel: Int, val fee: Int, val paybill: String)

    /** Taps item [index] of the popup menu just shown. */
    private fun menuItem(index: Int) {
        /**
         * Waits a second for the popup to show, then clicks by position in the latest
         * PopupWindow's ListView. In the customer menu, 0 is edit and 1 is delete.
         */
        waitFor(1) { false }
        (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView).performItemClick(null, index, 0)
    }
}
