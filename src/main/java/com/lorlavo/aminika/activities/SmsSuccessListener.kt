/*
 * Success callback for a Play services task; it ignores the result and does nothing.
 */
package com.lorlavo.aminika.activities

import com.google.android.gms.tasks.OnSuccessListener

internal object SmsSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(p0: Void?) {}
}
