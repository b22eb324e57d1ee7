/*
 * Shows identity-check results in a bottom sheet. A caller first passes eight strings to
 * results(), which only stores them in fields. onCreateView then reads each field once and copies
 * it into its TextView, showing "---" for the literal text "null" and turning gender codes into
 * words through checkGender. Because the fields are read only while the view is built, results()
 * must be called before the sheet is shown.
 */
package com.lorlavo.aminika.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorlavo.aminika.R

class BottomSheetIdentityCheck : BottomSheetDialogFragment() {

    /**
     * Every field starts as "", which is not equal to "null", so a field never set by results()
     * shows as blank text rather than "---".
     */
    var _fName = ""
    var _lName = ""
    var _sName = ""
    var _oName = ""
    var _idNumber = ""
    var _citizen = ""
    var _gender = ""
    var _txnDate = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.layout_bottom_sheet_identity_check, container, false)

        val closeIcon = view.findViewById<ImageView>(R.id.close_identity_check)
        val fNameView = view.findViewById<TextView>(R.id.f_name)
        val lNameView = view.findViewById<TextView>(R.id.l_name)
        val sNameView = view.findViewById<TextView>(R.id.s_name)
        val oNameView = view.findViewById<TextView>(R.id.o_name)
        val identityView = view.findViewById<TextView>(R.id.identity)
        val citizenView = view.findViewById<TextView>(R.id.citizen)
        val genderView = view.findViewById<TextView>(R.id.gender)
        val txnDateView = view.findViewById<TextView>(R.id.txn_date)

        // Tapping the close icon dismisses the sheet; this is the only control the layout wires up
        // here.
        closeIcon.setOnClickListener {
            dismiss()
        }

        // A literal "null" value is shown as a placeholder
        if (_fName != "null") {
            fNameView.text = _fName
        } else {
            fNameView.text = "---"
        }

        if (_lName != "null") {
            lNameView.text = _lName
        } else {
            lNameView.text = "---"
        }

        if (_sName != "null") {
            sNameView.text = _sName
        } else {
            sNameView.text = "---"
        }

        if (_oName != "null") {
            oNameView.text = _oName
        } else {
            oNameView.text = "---"
        }

        if (_idNumber != "null") {
            identityView.text = _idNumber
        } else {
            identityView.text = "---"
        }

        if (_citizen != "null") {
            citizenView.text = _citizen
        } else {
            citizenView.text = "---"
        }

        if (_gender != "null") {
            // The gender field is the one value not shown as given: "m" becomes "Male", while an
            // unknown code such as "X" becomes "NA".
            genderView.text = checkGender(_gender)
        } else {
            genderView.text = "---"
        }

        if (_txnDate != "null") {
            txnDateView.text = _txnDate
        } else {
            txnDateView.text = "---"
        }

        return view
    }

    /**
     * Stores the values without touching any views, so calling it after onCreateView leaves the
     * text already on screen unchanged.
     */
    fun results(
        fName: String,
        lName: String,
        sName: String,
        oName: String,
        idNumber: String,
        citizen: String,
        gender: String,
        txnDate: String
    ) {
        _fName = fName
        _lName = lName
        _sName = sName
        _oName = oName
        _idNumber = idNumber
        _citizen = citizen
        _gender = gender
        _txnDate = txnDate
    }

    /**
     * Uppercasing makes the match case-insensitive, so "f" gives "Female". The match is exact
     * otherwise: " M" with a space, or "", falls through to "NA".
     */
    fun checkGender(g: String): String {
        var res = "NA"
        if (g.uppercase() == "M") {
            res = "Male"
        }
        if (g.uppercase() == "F") {
            res = "Female"
        }
        return res
    }
}
