/*
 * Shows a bottom sheet summarising one client's payment behaviour: reference number, name,
 * identity number, transaction date and a score code. A caller passes the values in through
 * receiveData. onCreateView then copies them into the inflated layout once, so receiveData must
 * run before the sheet's view is created for the values to appear. A non-empty score goes to
 * ratesColorCode, which picks the score's text colour and the day-range line. An empty or "null"
 * score shows "Not rated" instead, and the close icon dismisses the sheet.
 */
package com.lorlavo.aminika.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorlavo.aminika.R

class BottomSheetPaymentBehaviour:BottomSheetDialogFragment() {
    /**
     * Empty until receiveData runs; the literal string "null" is treated the same as an empty
     * value throughout.
     */
    var score_type_found: String ="";
    var name: String ="";
    var _refNo:String ="";
    var _identityNo:String ="";
    var _txnDate:String ="";
    var _avgLateDays:String ="";
    /**
     * Bound in onCreateView; ratesColorCode writes to score_type and score_user_days, so it can
     * only run after these lookups.
     */
    lateinit var score_type: TextView;
    lateinit var score_user_name: TextView;
    lateinit var score_user_days: TextView;
    lateinit var ref_no: TextView;
    lateinit var customer_name: TextView;
    lateinit var identity_number: TextView;
    lateinit var txn_date: TextView;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.layout_bottom_sheet_payment_behaviour,container,false);

        val close = v.findViewById<ImageView>(R.id.close_payment_behaviour);
        score_type = v.findViewById<TextView>(R.id.score_type);
        score_user_name = v.findViewById<TextView>(R.id.score_user_name);
        score_user_days = v.findViewById<TextView>(R.id.score_user_days);
        ref_no = v.findViewById<TextView>(R.id.ref_no);
        customer_name = v.findViewById<TextView>(R.id.customer_name);
        identity_number = v.findViewById<TextView>(R.id.identity_number);
        txn_date = v.findViewById<TextView>(R.id.txn_date);

        // Missing values (empty or the literal "null") are shown as "--"
        ref_no.text = if(_refNo != "null" && _refNo.length > 0) _refNo else "--"
        customer_name.text = if(name != "null" && name.length > 0) name else "--"
        identity_number.text = if(_identityNo != "null" && _identityNo.length > 0) _identityNo else "--"
        txn_date.text = if(_txnDate != "null" && _txnDate.length > 0) _txnDate else "--"

        // Unlike the fields above, a missing score clears the two explanation lines rather than
        // showing "--".
        if(score_type_found != "null" && score_type_found != "" ){
            score_type.text = score_type_found;
            ratesColorCode(score_type_found);
            // The day range that completes this sentence is written into score_user_days by
            // ratesColorCode.
            score_user_name.text = if(name != "null" && name != "") "Mostly $name pays debt in average of " else  "Mostly client pays debt in average of "
        }else{
            score_type.text = "Not rated";
            score_user_name.text = "";
            score_user_days.text = "";
        }
        close.setOnClickListener{
            dismiss()
        }
        return v;
    }
    /**
     * Only stores the values; views already built are not refreshed, so a call after onCreateView
     * has no visible effect until the view is created again.
     */
    fun receiveData(_score_type_found: String, _name: String, refNo: String, identityNo: String, txnDate:String, avgLateDays: String){
        score_type_found = _score_type_found;
        name = _name;
        _refNo = refNo;
        _identityNo = identityNo;
        _txnDate = txnDate;
        _avgLateDays = avgLateDays;
    }
    /**
     * Matching ignores case: "m3" becomes "M3", giving the third colour and "21 - 30 days", while
     * score_type still shows "m3" as it was passed.
     */
    fun ratesColorCode( scoreType: String){
        if (scoreType.toUpperCase() == "M1") {
            score_type.setTextColor(Color.parseColor("#1F9F48"));
            score_user_days.text = "0 -10 days";
        }  else if (scoreType.toUpperCase() == "M2") {
            score_type.setTextColor(Color.parseColor("#67B842"));
            score_user_days.text = "11 - 20 days";
        }  else if (scoreType.toUpperCase() == "M3") {
            score_type.setTextColor(Color.parseColor("#CADA31"));
            score_user_days.text = "21 - 30 days";
        }  else if (scoreType.toUpperCase() == "M4") {
            score_type.setTextColor(Color.parseColor("#D8D919"));
            score_user_days.text = "31 - 40 days";
        }  else if (scoreType.toUpperCase() == "M5") {
            score_type.setTextColor(Color.parseColor("#D3C00E"));
            score_user_days.text = "41 - 50 days";
        }  else if (scoreType.toUpperCase() == "M6") {
            score_type.setTextColor(Color.parseColor("#DAAA0C"));
            score_user_days.text = "51 - 60 days";
        } else if (scoreType.toUpperCase() == "M7") {
            score_type.setTextColor(Color.parseColor("#E39109"));
            score_user_days.text = "61 - 70 days";
        } else if (scoreType.toUpperCase() == "M8") {
            score_type.setTextColor(Color.parseColor("#E97B02"));
            score_user_days.text = "71 - 80 days";
        } else if (scoreType.toUpperCase() == "M9") {
            score_type.setTextColor(Color.parseColor("#E20606"));
            score_user_days.text = "more than 80 days";
        } else {
        score_type.setTextColor(Color.parseColor("#1d2247"));
        score_user_days.text = "";
        }
    }
}
