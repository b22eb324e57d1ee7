/*
 * Lets the user pick the loan end date on AddNewLoanActivity. The picker opens at the activity's
 * year, month and day fields, and the chosen day is written into the shared calendar c. It is then
 * shown as yyyy-MM-dd in loan_end_date_display.
 */
package com.lorlavo.aminika.activities

import android.app.DatePickerDialog
import android.view.View
import android.widget.TextView

import com.lorlavo.aminika.R

import java.text.SimpleDateFormat
import java.util.Calendar

class LoanEndDateClickListener (activity: AddNewLoanActivity): View.OnClickListener{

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
                    // The picker's month is zero-based, matching Calendar.MONTH, so no offset is
                    // applied.
                    activity.c.set(Calendar.MONTH, monthOfYear)
                    activity.c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    val loan_end_date =
                        activity.findViewById<View>(R.id.loan_end_date_display) as TextView
                    // Month and day are padded to two digits, so month index 2 with day 5 prints
                    // as -03-05.
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    val strDate = sdf.format(activity.c.time)
                    loan_end_date.text = strDate
                }, activity.year, activity.month, activity.day
            )
        // Days before today are disabled. activity.c holds the last pick, which may be corrected to
        // an earlier day.
        datePickerDialog.datePicker.minDate =  System.currentTimeMillis()
        datePickerDialog.show()
    }
}
