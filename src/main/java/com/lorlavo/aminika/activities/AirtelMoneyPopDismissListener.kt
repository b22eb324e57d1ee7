/*
 * Click listener that dismisses the dialog given to its constructor, whichever view was clicked.
 */
package com.lorlavo.aminika.activities

import android.app.Dialog
import android.view.View

internal class AirtelMoneyPopDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
