package com.lorlavo.aminika

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: starts the app's launcher activity as Android does, under
 * Robolectric, with the stand-in lender server running, follows the screens it opens and prints
 * where it lands. -Dclick=id1,id2 then taps those views in turn and prints each landing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        println("stand-in lender server at ${lender.baseUrl}")
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        var screen = settle(launch(main.setClassName(app, launcher.name)))
        for (id in System.getProperty("click", "").split(",").filter { it.isNotBlank() }) {
            screen.findViewById<android.view.View>(app.resources.getIdentifier(id, "id", app.packageName)).performClick()
            screen = settle(screen)
        }
    }

    private fun settle(from: Activity): Activity {
        var screen = from
        while (true) {
            waitFor(3) { false }
            passTime(3000)
            screen = nextStarted()?.let { launch(it) } ?: break
        }
        println("== ${screen.javaClass.name}")
        visibleTexts(screen.window.decorView).forEach { println("   $it") }
        return screen
    }
}
