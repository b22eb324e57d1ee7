package com.lorlavo.aminika.fragment

import android.content.DialogInterface
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession

import java.math.BigDecimal

/**
 * Validates the loan-update form for the chosen status and calls updateSaveLoan only when every
 * check passes; any failed check returns early.
 */
internal class UpdateLoanSaveClickListener(private val fragment: BottomSheetCustomerLoanDetails) : View.OnClickListener {
        override fun onClick(view: View) {


            var overdue_days: String = ""
            val _select_loan_status: String = fragment.select_loan_status.selectedItem.toString()

            val loan_status_session =
                MySession(fragment.activity!!).retrieveSession("loan_status")
            // The cast throws if the stored "loan_status" value is not a String.
            val loan_status_json = loan_status_session as String

            val getCommonConfigs =
                Gson().fromJson(
                    loan_status_json,
                    Model.GetCommonConfigs::class.java
                )


            var loan_status_id: String = ""
            // Maps the spinner's display name to its id. If names repeat, the last match wins;
            // with no match the id stays empty.
            for (i in getCommonConfigs.data.indices) {
                if (getCommonConfigs.data
                        .get(i).name == "" + _select_loan_status
                ) {
                    loan_status_id = getCommonConfigs.data.get(i).id
                }
            }


            Log.d("data_loans_status", "" + loan_status_session)

            // Position 0 is treated as no selection.
            if (fragment.select_loan_status.selectedItemPosition > 0) {
                // Status "2" requires overdue days to be entered.
                if (loan_status_id == "2") {
                    if (!fragment.overdue_days.text.toString().trim().length.equals(0)) {
                        overdue_days = fragment.overdue_days.text.toString().trim()
                    } else {
                        // if you wish to show some error for edittext object
                        fragment.overdue_days.error = "required"
                        // If there is an error then make the edit text object request focus
                        fragment.overdue_days.requestFocus()
                        return // cancel further processing till condition satisfies
                    }

                }
                // Paid status always sends zero overdue days.
                if (loan_status_id == "3" /*paid*/) {
                    overdue_days = "0"
                }

                if (!fragment.update_loan_amount.text.toString().trim().length.equals(0)) {

                } else {
                    // if you wish to show some error for edittext object
                    fragment.update_loan_amount.error = "required"
                    // If there is an error then make the edit text object request focus
                    fragment.update_loan_amount.requestFocus()
                    return // cancel further processing till condition satisfies
                }

                // Status "2" may carry any amount; every other status needs a positive amount.
                // Text that is not a number counts as invalid.
                if (loan_status_id != "2") {
                    if ((fragment.update_loan_amount.text.toString().trim().toBigDecimalOrNull() ?: BigDecimal.ZERO) > BigDecimal.ZERO) {

                    } else {
                        // if you wish to show some error for edittext object
                        fragment.update_loan_amount.error = "invalid amount"
                        // If there is an error then make the edit text object request focus
                        fragment.update_loan_amount.requestFocus()
                        return // cancel further processing till condition satisfies
                    }
                }


                if (loan_status_id == "3" /*paid*/) {
                    val current_balance = "${fragment._request.transaction_infos[0].current_balance}".toBigDecimalOrNull() ?: BigDecimal.ZERO
                    // Paid is refused while the entered amount is below the first transaction's
                    // current balance. For example, 500 against a balance of 800 shows the dialog,
                    // while 800 or more passes; a missing balance refuses nothing.
                    if (BigDecimal(fragment.update_loan_amount.text.toString().trim()).compareTo(
                            current_balance
                        ) === -1
                    ) {
                        // lesser than
                        var dialogBuilder: AlertDialog.Builder? = null

                        dialogBuilder = AlertDialog.Builder(
                            fragment.context!!,
                            R.style.AppCompatAlertDialogStyle
                        )

                        // set message of alert dialog
                        dialogBuilder
                            .setMessage("Status cannot be paid! ensure amount is cleared or change the status.")
                            // positive button text and action
                            .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, id ->
                                dialog.cancel()
                            })
                            .setCancelable(false)
                        // create dialog box
                        val alert = dialogBuilder.create()
                        // show alert dialog
                        alert.show()
                        return // cancel further processing till condition satisfies
                    }
                }

                val text = fragment.loan_collect_date_display.text.toString()
                // If the display still shows its placeholder pattern, no date was picked.
                if (text.trim().toString().equals("yyyy-MM-dd")) {
                    fragment.loan_collect_date_display.requestFocus()
                    fragment.loan_collect_date_display.error = "required"
                    return
                }
                // Overdue days is empty for statuses other than "2" and "3".
                fragment.updateSaveLoan(
                    fragment._request.transaction_number,
                    fragment.update_loan_amount.text.toString().trim(), loan_status_id, overdue_days
                )
            } else {
                val dialogBuilder = AlertDialog.Builder(fragment.context!!, R.style.AppCompatAlertDialogStyle)

                // set message of alert dialog
                dialogBuilder.setMessage("Please select credit status")
                    .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, id ->
                        dialog.cancel()
                        // Acknowledging this prompt closes the whole bottom sheet, not just the
                        // dialog.
                        fragment.dismiss()
                    })
                    .setCancelable(false)
                val alert: AlertDialog = dialogBuilder.create()
                // show alert dialog
                alert.show()
            }


        }
    }
