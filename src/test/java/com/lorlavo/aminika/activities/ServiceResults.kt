package com.lorlavo.aminika.activities

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.lorlavo.aminika.R
import com.lorlavo.aminika.lender
import com.lorlavo.aminika.utils.Firebase.MyFirebaseMessagingService
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.ServiceRequest
import com.lorlavo.aminika.waitFor
import lenderstub.Customer
import lenderstub.User
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL

// What the wallet, history and notification tests share: the lender behind a screen, a customer,
// paid service requests, the stand-in's pushes delivered as Firebase would.

/** The stand-in's record of the lender logged in on [screen]. */
internal fun lenderOf(screen: Activity): User =
    synchronized(lender.state) { lender.state.users.first { "${it.id}" == "${MySession(screen).retrieveSession("user_id")}" } }

/** A customer of [user] with a national id, and [wallet] KES in the lender's wallet. */
internal fun customerOf(user: User, number: String, wallet: Int = 1000): Customer = synchronized(lender.state) {
    user.wallet = BigDecimal(wallet)
    Customer(lender.state.nextId(), user.id, "2", number, "Jane", "Wanjiru", name = "Jane Wanjiru", phone_number = "0711222333")
        .also { lender.state.customers += it }
}

/** Requests [service] about [c] through the app and waits for the "Request submitted" dialog, which it closes. */
internal fun requestService(screen: Activity, c: Customer, service: String) {
    ServiceRequest().requestService(screen, JSONObject(mapOf("client_id" to "${c.id}", "identity_number" to c.number,
        "identity_type_id" to c.identity_type_id, "phone_number" to c.phone_number, "service_id" to service,
        "user_id" to "${c.userId}", "firebase_token" to "")), "")
    closeRequestSubmitted()
}

internal fun closeRequestSubmitted() {
    var d: android.app.Dialog? = null
    check(waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.success_title)?.text == "Request submitted" }?.also { d = it } != null })
    d!!.findViewById<TextView>(R.id.success_dialog_ok).performClick()
}

/** The payloads the stand-in queued for [user], oldest first. */
internal fun outboxOf(user: User): List<Map<String, String>> =
    synchronized(lender.state) { lender.state.outbox.filter { it.userId == user.id }.map { it.data } }

/** Delivers a push to the app's messaging service as Firebase does; returns the service. */
internal fun pushToApp(data: Map<String, String>): MyFirebaseMessagingService =
    Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().also {
        it.onMessageReceived(RemoteMessage.Builder("aminika@fcm.googleapis.com").setData(data).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

/** The stand-in's stub-only call that sets a service transaction's status. */
internal fun setTxnStatus(reference: String, status: String) {
    val c = URL("${lender.baseUrl}_stub/transactions/$reference/status").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.outputStream.use { it.write("""{"status_id":"$status"}""".toByteArray()) }
    check(c.responseCode == 200)
}

/** References of [user]'s service transactions, oldest first. */
internal fun referencesOf(user: User): List<String> =
    synchronized(lender.state) { lender.state.transactions.filter { it.userId == user.id }.map { it.reference_number } }
