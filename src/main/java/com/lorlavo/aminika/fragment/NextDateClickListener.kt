/*
 * Handles a tap by opening a date picker that starts at the fragment's year, month and day fields
 * and blocks days before today. The chosen date goes into the same Calendar the collect-date
 * listener writes, so whichever picker ran last leaves its date there, and is then shown in the
 * next-date field.
 */
package com.lorlavo.aminika.fragment

import android.app.DatePickerDialog
import android.view.View

import java.text.SimpleDateFormat
import java.util.Calendar

internal class NextDateClickListener(private val fragment: BottomSheetCustomerLoanDetails) : View.OnClickListener{
        override fun onClick(view: View) {
            val datePickerDialog = DatePickerDialog(
                fragment.activity!!,
                DatePickerDialog.OnDateSetListener
                //called when a date is picked
                { view, selectedyear, selectedmonth, selectedday ->
                    fragment.c.set(Calendar.YEAR, selectedyear)
                    fragment.c.set(Calendar.MONTH, selectedmonth)
                    fragment.c.set(Calendar.DAY_OF_MONTH, selectedday)
                    // The pattern gives a four-digit year and two-digit month and day joined by
                    // hyphens, with months printed from 01.
                    val format = SimpleDateFormat("yyyy-MM-dd")
                    fragment.loan_next_date_display.setText(format.format(fragment.c.time))
                }, fragment.year, fragment.month, fragment.day
            )
            val datePicker = datePickerDialog.datePicker
            // The next date can be today at the earliest, whatever was picked before.
            datePicker.minDate = System.currentTimeMillis()
            datePickerDialog.show()
        }
    }
