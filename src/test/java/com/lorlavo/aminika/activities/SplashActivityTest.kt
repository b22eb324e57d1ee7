package com.lorlavo.aminika.activities

import com.google.android.material.button.MaterialButton
import com.lorlavo.aminika.R
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.passTime
import com.lorlavo.aminika.utils.MySession
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// J25 first start: the splash waits 2 s, then goes to the welcome screen, or to login when a
// phone is stored; the welcome screen leads to login.
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun afterSplash(): String? {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        passTime(2000)
        return nextStarted()?.component?.className
    }

    @Test
    fun withoutStoredPhoneWelcomeLeadsToLogin() {
        assertEquals(WelcomeActivity::class.java.name, afterSplash())
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<MaterialButton>(R.id.welcome_get_started).performClick()
        assertEquals(LoginSignupActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun withStoredPhoneGoesToLogin() {
        MySession(RuntimeEnvironment.getApplication()).setPhone("0712345678")
        assertEquals(LoginSignupActivity::class.java.name, afterSplash())
    }
}
