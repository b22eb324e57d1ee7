/*
 * Dialog button handler that only cancels its dialog, whatever button index it receives.
 */
package com.lorlavo.aminika.fragment

import android.content.DialogInterface

internal object PaidStatusRefusedCancelListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.cancel()
            }
        }
