/*
 * Drives LoginSignupActivity under Robolectric through sign-up, login, refusal and password-reset
 * flows against the `lender` server. Each test types into views, clicks, then waits for views,
 * dialogs or toasts to change. Codes and temporary passwords are read back from the server's log
 * rather than from the screen. Users are added straight into the server's state, so a test can
 * change a user's flags and see the next login answered differently.
 */
package com.lorlavo.aminika.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.lorlavo.aminika.R
import com.lorlavo.aminika.lender
import com.lorlavo.aminika.loggedIn
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.sms.MySMSBroadcastReceiver
import com.lorlavo.aminika.visibleTexts
import com.lorlavo.aminika.waitFor
import lenderstub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// J1 sign up, J2 log in, J3 forgot password and the forced J4 change, on the login screen
// against the stand-in lender server.
@RunWith(RobolectricTestRunner::class)
class LoginSignupActivityTest {

    /**
     * Lazy, so the activity is only built and taken to resumed by setup() the first time a test
     * touches `screen` or `controller`. Each test instance gets its own activity.
     */
    private val controller by lazy { Robolectric.buildActivity(LoginSignupActivity::class.java).setup() }
    private val screen by lazy { controller.get() }

    /**
     * The caller picks the view type. A wrong `T` fails with a cast error where the result is
     * used.
     */
    private fun <T : View> v(id: Int): T = screen.findViewById(id)
    private fun type(id: Int, s: String) = v<TextView>(id).setText(s)
    private fun click(id: Int) = v<View>(id).performClick()
    private fun visible(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Returns an empty list when no dialog exists or the latest one is closed. That makes `x in
     * shown()` false instead of throwing.
     */
    private fun shown() = dialog()?.takeIf { it.isShowing }?.let { visibleTexts(it.window!!.decorView) } ?: emptyList()
    /**
     * Only works when the latest dialog is an AlertDialog. The custom success dialog is closed by
     * its own button instead.
     */
    private fun ok() = (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { waitFor { true } }
    private fun toast(s: String) = waitFor { ShadowToast.getTextOfLatestToast() == s }
    /**
     * Takes the newest matching log line and keeps the text after its last ": ". For example, "OTP
     * for 0700000012: 4821" gives "4821". It throws if no line matches.
     */
    private fun logged(start: String) = synchronized(lender.log) { lender.log.last { it.startsWith(start) } }.substringAfterLast(": ")
    /**
     * Counts code-activation requests, so a test can prove how many submissions reached the
     * server.
     */
    private fun activations() = synchronized(lender.log) { lender.log.count { it.startsWith("POST /api/v1/phones/verification/activate") } }
    /**
     * Each call draws a fresh id and pads it to eight digits after "07". Id 12 gives "0700000012",
     * so every test uses a distinct ten-digit number.
     */
    private fun newPhone() = "07%08d".format(synchronized(lender.state) { lender.state.nextId() })

    /**
     * Registers a user with a known password directly in the server state, skipping sign-up. The
     * returned object is the same one the server holds.
     */
    private fun newUser() = synchronized(lender.state) {
        val id = lender.state.nextId()
        User(id, "member$id", "pass1234", "07%08d".format(id)).also { lender.state.users.add(it) }
    }

    /**
     * Only fills the fields and clicks. Callers wait for the outcome themselves.
     */
    private fun logIn(name: String, password: String) {
        type(R.id.username, name)
        type(R.id.password, password)
        click(R.id.login_button)
    }

    /** J1 up to the code panel: client token, phone panel (Kenyan number, terms), code sent. */
    private fun toCodePanel(): String {
        // Checks the order of validation: a short number is refused first, then unchecked terms,
        // and only then does the code panel open.
        val phone = newPhone()
        click(R.id.dont_have_account)
        assertTrue(waitFor { visible(R.id.register_email_house) })
        type(R.id.verify_phone, "0712")
        click(R.id.email_verify_continue)
        assertEquals("invalid phone number", v<TextView>(R.id.verify_phone).error)
        type(R.id.verify_phone, phone)
        click(R.id.email_verify_continue)
        assertEquals("Read and accept Terms & conditions.", v<CheckBox>(R.id.terms).error)
        v<CheckBox>(R.id.terms).isChecked = true
        click(R.id.email_verify_continue)
        assertTrue(waitFor { visible(R.id.register_email_verify_house) })
        return phone
    }

    @Test
    fun signUpWithTypedCode() {
        val phone = toCodePanel()
        // Baseline, taken before the empty-code attempt, so the final check covers every
        // activation this test causes.
        val sent = activations()
        click(R.id.email_verification_verify)
        assertTrue("Invalid verification code." in shown())
        ok()
        // Counted before the resend so the wait below needs a newer code to appear.
        val codes = synchronized(lender.log) { lender.log.count { it.startsWith("OTP for $phone") } }
        click(R.id.resend_email)  // a second showing of the panel adds no second receiver or watchers (S4)
        assertTrue(waitFor { synchronized(lender.log) { lender.log.count { it.startsWith("OTP for $phone") } } > codes })
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.broadcastReceiver is MySMSBroadcastReceiver })
        // After the resend this picks the latest code, not the first one.
        val code = logged("OTP for $phone")
        // One character per box. A code shorter than four characters would make substring throw.
        listOf(R.id.verify_email_code_1, R.id.verify_email_code_2, R.id.verify_email_code_3, R.id.verify_email_code_4)
            .forEachIndexed { i, id -> type(id, code.substring(i, i + 1)) }  // the 4th box submits
        assertTrue(waitFor { visible(R.id.signUp_house) })
        // The sign-up form is prefilled with the verified phone number.
        assertEquals(phone, v<TextView>(R.id.sign_up_user_name).text.toString())
        type(R.id.sign_up_password, "pass1234")
        type(R.id.sign_up_password_confirm, "pass4321")
        click(R.id.sign_up_button)
        // The mismatch is caught on the device. No request is sent for it.
        assertEquals("password don't match", v<TextView>(R.id.sign_up_password_confirm).error)
        type(R.id.sign_up_password_confirm, "pass1234")
        click(R.id.sign_up_button)
        assertTrue(waitFor { "Account created successfully. Please login to continue." in shown() })
        dialog().findViewById<View>(R.id.success_dialog_ok).performClick()
        assertTrue(visible(R.id.login_house))
        // Exactly one more activation means neither the empty-code attempt nor the mismatched
        // passwords reached the activate endpoint.
        assertEquals(sent + 1, activations())  // one typed code, one submission
    }

    @Test
    fun signUpCodeReadFromSms() {
        val phone = toCodePanel()
        // Built the way SmsRetriever delivers a message: a success status plus the full SMS text,
        // from which the app pulls the code.
        screen.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your Aminika code: ${logged("OTP for $phone")}"))
        assertTrue(waitFor { visible(R.id.signUp_house) })
        // the receiver is unregistered once the code came (S3), and leaving the screen is safe
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.broadcastReceiver is MySMSBroadcastReceiver })
        // Destroying after the receiver is gone must not throw on unregistering.
        controller.destroy()
    }

    @Test
    fun logInOpensProfileFormOrDashboard() {
        // A fresh user is sent to BusinessDetailActivity rather than the dashboard.
        assertTrue(loggedIn() is DashboardActivity)
        val u = newUser()
        logIn(u.username, u.password)
        assertTrue(waitFor { nextStarted()?.component?.className == BusinessDetailActivity::class.java.name })
    }

    @Test
    fun logInRefusals() {
        val u = newUser()
        logIn("", "pass1234")
        assertEquals("invalid user name", v<TextView>(R.id.username).error)
        logIn(u.username, "wrong")
        assertTrue(toast("Bad credentials"))
        // Changing the shared User object changes what the server answers on the next login.
        u.is_enabled = false
        logIn(u.username, u.password)
        assertTrue(waitFor { "Your account is blocked please contact system admin." in shown() })
        ok()
        assertFalse(dialog().isShowing)
        u.is_enabled = true
        val versions = lender.appVersions
        lender.appVersions = listOf("0.9")
        // The finally block restores the version list even if the wait fails, so later tests see
        // the original list.
        try {
            logIn(u.username, u.password)
            assertTrue(waitFor { "App version not supported. Please update to continue enjoying aminika services." in shown() })
        } finally {
            lender.appVersions = versions
        }
        ok()
        // The positive button opens the store listing by market URI.
        assertEquals("market://details?id=com.lorlavo.aminika", nextStarted()?.dataString)
        // A refused version leaves no token stored.
        assertNull(MySession(screen).retrieveSession("my_token"))
    }

    @Test
    fun forgotPasswordThenForcedChange() {
        val u = newUser()
        click(R.id.forgot_password)
        // The forgot-password dialog is built asynchronously, so wait until its continue button
        // exists.
        assertTrue(waitFor { dialog()?.findViewById<View>(R.id.forgot_password_continue) != null })
        val forgot = dialog()
        forgot.findViewById<TextView>(R.id.password_username).text = u.username
        forgot.findViewById<View>(R.id.forgot_password_continue).performClick()
        assertTrue(toast("A temporary password has been sent to your phone."))
        assertFalse(forgot.isShowing)
        logIn(u.username, logged("reset password for ${u.username}"))
        assertTrue(waitFor { "To continue, you need to change your password!!" in shown() })
        ok()
        val change = dialog()
        // The cancel button is hidden, so the user cannot skip the change.
        assertFalse(change.findViewById<View>(R.id.password_dialog_cancel).isShown)
        change.findViewById<TextView>(R.id.password_old).text = logged("reset password for ${u.username}")
        change.findViewById<TextView>(R.id.password_new).text = "mine5678"
        change.findViewById<TextView>(R.id.password_new_confirm).text = "mine5678"
        change.findViewById<View>(R.id.password_dialog_ok).performClick()
        assertTrue(toast("Password changed."))
        assertFalse(change.isShowing)
        logIn(u.username, "mine5678")
        assertTrue(waitFor { nextStarted()?.component?.className == BusinessDetailActivity::class.java.name })
    }
}
