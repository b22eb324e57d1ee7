package com.lorlavo.aminika

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorlavo.aminika.utils.Api
import lenderstub.LenderServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// What the tests and the start command share: the stand-in lender server, waiting for its
// replies, and following the app from screen to screen as Android would.

/** One stand-in lender server per JVM on a free port; the app's base-URL setting points at it. */
val lender: LenderServer by lazy { LenderServer().also { it.start(); Api.BASE_URL = it.baseUrl } }

/**
 * Runs the main looper until [done] holds, for at most [seconds]: Retrofit's replies arrive on
 * OkHttp's threads and are posted to the main looper.
 */
fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** Lets [ms] of the main looper's clock pass (delayed posts such as the splash's run). */
fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The intent of the next activity the app started, or null. */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Creates, starts and resumes the activity that [intent] names, as Android would. */
fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()

/** The texts of every shown TextView (buttons and fields included) under [view]. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}
