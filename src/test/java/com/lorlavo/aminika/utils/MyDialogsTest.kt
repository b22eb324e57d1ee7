/*
 * Walks the change-password dialog opened from the profile screen, which is reached from the
 * dashboard. The local helper fills the three fields and presses OK on the same dialog each time.
 * A mismatched confirmation is flagged at once, a wrong old password gets the server's refusal
 * toast, and a correct change shows a toast and starts the login screen.
 */
package com.lorlavo.aminika.utils

import android.view.View
import android.widget.TextView
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.LoginSignupActivity
import com.lorlavo.aminika.launch
import com.lorlavo.aminika.readyDashboard
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// J4 from the business-profile screen: MyDialogs.changePassword, then back to the login screen.
@RunWith(RobolectricTestRunner::class)
class MyDialogsTest {

    @Test
    fun changePasswordFromProfile() {
        val dashboard = readyDashboard()
        dashboard.findViewById<View>(R.id._profile).performClick()
        val profile = launch(nextStarted()!!)
        profile.findViewById<View>(R.id.change_password).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<View>(R.id.password_dialog_cancel).isShown)
        fun change(old: String, new: String, confirm: String) {
            dialog.findViewById<TextView>(R.id.password_old).text = old
            dialog.findViewById<TextView>(R.id.password_new).text = new
            dialog.findViewById<TextView>(R.id.password_new_confirm).text = confirm
            dialog.findViewById<View>(R.id.password_dialog_ok).performClick()
        }
        // The confirmation differs by one character, so the error is checked at once, with no wait
        // for any reply.
        change("pass1234", "next5678", "next5679")
        assertEquals("password mismatch", dialog.findViewById<TextView>(R.id.password_new_confirm).error)
        // The old password is wrong here, so the refusal comes back as a toast after the reply,
        // hence the waitFor.
        change("wrong99", "next5678", "next5678")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Invalid password." })
        change("pass1234", "next5678", "next5678")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Password changed." })
        // After a successful change the app starts the login screen.
        assertEquals(LoginSignupActivity::class.java.name, nextStarted()?.component?.className)
    }
}
