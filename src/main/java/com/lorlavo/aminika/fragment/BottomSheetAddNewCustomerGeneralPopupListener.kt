/*
 * One shared stateless dialog click listener that cancels the dialog whichever button was pressed.
 */
package com.lorlavo.aminika.fragment

import android.content.DialogInterface

internal object BottomSheetAddNewCustomerGeneralPopupListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }

}
