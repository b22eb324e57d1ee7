/*
 * Lets the user pick the transaction date on AddNewLoanActivity. The picker opens at the
 * activity's year, month and day fields, and the chosen day overwrites the shared calendar c. It
 * is then shown as yyyy-MM-dd in transaction_dated_display.
 */
package com.lorlavo.aminika.activities

import android.app.DatePickerDialog
import android.view.View
import android.widget.TextView

import com.lorlavo.aminika.R

import java.text.SimpleDateFormat
import java.util.Calendar

class TransactionDateClickListener (activity: AddNewLoanActivity): View.OnClickListener {

    private val activity: AddNewLoanActivity
    init {
        this.activity = activity
    }

    override fun onClick(v: View?) {
        // date picker dialog
        val datePickerDialog =
            DatePickerDialog(
                activity,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    activity.c.set(Calendar.YEAR, year)
                    // monthOfYear counts from zero, as Calendar.MONTH does, so it is stored
                    // unchanged.
                    activity.c.set(Calendar.MONTH, monthOfYear)
                    activity.c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    val txtDate =
                        activity.findViewById<View>(R.id.transaction_dated_display) as TextView
                    // Two-digit MM and dd mean month index 2 with day 5 prints as -03-05.
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    val strDate = sdf.format(activity.c.time)
                    txtDate.text = strDate
                }, activity.year, activity.month, activity.day
            )
        // The earliest selectable date is today, not activity.c, which every date pick on this
        // activity overwrites.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis()
        datePickerDialog.show()
    }
}
