/*
 * Dialog button listener that cancels the dialog; a null dialog makes the !! assertion throw.
 */
package com.lorlavo.aminika.activities

import android.content.DialogInterface

internal object ValidationCodeErrorCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = dialog!!.cancel()
}
