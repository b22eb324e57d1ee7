package com.lorlavo.aminika.utils

import android.view.View
import android.widget.TextView
import com.lorlavo.aminika.R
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

// J5: a call answered 401 opens the re-login dialog, which logs in again and renews the session
// (it crashed on every success while the token was split on the regex ".", S1).
@RunWith(RobolectricTestRunner::class)
class RefreshTokenTest {

    @Test
    fun expiredSessionLogsInAgain() {
        val dashboard = readyDashboard()
        val session = MySession(dashboard)
        val old = session.retrieveSession("my_token") as String
        synchronized(lender.state) { lender.state.tokens.remove(old) }
        dashboard.findViewById<View>(R.id.dashboard_click).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.refresh_token_button) != null })
        val relogin = ShadowDialog.getLatestDialog()
        val password = relogin.findViewById<TextView>(R.id.refresh_password)
        relogin.findViewById<View>(R.id.refresh_token_button).performClick()
        assertEquals("required", password.error)
        password.text = "pass1234"
        relogin.findViewById<View>(R.id.refresh_token_button).performClick()
        assertTrue(waitFor { !relogin.isShowing })
        val renewed = session.retrieveSession("my_token") as String
        assertNotEquals(old, renewed)
        assertTrue(synchronized(lender.state) { renewed in lender.state.tokens })
    }
}
