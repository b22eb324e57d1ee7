package com.lorlavo.aminika.activities

import android.content.DialogInterface

/**
 * Cancels the dialog on any button; the button index is ignored.
 */
internal object InitPhoneValidationCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) = di.cancel()
}
