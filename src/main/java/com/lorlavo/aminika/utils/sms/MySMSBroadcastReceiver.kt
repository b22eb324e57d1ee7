/*
 * Turns SMS Retriever broadcasts into calls on a single registered listener, which stays in place
 * until initOTPListener replaces it.
 */
package com.lorlavo.aminika.utils.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the SMS Retriever broadcast and hands the message text (or the time-out) to the
 * listener set with initOTPListener.
 */
class MySMSBroadcastReceiver : BroadcastReceiver() {

    /**
     * Null until initOTPListener runs, so a broadcast that arrives first is dropped without any
     * callback.
     */
    private var otpListener: OTPReceiveListener? = null

    fun initOTPListener(receiver: OTPReceiveListener) {
        otpListener = receiver
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, missing extras or a missing status ends handling with no callback.
        if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) return
        val extras = intent.extras ?: return
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as Status? ?: return
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS ->
                otpListener?.onOTPReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: "")
            // Status codes other than SUCCESS and TIMEOUT call nothing.
            CommonStatusCodes.TIMEOUT -> otpListener?.onOTPTimeOut()
        }
    }

    interface OTPReceiveListener {
        fun onOTPReceived(otp: String)
        fun onOTPTimeOut()
    }
}
