/*
 * Dialog button listener that does nothing but cancel the dialog whose button was pressed.
 */
package com.lorlavo.aminika.activities

import android.content.DialogInterface

object BusinessDetailEditGeneralPopupListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
