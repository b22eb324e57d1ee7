/*
 * Forces a 401 by removing the dashboard's stored token from the shared lender state, then reloads
 * the dashboard and takes the re-login dialog that opens. One test checks the empty-password
 * error, then that a good password closes the dialog and stores a new token that the server holds.
 * The other test answers the token call with status 500 and a plain-text body and expects a toast,
 * with the dialog left open.
 */
package com.lorlavo.aminika.utils

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.lorlavo.aminika.R
import com.lorlavo.aminika.answering
import com.lorlavo.aminika.lender
import com.lorlavo.aminika.readyDashboard
import com.lorlavo.aminika.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// J5: a call answered 401 opens the re-login dialog, which logs in again and renews the session
// (it crashed on every success while the token was split on the regex ".", S1).
@RunWith(RobolectricTestRunner::class)
class RefreshTokenTest {

    /** The re-login dialog that a 401 on the dashboard's reload opens. */
    private fun relogin(): Dialog {
        val dashboard = readyDashboard()
        // The session still holds the token, but the server no longer accepts it, so the next call
        // is answered 401.
        synchronized(lender.state) { lender.state.tokens.remove(MySession(dashboard).retrieveSession("my_token")) }
        dashboard.findViewById<View>(R.id.dashboard_click).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.refresh_token_button) != null })
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun expiredSessionLogsInAgain() {
        val relogin = relogin()
        val session = MySession(relogin.context)
        val old = session.retrieveSession("my_token") as String
        val password = relogin.findViewById<TextView>(R.id.refresh_password)
        relogin.findViewById<View>(R.id.refresh_token_button).performClick()
        // An empty password is refused in the dialog itself, before any login call.
        assertEquals("required", password.error)
        password.text = "pass1234"
        relogin.findViewById<View>(R.id.refresh_token_button).performClick()
        assertTrue(waitFor { !relogin.isShowing })
        val renewed = session.retrieveSession("my_token") as String
        // The new token must differ from the old one and be one that the server now holds.
        assertNotEquals(old, renewed)
        assertTrue(synchronized(lender.state) { renewed in lender.state.tokens })
    }

    @Test
    fun serverErrorWithAPlainBodyShowsTheSystemError() {
        val relogin = relogin()
        // Inside the block the oauth/token call is answered 500 with a body that is not JSON.
        answering(mapOf("oauth/token" to "Oops!"), 500) {
            relogin.findViewById<TextView>(R.id.refresh_password).text = "pass1234"
            relogin.findViewById<View>(R.id.refresh_token_button).performClick()
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "System error please try again later." })
            assertTrue(relogin.isShowing)
        }
    }
}
