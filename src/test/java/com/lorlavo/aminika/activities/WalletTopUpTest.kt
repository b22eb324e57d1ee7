/*
 * Exercises the dashboard's top-up tab on Robolectric: the balance label, each payment channel,
 * the instruction dialogs, the floating copy service they start and the form's required-field
 * errors. The helpers click views by id and poll for the newest showing dialog that passes a
 * check. They also count wallet GETs in the shared `lender.log` and read the clipboard's first
 * item. The overlay permission, set through ShadowSettings, decides whether the permission dialog
 * appears. The first two tests grant it, and the last leaves it off so the request shows.
 */
package com.lorlavo.aminika.activities

import android.app.Activity
import android.app.Dialog
import android.app.Instrumentation
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorlavo.aminika.R
import com.lorlavo.aminika.freshBroadcasts
import com.lorlavo.aminika.lender
import com.lorlavo.aminika.nextStarted
import com.lorlavo.aminika.passTime
import com.lorlavo.aminika.readyDashboard
import com.lorlavo.aminika.utils.flotingAction.FloatingViewPayMent
import com.lorlavo.aminika.waitFor
import lenderstub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.math.BigDecimal

// J18 wallet top-up from the dashboard's top-up tab: the balance, M-Pesa STK push, the Airtel and
// Equitel instructions with the floating copy widget, the form's checks.
@RunWith(RobolectricTestRunner::class)
class WalletTopUpTest {

    @Before
    fun freshProcess() = freshBroadcasts()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicking the tab loads the balance, so this polls until the label shows the expected
     * formatted text.
     */
    private fun topUpTab(d: DashboardActivity, balance: String) {
        d.click(R.id.top_up_click)
        check(waitFor { d.findViewById<TextView>(R.id.wallet_balance).text == balance })
    }

    /**
     * Goes back to the channel list first, so it can run again while an earlier payment's form is
     * still open.
     */
    private fun pay(d: DashboardActivity, channel: Int, phone: String, amount: String) {
        d.click(R.id.back_to_channel)
        d.click(channel)
        d.findViewById<TextView>(R.id.username_phone_number).text = phone
        d.findViewById<TextView>(R.id.amount_to_top_up).text = amount
        d.click(R.id.pay_now_button)
    }

    /**
     * Takes only the newest dialog and only once it is showing and passes the check, so an older
     * dialog that is still up is never returned.
     */
    private fun latestDialog(shows: (Dialog) -> Boolean): Dialog {
        var found: Dialog? = null
        check(waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && shows(it) }?.also { found = it } != null })
        return found!!
    }

    /**
     * The space after wallet limits the count to the plain wallet path, so longer paths that begin
     * with it are not counted.
     */
    private fun walletCalls(u: User) = synchronized(lender.log) { lender.log.count { it.startsWith("GET /api/v1/users/${u.id}/wallet ") } }

    private fun clip() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun mpesaPushCreditsTheWalletAndItsConfirmationReloadsTheBalanceOnce() {
        ShadowSettings.setCanDrawOverlays(true)
        val d = readyDashboard()
        val me = lenderOf(d)
        // Set under the state lock; 1500 shows as Kes. 1,500, with a thousands separator and no
        // decimals.
        synchronized(lender.state) { me.wallet = BigDecimal(1500) }
        topUpTab(d, "Kes. 1,500")
        pay(d, R.id.mpesa_pay_clicked, "0712345678", "250")
        check(waitFor { ShadowToast.getTextOfLatestToast() == "Enter your M-Pesa PIN to complete payment of KES 250.00." })
        latestDialog { it.text(R.id.dialog_msg) == "Please wait to enter Mpesa PIN when prompted." }
        // compareTo ignores scale, so both 1750 and 1750.00 pass; 1500 + 250 = 1750 shows the
        // wallet was already credited.
        assertEquals(0, me.wallet.compareTo(BigDecimal(1750)))
        // The stand-in's confirmation push reloads the balance once, however often the dashboard resumed (S8).
        Instrumentation().apply { repeat(2) { callActivityOnPause(d); callActivityOnResume(d) } }
        // Counted after the resumes, so calls + 1 below means the push alone caused exactly one
        // reload.
        val calls = walletCalls(me)
        pushToApp(outboxOf(me).last())
        check(waitFor { d.findViewById<TextView>(R.id.wallet_balance).text == "Kes. 1,750" })
        // Waits on a condition that never holds, so a duplicate reload would reach the log before
        // the count is read.
        waitFor(1) { false }
        assertEquals(calls + 1, walletCalls(me))
    }

    @Test
    fun airtelAndEquitelInstructionsStartTheCopyWidget() {
        ShadowSettings.setCanDrawOverlays(true)
        val d = readyDashboard()
        val account = lenderOf(d).user_number
        topUpTab(d, "Kes. 0")
        pay(d, R.id.airetel_pay_clicked, "0733000111", "300")
        val airtel = latestDialog { it.findViewById<View>(R.id.open_airtel_button) != null }
        // The dialog shows the amount with two decimals and uses the lender's user_number as the
        // reference.
        assertEquals(listOf("5. Enter Business Name. (AMINIKA).", "6. Enter Amount KES. (300.00).", "8. Enter Reference. ($account)."),
            listOf(R.id.paybill_text, R.id.amount_text, R.id.account_text).map { airtel.text(it) })
        airtel.findViewById<View>(R.id.open_airtel_button).performClick()
        // Robolectric records service starts instead of running them, so the intent is read here
        // and the service is built by hand below.
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(FloatingViewPayMent::class.java.name, start.component!!.className)
        assertEquals("Click again to open...", ShadowToast.getTextOfLatestToast()) // no SIM toolkit here
        airtel.findViewById<View>(R.id.back_to_payment_channel).performClick()
        assertFalse(airtel.isShowing)

        // Flags 0 and start id 1; the view the service adds is taken as the last view in the
        // shadow window manager.
        val widget = Robolectric.buildService(FloatingViewPayMent::class.java, start).create().startCommand(0, 1)
        val view = Shadow.extract<ShadowWindowManagerImpl>(widget.get().getSystemService(Context.WINDOW_SERVICE)).views.last()
        fun texts() = listOf(R.id.copy_paybill, R.id.copy_account, R.id.copy_amount).map { view.findViewById<TextView>(it).text.toString() }
        // The widget shows the amount without decimals (300), unlike the dialog's 300.00.
        assertEquals(listOf("Business Name. AMINIKA", "Reference. $account", "Amount KES. 300"), texts())
        view.findViewById<View>(R.id.copy_layout_paybill).performClick()
        assertEquals("AMINIKA", clip())

        // Equitel while the widget is up: it shows the values it now copies (S11).
        pay(d, R.id.equitel_pay_clicked, "0763000111", "400")
        val equitel = latestDialog { it.findViewById<View>(R.id.open_equitel_button) != null }
        assertEquals("5. Enter Business Name. (247247).", equitel.text(R.id.paybill_text))
        equitel.findViewById<View>(R.id.open_equitel_button).performClick()
        // Robolectric's controller passes again the intent it was built with, from the first
        // channel, so the new values must come from the equitel click rather than from this
        // intent.
        widget.startCommand(0, 2)
        assertEquals(listOf("PayBill No. 247247", "Account No. $account", "Amount KES. 400"), texts())
        view.findViewById<View>(R.id.copy_layout_amount).performClick()
        assertEquals("400", clip())
        equitel.findViewById<View>(R.id.back_to_payment_channel).performClick()
        assertFalse(equitel.isShowing)
        view.findViewById<View>(R.id.buttonClose).performClick()
        // Closing the widget must make the service stop itself.
        assertTrue(shadowOf(widget.get()).isStoppedBySelf)
    }

    @Test
    fun overlayIsAskedForAndEmptyPhoneOrAmountIsRequired() {
        val d = readyDashboard()
        d.click(R.id.top_up_click)
        // With the overlay permission not granted, opening the tab first asks for it.
        val ask = latestDialog { it.findViewById<TextView>(android.R.id.message)?.text == "Please allow Aminika to show notifications." }
        (ask as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        passTime(10)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted()?.action)
        pay(d, R.id.mpesa_pay_clicked, "", "100")
        // Each empty field gets its own required error while the other field is filled.
        assertEquals("required", d.findViewById<EditText>(R.id.username_phone_number).error?.toString())
        pay(d, R.id.mpesa_pay_clicked, "0712345678", "")
        assertEquals("required", d.findViewById<EditText>(R.id.amount_to_top_up).error?.toString())
    }
}
