package com.lorlavo.aminika

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorlavo.aminika.activities.DashboardActivity
import com.lorlavo.aminika.utils.Api
import com.sun.net.httpserver.HttpServer
import lenderstub.LenderServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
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

private var accounts = 0

/**
 * A lender account on the stand-in (with a company profile unless [business] is false), logged
 * in through the app's login screen, which fills the session as the app does. Returns the screen
 * the login opened: DashboardActivity, or BusinessDetailActivity without a profile.
 */
fun loggedIn(business: Boolean = true): Activity {
    val user = synchronized(lender.state) {
        val id = lender.state.nextId()
        lenderstub.User(id, "lender${++accounts}x$id", "pass1234", "07%08d".format(id)).also {
            if (business) it.business = mapOf(
                "business_type_id" to "1", "registered_name" to "Acme Lenders Ltd", "trading_name" to "Acme",
                "identity_type_id" to "17", "number" to "CPR$id", "business_line" to "1", "country_id" to "240",
                "county" to "1", "location" to "Westlands", "contact_person" to "Jane Doe", "contact_phone" to "0722000111")
            lender.state.users.add(it)
        }
    }
    val login = Robolectric.buildActivity(com.lorlavo.aminika.activities.LoginSignupActivity::class.java).setup().get()
    login.findViewById<TextView>(R.id.username).text = user.username
    login.findViewById<TextView>(R.id.password).text = user.password
    login.findViewById<View>(R.id.login_button).performClick()
    var next: Intent? = null
    check(waitFor { nextStarted()?.also { next = it } != null }) { "login did not leave the login screen" }
    return launch(next!!)
}

/**
 * Drops the app-wide LocalBroadcastManager, as a new process would: the screens of earlier tests
 * in this JVM stay registered with it and would answer this test's broadcasts.
 */
fun freshBroadcasts() =
    LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)

/** A dashboard after login, once its configuration, stats and overdue list have loaded. */
fun readyDashboard(): DashboardActivity {
    val d = loggedIn() as DashboardActivity
    check(waitFor { !d.loadStatsDialog.isShowing }) { "dashboard did not load" }
    return d
}

/**
 * Runs [block] with the app talking to the stand-in through a relay that answers the calls whose
 * path and query end in a key of [replies] itself, with [code] and that key's body. Screens and
 * services the block creates use the relay.
 */
fun <T> answering(replies: Map<String, String>, code: Int = 200, block: () -> T): T {
    val real = lender.baseUrl
    val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    relay.createContext("/") { ex ->
        val reply = replies.entries.firstOrNull { ex.requestURI.toString().endsWith(it.key) }
        val (status, bytes) = if (reply != null) code to reply.value.toByteArray() else {
            val c = URL(real + ex.requestURI.toString().drop(1)).openConnection() as HttpURLConnection
            c.requestMethod = ex.requestMethod
            for (h in listOf("Authorization", "Content-Type")) ex.requestHeaders.getFirst(h)?.let { c.setRequestProperty(h, it) }
            val sent = ex.requestBody.readBytes()
            if (sent.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(sent) } }
            c.responseCode to (c.errorStream ?: c.inputStream).readBytes()
        }
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    relay.start()
    Api.BASE_URL = "http://127.0.0.1:${relay.address.port}/"
    try { return block() } finally { Api.BASE_URL = real; relay.stop(0) }
}
