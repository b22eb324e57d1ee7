/*
 * Shows the loan-details layout in a bottom sheet exactly as it is inflated. No data is passed in
 * or set on its views, and the close icon is the only control wired up, dismissing the sheet when
 * tapped.
 */
package com.lorlavo.aminika.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorlavo.aminika.R

class BottomSheetLoanDetails : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.layout_bottom_sheet_loan_details, container, false)

        val closeIcon = view.findViewById<ImageView>(R.id.close_loan_details)

        closeIcon.setOnClickListener {
            dismiss()
        }
        return view
    }
}
