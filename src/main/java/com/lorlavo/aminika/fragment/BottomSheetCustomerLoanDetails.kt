/*
 * Shows one customer loan in a bottom sheet and lets the user update its status or send it to
 * collection. The loan must first be handed to loanDetails or loanDetails1. They store either a
 * GetCustomerDataTransactions or a GetCustomerLoanData record and set requestType, and
 * onCreateView then binds the views and runs extractData or extractData1. Those format the first
 * transaction entry, look up display names in configs stored in the session, and wire the buttons.
 * Three panes (details, update form, repayment history) share one layout and are switched only by
 * visibility. Requests go through the Api service, and a success dialog closes the sheet and
 * broadcasts auto-load-loans.
 */
package com.lorlavo.aminika.fragment

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.LoginSignupActivity
import com.lorlavo.aminika.adaptor.LoanHitoryAdptor
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.UtilClss
import com.lorlavo.aminika.utils.uncodedErrors
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BottomSheetCustomerLoanDetails : BottomSheetDialogFragment() {
    //CONNECT TO ENDPOINT
    private val apiService: Api by lazy(ApiServiceProvider)
    lateinit var client_name : TextView
    lateinit var client_name_confirm : TextView
    /**
     * Name and identity shown in the header and confirm rows; set only by loanDetails or
     * loanDetails1 and empty until then.
     */
    var _client_name = ""
    lateinit var identity_number : TextView
    var _client_identity = ""
    lateinit var principal_amount : TextView
    lateinit var principal_amount_confirm : TextView
    lateinit var principal_amount_history : TextView
    lateinit var instalment_amount : TextView
    lateinit var amount_outstanding : TextView
    lateinit var amount_outstanding_confirm : TextView
    lateinit var due_amount_confirm : TextView
    lateinit var instalment_due_date : TextView
    lateinit var due_date_confirm : TextView
    lateinit var loan_start_date : TextView
    lateinit var loan_end_date : TextView
    lateinit var repayment_frequency : TextView
    lateinit var credit_type : TextView
    lateinit var credit_title : TextView
    lateinit var credit_status : TextView
    lateinit var display_days_in_arrears : TextView
    lateinit var loan_status_confirm : TextView
    lateinit var more_loan_action: ImageView
    lateinit var update_loan_button: MaterialButton
    lateinit var update_loan_back_button: MaterialButton
    lateinit var send_to_collection_button: MaterialButton
    lateinit var update_loan_save_button: MaterialButton
    lateinit var loan_details_view: LinearLayout
    lateinit var loan_update_view: LinearLayout
    lateinit var update_loan_amount: TextInputEditText
    lateinit var select_loan_status: SearchableSpinner
    lateinit var repayment_history: TextView
    lateinit var loan_history_house: LinearLayout
    /**
     * Selects the active record: 0 means _request read by extractData, 1 means _request1 read by
     * extractData1. Only loanDetails1 sets it, and it is saved as the first element of the
     * instance-state array.
     */
    var requestType = 0
    /**
     * Set only by loanDetails1; while empty, onCreateView hides more_loan_action. It is the loan
     * key sent by the save and collection actions wired in extractData1.
     */
    var transaction_number1 = ""
    /**
     * Rebuilt by retritiveLoanStatus on every update-button tap; index 0 always holds the hint
     * text, so a spinner position below 1 means no status has been picked.
     */
    lateinit var loan_status_list: ArrayList<String>
    lateinit var loanHitoryAdptor: LoanHitoryAdptor
    lateinit var loan_history_list: RecyclerView
    /**
     * Both are lateinit and a normal setup assigns only one of them; reading the unassigned one
     * throws, which is why onCreateView and onSaveInstanceState choose between them by
     * requestType.
     */
    lateinit var _request: Model.GetCustomerDataTransactions
    lateinit var _request1: Model.GetCustomerLoanData
    /**
     * Stored by loanDetails1 and carried through the saved-state array so a rebuilt sheet gets
     * them back.
     */
    var _transaction_type = ""
    var _transaction_description = ""
    lateinit var overdue_days_house: TextInputLayout
    lateinit var overdue_days: TextInputEditText

    /**
     * The display views hold the placeholder text yyyy-MM-dd while no date is picked; the save
     * checks and updateSaveLoan compare against that exact text.
     */
    lateinit var loan_collect_date_display : TextView
    lateinit var loan_next_date_display : TextView
    lateinit var loan_collect_date: LinearLayout
    lateinit var loan_next_date: LinearLayout
    lateinit var c: Calendar
    var year = 0
    /**
     * Calendar months are zero-based, so this holds 0 for January.
     */
    var month = 0
    var day = 0
    var hour = 0
    var min = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every view is looked up once here; the lateinit fields are read by extractData,
        // extractData1 and the listeners, so none of them may be touched before onCreateView runs.
        val view = inflater.inflate(R.layout.layout_customer_loan_details, container, false)
        val close_customer_details = view.findViewById<ImageView>(R.id.close_customer_details)
        more_loan_action = view.findViewById(R.id.more_loan_action)
        credit_title = view.findViewById(R.id.credit_title)
        credit_status = view.findViewById(R.id.credit_status)
        client_name = view.findViewById(R.id.client_name)
        identity_number = view.findViewById(R.id.identity_number)
        credit_type = view.findViewById(R.id.credit_type)
        principal_amount = view.findViewById(R.id.principal_amount)
        display_days_in_arrears = view.findViewById(R.id.display_days_in_arrears)
        principal_amount_confirm = view.findViewById(R.id.principal_amount_confirm)
        principal_amount_history = view.findViewById(R.id.principal_amount_history)
        amount_outstanding = view.findViewById(R.id.amount_outstanding)
        amount_outstanding_confirm = view.findViewById(R.id.amount_outstanding_confirm)
        client_name_confirm = view.findViewById(R.id.client_name_confirm)
        due_amount_confirm = view.findViewById(R.id.due_amount_confirm)
        due_date_confirm = view.findViewById(R.id.due_date_confirm)
        loan_status_confirm = view.findViewById(R.id.loan_status_confirm)
        loan_start_date = view.findViewById(R.id.loan_start_date)
        loan_end_date = view.findViewById(R.id.loan_end_date)
        instalment_due_date = view.findViewById(R.id.instalment_due_date)
        instalment_amount = view.findViewById(R.id.instalment_amount)
        repayment_frequency = view.findViewById(R.id.repayment_frequency)
        update_loan_button = view.findViewById(R.id.update_loan_button)
        update_loan_back_button = view.findViewById(R.id.update_loan_back_button)
        update_loan_save_button = view.findViewById(R.id.update_loan_save_button)
        send_to_collection_button = view.findViewById(R.id.send_to_collection_button)
        loan_details_view = view.findViewById(R.id.loan_details_view)
        loan_update_view = view.findViewById(R.id.loan_update_view)
        update_loan_amount = view.findViewById(R.id.update_loan_amount)
        overdue_days = view.findViewById(R.id.overdue_days)
        overdue_days_house = view.findViewById(R.id.overdue_days_house)
        repayment_history = view.findViewById(R.id.repayment_history)
        loan_history_list = view.findViewById(R.id.loan_history_list)
        loan_history_house = view.findViewById(R.id.loan_history_house)
        select_loan_status = view.findViewById(R.id.select_loan_status)
        loan_collect_date = view.findViewById(R.id.loan_collect_date)
        loan_collect_date_display = view.findViewById(R.id.loan_collect_date_display)
        loan_next_date = view.findViewById(R.id.loan_next_date)
        loan_next_date_display = view.findViewById(R.id.loan_next_date_display)
        // The date parts are captured once when the view is created. They serve as each picker's
        // starting date; c is overwritten by each pick.
        c = Calendar.getInstance()
        year = c[Calendar.YEAR]
        month = c[Calendar.MONTH]
        day = c[Calendar.DAY_OF_MONTH]
        hour = c[Calendar.HOUR_OF_DAY]
        min = c[Calendar.MINUTE]

        // Works as a back button while the update or history pane is open (details hidden) and
        // returns to details; only from the details pane does it dismiss the sheet.
        close_customer_details.setOnClickListener {
            if (loan_details_view.visibility == View.GONE){
                loan_update_view.visibility = View.GONE
                loan_details_view.visibility = View.VISIBLE
                loan_history_house.visibility = View.GONE
            }else{
                dismiss()
            }
        }

        // The bottom sheet reads _request or _request1 here, so loanDetails or loanDetails1 must
        // run before the view is created (a sheet the system rebuilds runs it again from its saved
        // state). Otherwise the lateinit read throws UninitializedPropertyAccessException.
        // requestType is 1 only after loanDetails1, and 0 otherwise.
        savedInstanceState?.getStringArray("loan")?.let { l ->
            if (l[0] == "0") loanDetails(Gson().fromJson(l[1], Model.GetCustomerDataTransactions::class.java), l[2], l[3])
            else loanDetails1(Gson().fromJson(l[1], Model.GetCustomerLoanData::class.java), l[4], l[2], l[3], l[5], l[6])
        }
        // Runs after the restore above, so on a rebuilt sheet the record and requestType are
        // already back in place before the views are filled.
        if (requestType == 0){
            extractData()
        }else{
            extractData1()
        }

        // The more-actions icon appears only when loanDetails1 supplied a non-empty transaction
        // number.
        if (transaction_number1.isEmpty()){
            more_loan_action.visibility = View.GONE
        }else{
            more_loan_action.visibility = View.VISIBLE
        }

        more_loan_action.setOnClickListener(MoreLoanActionClickListener(this))

        loan_collect_date.setOnClickListener(CollectDateClickListener(this))

        loan_next_date.setOnClickListener(NextDateClickListener(this))

        // Adjusts the update form to the chosen status, showing or hiding the overdue-days field
        // and the next-date row so the form matches what the save checks require.
        select_loan_status.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?, position: Int, id: Long
            ) {
                // Position 0 is the hint row that retritiveLoanStatus adds first, so picking it
                // hides and empties the overdue field; a negative position is treated the same.
                if (position <= 0) {
                    overdue_days_house.visibility = View.GONE
                    overdue_days.text?.clear()
                }else {
                    // The spinner holds names only, so the id is found by scanning the loan_status
                    // config for the same name. Repeated names resolve to the last match, and no
                    // match leaves status_id empty, which hides the overdue field and shows the
                    // next-date row. A null loan_status entry makes the String cast throw.
                    val status_name = select_loan_status.selectedItem.toString()
                    val data_loans = MySession(activity!!).retrieveSession("loan_status") as String
                    val json = Gson().fromJson<Model.GetCommonConfigs>(data_loans, Model.GetCommonConfigs::class.java)
                    val sizeOfStore = json.data.size
                    var status_id = ""
                    for (i in 0 until sizeOfStore) {
                        if (json.data[i].name == status_name) {
                            status_id = json.data[i].id
                        }
                    }
                    Log.d("data_loans_status", data_loans)
                    // Only status id 2 asks for overdue days; any other status also clears what
                    // was typed there.
                    if (status_id == "2") {
                        overdue_days_house.visibility = View.VISIBLE
                        overdue_days_house.requestFocus()
                    }else{
                        overdue_days_house.visibility = View.GONE
                        overdue_days.text?.clear()
                    }

                    // Status id 3 hides the next-date row and blanks its text. Every other status
                    // shows the row and resets its text to the placeholder, discarding a date
                    // picked earlier; updateSaveLoan sends either form as an empty
                    // installment_date.
                    if (status_id == "3") {
                        loan_next_date.visibility = View.GONE
                        loan_next_date_display.text = ""
                    }else{
                        loan_next_date.visibility = View.VISIBLE
                        loan_next_date_display.text = "yyyy-MM-dd"
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {  }
        }
        return view
    }


    /**
     * Fills the details and confirm rows from _request and wires the pane buttons. Every figure
     * comes from transaction_infos[0], so the list must hold at least one entry, and an empty list
     * throws IndexOutOfBoundsException. The listeners are set here rather than in onCreateView
     * because they capture values computed below, such as outstanding_balance.
     */
    fun extractData(){
        // Status code T03 hides the update button; any other code shows it.
        if (_request.transaction_infos[0].status.code == "T03"){
            update_loan_button.visibility = View.GONE
        }else{
            update_loan_button.visibility = View.VISIBLE
        }
        // Groups thousands and keeps at most two decimals: 1234567.891 becomes 1,234,567.89, and
        // 1500 becomes 1,500 with no trailing zeros.
        val formatter = DecimalFormat("#,###.##")
        Log.d("request_statusss", _request.collection_status.toString()!!)
        // Each field shows --- when it is null or the literal text null. Numeric fields must
        // otherwise hold decimal text, since toBigDecimal throws NumberFormatException on anything
        // else.
        val loan_amount = if (_request.transaction_infos[0].loan_amount  != null)
                                if (_request.transaction_infos[0].loan_amount  != "null")
                                    formatter.format(_request.transaction_infos[0].loan_amount.toBigDecimal()) else "---"
                            else "---"
        val client_loan_type = _request.transaction_type.toString()
        val outstanding_balance = if (_request.transaction_infos[0].current_balance  != null)
                                    if (_request.transaction_infos[0].current_balance  != "null")
                                        formatter.format(_request.transaction_infos[0].current_balance .toBigDecimal()) else "---"
                                else "---"
        val transaction_date = if (_request.transaction_infos[0].transaction_date  != null)
                                    if (_request.transaction_infos[0].transaction_date  != "null")
                                        _request.transaction_infos[0].transaction_date  else "---"
                                else "---"
        val loan_due_date = if (_request.transaction_infos[0].transaction_date_due  != null)
                                if (_request.transaction_infos[0].transaction_date_due  != "null")
                                    _request.transaction_infos[0].transaction_date_due  else "---"
                            else "---"
        val next_installment_date = if (_request.transaction_infos[0].next_instalment_date  != null)
                                        if (_request.transaction_infos[0].next_instalment_date  != "null")
                                            _request.transaction_infos[0].next_instalment_date  else "---"
                                    else "---"
        val installments_amount = if (_request.transaction_infos[0].instalments_amount  != null)
                                    if (_request.transaction_infos[0].instalments_amount  != "null")
                                        formatter.format(_request.transaction_infos[0].instalments_amount.toBigDecimal()) else "---"
                                else "---"
        // Here the frequency object is checked for null first, then its name against the text
        // null.
        val payment_frequency = if (_request.transaction_infos[0].payment_frequency  != null)
                                    if (_request.transaction_infos[0].payment_frequency.name  != "null")
                                        _request.transaction_infos[0].payment_frequency.name else "---"
                                else "---"
        val currency_id = _request.transaction_infos[0].currency_id
        val loan_status_id = _request.transaction_infos[0].status.id
        val show_days_in_arrears = if (_request.transaction_infos[0].days_in_arrears  != null)
                                        if (_request.transaction_infos[0].days_in_arrears  != "null")
                                            _request.transaction_infos[0].days_in_arrears  else "---"
                                else "---"
        //SET LOAN TYPES
        val data_loans = MySession(activity!!).retrieveSession("loan_types")
        // The three config lookups below parse JSON kept in the session and scan it by id without
        // stopping early, so a repeated id resolves to the last entry; no match keeps the defaults
        // ---, - and an empty currency code.
        val json = Gson().fromJson<Model.GetCommonConfigs>(data_loans.toString(), Model.GetCommonConfigs::class.java)
        val sizeOfStore = json.data.size
        var loan_type_name = "---"
        for (i in 0 until sizeOfStore) {
            if (json.data[i].id == client_loan_type) {
                loan_type_name = json.data[i].name
            }
        }
        //SET LOAN STATUS
        var loan_status_name = "-"
        val data_loan_status = MySession(activity!!).retrieveSession("loan_status")
        val json_status = Gson().fromJson<Model.GetCommonConfigs>(data_loan_status.toString(), Model.GetCommonConfigs::class.java)
        val sizeOfStatusStore = json_status.data.size
        for (i in 0 until sizeOfStatusStore) {
            if (json_status.data[i].id == loan_status_id) {
                loan_status_name = json_status.data[i].name
            }
        }
        //LOAD CURRENCY
        val data_currency = MySession(activity!!).retrieveSession("currency") as String
        // Unlike the two lookups above, which call toString on the stored value, this cast needs
        // the currency entry to be a non-null String.
        val json_currency = Gson().fromJson<Model.GetCommonConfigs>(data_currency, Model.GetCommonConfigs::class.java)
        val sizeOfCurrencyStore = json_currency.data.size
        var currency_code = ""
        for (i in 0 until sizeOfCurrencyStore) {
            if (json_currency.data[i].id == currency_id) {
                currency_code = json_currency.data[i].code
            }
        }

        // Each date is parsed with the yyyy-MM-dd pattern from the start of the text and handed
        // with the same pattern to UtilClss.getFormartedCurrentDate. Text that does not begin in
        // that form makes parse throw ParseException, while --- skips parsing and is shown as is.
        val formated_transaction_date = if (transaction_date != "---"){
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date = dateFormat.parse(transaction_date)
            UtilClss().getFormartedCurrentDate("yyyy-MM-dd", date)
        }else{
            transaction_date
        }

        val formated_loan_due_date = if (loan_due_date != "---"){
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date = dateFormat.parse(loan_due_date)
            UtilClss().getFormartedCurrentDate("yyyy-MM-dd", date)
        }else{
            loan_due_date
        }

        val formated_next_installment_date = if (next_installment_date != "---"){
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date = dateFormat.parse(next_installment_date)
            UtilClss().getFormartedCurrentDate("yyyy-MM-dd", date)
        }else{
            next_installment_date
        }

        // Amounts read as the lower-cased currency code, a space, then the formatted figure: code
        // ABC with 1500 gives abc 1,500. With no currency match the text starts with a bare space.
        credit_title.text = _client_name
        client_name.text = _client_name
        identity_number.text = _client_identity
        credit_type.text = loan_type_name.toString()
        principal_amount.text = "${currency_code.toLowerCase()} $loan_amount"
        principal_amount_confirm.text = "${currency_code.toLowerCase()} $loan_amount"
        principal_amount_history.text = "${currency_code.toLowerCase()} $loan_amount"
        amount_outstanding.text = "${currency_code.toLowerCase()} $outstanding_balance"
        amount_outstanding_confirm.text = "${currency_code.toLowerCase()} $outstanding_balance"
        client_name_confirm.text = _client_name
        due_amount_confirm.text = "${currency_code.toLowerCase()} $installments_amount"
        due_date_confirm.text = formated_next_installment_date
        loan_status_confirm.text = loan_status_name

        loan_start_date.text = formated_transaction_date
        loan_end_date.text = formated_loan_due_date
        instalment_due_date.text = formated_next_installment_date
        instalment_amount.text = "${currency_code.toLowerCase()} $installments_amount"
        repayment_frequency.text = payment_frequency.toString()
        credit_status.text = loan_status_name.toString()
        display_days_in_arrears.text = show_days_in_arrears

        // Repayment history is offered only when there are entries beyond the first.
        val sizeOfLoanHistory = _request.transaction_infos.size
        if (sizeOfLoanHistory > 1){
            repayment_history.visibility = View.VISIBLE
        }else{
            repayment_history.visibility = View.GONE
        }

        // Only status id 2 touches the collection button. It is hidden once collection_status
        // holds real text and shown when that is null, the text null or empty; for other statuses
        // its current visibility is left unchanged.
        if (loan_status_id == "2"){
            if (_request.collection_status != null && _request.collection_status != "null" && _request.collection_status.isEmpty() == false){
                send_to_collection_button.visibility = View.GONE
            }else{
                send_to_collection_button.visibility = View.VISIBLE
            }
        }

        //BUTTON UPDATE LOAN
        update_loan_button.setOnClickListener {
            // Opening the update form rebuilds the status spinner from outstanding_balance as
            // formatted above, which is why retritiveLoanStatus strips grouping commas before
            // reading it.
            loan_update_view.visibility = View.VISIBLE
            loan_details_view.visibility = View.GONE
            loan_history_house.visibility = View.GONE
            retritiveLoanStatus(outstanding_balance)
        }

        //UPDATE LOAN BACK BUTTON
        update_loan_back_button.setOnClickListener {
            loan_update_view.visibility = View.GONE
            loan_details_view.visibility = View.VISIBLE
            loan_history_house.visibility = View.GONE
        }

        //SAVE UPDATED LOAN RECORD
        update_loan_save_button.setOnClickListener(UpdateLoanSaveClickListener(this))

        //SEND TO COLLECTION BUTTON ACTION
        send_to_collection_button.setOnClickListener {
            // Uses the record's own transaction_number, whereas extractData1 sends
            // transaction_number1.
            sendToCollection(_request.transaction_number)
        }
        //REPAYMENT HISTORY OPEN LAYOUT BUTTON
        repayment_history.setOnClickListener {
            // A new LoanHitoryAdptor is built on each tap and given the whole transaction_infos
            // list, first entry included, through setEvent.
            loan_update_view.visibility = View.GONE
            loan_details_view.visibility = View.GONE
            loan_history_house.visibility = View.VISIBLE
            loan_history_list.layoutManager = LinearLayoutManager(activity)
            loanHitoryAdptor = LoanHitoryAdptor(activity!!)
            loan_history_list.adapter = loanHitoryAdptor
            loanHitoryAdptor.setEvent(_request.transaction_infos)
        }
    }

    /**
     * Same flow as extractData but reads _request1. Here the back button leaves the history pane
     * as it is, and history goes through setLoanEvent.
     */
    fun extractData1(){
        if (_request1.transaction_infos[0].status.code == "T03"){
            update_loan_button.visibility = View.GONE
        }else{
            update_loan_button.visibility = View.VISIBLE
        }
        val formatter = DecimalFormat("#,###.##")
        // Only logged; for a null transaction_date toString yields the text null. The date that is
        // shown comes from _transaction_date below.
        val transaction_date = _request1.transaction_infos[0].transaction_date.toString()!!
        Log.d("transaction_date_", transaction_date)
        Log.d("data_foundddd_now", _request1.collection_status.toString()!!)
        val loan_amount = if (_request1.transaction_infos[0].loan_amount  != null)
                            if (_request1.transaction_infos[0].loan_amount  != "null")
                                formatter.format(_request1.transaction_infos[0].loan_amount.toBigDecimal()) else "---"
                        else "---"
        val client_loan_type = _request1.transaction_type.toString()
        val outstanding_balance = if (_request1.transaction_infos[0].current_balance  != null)
                                    if (_request1.transaction_infos[0].current_balance  != "null")
                                        formatter.format(_request1.transaction_infos[0].current_balance.toBigDecimal()) else "---"
                                else "---"
        val _transaction_date = if (_request1.transaction_infos[0].transaction_date  != null)
                                    if (_request1.transaction_infos[0].transaction_date  != "null")
                                        _request1.transaction_infos[0].transaction_date  else "---"
                                else "---"
        val _loan_due_date = if (_request1.transaction_infos[0].transaction_date_due  != null)
                                if (_request1.transaction_infos[0].transaction_date_due  != "null")
                                    _request1.transaction_infos[0].transaction_date_due  else "---"
                            else "---"
        val _next_installment_date = if (_request1.transaction_infos[0].next_instalment_date  != null)
                                        if (_request1.transaction_infos[0].next_instalment_date  != "null")
                                            _request1.transaction_infos[0].next_instalment_date  else "---"
                                    else "---"
        val _installments_amount = if (_request1.transaction_infos[0].instalments_amount  != null)
                                    if (_request1.transaction_infos[0].instalments_amount  != "null")
                                        formatter.format(_request1.transaction_infos[0].instalments_amount.toBigDecimal()) else "---"
                                else "---"
        val _payment_frequency = if (_request1.transaction_infos[0].payment_frequency  != null)
                                    if (_request1.transaction_infos[0].payment_frequency.name  != "null")
                                        _request1.transaction_infos[0].payment_frequency.name else "---"
                                else "---"
        val currency_id = _request1.transaction_infos[0].currency_id
        val loan_status_id = _request1.transaction_infos[0].status.id
        val show_days_in_arrears = if (_request1.transaction_infos[0].days_in_arrears  != null)
                                        if (_request1.transaction_infos[0].days_in_arrears  != "null")
                                            _request1.transaction_infos[0].days_in_arrears  else "---"
                                    else "---"
        //SET LOAN TYPES
        val data_loans = MySession(activity!!).retrieveSession("loan_types")
        val json = Gson().fromJson<Model.GetCommonConfigs>(data_loans.toString(), Model.GetCommonConfigs::class.java)
        val sizeOfStore = json.data.size
        var loan_type_name = "---"
        for (i in 0 until sizeOfStore) {
            if (json.data[i].id == client_loan_type) {
                loan_type_name = json.data[i].name
            }
        }
        //SET LOAN STATUS
        var loan_status_name = "-"
        val data_loan_status = MySession(activity!!).retrieveSession("loan_status")
        val json_status = Gson().fromJson<Model.GetCommonConfigs>(data_loan_status.toString(), Model.GetCommonConfigs::class.java)
        val sizeOfStatusStore = json_status.data.size
        for (i in 0 until sizeOfStatusStore) {
            if (json_status.data[i].id == loan_status_id) {
                loan_status_name = json_status.data[i].name
            }
        }
        //LOAD CURRENCY
        val data_currency = MySession(activity!!).retrieveSession("currency") as String
        val json_currency = Gson().fromJson<Model.GetCommonConfigs>(data_currency, Model.GetCommonConfigs::class.java)
        val sizeOfCurrencyStore = json_currency.data.size
        var currency_code = ""
        for (i in 0 until sizeOfCurrencyStore) {
            if (json_currency.data[i].id == currency_id) {
                currency_code = json_currency.data[i].code
            }
        }

        val formated_transaction_date = if (_transaction_date != "---"){
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date = dateFormat.parse(_transaction_date)
            UtilClss().getFormartedCurrentDate("yyyy-MM-dd", date)
        }else{
            _transaction_date
        }

        val formated_loan_due_date = if (_loan_due_date != "---"){
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date = dateFormat.parse(_loan_due_date)
            UtilClss().getFormartedCurrentDate("yyyy-MM-dd", date)
        }else{
            _loan_due_date
        }

        val formated_next_installment_date = if (_next_installment_date != "---"){
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date = dateFormat.parse(_next_installment_date)
            UtilClss().getFormartedCurrentDate("yyyy-MM-dd", date)
        }else{
            _next_installment_date
        }


        credit_title.text = _client_name
        client_name.text = _client_name
        identity_number.text = _client_identity
        credit_type.text = loan_type_name.toString()
        principal_amount.text = "${currency_code.toLowerCase()} $loan_amount"
        principal_amount_confirm.text = "${currency_code.toLowerCase()} $loan_amount"
        principal_amount_history.text = "${currency_code.toLowerCase()} $loan_amount"
        amount_outstanding.text = "${currency_code.toLowerCase()} $outstanding_balance"
        amount_outstanding_confirm.text = "${currency_code.toLowerCase()} $outstanding_balance"
        client_name_confirm.text = _client_name
        due_amount_confirm.text = "${currency_code.toLowerCase()} $_installments_amount"
        due_date_confirm.text = formated_next_installment_date
        loan_status_confirm.text = loan_status_name

        loan_start_date.text = formated_transaction_date
        loan_end_date.text = formated_loan_due_date
        instalment_due_date.text = formated_next_installment_date
        instalment_amount.text = "${currency_code.toLowerCase()} $_installments_amount"
        repayment_frequency.text = _payment_frequency.toString()
        credit_status.text = loan_status_name.toString()
        display_days_in_arrears.text = show_days_in_arrears

        val sizeOfLoanHistory = _request1.transaction_infos.size
        if (sizeOfLoanHistory > 1){
            repayment_history.visibility = View.VISIBLE
        }else{
            repayment_history.visibility = View.GONE
        }

        if (loan_status_id == "2"){
            if (_request1.collection_status != null && _request1.collection_status != "null" && _request1.collection_status.isEmpty() == false){
                send_to_collection_button.visibility = View.GONE
            }else{
                send_to_collection_button.visibility = View.VISIBLE
            }
        }

        //BUTTON UPDATE LOAN
        update_loan_button.setOnClickListener {
            loan_update_view.visibility = View.VISIBLE
            loan_details_view.visibility = View.GONE
            loan_history_house.visibility = View.GONE
            retritiveLoanStatus(outstanding_balance)
        }

        //UPDATE LOAN BACK BUTTON
        update_loan_back_button.setOnClickListener {
            loan_update_view.visibility = View.GONE
            loan_details_view.visibility = View.VISIBLE
        }

        //SAVE UPDATED LOAN RECORD
        update_loan_save_button.setOnClickListener {
            // The checks below run in a fixed order and each failure returns before
            // updateSaveLoan: hint row, overdue days for status 2, amount present, amount positive
            // unless status 2, amount not below balance for status 3, then a picked collection
            // date. The status id is found by the same name scan as in the spinner listener.
            val status_name = select_loan_status.selectedItem.toString()
            val data_loans = MySession(activity!!).retrieveSession("loan_status") as String
            val json = Gson().fromJson<Model.GetCommonConfigs>(data_loans, Model.GetCommonConfigs::class.java)
            val sizeOfStore = json.data.size
            var status_id = ""
            for (i in 0 until sizeOfStore) {
                if (json.data[i].name == status_name) {
                    status_id = json.data[i].id
                }
            }
            Log.d("data_loans_status", data_loans)
            // Stays empty for statuses other than 2 and 3 and is sent that way as days_in_arrears.
            var days_overdue = ""

            // Like UpdateLoanSaveClickListener, this refuses to save while the hint row is selected,
            // but its Ok leaves the sheet open.
            if (select_loan_status.selectedItemPosition <= 0) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                builder.setMessage("Please select credit status")
                builder.setPositiveButton("Ok", LoanStatusRequiredCancelListener)
                builder.setCancelable(false)
                builder.show()
                return@setOnClickListener
            }

            if (status_id == "2") {
                // Whitespace-only input counts as empty here.
                if (overdue_days.text.toString().trim().length == 0){
                    overdue_days.error = "required"
                    overdue_days.requestFocus()
                    return@setOnClickListener
                }else{
                    days_overdue = overdue_days.text.toString().trim()
                }
            }

            // Status 3 always sends zero days in arrears.
            if (status_id == "3") {
                days_overdue = "0"
            }

            if (update_loan_amount.text.toString().trim().length == 0){
                update_loan_amount.error = "required"
                update_loan_amount.requestFocus()
                return@setOnClickListener
            }

            // Text that does not parse counts as zero, so abc, 0 and -5 are all rejected. Status 2
            // skips this check and accepts any non-empty amount text.
            if (status_id != "2") {
                if ((update_loan_amount.text.toString().trim().toBigDecimalOrNull() ?: BigDecimal.ZERO) <= BigDecimal.ZERO) {
                    update_loan_amount.error = "invalid amount"
                    update_loan_amount.requestFocus()
                    return@setOnClickListener
                }
            }

            if (status_id == "3"){
                // The balance goes through a string template, so a null current_balance becomes
                // the text null, fails to parse and falls back to zero. With a balance of 500,
                // entering 300 gives compareTo -1 and is refused, while 500 or 600 passes.
                // toBigDecimal on the entered text cannot throw here, because the positive-amount
                // check above already parsed it.
                val cureent_balance = "${_request1.transaction_infos[0].current_balance}".toBigDecimalOrNull() ?: BigDecimal.ZERO
                val ammount_entered = update_loan_amount.text.toString().trim().toBigDecimal()
                if (ammount_entered.compareTo(cureent_balance) == -1){
                    val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                    builder.setMessage("Status cannot be paid! ensure amount is cleared or change the status.")
                    builder.setPositiveButton("Ok", PaidStatusRefusedCancelListener)
                    builder.setCancelable(false)
                    builder.show()
                    return@setOnClickListener
                }
            }

            // A collection date row still showing the placeholder means no date was picked; the
            // error is set on the display view itself.
            val collection_date = loan_collect_date_display.text.toString()
            if (collection_date.trim() == "yyyy-MM-dd"){
                loan_collect_date_display.requestFocus()
                loan_collect_date_display.error = "required"
                return@setOnClickListener
            }

            // transaction_number1 identifies the loan; the amount is sent as the trimmed text, not
            // as the parsed number.
            updateSaveLoan(transaction_number1,
                    update_loan_amount.text.toString().trim(),
                    status_id,
                    days_overdue)
        }

        //SEND TO COLLECTION BUTTON ACTION
        send_to_collection_button.setOnClickListener {
            sendToCollection(transaction_number1)
        }
        //LOAD REPAYMENT HISTORY INTO THE LIST
        repayment_history.setOnClickListener {
            // Same as the extractData history pane, but the list goes to the adapter through
            // setLoanEvent.
            loan_update_view.visibility = View.GONE
            loan_details_view.visibility = View.GONE
            loan_history_house.visibility = View.VISIBLE
            loan_history_list.layoutManager = LinearLayoutManager(activity)
            loanHitoryAdptor = LoanHitoryAdptor(activity!!)
            loan_history_list.adapter = loanHitoryAdptor
            loanHitoryAdptor.setLoanEvent(_request1.transaction_infos)
        }

    }

    /**
     * Builds the spinner choices for the update form: the hint first, then the loan_status config
     * names in stored order, leaving out id 4 when the outstanding amount is zero.
     */
    fun retritiveLoanStatus(outStandingAmount : String){
        loan_status_list = ArrayList<String>()
        // Html.fromHtml turns the string resource into plain text, so any markup in it is not
        // shown literally.
        loan_status_list.add(Html.fromHtml(getString(R.string.select_loan_status)).toString())
        val data_loans = MySession(activity!!).retrieveSession("loan_status")
        // Removes grouping commas from the formatted balance: 1,500.5 becomes 1500.5, and 0 stays
        // 0, whose signum is 0 and so drops id 4.
        var plain_amount = outStandingAmount.replace("[,]".toRegex(), "")
        Log.d("the_status", plain_amount)
        // When no loan_status entry is stored, the error popup is shown, yet the adapter below is
        // still set and holds only the hint.
        if (data_loans != null) {
            val json = Gson().fromJson<Model.GetCommonConfigs>(data_loans.toString(), Model.GetCommonConfigs::class.java)
            val sizeOfStore = json.data.size
            for (i in 0 until sizeOfStore) {
                // with nothing outstanding, status id 4 is not offered; a missing balance ("---")
                // offers every status
                if (plain_amount.toBigDecimalOrNull()?.signum() != 0) {
                    loan_status_list.add(json.data[i].name)
                } else {
                    // Ids are compared as integers, so an id that is not numeric text throws
                    // NumberFormatException.
                    if (json.data[i].id.toInt() != 4) {
                        loan_status_list.add(json.data[i].name)
                    }
                }
            }
        }else{
            configsErrorPopup("Error getting loan status! Please update system configuration and try again.", activity!!)
        }
        // A new adapter is set on every call, replacing the previous list and its selection.
        select_loan_status.adapter =
        ArrayAdapter(
            activity!!,
            android.R.layout.simple_spinner_dropdown_item,
            loan_status_list)
    }


    /**
     * Stores the record and header strings for extractData and must run before the sheet's view is
     * created. It leaves requestType unchanged, so it only selects extractData on an instance
     * where loanDetails1 was never called.
     */
    fun loanDetails(request: Model.GetCustomerDataTransactions, name: String, identity: String){
        _client_name = name
        _client_identity = identity
        _request = request
    }
    /**
     * Stores the record for extractData1 and sets requestType to 1, which also makes
     * onSaveInstanceState save _request1. A non-empty transaction_number shows more_loan_action
     * and becomes the key for saving and collection.
     */
    fun loanDetails1(request: Model.GetCustomerLoanData, transaction_number : String,
                     name: String, identity: String, transaction_type: String, transaction_description: String){
        _client_name = name
        _client_identity = identity
        requestType = 1
        transaction_number1 = transaction_number
        _request1 = request
        _transaction_type = transaction_type
        _transaction_description = transaction_description
    }

    /**
     * Saves everything needed to rebuild the sheet as one string array, with the active record
     * serialized by Gson; onCreateView reads it back by position.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Positions: 0 requestType, 1 record JSON, 2 name, 3 identity, 4 transaction number, 5
        // transaction type, 6 transaction description. A change to this order needs the same
        // change in the restore code in onCreateView.
        outState.putStringArray("loan", arrayOf("$requestType", Gson().toJson(if (requestType == 0) _request else _request1),
            _client_name, _client_identity, transaction_number1, _transaction_type, _transaction_description))
    }

    /**
     * Sends the update form as JSON to updateCustomerLoan for the given transaction number, behind
     * a non-cancelable progress dialog that every callback path closes first.
     */
    fun updateSaveLoan(transactionNumber: String, amount: String, loan_status_id: String, overDueDays : String){
        val dialogBuild = ProgressDialog(activity!!)
        dialogBuild.setMessage("Loading please wait...")
        dialogBuild.setCancelable(false)
        dialogBuild.show()
        // The next-date placeholder and a blanked row both end up as an empty installment_date.
        var next_instalment_date = loan_next_date_display.text.toString().trim()
        if (loan_next_date_display.text.toString().trim() == "yyyy-MM-dd"){
            next_instalment_date = ""
        }
        // All five values go as strings; transaction_date carries the collection date the user
        // picked, not the loan's start date.
        val json = JSONObject()
        json.put("installment_amount", amount)
        json.put("loan_status_id", loan_status_id)
        json.put("transaction_date", loan_collect_date_display.text.toString().trim())
        json.put("installment_date", next_instalment_date)
        json.put("days_in_arrears", overDueDays)
        Log.d("data_loadeddd", json.toString())
        // OkHttp 3 overload with the media type first and the JSON text as body.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        // The bearer token is read from the session key my_token on each call. The call runs
        // asynchronously, and its callbacks use activity!!, so they expect the fragment to still
        // be attached when the response arrives.
        apiService.updateCustomerLoan("Bearer ${MySession(activity!!).retrieveSession("my_token")}",
            body, transactionNumber).enqueue(object : Callback<Model.AddCustomerLoan> {
            override fun onFailure(call: Call<Model.AddCustomerLoan>, t: Throwable) {
                dialogBuild.cancel()
                uncodedErrors(t, activity!!)
            }

            override fun onResponse(call : Call<Model.AddCustomerLoan>, response: Response<Model.AddCustomerLoan>) {
                dialogBuild.cancel()
                // A successful HTTP response shows the success dialog only when api_code is 1010;
                // any other api_code just closes the progress dialog, and a null body makes the !!
                // throw.
                if (response.isSuccessful){
                    if (response.body()!!.api_code == 1010){
                        dialogSuccess(activity!!, "Customer loan updated successfully.")
                    }
                }else{
                    // The error body is read once as text before branching; it is used only for
                    // logging.
                    val jsonError = response.errorBody()!!
                    val dataString = jsonError.string()
                    // Codes above 500 get a system-error toast; 500 itself is not above 500 and
                    // falls through to the later branches.
                    if (response.code() > 500){
                        val toast: Toast = Toast.makeText(activity!!, "System error please try again later.",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        return
                    }
                    Log.d("error_found", dataString)
                    Log.d("error_found_code", response.code().toString())
                    // 401 hands over to RefreshToken.dialogRefreshToken instead of showing a
                    // toast.
                    if (response.code() == 401) {
                        RefreshToken().dialogRefreshToken(activity!!)
                        return
                    }
                    // Every other failing status, 500 included, gets this generic toast.
                    val toast: Toast = Toast.makeText(activity!!, "Error occurred! try again later.",
                        Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        })
    }

    /**
     * Asks the server to move the loan with this transaction number to collection, using the same
     * progress dialog, api_code 1010 success check and error branches as updateSaveLoan.
     */
    fun sendToCollection(transactionNumber: String){
        val dialogBuild = ProgressDialog(activity!!)
        dialogBuild.setMessage("Loading please wait...")
        dialogBuild.setCancelable(false)
        dialogBuild.show()
        Log.d("txn_ref", transactionNumber)
        // Only the token and transaction number are sent; there is no request body.
        apiService.sendToCollection("Bearer ${MySession(activity!!).retrieveSession("my_token")}", transactionNumber).enqueue(object : Callback<Model.AddCustomerLoan> {
            override fun onFailure(call: Call<Model.AddCustomerLoan>, t: Throwable) {
                dialogBuild.cancel()
                uncodedErrors(t, activity!!)
            }

            override fun onResponse(
                call: Call<Model.AddCustomerLoan>,
                response: Response<Model.AddCustomerLoan>
            ) {
                dialogBuild.cancel()
                if (response.isSuccessful){
                    if (response.body()!!.api_code == 1010){
                        dialogSuccess(activity!!, "Customer loan sent to collection successfully.")
                    }
                }else{
                    val jsonError = response.errorBody()!!
                    val dataString = jsonError.string()
                    if (response.code() > 500){
                        val toast: Toast = Toast.makeText(activity!!, "System error please try again later.",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        return
                    }
                    Log.d("error_found", dataString)
                    Log.d("error_found_code", response.code().toString())
                    if (response.code() == 401) {
                        RefreshToken().dialogRefreshToken(activity!!)
                        return
                    }
                    val toast: Toast = Toast.makeText(activity!!, "Error occurred! try again later.",
                        Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }

            }

        })
    }

    /**
     * Deletes the loan with the given transaction id through deleteCustomerLoan, with the same
     * progress, success and error handling as updateSaveLoan.
     */
    fun deleteLoan(txn_id: String) {
        val dialogBuild = ProgressDialog(activity!!)
        dialogBuild.setMessage("Loading please wait...")
        dialogBuild.setCancelable(false)
        dialogBuild.show()

        apiService.deleteCustomerLoan("Bearer ${MySession(activity!!).retrieveSession("my_token")}", txn_id).enqueue(
            object : Callback<Model.DeleteCustomerLoan> {
                override fun onFailure(call: Call<Model.DeleteCustomerLoan>, t: Throwable) {
                    dialogBuild.cancel()
                    uncodedErrors(t, activity!!)
                }

                override fun onResponse(call: Call<Model.DeleteCustomerLoan>, response: Response<Model.DeleteCustomerLoan>) {
                    dialogBuild.cancel()
                    if (response.isSuccessful) {
                        if (response.body()!!.api_code == 1010) {
                            dialogSuccess(activity!!, "Customer loan deleted successfully.")
                        }
                    } else {
                        val jsonError = response.errorBody()!!
                        val dataString = jsonError.string()
                        if (response.code() > 500) {
                            val toast: Toast = Toast.makeText(
                                activity!!,
                                "System error please try again later.",
                                Toast.LENGTH_LONG
                            )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                            return
                        }
                        Log.d("error_found", dataString)
                        Log.d("error_found_code", response.code().toString())
                        if (response.code() == 401) {
                            RefreshToken().dialogRefreshToken(activity!!)
                            return
                        }
                        val toast: Toast = Toast.makeText(
                            activity!!,
                            "Error occurred! try again later.",
                            Toast.LENGTH_LONG
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
            })
    }

    /**
     * Shows a full-width confirmation dialog whose Ok button closes both the dialog and this sheet
     * and broadcasts auto-load-loans. The context must be an Activity, because it is cast to check
     * isFinishing.
     */
    fun dialogSuccess(context: Context, msg : String){
        val dialog = Dialog(context)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_success)
        // Copies the dialog window's current attributes and widens them to the full width; they
        // are applied only after show.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        val confirm_dialog_msg = dialog.findViewById<TextView>(R.id.dialog_msg)
        val button = dialog.findViewById<MaterialButton>(R.id.success_dialog_ok)
        confirm_dialog_msg.text = msg
        // Skips showing while the activity is finishing; the Ok listener below is still attached
        // in that case.
        if (!(context as Activity).isFinishing()) {
            dialog.show()
            dialog.window!!.attributes = layoutParams
        }
        button.setOnClickListener {
            dialog.dismiss()
            this@BottomSheetCustomerLoanDetails.dismiss()
            // Local broadcast with action auto-load-loans and the int extra message set to 1,
            // received only by receivers registered for that action in this app process.
            val intent = Intent("auto-load-loans")
            intent.putExtra("message", 1)
            LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
        }
    }

    /**
     * Non-cancelable alert used when loan status configuration is missing. Its Ok starts
     * LoginSignupActivity in a fresh task with EXIT set to true, then dismisses this sheet.
     */
    fun configsErrorPopup(msg: String, context: Context) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(msg)
        // The dialog is cancelled before the new activity starts, so it is not left open over the
        // old task.
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, id ->
            dialog.cancel()
            val intent = Intent(
                context.applicationContext,
                LoginSignupActivity::class.java
            )
            // CLEAR_TASK with NEW_TASK replaces the whole existing task with LoginSignupActivity,
            // so Back does not return to the earlier screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("EXIT", true)
            context.startActivity(intent)
            // Runs after startActivity, so the sheet is dismissed even though its activity is
            // being cleared.
            dismiss()
        })
        builder.setCancelable(false)
        builder.show()
    }

}
