/*
 * Dialog button listener that only cancels the dialog whose button was pressed.
 */
package com.lorlavo.aminika.activities

import android.content.DialogInterface

object AddNewLoanGeneralPopupListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
