/*
 * Shows a popup menu on the fragment's more-actions view and acts on the chosen item by comparing
 * its title with string resources. An edit choice packs the fragment's loaded loan and client
 * fields into an Intent, starts AddNewLoanActivity with screen set to edit, and closes the bottom
 * sheet. A delete choice asks for confirmation and then calls the fragment's deleteLoan with its
 * transaction number, or shows a toast when that number is empty. All state is read from the
 * fragment at click time, so its request and transaction fields must be loaded before the menu is
 * tapped.
 */
package com.lorlavo.aminika.fragment

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu

import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.AddNewLoanActivity

internal class MoreLoanActionClickListener(private val fragment: BottomSheetCustomerLoanDetails) : View.OnClickListener {
        override fun onClick(view: View) {
            // The menu needs an attached activity, since activity is force-unwrapped here and
            // again when the delete dialog is built.
            val popup =
                PopupMenu(fragment.activity!!, fragment.more_loan_action)
            //inflating menu from xml resource
            popup.menuInflater
                .inflate(R.menu.client_menu, popup.menu)
            //adding click listener
            popup.setOnMenuItemClickListener { item ->
                if(item.title== fragment.getString(R.string.edit_action_menu)){
                    val intent =
                        Intent(fragment.activity, AddNewLoanActivity::class.java)
                    // identity types 17 and 6 are named by business name
                    if (fragment._request1?.client?.identity_type_id == "17" || fragment._request1?.client?.identity_type_id == "6") {
                        intent.putExtra(
                            "name",
                            "" + fragment._request1?.client?.business_name
                        )
                    } else {
                        intent.putExtra(
                            "name",
                            "" + fragment._request1?.client?.first_name + " " + fragment._request1?.client?.last_name
                        )
                    }
                    // Client id, identity type and number are sent as strings, since each is
                    // concatenated onto an empty string.
                    intent.putExtra(
                        "id",
                        "" + fragment._request1?.client?.id
                    )
                    intent.putExtra(
                        "identity_type_id",
                        "" + fragment._request1?.client?.identity_type_id
                    )
                    intent.putExtra(
                        "identity_number",
                        "" + fragment._request1?.client?.number
                    )
                    // The whole _request1 object is serialized with Gson, so the loan travels as
                    // one JSON string under the data key.
                    intent.putExtra("data", "" + Gson().toJson(fragment._request1))
                    intent.putExtra("screen", "edit")
                    intent.putExtra(
                        "transaction_type",
                        fragment._transaction_type
                    )
                    intent.putExtra(
                        "transaction_description",
                        fragment._transaction_description
                    )
                    intent.putExtra(
                        "transaction_number",
                        fragment.transaction_number1
                    )
                    fragment.startActivity(intent)
                    // The bottom sheet is closed once the edit screen has been launched.
                    fragment.dismiss()
                }
                if(item.title == fragment.getString(R.string.delete_action_menu)){
                    // Delete needs a non-empty transaction number; without one the confirmation is
                    // skipped and a toast is shown instead.
                    if(fragment.transaction_number1.length > 0){

                        var dialogBuilder: AlertDialog.Builder? = null

                        dialogBuilder =  AlertDialog.Builder(fragment.activity!!,R.style.AppCompatAlertDialogStyle)

                        dialogBuilder
                            .setMessage("Confirm to delete loan?")
                            // positive button text and action
                            .setPositiveButton("Yes", DialogInterface.OnClickListener {dialog, id ->
                                dialog.cancel()

                                var client_transaction_id:String?  = null
                                when (fragment.requestType) {
                                    0 -> {
                                        client_transaction_id =
                                            fragment._request.transaction_infos[0].client_transaction_id
                                    }

                                    else -> {
                                        client_transaction_id =
                                            fragment._request1.transaction_infos[0].client_transaction_id
                                    }
                                }


                                fragment.deleteLoan(fragment.transaction_number1)
                            })
                            // negative button text and action
                            .setNegativeButton("No", DialogInterface.OnClickListener {dialog, id ->
                                dialog.cancel()})
                            .setCancelable(false)
                        // create dialog box
                        val alert = dialogBuilder.create()
                        // show alert dialog
                        alert.show()
                    }else{
                        Toast.makeText(fragment.activity, "Unable to perform request. Please try again later.", Toast.LENGTH_LONG).show()
                    }
                }
                    // Returning false reports every item click as unhandled to PopupMenu, whether
                    // or not an action ran.
                    false
            }
            //displaying the popup
            popup.show()
        }
    }
