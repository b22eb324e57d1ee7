/*
 * Handles a tap by opening a date picker that starts at the fragment's year, month and day fields
 * and is capped at the current moment. The picked date is written into the fragment's shared
 * Calendar and shown as text in the collect-date field.
 */
package com.lorlavo.aminika.fragment

import android.app.DatePickerDialog
import android.view.View

import java.text.SimpleDateFormat
import java.util.Calendar

internal class CollectDateClickListener(private val fragment: BottomSheetCustomerLoanDetails) : View.OnClickListener {
        override fun onClick(view: View) {
            val datePickerDialog = DatePickerDialog(
                fragment.activity!!,
                DatePickerDialog.OnDateSetListener
                //called when a date is picked
                { view, selectedyear, selectedmonth, selectedday ->
                    fragment.c.set(Calendar.YEAR, selectedyear)
                    // Calendar and the picker both count months from zero, so the picked month is
                    // stored without any offset.
                    fragment.c.set(Calendar.MONTH, selectedmonth)
                    fragment.c.set(Calendar.DAY_OF_MONTH, selectedday)
                    val format = SimpleDateFormat("yyyy-MM-dd")
                    fragment.loan_collect_date_display.setText(format.format(fragment.c.time))
                }, fragment.year, fragment.month, fragment.day
            )

            val datePicker = datePickerDialog.datePicker
            // A collection date can be today at the latest, whatever was picked before.
            datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()

        }
    }
