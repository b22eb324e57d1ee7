/*
 * Drives the lender's business-profile screens under Robolectric against the lender server that
 * `lender` runs in this JVM. Tests seed that server's state directly and read it back to check
 * what the app saved. Each test logs in through loggedIn: without a profile, so the login lands on
 * BusinessDetailActivity, or with one, and then opens the profile from a ready dashboard. Small
 * Activity extensions pick spinner entries by their shown name, type into fields, tap views and
 * read field errors. Each tap advances the main looper's clock a little so posted work runs, and
 * the next started intent tells which screen a button opened.
 */
package com.lorlavo.aminika.activities

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.lorlavo.aminika.R
import com.lorlavo.aminika.launch
import com.lorlavo.aminika.lender
import com.lorlavo.aminika.loggedIn
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.passTime
import com.lorlavo.aminika.readyDashboard
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// J6 create the business profile; J7 view it, change password / exit, edit it.
@RunWith(RobolectricTestRunner::class)
class BusinessProfileTest {

    /**
     * Selects the first position whose adapter item equals [name]. If no entry matches, first
     * throws NoSuchElementException, so a renamed list entry fails the test here. The 50 ms
     * advance lets the main looper run what the selection posts before the next step reads the
     * form.
     */
    private fun Activity.pick(id: Int, name: String) {
        val s = findViewById<Spinner>(id)
        s.setSelection((0 until s.count).first { s.getItemAtPosition(it) == name })
        passTime(50)
    }

    /**
     * Sets each (view id, text) pair in the order given. Each id must name a TextView or a
     * subclass of it.
     */
    private fun Activity.type(vararg pairs: Pair<Int, String>) = pairs.forEach { findViewById<TextView>(it.first).text = it.second }

    /**
     * Returns the error text shown on the field, or null when the field has no error.
     */
    private fun Activity.error(id: Int) = findViewById<TextView>(id).error?.toString()

    /**
     * Clicks the view, then advances the main looper by 50 ms so any dialog or error the click
     * handler posts is in place before the caller checks it.
     */
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); passTime(50) }

    /** The message of the latest AlertDialog, or of the app's layout_success dialog. */
    private fun latestMessage(): String? = ShadowDialog.getLatestDialog()?.let {
        (it.findViewById<TextView>(android.R.id.message) ?: it.findViewById(R.id.dialog_msg))?.text?.toString()
    }

    /** A business number (6 digits) already in another lender's profile. */
    private fun takenNumber() = synchronized(lender.state) {
        // The id is taken and the user added under the state lock, which the server's threads also
        // hold while they read the users. For example, id 7 gives business number 100007 and phone
        // 0700000007, so the number has six digits for any id below 900000.
        val id = lender.state.nextId()
        lender.state.users.add(lenderstub.User(id, "owner$id", "pass1234", "07%08d".format(id), business = mapOf("number" to "${100000 + id}")))
        "${100000 + id}"
    }

    /** The business form after its five lists have loaded. */
    private fun form(): Activity {
        // A user without a profile is sent to BusinessDetailActivity at login, and the assertion
        // fails at once if the login lands anywhere else.
        val form = loggedIn(business = false)
        assertEquals(BusinessDetailActivity::class.java, form.javaClass)
        // A county count above 1 is taken to mean that its list has arrived from the server.
        // waitFor gives up after its default 10 seconds, and the assertion then fails.
        assertTrue(waitFor { form.findViewById<Spinner>(R.id.select_county).count > 1 })
        return form
    }

    @Test
    fun createCompanyProfileThenLogin() {
        val form = form()
        val counts = listOf(R.id.select_bis_type, R.id.select_identity_type, R.id.select_line_of_bis, R.id.select_country, R.id.select_county)
            .map { form.findViewById<Spinner>(it).count }
        // The counts are compared in the order of the id list above, so business type must hold 6
        // entries and country exactly 1.
        assertEquals(listOf(6, 7, 4, 1, 4), counts)
        form.pick(R.id.select_bis_type, "Limited Company")
        form.pick(R.id.select_line_of_bis, "Transport")
        form.pick(R.id.select_county, "Kisumu")
        form.type(R.id.business_reg_name to "Kisumu Traders Ltd", R.id.business_trading_name to "KT", R.id.business_reg_number to "CPR777",
            R.id.location to "Milimani", R.id.contact_person to "Ann Otieno", R.id.contact_number to "0722333444")
        form.tap(R.id.business_continue_button)
        // Saving goes over the network, so the test polls for the success dialog instead of
        // reading it at once.
        assertTrue(waitFor { latestMessage() == "Business profile created successfully. Please login to continue." })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.success_dialog_ok).performClick()
        // Pressing OK on the success dialog is expected to start LoginSignupActivity.
        assertEquals(LoginSignupActivity::class.java.name, nextStarted()?.component?.className)
        // Reads the server's stored copy rather than the form.
        val saved = me().business!!
        // Only ids are compared, which shows that picked names are stored as list ids: Limited
        // Company as 1, Transport as 3 and Kisumu as 42. Identity type 17 and country 240 are
        // stored even though this test never picks them.
        assertEquals(mapOf("business_type_id" to "1", "identity_type_id" to "17", "business_line" to "3", "country_id" to "240",
            "county" to "42", "trading_name" to "KT"), saved.filterKeys { it in listOf("business_type_id", "identity_type_id",
            "business_line", "country_id", "county", "trading_name") })
    }

    @Test
    fun formFollowsBusinessTypeAndIdentityRules() {
        val form = form()
        form.tap(R.id.business_continue_button)
        // With nothing filled in, the business-type check comes first, and its message appears in
        // a dialog rather than on a field.
        assertEquals("Please select business type.", latestMessage())
        form.pick(R.id.select_bis_type, "Sole Proprietor")
        // A view counts as shown only when its own visibility is VISIBLE; its parents are not
        // checked.
        fun shown(id: Int) = form.findViewById<View>(id).visibility == View.VISIBLE
        // Sole Proprietor shows the identity type and personal names, and keeps the number field
        // hidden until an identity type is picked.
        assertEquals(listOf(true, true, false), listOf(shown(R.id.identity_type_house), shown(R.id.business_personal_names), shown(R.id.business_reg_number_house)))
        form.type(R.id.business_trading_name to "Mama Mboga")
        form.tap(R.id.business_continue_button)
        assertEquals("Please select identity type.", latestMessage())
        form.pick(R.id.select_identity_type, "Service ID")
        assertTrue(shown(R.id.business_reg_number_house))
        form.pick(R.id.select_line_of_bis, "Retail")
        form.type(R.id.business_reg_s_name to "Wanjiru", R.id.business_reg_f_name to "Mary", R.id.business_reg_number to "12")
        form.tap(R.id.business_continue_button)
        // A two-digit service number is refused through a field error rather than a dialog.
        assertEquals("invalid service number", form.error(R.id.business_reg_number))
        form.type(R.id.business_reg_number to "1234")
        form.tap(R.id.business_continue_button)
        // Once 1234 passes the number check, validation moves on to the county.
        assertEquals("Please select county.", latestMessage())
        form.pick(R.id.select_county, "Nairobi")
        form.tap(R.id.business_continue_button)
        assertEquals("Location Required", form.error(R.id.location))
        form.type(R.id.location to "Gikomba")
        form.tap(R.id.business_continue_button)
        // The contact number is still empty at this point, so its field reports "required".
        assertEquals("required", form.error(R.id.contact_number))
        form.pick(R.id.select_bis_type, "Society / Group")
        // Switching to Society / Group hides the personal fields and the identity type, changes
        // the name hint, and clears the surname typed earlier.
        assertEquals(listOf(false, false, true), listOf(shown(R.id.identity_type_house), shown(R.id.business_personal_names), shown(R.id.business_reg_number_house)))
        assertEquals(form.getString(R.string.biz_society_name), form.findViewById<TextInputLayout>(R.id.business_reg_name_house).hint)
        assertEquals("", form.findViewById<TextView>(R.id.business_reg_s_name).text.toString())
    }

    @Test
    fun duplicateBusinessNumberIsRefused() {
        val form = form()
        // The taken number is seeded after the form has loaded. Only the server knows it, so the
        // refusal comes back from the save.
        val taken = takenNumber()
        form.pick(R.id.select_bis_type, "Partnership")
        form.pick(R.id.select_line_of_bis, "Retail")
        form.pick(R.id.select_county, "Nairobi")
        form.type(R.id.business_reg_name to "Twin Partners", R.id.business_reg_number to taken, R.id.location to "Town",
            R.id.contact_number to "0722333444")
        form.tap(R.id.business_continue_button)
        assertTrue(waitFor { latestMessage() == "Business exist! please cross check and try again." })
    }

    /**
     * Finds the logged-in user by comparing each id, as text, with the session's user_id. first
     * throws if no user matches.
     */
    private fun me() = synchronized(lender.state) {
        lender.state.users.first { "${it.id}" == MySession(RuntimeEnvironment.getApplication()).retrieveSession("user_id") }
    }

    /** The profile screen, opened from a started dashboard's profile button. */
    private fun profile(): Activity {
        // The profile button of a loaded dashboard starts the profile screen, and launch builds
        // that screen from the started intent.
        readyDashboard().tap(R.id._profile)
        return launch(nextStarted()!!)
    }

    @Test
    fun viewProfileWithListNamesChangePasswordAndExit() {
        val profile = profile()
        val shown = listOf(R.id.company_name_data, R.id.line_of_biz_data, R.id.county, R.id.contact_person_data, R.id.location, R.id.town)
            .map { profile.findViewById<TextView>(it).text.toString() }
        // loggedIn stores business line "1" and county "1", and these show here as the names
        // Retail and Mombasa. Town is never set, so it shows "---".
        assertEquals(listOf("Acme Lenders Ltd", "Retail", "Mombasa", "Jane Doe", "Westlands", "---"), shown)
        profile.tap(R.id.change_password)
        // The change-password dialog must show its old-password field; its cancel button closes
        // it.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.password_old).isShown)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.password_dialog_cancel).performClick()
        // On this screen, the view with id login_button asks for confirmation before the app
        // exits.
        profile.tap(R.id.login_button)
        assertEquals("Please confirm to exit app?.", latestMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        passTime(50)
        // Confirming the exit is expected to start the login screen.
        assertEquals(LoginSignupActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun editProfilePrefilledSavedThenLogin() {
        val profile = profile()
        profile.tap(R.id.edit_profile)
        val edit = launch(nextStarted()!!)
        // The 50 ms advance gives the edit screen time to prefill its spinners from the stored
        // profile before they are read.
        passTime(50)
        fun sel(id: Int) = edit.findViewById<Spinner>(id).selectedItem.toString()
        assertEquals(listOf("Limited Company", "Retail", "Kenya", "Mombasa"),
            listOf(sel(R.id.select_bis_type), sel(R.id.select_line_of_bis), sel(R.id.select_country), sel(R.id.select_county)))
        fun text(id: Int) = edit.findViewById<TextView>(id).text.toString()
        // the trading name is the stored one, not the registered name (S14)
        assertEquals(listOf("Acme Lenders Ltd", "Acme", "Jane Doe", "0722000111"),
            listOf(text(R.id.business_reg_name), text(R.id.business_trading_name), text(R.id.contact_person), text(R.id.contact_number)))
        edit.type(R.id.business_trading_name to "Acme Credit", R.id.location to "Upper Hill")
        edit.pick(R.id.select_county, "Nairobi")
        edit.tap(R.id.business_continue_button)
        assertTrue(waitFor { latestMessage() == "Business profile updated successfully. Please login to update app." })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.success_dialog_ok).performClick()
        assertEquals(LoginSignupActivity::class.java.name, nextStarted()?.component?.className)
        // After the edit, the registered name is unchanged, the trading name and location are as
        // typed, Nairobi is stored as county 47, and identity type 17 is kept.
        assertEquals(listOf("Acme Lenders Ltd", "Acme Credit", "Upper Hill", "47", "17"),
            listOf("registered_name", "trading_name", "location", "county", "identity_type_id").map { me().business!![it] })
    }

    @Test
    fun editRulesAndDuplicateNumber() {
        val profile = profile()
        profile.tap(R.id.edit_profile)
        val edit = launch(nextStarted()!!)
        passTime(50)
        edit.type(R.id.business_reg_name to "")
        edit.tap(R.id.business_continue_button)
        // An emptied registered name is refused with a field error before the other checks shown
        // here.
        assertEquals("required", edit.error(R.id.business_reg_name))
        edit.pick(R.id.select_bis_type, "Sole Proprietor")
        edit.pick(R.id.select_identity_type, "Service ID")
        edit.type(R.id.business_trading_name to "Acme", R.id.business_reg_s_name to "Doe", R.id.business_reg_f_name to "Jane",
            R.id.business_reg_number to "12")
        edit.tap(R.id.business_continue_button)
        // The edit screen applies the same service-number rule as the create form.
        assertEquals("invalid service number", edit.error(R.id.business_reg_number))
        val taken = takenNumber()
        edit.type(R.id.business_reg_number to taken)
        edit.tap(R.id.business_continue_button)
        // In the edit flow a duplicate number is reported as a toast, not as the dialog the create
        // form shows.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Business number already used!" })
    }
}
