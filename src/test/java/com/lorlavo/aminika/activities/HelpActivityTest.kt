/*
 * Opens the help screen from the login screen's help button, then checks the intent started by
 * each contact row. It covers the dial URI, the e-mail wrapped in a chooser with a subject that
 * ends in the phone number stored in the session, and the web link.
 */
package com.lorlavo.aminika.activities

import android.content.Intent
import android.view.View
import com.lorlavo.aminika.R
import com.lorlavo.aminika.launch
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.utils.MySession
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// J24: the help screen from the login screen; call, e-mail and twitter open their intents.
@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {

    @Test
    fun contactsOpenTheirIntents() {
        val login = Robolectric.buildActivity(LoginSignupActivity::class.java).setup().get()
        // The stored phone number is what appears at the end of the e-mail subject checked below.
        MySession(login).setPhone("0712345678")
        login.findViewById<View>(R.id.login_button_help).performClick()
        // Launches the activity the help button asked for, so its rows can be clicked.
        val help = launch(nextStarted()!!)
        help.findViewById<View>(R.id.call_layout).performClick()
        assertEquals("tel:+254700000000", nextStarted()!!.dataString)
        help.findViewById<View>(R.id.email_layout).performClick()
        // The e-mail intent arrives wrapped, with the real intent in `EXTRA_INTENT`. The `!!`
        // fails the test if it is absent.
        val mail = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals("support@provider.example", mail.data!!.schemeSpecificPart)
        assertEquals("Aminika Mobile App Assistance 0712345678", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        help.findViewById<View>(R.id.twitter_layout).performClick()
        assertEquals("http://twitter.com/ExampleHandle", nextStarted()!!.dataString)
    }
}
