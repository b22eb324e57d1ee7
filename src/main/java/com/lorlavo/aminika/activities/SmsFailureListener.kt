/*
 * Failure callback for a Play services task; it ignores the exception and does nothing.
 */
package com.lorlavo.aminika.activities

import com.google.android.gms.tasks.OnFailureListener

internal object SmsFailureListener : OnFailureListener {
    override fun onFailure(it: Exception) {}
}
