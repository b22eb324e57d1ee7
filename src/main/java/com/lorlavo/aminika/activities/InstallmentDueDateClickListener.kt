/*
 * Lets the user pick the installment due date on AddNewLoanActivity. The picker opens at the
 * activity's year, month and day fields, and the chosen day is stored in the shared calendar c. It
 * is then shown as yyyy-MM-dd in installment_due_dated_display.
 */
package com.lorlavo.aminika.activities

import android.app.DatePickerDialog
import android.view.View
import android.widget.TextView

import com.lorlavo.aminika.R

import java.text.SimpleDateFormat
import java.util.Calendar

class InstallmentDueDateClickListener(activity: AddNewLoanActivity) : View.OnClickListener{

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
                    // monthOfYear is zero-based like Calendar.MONTH, so it is stored without
                    // adjustment.
                    activity.c.set(Calendar.MONTH, monthOfYear)
                    activity.c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    val txtDate =
                        activity.findViewById<View>(R.id.installment_due_dated_display) as TextView
                    // MM and dd pad to two digits, so month index 2 with day 5 prints as -03-05.
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    val strDate = sdf.format(activity.c.time)
                    txtDate.text = strDate
                }, activity.year, activity.month, activity.day
            )
        // activity.c is shared by all three date listeners and holds the last pick, so the lower
        // bound is today instead.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis()
        datePickerDialog.show()
    }
}
