/*
 * Shows a bottom sheet with a person's delinquency status and transaction details. The caller
 * first passes a status code and text values to receiveData, which stores them in fields. When the
 * sheet's view is built, onCreateView reads those fields, shows "--" for any blank or "null"
 * value, and then calls deliquencyColors with the stored code. That method colours the status
 * text, sets its label and shows one of four layouts.
 */
package com.lorlavo.aminika.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorlavo.aminika.R

class BottomSheetDelinquency : BottomSheetDialogFragment() {

    /**
     * Holds the raw status code, such as "003", as a String. It is separate from the TextView
     * delinquency_found on the next line, whose name differs by one letter.
     */
    var deliquency_found: String = ""
    /**
     * These lateinit views are assigned only in onCreateView, so calling deliquencyColors before
     * the view exists throws UninitializedPropertyAccessException.
     */
    lateinit var delinquency_found: TextView
    lateinit var delinquency_green: LinearLayout
    lateinit var delinquency_red: LinearLayout
    lateinit var delinquency_yellow: LinearLayout
    lateinit var delinquency_black: LinearLayout
    /**
     * These fields stay "" unless receiveData runs before onCreateView, and then every detail row
     * shows "--".
     */
    var name: String = ""
    var _refNo: String = ""
    var _identityNo: String = ""
    var _txnDate: String = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.layout_bottom_sheet_delinquency, container, false)
        val cancel_icon = view.findViewById<ImageView>(R.id.close_delinquency)


        delinquency_found = view.findViewById(R.id.delinquency_found)

        val ref_no = view.findViewById<TextView>(R.id.ref_no)
        val _name = view.findViewById<TextView>(R.id.name)
        // This local TextView hides the _identityNo field, so the field is reached below as
        // this._identityNo.
        val _identityNo = view.findViewById<TextView>(R.id.identity_no)
        val txn_date = view.findViewById<TextView>(R.id.txn_date)
        delinquency_green = view.findViewById(R.id.delinquency_green)
        delinquency_red = view.findViewById(R.id.delinquency_red)
        delinquency_yellow = view.findViewById(R.id.delinquency_yellow)
        delinquency_black = view.findViewById(R.id.delinquency_black)



        // A value counts as missing when it is empty or the literal text "null". For example,
        // refNo "null" displays "--", while "R12" displays as is.
        ref_no.text = if (_refNo != null && _refNo != "null" && _refNo.length > 0) _refNo else "--"


        _name.text = if (name != null && name != "null" && name.length > 0) name else "--"


        _identityNo.text = if (this._identityNo != null && this._identityNo != "null" && this._identityNo.length > 0) this._identityNo else "--"

        txn_date.text = if (_txnDate != null && _txnDate != "null" && _txnDate.length > 0) _txnDate else "--"



        cancel_icon.setOnClickListener {
            dismiss()
        }

        // This runs after all layouts are bound, because deliquencyColors changes the visibility
        // of each one.
        deliquencyColors(deliquency_found)

        return view
    }

    /**
     * Only stores the values and changes no views, so it must be called before the sheet is shown
     * for them to appear.
     */
    fun receiveData(_deliquency_found:String,_name:String,refNo: String,identityNo:String,txnDate:String){

        deliquency_found = _deliquency_found
        name = _name
        this._refNo = refNo
        _identityNo = identityNo
        _txnDate = txnDate

    }


    /**
     * Each branch shows exactly one of the four layouts and hides the other three. A code outside
     * "001" to "005" matches no branch, so the views keep the text and visibility set in the
     * layout XML.
     */
    fun deliquencyColors(colorFound: String){

        // Writes the raw code to the debug log on every call.
        Log.d("data_loadedddd", colorFound)





        if (colorFound.toUpperCase() == "003") {

            delinquency_found.setTextColor(Color.parseColor("#7ed321"))
            delinquency_green.setVisibility(View.VISIBLE)
            delinquency_found.setText("No Delinquency")
            delinquency_red.setVisibility(View.GONE)
            delinquency_yellow.setVisibility(View.GONE)
            delinquency_black.setVisibility(View.GONE)


        }
        else if (colorFound.toUpperCase() == "004") {
            delinquency_found.setTextColor(Color.parseColor("#F44336"))
            delinquency_green.setVisibility(View.GONE)
            delinquency_red.setVisibility(View.VISIBLE)
            delinquency_found.setText("Currently Delinquent")
            delinquency_yellow.setVisibility(View.GONE)
            delinquency_black.setVisibility(View.GONE)

        }else if (colorFound.toUpperCase() == "005") {
            delinquency_found.setTextColor(Color.parseColor("#FFC107"))
            delinquency_green.setVisibility(View.GONE)
            delinquency_red.setVisibility(View.GONE)
            delinquency_yellow.setVisibility(View.VISIBLE)
            delinquency_found.setText("Historical Delinquency")
            delinquency_black.setVisibility(View.GONE)

        }
        else if (colorFound.toUpperCase() == "002") {
            delinquency_found.setTextColor(Color.parseColor("#000000"))
            delinquency_green.setVisibility(View.GONE)
            delinquency_red.setVisibility(View.GONE)
            delinquency_yellow.setVisibility(View.GONE)
            delinquency_black.setVisibility(View.VISIBLE)
            delinquency_found.setText("No Credit Information")

        }else if (colorFound.toUpperCase() == "001") {
            delinquency_found.setTextColor(Color.parseColor("#000000"))
            delinquency_green.setVisibility(View.GONE)
            delinquency_red.setVisibility(View.GONE)
            delinquency_yellow.setVisibility(View.GONE)
            delinquency_black.setVisibility(View.VISIBLE)
            delinquency_found.setText("No Credit Information")

        }



    }
}
