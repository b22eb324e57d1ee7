/*
 * Collects the details of one customer loan in a form and sends them as JSON to the loan API,
 * either as a new record for a client or as an update of an existing transaction. onCreate reads
 * the client and transaction from the launching Intent, fills the four dropdowns from
 * configuration lists stored in MySession, wires the date rows, and in edit mode prefills the form
 * through receiveData. Both action buttons run the same field checks before saveData or updateData
 * maps each dropdown label back to its configuration id by searching the same stored lists again.
 * The dropdowns must be built before receiveData selects entries in them, and the first entry of
 * every dropdown is a prompt that the checks treat as no selection.
 */
package com.lorlavo.aminika.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MyDialogs
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.UtilClss
import com.lorlavo.aminika.utils.uncodedErrors
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps the dropdown lists and the client id as fields so that the click handlers and the save
 * methods, which run after onCreate has returned, can reach them.
 */
class AddNewLoanActivity : AppCompatActivity() {
    /**
     * Each of these lists starts with a prompt at position 0, followed by configuration entries in
     * stored order; the button checks reject position 0, and the spinners show exactly these
     * lists.
     */
    lateinit var loan_type_list: ArrayList<String>
    lateinit var loan_payment_frequency_list: ArrayList<String>
    lateinit var loan_status_list: ArrayList<String>
    lateinit var currency_list: ArrayList<String>
    /**
     * Built on first use by the lazy delegate with AddNewLoanApiServiceProvider as its
     * initializer, so the first save or update creates the service and later calls reuse it.
     */
    private val apiService: Api by lazy(AddNewLoanApiServiceProvider)
    /**
     * Read from the current time in onCreate; month follows Calendar's zero-based numbering, so
     * March is stored as 2, and hour uses the 24-hour field.
     */
    lateinit var c: Calendar
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0
    var hour: Int = 0
    var min: Int = 0
    /**
     * Set from the required "id" extra and later parsed to Int as the client value passed to
     * addCustomerLoan; text that is not a whole number makes that parse throw
     * NumberFormatException at save time, not here.
     */
    var _client_id: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_loan)

        // Taking all five date fields from one Calendar snapshot keeps them consistent with one
        // another.
        c = Calendar.getInstance()
        year = c.get(Calendar.YEAR)
        month = c.get(Calendar.MONTH)
        day = c.get(Calendar.DAY_OF_MONTH)
        hour = c.get(Calendar.HOUR_OF_DAY)
        min = c.get(Calendar.MINUTE)

        val _client_name = intent.getStringExtra("name")
        val idExtra = intent.getStringExtra("id")
        // The !! makes a launch without an "id" extra throw NullPointerException here, before any
        // view is filled.
        _client_id = idExtra!!
        val _identity_type_id = intent.getStringExtra("identity_type_id")
        val _identity_number = intent.getStringExtra("identity_number")
        val _screen = intent.getStringExtra("screen")
        // When present, this is the JSON of an existing loan used to prefill the form; when absent
        // it reaches receiveData as the text "null" through toString.
        val transaction_data: String? = intent.getStringExtra("data")
        val _transaction_number = intent.getStringExtra("transaction_number")
        val _transaction_type: String? = intent.getStringExtra("transaction_type")
        val _transaction_description: String? = intent.getStringExtra("transaction_description")
        
        // These build the spinner adapters and must run before receiveData at the end of onCreate,
        // because receiveData selects items by searching those adapters and falls back to position
        // 0 when nothing matches.
        retrieveCurrency()
        retritiveLoanType()
        retritiveLoanPaymentFrequency()
        retritiveLoanStatus()

        // Registers the three date-row click listeners and puts today's date in the transaction
        // date display.
        getAllDates()
        var _identity_type_name = ""

        // The cast to String throws if nothing is stored under "identity_types", whereas the
        // dropdown loaders check for null first and show a dialog instead.
        val sessionIdentity: String = MySession(this).retrieveSession("identity_types") as String
        val _identity_data = Gson().fromJson(sessionIdentity, Model.GetCommonConfigs::class.java)

        // The scan has no break, so if two entries share the id the last one wins; with no match
        // the name stays empty and the label falls back to "Identity ".
        var identity_len = _identity_data.data.size - 1
        for (i in 0..identity_len){
            if (_identity_data.data[i].id == _identity_type_id){
                _identity_type_name = _identity_data.data[i].name
            }
        }

        val titleSave = if (_identity_type_name.isEmpty()){
            "Identity "
        }else{
            "$_identity_type_name "
        }

        val client_name =  findViewById<TextView>(R.id.client_name)
        // A missing "name" extra is rendered as the text "null" by the string template; the
        // identity number below behaves the same way.
        client_name.setText("$_client_name")

        val identity_type_name =  findViewById<TextView>(R.id.identity_type)
        identity_type_name.setText(titleSave)

        val identity_number =  findViewById<TextView>(R.id.identity_number)
        identity_number.setText("$_identity_number")

        // Both the close icon and the cancel button end the activity without sending anything.
        findViewById<ImageView>(R.id.close_new_loan_details).setOnClickListener { finish() }

        findViewById<MaterialButton>(R.id.cancel).setOnClickListener { finish() }
        
        // Only the exact value "edit" selects edit mode, which shows the update button and hides
        // the transaction number field; any other value, or none, gives add mode, where the
        // auto-calculation watchers are attached.
        if (_screen == "edit"){
            findViewById<MaterialButton>(R.id.update_loan_details).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.save_new_loan).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.transaction_number_house).visibility = View.GONE
        }else{
            findViewById<MaterialButton>(R.id.update_loan_details).visibility = View.GONE
            findViewById<MaterialButton>(R.id.save_new_loan).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.transaction_number_house).visibility = View.VISIBLE
            autoCalculateFields()
        }

        // Checks run in form order and stop at the first failure, so one problem is reported per
        // tap; spinners report through a dialog, text fields through focus plus an inline
        // "required" error.
        findViewById<MaterialButton>(R.id.save_new_loan).setOnClickListener{
            val selectLoan = findViewById<SearchableSpinner>(R.id.select_loan_type)
            val selectedPosstion = selectLoan.selectedItemPosition
            // Position 0 is the prompt added by retritiveLoanType, and an empty spinner reports
            // -1, so anything below 1 means no type was chosen.
            if (selectedPosstion < 1){
                generalPopup("Please select loan type.")
                return@setOnClickListener
            }

            val selectCurrency = findViewById<SearchableSpinner>(R.id.select_currency)
            val selectedCurrencyPosstion = selectCurrency.selectedItemPosition
            if (selectedCurrencyPosstion < 1){
                generalPopup("Please select currency.")
                return@setOnClickListener
            }

            val loan_amount =  findViewById<TextInputEditText>(R.id.loan_amount)
            val loan_amount_val = (loan_amount.text).toString()
            // Only blank input is rejected; the text is not parsed here, so whitespace-only counts
            // as blank but any non-blank text passes.
            if (loan_amount_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.loan_amount).requestFocus()
                findViewById<TextInputEditText>(R.id.loan_amount).error = "required"
                return@setOnClickListener
            }

            val loan_duration =  findViewById<TextInputEditText>(R.id.loan_duration)
            val loan_duration_val = (loan_duration.text).toString()
            // Duration is checked for blank only; a non-numeric duration would already have been
            // fed to toInt by the duration watcher in add mode.
            if (loan_duration_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.loan_duration).requestFocus()
                findViewById<TextInputEditText>(R.id.loan_duration).error = "required"
                return@setOnClickListener
            }

            val selectStatus = findViewById<SearchableSpinner>(R.id.select_loan_status)
            val selectedStatusPosstion = selectStatus.selectedItemPosition
            if (selectedStatusPosstion < 1){
                generalPopup("Please select loan status.")
                return@setOnClickListener
            }

            val current_balance =  findViewById<TextInputEditText>(R.id.current_balance)
            val current_balance_val = (current_balance.text).toString()
            if (current_balance_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.current_balance).requestFocus()
                findViewById<TextInputEditText>(R.id.current_balance).error = "required"
                return@setOnClickListener
            }

            val overdue_amount =  findViewById<TextInputEditText>(R.id.overdue_amount)
            val overdue_amount_val = (overdue_amount.text).toString()
            if (overdue_amount_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.overdue_amount).requestFocus()
                findViewById<TextInputEditText>(R.id.overdue_amount).error = "required"
                return@setOnClickListener
            }

            val days_in_arrears =  findViewById<TextInputEditText>(R.id.days_in_arrears)
            val days_in_arrears_val = (days_in_arrears.text).toString()
            if (days_in_arrears_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.days_in_arrears).requestFocus()
                findViewById<TextInputEditText>(R.id.days_in_arrears).error = "required"
                return@setOnClickListener
            }

            // Date rows are TextViews filled by pickers or code; the literal "yyyy-MM-dd" is the
            // placeholder the duration watcher writes back when the duration is cleared, so it
            // counts as missing too.
            val loan_end_date_display =  findViewById<TextView>(R.id.loan_end_date_display)
            val loan_end_date_display_val = (loan_end_date_display.text).toString()
            if (loan_end_date_display_val.trim().isEmpty()) {
                findViewById<TextView>(R.id.loan_end_date_display).requestFocus()
                findViewById<TextView>(R.id.loan_end_date_display).error = "required"
                return@setOnClickListener
            }else if(loan_end_date_display_val.trim() == "yyyy-MM-dd"){
                findViewById<TextView>(R.id.loan_end_date_display).requestFocus()
                findViewById<TextView>(R.id.loan_end_date_display).error = "required"
                return@setOnClickListener
            }

            val instalment_amount =  findViewById<TextInputEditText>(R.id.instalment_amount)
            val instalment_amount_val = (instalment_amount.text).toString()
            if (instalment_amount_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.instalment_amount).requestFocus()
                findViewById<TextInputEditText>(R.id.instalment_amount).error = "required"
                return@setOnClickListener
            }

            val next_installment_amount =  findViewById<TextInputEditText>(R.id.next_installment_amount)
            val next_installment_amount_val = (next_installment_amount.text).toString()
            if (next_installment_amount_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.next_installment_amount).requestFocus()
                findViewById<TextInputEditText>(R.id.next_installment_amount).error = "required"
                return@setOnClickListener
            }

            // Repayment frequency is checked after the amounts, matching its place in the form, so
            // the order of these blocks sets which error the user sees first.
            val select_repayment_frequency = findViewById<SearchableSpinner>(R.id.select_repayment_frequency)
            val selected_repayment_frequency = select_repayment_frequency.selectedItemPosition
            if (selected_repayment_frequency < 1){
                generalPopup("Please select repayment frequency.")
                return@setOnClickListener
            }

            val installment_in_arrears =  findViewById<TextInputEditText>(R.id.installment_in_arrears)
            val installment_in_arrears_val = (installment_in_arrears.text).toString()
            if (installment_in_arrears_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.installment_in_arrears).requestFocus()
                findViewById<TextInputEditText>(R.id.installment_in_arrears).error = "required"
                return@setOnClickListener
            }

            val installment_due_dated_display =  findViewById<TextView>(R.id.installment_due_dated_display)
            val installment_due_dated_display_val = (installment_due_dated_display.text).toString()
            if (installment_due_dated_display_val.trim().isEmpty()) {
                findViewById<TextView>(R.id.installment_due_dated_display).requestFocus()
                findViewById<TextView>(R.id.installment_due_dated_display).error = "required"
                return@setOnClickListener
            }else if(installment_due_dated_display_val.trim() == "yyyy-MM-dd"){
                findViewById<TextView>(R.id.installment_due_dated_display).requestFocus()
                findViewById<TextView>(R.id.installment_due_dated_display).error = "required"
                return@setOnClickListener
            }

            // The transaction date is defaulted to today by getAllDates, so this check fails only
            // if that text was cleared or replaced with the placeholder.
            val transaction_dated_display =  findViewById<TextView>(R.id.transaction_dated_display)

            val transaction_dated_display_val = (transaction_dated_display.text).toString()
            if (transaction_dated_display_val.trim().isEmpty()) {
                findViewById<TextView>(R.id.transaction_dated_display).requestFocus()
                findViewById<TextView>(R.id.transaction_dated_display).error = "required"
                return@setOnClickListener
            }else if(transaction_dated_display_val.trim() == "yyyy-MM-dd"){
                findViewById<TextView>(R.id.transaction_dated_display).requestFocus()
                findViewById<TextView>(R.id.transaction_dated_display).error = "required"
                return@setOnClickListener
            }

            // saveData reads every field again itself rather than taking the values checked above,
            // so the checks and the payload must stay on the same view ids.
            saveData()
        }

        // update_loan_details
        findViewById<MaterialButton>(R.id.update_loan_details).setOnClickListener{
            // Same checks in the same order as the save handler; only the final call differs, so a
            // change to one list of checks has to be made in both.
            val selectLoan = findViewById<SearchableSpinner>(R.id.select_loan_type)
            val selectedPosstion = selectLoan.selectedItemPosition
            if (selectedPosstion < 1){
                generalPopup("Please select loan type.")
                return@setOnClickListener
            }

            val selectCurrency = findViewById<SearchableSpinner>(R.id.select_currency)
            val selectedCurrencyPosstion = selectCurrency.selectedItemPosition
            if (selectedCurrencyPosstion < 1){
                generalPopup("Please select currency.")
                return@setOnClickListener
            }

            val loan_amount =  findViewById<TextInputEditText>(R.id.loan_amount)
            val loan_amount_val = (loan_amount.text).toString()
            if (loan_amount_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.loan_amount).requestFocus()
                findViewById<TextInputEditText>(R.id.loan_amount).error = "required"
                return@setOnClickListener
            }

            val loan_duration =  findViewById<TextInputEditText>(R.id.loan_duration)
            val loan_duration_val = (loan_duration.text).toString()
            if (loan_duration_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.loan_duration).requestFocus()
                findViewById<TextInputEditText>(R.id.loan_duration).error = "required"
                return@setOnClickListener
            }

            val selectStatus = findViewById<SearchableSpinner>(R.id.select_loan_status)
            val selectedStatusPosstion = selectStatus.selectedItemPosition
            if (selectedStatusPosstion < 1){
                generalPopup("Please select loan status.")
                return@setOnClickListener
            }

            val current_balance =  findViewById<TextInputEditText>(R.id.current_balance)
            val current_balance_val = (current_balance.text).toString()
            if (current_balance_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.current_balance).requestFocus()
                findViewById<TextInputEditText>(R.id.current_balance).error = "required"
                return@setOnClickListener
            }

            val overdue_amount =  findViewById<TextInputEditText>(R.id.overdue_amount)
            val overdue_amount_val = (overdue_amount.text).toString()
            if (overdue_amount_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.overdue_amount).requestFocus()
                findViewById<TextInputEditText>(R.id.overdue_amount).error = "required"
                return@setOnClickListener
            }

            val days_in_arrears =  findViewById<TextInputEditText>(R.id.days_in_arrears)
            val days_in_arrears_val = (days_in_arrears.text).toString()
            if (days_in_arrears_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.days_in_arrears).requestFocus()
                findViewById<TextInputEditText>(R.id.days_in_arrears).error = "required"
                return@setOnClickListener
            }

            val loan_end_date_display =  findViewById<TextView>(R.id.loan_end_date_display)
            val loan_end_date_display_val = (loan_end_date_display.text).toString()
            if (loan_end_date_display_val.trim().isEmpty()) {
                findViewById<TextView>(R.id.loan_end_date_display).requestFocus()
                findViewById<TextView>(R.id.loan_end_date_display).error = "required"
                return@setOnClickListener
            }else if(loan_end_date_display_val.trim() == "yyyy-MM-dd"){
                findViewById<TextView>(R.id.loan_end_date_display).requestFocus()
                findViewById<TextView>(R.id.loan_end_date_display).error = "required"
                return@setOnClickListener
            }

            val instalment_amount =  findViewById<TextInputEditText>(R.id.instalment_amount)
            val instalment_amount_val = (instalment_amount.text).toString()
            if (instalment_amount_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.instalment_amount).requestFocus()
                findViewById<TextInputEditText>(R.id.instalment_amount).error = "required"
                return@setOnClickListener
            }

            val next_installment_amount =  findViewById<TextInputEditText>(R.id.next_installment_amount)
            val next_installment_amount_val = (next_installment_amount.text).toString()
            if (next_installment_amount_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.next_installment_amount).requestFocus()
                findViewById<TextInputEditText>(R.id.next_installment_amount).error = "required"
                return@setOnClickListener
            }

            val select_repayment_frequency = findViewById<SearchableSpinner>(R.id.select_repayment_frequency)
            val selected_repayment_frequency = select_repayment_frequency.selectedItemPosition
            if (selected_repayment_frequency < 1){
                generalPopup("Please select repayment frequency.")
                return@setOnClickListener
            }

            val installment_in_arrears =  findViewById<TextInputEditText>(R.id.installment_in_arrears)
            val installment_in_arrears_val = (installment_in_arrears.text).toString()
            if (installment_in_arrears_val.trim().isEmpty()) {
                findViewById<TextInputEditText>(R.id.installment_in_arrears).requestFocus()
                findViewById<TextInputEditText>(R.id.installment_in_arrears).error = "required"
                return@setOnClickListener
            }

            val installment_due_dated_display =  findViewById<TextView>(R.id.installment_due_dated_display)
            val installment_due_dated_display_val = (installment_due_dated_display.text).toString()
            if (installment_due_dated_display_val.trim().isEmpty()) {
                findViewById<TextView>(R.id.installment_due_dated_display).requestFocus()
                findViewById<TextView>(R.id.installment_due_dated_display).error = "required"
                return@setOnClickListener
            }else if(installment_due_dated_display_val.trim() == "yyyy-MM-dd"){
                findViewById<TextView>(R.id.installment_due_dated_display).requestFocus()
                findViewById<TextView>(R.id.installment_due_dated_display).error = "required"
                return@setOnClickListener
            }

            val transaction_dated_display =  findViewById<TextView>(R.id.transaction_dated_display)
            val transaction_dated_display_val = (transaction_dated_display.text).toString()
            if (transaction_dated_display_val.trim().isEmpty()) {
                findViewById<TextView>(R.id.transaction_dated_display).requestFocus()
                findViewById<TextView>(R.id.transaction_dated_display).error = "required"
                return@setOnClickListener
            }else if(transaction_dated_display_val.trim() == "yyyy-MM-dd"){
                findViewById<TextView>(R.id.transaction_dated_display).requestFocus()
                findViewById<TextView>(R.id.transaction_dated_display).error = "required"
                return@setOnClickListener
            }

            // The !! throws if edit mode was opened without a "transaction_number" extra; the
            // value becomes the path argument of updateCustomersLoan.
            updateData(_transaction_number!!)
        }

        // In add mode the data extra is absent, so the text "null" is passed, Gson parses it to a
        // null object and receiveData returns without touching the form.
        receiveData(transaction_data.toString(), _transaction_type.toString(), _transaction_description.toString())
    }

    /**
     * Attached only in add mode. The watchers fire on every text change, so typing in the loan
     * amount rewrites the current balance and typing in the duration rewrites the end date and
     * instalment amount; the instalment is recomputed only on a duration change, not when the
     * amount changes afterwards.
     */
    fun autoCalculateFields(){
        findViewById<TextInputEditText>(R.id.loan_amount).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { // mirrors the loan amount into the current balance
                val loan_amount =  findViewById<TextInputEditText>(R.id.loan_amount)
                val loan_amount_val = (loan_amount.text).toString()
                // An emptied amount sets the balance to "0" rather than leaving it blank, so the
                // balance still passes the required check.
                if(loan_amount_val.trim().length > 0){
                    findViewById<TextInputEditText>(R.id.current_balance).setText("${loan_amount_val.trim()}")
                }else{
                    findViewById<TextInputEditText>(R.id.current_balance).setText("0")
                }
            }
        })

        findViewById<TextInputEditText>(R.id.loan_duration).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { // derives the end date and instalment amount from the duration in months
                val durationData = findViewById<TextInputEditText>(R.id.loan_duration)
                val selDurationVal = (durationData.text).toString()
                val selectedDurationPosition = selDurationVal.trim().length
                if (selectedDurationPosition > 0){
                    // The end date is counted from today's date, not from the transaction date
                    // chosen in the form.
                    val thenDate = UtilClss().getCurrentDateDate("yyyy-MM-dd")
                    // toInt throws NumberFormatException on text that is not a whole number within
                    // Int range, such as "1.5". Calendar.add clamps to the month's last day, so
                    // adding one month to the 31st of a 30-day month gives the 30th.
                    val thenDate1 = addMonthToDate(thenDate!!, "${selDurationVal.trim()}".toInt())
                    findViewById<TextView>(R.id.loan_end_date_display).setText("$thenDate1")

                    val loan_amount =  findViewById<TextInputEditText>(R.id.loan_amount)
                    val loan_amount_val = (loan_amount.text).toString()
                    if (loan_amount_val.trim().length > 0){
                        // BigInteger division truncates: an amount of 1000 over a duration of 3
                        // gives an instalment of 333, and the remainder of 1 is dropped. A decimal
                        // amount such as "1000.50" makes the BigInteger constructor throw
                        // NumberFormatException.
                        val loanAmountBIG = BigInteger("${loan_amount_val.trim()}")
                        val durationBIG = BigInteger("${selDurationVal.trim()}")
                        // A duration of 0 leaves the instalment untouched, since dividing a
                        // BigInteger by zero throws ArithmeticException.
                        if (durationBIG.signum() != 0) {
                            val divisionResultBIG = loanAmountBIG/durationBIG
                            findViewById<TextInputEditText>(R.id.instalment_amount).setText("$divisionResultBIG")
                        }
                    }
                }else{
                    // Clearing the duration restores the placeholder that the button checks treat
                    // as missing, and empties the instalment so it fails its required check too.
                    findViewById<TextView>(R.id.loan_end_date_display).setText("yyyy-MM-dd")
                    findViewById<TextInputEditText>(R.id.instalment_amount).text?.clear()
                }
            }
        })
    }

    /**
     * Rebuilds the list on each call, prompt first and then each stored loan type name; saveData
     * later maps the chosen name back to its id by searching the same stored list.
     */
    fun retritiveLoanType(){
        loan_type_list = ArrayList<String>()
        loan_type_list.add(getString(R.string.select_loan_type))
        val context = this

        // With nothing stored, the spinner still gets an adapter holding only the prompt, and
        // configsErrorPopup sends the user to the login screen.
        val sessionData: Any? = MySession(context).retrieveSession("loan_types")
        Log.d("loan_typesss", "$sessionData")

        if (sessionData != null) {
            // The loop runs over 0..size-1, which is an empty range when data has no entries,
            // leaving only the prompt.
            val gResponse = Gson().fromJson(sessionData.toString(), Model.GetCommonConfigs::class.java)
            val listLen = gResponse.data.size - 1
            for (i in 0..listLen){
                loan_type_list.add(gResponse.data[i].name)
            }
        }else{
            configsErrorPopup("Error getting loan types! Please update system configuration and try again.", context)
        }
        val arrayAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, loan_type_list)
        findViewById<SearchableSpinner>(R.id.select_loan_type).setAdapter(arrayAdapter)
    }

    /**
     * Same pattern as retritiveLoanType for repayment frequencies, read from the
     * "loan_payment_frequency" key and shown by name.
     */
    fun retritiveLoanPaymentFrequency(){
        loan_payment_frequency_list = ArrayList<String>()
        loan_payment_frequency_list.add(getString(R.string.select_loan_frequency))
        val context = this

        val sessionData: Any? = MySession(context).retrieveSession("loan_payment_frequency")
        if (sessionData != null) {
            val gResponse = Gson().fromJson(sessionData.toString(), Model.GetCommonConfigs::class.java)
            val listLen = gResponse.data.size - 1
            for (i in 0..listLen){
                loan_payment_frequency_list.add(gResponse.data[i].name)
            }
        }else{
            configsErrorPopup("Error getting payment frequencies! Please update system configuration and try again.", context)
        }

        val arrayAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, loan_payment_frequency_list)
        findViewById<SearchableSpinner>(R.id.select_repayment_frequency).setAdapter(arrayAdapter)
    }

    fun retritiveLoanStatus(){
        loan_status_list = ArrayList<String>()
        // Html.fromHtml turns the prompt resource into plain text, so tags or entities in that
        // string resource do not appear in the spinner.
        loan_status_list.add(Html.fromHtml(getString(R.string.select_loan_status)).toString())
        val context = this

        val sessionData: Any? = MySession(context).retrieveSession("loan_status")
        if (sessionData != null) {
            val gResponse = Gson().fromJson(sessionData.toString(), Model.GetCommonConfigs::class.java)
            val listLen = gResponse.data.size - 1
            for (i in 0..listLen){

                // The entry whose id is "3" is never offered. Since receiveData selects the status
                // by name, a loan already in that status opens with the prompt selected, because
                // getIndex finds no match and returns 0.
                if ("${gResponse.data[i].id}" != "3") {
                    loan_status_list.add(gResponse.data[i].name)
                }
            }
        }else{
            configsErrorPopup("Error getting loan status! Please update system configuration and try again.", context)
        }

        val arrayAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, loan_status_list)
        findViewById<SearchableSpinner>(R.id.select_loan_status).setAdapter(arrayAdapter)
    }

    fun retrieveCurrency(){
        currency_list = ArrayList<String>()
        // The prompt is a literal here, and entries are trimmed codes rather than names, so every
        // currency lookup in this class compares trimmed codes.
        currency_list.add("Currency")
        val context = this

        val sessionData: Any? = MySession(context).retrieveSession("currency")
        Log.d("currencyss", "$sessionData")

        // Stays empty when no entry has the id checked below, and getIndex then selects position
        // 0, the prompt.
        var kes_currency = ""
        if (sessionData != null) {
            val gResponse = Gson().fromJson(sessionData.toString(), Model.GetCommonConfigs::class.java)

            val listLen = gResponse.data.size - 1
            for (i in 0..listLen){
                // The entry with id "72" becomes the preselected currency, looked up by its
                // trimmed code as the list holds it.
                if ("${gResponse.data[i].id}" == "72"){
                    kes_currency = gResponse.data[i].code.trim()
                }
                currency_list.add(gResponse.data[i].code.trim())
            }
        }else{
            configsErrorPopup("Error getting currencies! Please update system configuration and try again.", context)
        }

        var arrayAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, currency_list)
        findViewById<SearchableSpinner>(R.id.select_currency).setAdapter(arrayAdapter)
        // The selection is applied after the adapter is set, so getIndex searches the list just
        // built; its comparison ignores case.
        findViewById<SearchableSpinner>(R.id.select_currency).setSelection(getIndex(findViewById<SearchableSpinner>(R.id.select_currency), kes_currency))
    }

    /**
     * Each click listener class receives this activity; the display TextViews they fill are the
     * ones the button checks and the save methods read.
     */
    fun getAllDates(){
        findViewById<LinearLayout>(R.id.loan_end_date).setOnClickListener(LoanEndDateClickListener(this))
        findViewById<LinearLayout>(R.id.installment_due_dated_).setOnClickListener(InstallmentDueDateClickListener(this))
        findViewById<LinearLayout>(R.id.transaction_dated).setOnClickListener(TransactionDateClickListener(this))

        // Only the transaction date gets a default; the end date and instalment due date are not
        // set here, the end date being derived from the duration in add mode.
        val defaultCurrentDate = UtilClss().getCurrentDate("yyyy-MM-dd")
        findViewById<TextView>(R.id.transaction_dated_display).setText("$defaultCurrentDate")
    }

    /**
     * Adds a signed number of months in the default time zone and formats the result as
     * yyyy-MM-dd; a negative count moves backwards, so -2 from a day in March gives the same day
     * in January.
     */
    fun addMonthToDate(date: Date, noOfMonths: Int): String {
        val calendar = Calendar.getInstance()
        calendar.setTime(date)
        calendar.add(Calendar.MONTH, noOfMonths)
        return SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime())
    }

    /**
     * Shows a non-cancellable progress dialog, turns each spinner label back into its
     * configuration id, copies every field as a trimmed string into one JSON object and posts it
     * with the stored token. The dialog is cancelled in both callbacks, so each way the request
     * ends closes it.
     */
    fun saveData(){
        val loadDialog = ProgressDialog(this)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()
        val context = this

        val selectCurrency = findViewById<SearchableSpinner>(R.id.select_currency)
        val selectCurrencyVal = selectCurrency.selectedItem.toString()
        val selectCurrencyValP = selectCurrencyVal.trim()

        // The spinner check before this call guarantees a choice, but the stored "currency" entry
        // must still exist, or the cast to String throws.
        val sessionData1: String = MySession(context).retrieveSession("currency") as String
        val data1 = Gson().fromJson(sessionData1, Model.GetCommonConfigs::class.java)

        // The scan compares trimmed codes with no break, so a duplicate code resolves to the last
        // matching id; no match leaves an empty string in the payload.
        var currency_id = ""
        var currency_len = data1.data.size - 1
        for (i in 0..currency_len){
            if (data1.data[i].code.trim() == selectCurrencyValP){
                currency_id = data1.data[i].id
            }
        }

        val selectLoan = findViewById<SearchableSpinner>(R.id.select_loan_type)
        val selectLoanval = selectLoan.selectedItem.toString()

        // Loan type, status and frequency are matched by display name, so two configurations with
        // the same name cannot be told apart and the last one in the stored list wins.
        val sessionData2: String = MySession(context).retrieveSession("loan_types") as String
        val data2 = Gson().fromJson(sessionData2, Model.GetCommonConfigs::class.java)

        var loan_type_id = ""
        var loan_type_len = data2.data.size - 1
        for (i in 0..loan_type_len){
            if (data2.data[i].name == selectLoanval){
                loan_type_id = data2.data[i].id
            }
        }

        val selectLoanStatus = findViewById<SearchableSpinner>(R.id.select_loan_status)
        val selectLoanStatusVal = selectLoanStatus.selectedItem.toString()

        // The full stored status list is searched here, including the entry that
        // retritiveLoanStatus leaves out of the spinner.
        val sessionData3: String = MySession(context).retrieveSession("loan_status") as String
        val data3 = Gson().fromJson(sessionData3, Model.GetCommonConfigs::class.java)

        var loan_status_id = ""
        var status_len = data3.data.size - 1
        for (i in 0..status_len){
            if (data3.data[i].name == selectLoanStatusVal){
                loan_status_id = data3.data[i].id
            }
        }

        val selectloanFreq = findViewById<SearchableSpinner>(R.id.select_repayment_frequency)
        val selectloanFreqVal = selectloanFreq.selectedItem.toString()

        val sessionData4: String = MySession(context).retrieveSession("loan_payment_frequency") as String
        val data4 = Gson().fromJson(sessionData4, Model.GetCommonConfigs::class.java)

        var repayment_frequency_id = ""
        var freq_len = data4.data.size - 1
        for (i in 0..freq_len){
            if (data4.data[i].name == selectloanFreqVal){
                repayment_frequency_id = data4.data[i].id
            }
        }

        // Every value is put as a string, ids and amounts included, so the server receives e.g.
        // "loan_amount":"1000" rather than a JSON number.
        var jsonData = JSONObject()
        jsonData.put("currency_id", "$currency_id")

        val current_balance =  findViewById<TextInputEditText>(R.id.current_balance)
        val current_balance_val = (current_balance.text).toString()
        jsonData.put("current_balance", "${current_balance_val.trim()}")

        val days_in_arrears =  findViewById<TextInputEditText>(R.id.days_in_arrears)
        val days_in_arrears_val = (days_in_arrears.text).toString()
        jsonData.put("days_in_arrears", "${days_in_arrears_val.trim()}")

        val instalment_amount =  findViewById<TextInputEditText>(R.id.instalment_amount)
        val instalment_amount_val = (instalment_amount.text).toString()
        // The key spellings differ between fields ("installment_amount", "instalments_in_arrears",
        // "next_instalment_amount"); they are the names the request carries and must stay as
        // written.
        jsonData.put("installment_amount", "${instalment_amount_val.trim()}")

        val installment_due_dated_display =  findViewById<TextView>(R.id.installment_due_dated_display)
        val installment_due_dated_display_val = (installment_due_dated_display.text).toString()
        jsonData.put("installment_due_date", "${installment_due_dated_display_val.trim()}")

        val installment_in_arrears =  findViewById<TextInputEditText>(R.id.installment_in_arrears)
        val installment_in_arrears_val = (installment_in_arrears.text).toString()
        jsonData.put("instalments_in_arrears", "${installment_in_arrears_val.trim()}")

        val loan_amount =  findViewById<TextInputEditText>(R.id.loan_amount)
        val loan_amount_val = (loan_amount.text).toString()
        jsonData.put("loan_amount", "${loan_amount_val.trim()}")

        val loan_duration =  findViewById<TextInputEditText>(R.id.loan_duration)
        val loan_duration_val = (loan_duration.text).toString()
        jsonData.put("loan_duration", "${loan_duration_val.trim()}")

        val loan_end_date_display =  findViewById<TextView>(R.id.loan_end_date_display)
        val loan_end_date_display_val = (loan_end_date_display.text).toString()
        // In add mode this is the date derived from the duration unless a picker changed it
        // afterwards; the check before saving rules out the placeholder.
        jsonData.put("loan_end_date", "${loan_end_date_display_val.trim()}")

        jsonData.put("loan_status_id", "$loan_status_id")
        jsonData.put("loan_type_id", "$loan_type_id")

        val next_installment_amount =  findViewById<TextInputEditText>(R.id.next_installment_amount)
        val next_installment_amount_val = (next_installment_amount.text).toString()
        jsonData.put("next_instalment_amount", "${next_installment_amount_val.trim()}")

        val overdue_amount =  findViewById<TextInputEditText>(R.id.overdue_amount)
        val overdue_amount_val = (overdue_amount.text).toString()
        jsonData.put("overdue_amount", "${overdue_amount_val.trim()}")

        jsonData.put("repayment_frequency", "$repayment_frequency_id")

        val transaction_dated_display =  findViewById<TextView>(R.id.transaction_dated_display)

        val transaction_dated_display_val = (transaction_dated_display.text).toString()

        jsonData.put("transaction_date", "${transaction_dated_display_val.trim()}")

        // Description and transaction number have no check before saving, so they are sent as
        // empty strings when left blank.
        val transaction_description =  findViewById<TextInputEditText>(R.id.transaction_description)
        val transaction_description_val = (transaction_description.text).toString()
        jsonData.put("transaction_description", "${transaction_description_val.trim()}")

        val transaction_number =  findViewById<TextInputEditText>(R.id.transaction_number)
        val transaction_number_val = (transaction_number.text).toString()
        jsonData.put("transaction_number", "${transaction_number_val.trim()}")

        Log.d("data_to_save", "$jsonData")

        // The body is built from the JSONObject's text with an explicit UTF-8 JSON media type.
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val requestBody  = RequestBody.create(JSON, jsonData.toString())
        // retrieveSession returns Any?, so an absent token is rendered into the header as "Bearer
        // null" by the template.
        val sharedPrefss: Any? = MySession(context).retrieveSession("my_token")
        val token = "Bearer $sharedPrefss"

        // The client id travels as an Int argument beside the body; the JSON itself carries no
        // client field.
        val passed_user_id = "${_client_id}".toInt()
        // Retrofit runs the call off the main thread and delivers both callbacks on Android's main
        // thread, so the dialogs and toasts inside them are shown directly.
        apiService.addCustomerLoan(token, requestBody, passed_user_id).enqueue(object :
            Callback<Model.AddCustomerLoan> {
            override fun onFailure(call: Call<Model.AddCustomerLoan>, t: Throwable) {
                loadDialog.cancel()
                // Transport failures, such as no connection or a timeout, arrive here instead of
                // in onResponse and are handed to uncodedErrors with this activity.
                uncodedErrors(t, context)
            }

            override fun onResponse(call: Call<Model.AddCustomerLoan>, response: Response<Model.AddCustomerLoan>) {
                loadDialog.cancel()

                if (response.isSuccessful) {
                    // The !! throws if a successful response has no body. A success with any
                    // api_code other than 1010 closes the progress dialog and shows nothing
                    // further.
                    val data: Model.AddCustomerLoan = response.body()!!
                    val apiCode = data.api_code
                    if (apiCode == 1010){
                        // The flag stored through updateLoanList is set before the success dialog
                        // opens, and the dialog receives the "loan_created" tag.
                        MySession(context).updateLoanList(true)
                        MyDialogs().dialogSuccess(context, "Customer loan added successfully. Please refresh loan list.", "loan_created")
                    }
                } else {
                    // errorBody can be read only once, and string() consumes it for logging here,
                    // so the branches below decide from the status code alone.
                    val error: ResponseBody? = response.errorBody()
                    Log.d("error_found", "${error!!.string()}")
                    Log.d("error_found_code", "${response.code()}")
                    
                    // Status handling: 500 and above gives a system error toast, 401 opens the
                    // token refresh dialog, 409 shows the duplicate transaction number message,
                    // and any other error status, such as 400 or 404, gets the generic retry
                    // message.
                    if (response.code() >= 500){
                        var toastyError = Toast.makeText(context, "System error please try again later.", Toast.LENGTH_LONG)
                        toastyError.setGravity(Gravity.CENTER, 0, 0)
                        toastyError.show()
                    }else if(response.code() == 401){
                        RefreshToken().dialogRefreshToken(context)
                    }else if(response.code() == 409){
                        var toastyError = Toast.makeText(context, "Transaction number exist! please use different number.", Toast.LENGTH_LONG)
                        toastyError.setGravity(Gravity.CENTER, 0, 0)
                        toastyError.show()
                    }else{
                        var toastyError = Toast.makeText(context, "Error occurred! try again later.", Toast.LENGTH_LONG)
                        toastyError.setGravity(Gravity.CENTER, 0, 0)
                        toastyError.show()
                    }
                }
            }
        })
    }

    /**
     * Same steps as saveData except the endpoint: updateCustomersLoan takes the transaction number
     * from the launching Intent as its path value instead of the client id, and the success text
     * differs.
     */
    fun updateData(_transaction_number: String){
        Log.d("data_txn_found", "$_transaction_number")
        val loadDialog = ProgressDialog(this)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()

        val context = this

        val selectCurrency = findViewById<SearchableSpinner>(R.id.select_currency)
        val selectCurrencyVal = selectCurrency.selectedItem.toString()
        val selectCurrencyValP = selectCurrencyVal.trim()

        // Edit mode relies on the same stored lists as add mode; if one is missing the cast throws
        // here, after the progress dialog is already showing.
        val sessionData1: String = MySession(context).retrieveSession("currency") as String
        val data1 = Gson().fromJson(sessionData1, Model.GetCommonConfigs::class.java)

        var currency_id = ""
        var currency_len = data1.data.size - 1
        for (i in 0..currency_len){
            if (data1.data[i].code.trim() == selectCurrencyValP){
                currency_id = data1.data[i].id
            }
        }

        val selectLoan = findViewById<SearchableSpinner>(R.id.select_loan_type)
        val selectLoanval = selectLoan.selectedItem.toString()

        val sessionData2: String = MySession(context).retrieveSession("loan_types") as String
        val data2 = Gson().fromJson(sessionData2, Model.GetCommonConfigs::class.java)

        var loan_type_id = ""
        var loan_type_len = data2.data.size - 1
        for (i in 0..loan_type_len){
            if (data2.data[i].name == selectLoanval){
                loan_type_id = data2.data[i].id
            }
        }

        val selectLoanStatus = findViewById<SearchableSpinner>(R.id.select_loan_status)
        val selectLoanStatusVal = selectLoanStatus.selectedItem.toString()

        val sessionData3: String = MySession(context).retrieveSession("loan_status") as String
        val data3 = Gson().fromJson(sessionData3, Model.GetCommonConfigs::class.java)

        var loan_status_id = ""
        var status_len = data3.data.size - 1
        for (i in 0..status_len){
            if (data3.data[i].name == selectLoanStatusVal){
                loan_status_id = data3.data[i].id
            }
        }

        val selectloanFreq = findViewById<SearchableSpinner>(R.id.select_repayment_frequency)
        val selectloanFreqVal = selectloanFreq.selectedItem.toString()

        val sessionData4: String = MySession(context).retrieveSession("loan_payment_frequency") as String
        val data4 = Gson().fromJson(sessionData4, Model.GetCommonConfigs::class.java)

        var repayment_frequency_id = ""
        var freq_len = data4.data.size - 1
        for (i in 0..freq_len){
            if (data4.data[i].name == selectloanFreqVal){
                repayment_frequency_id = data4.data[i].id
            }
        }

        var jsonData = JSONObject()
        jsonData.put("currency_id", "$currency_id")

        val current_balance =  findViewById<TextInputEditText>(R.id.current_balance)
        val current_balance_val = (current_balance.text).toString()
        jsonData.put("current_balance", "${current_balance_val.trim()}")

        val days_in_arrears =  findViewById<TextInputEditText>(R.id.days_in_arrears)
        val days_in_arrears_val = (days_in_arrears.text).toString()
        jsonData.put("days_in_arrears", "${days_in_arrears_val.trim()}")

        val instalment_amount =  findViewById<TextInputEditText>(R.id.instalment_amount)
        val instalment_amount_val = (instalment_amount.text).toString()
        jsonData.put("installment_amount", "${instalment_amount_val.trim()}")

        val installment_due_dated_display =  findViewById<TextView>(R.id.installment_due_dated_display)
        val installment_due_dated_display_val = (installment_due_dated_display.text).toString()
        jsonData.put("installment_due_date", "${installment_due_dated_display_val.trim()}")

        val installment_in_arrears =  findViewById<TextInputEditText>(R.id.installment_in_arrears)
        val installment_in_arrears_val = (installment_in_arrears.text).toString()
        jsonData.put("instalments_in_arrears", "${installment_in_arrears_val.trim()}")

        val loan_amount =  findViewById<TextInputEditText>(R.id.loan_amount)
        val loan_amount_val = (loan_amount.text).toString()
        jsonData.put("loan_amount", "${loan_amount_val.trim()}")

        val loan_duration =  findViewById<TextInputEditText>(R.id.loan_duration)
        val loan_duration_val = (loan_duration.text).toString()
        jsonData.put("loan_duration", "${loan_duration_val.trim()}")

        val loan_end_date_display =  findViewById<TextView>(R.id.loan_end_date_display)
        val loan_end_date_display_val = (loan_end_date_display.text).toString()
        jsonData.put("loan_end_date", "${loan_end_date_display_val.trim()}")

        jsonData.put("loan_status_id", "$loan_status_id")
        jsonData.put("loan_type_id", "$loan_type_id")

        val next_installment_amount =  findViewById<TextInputEditText>(R.id.next_installment_amount)
        val next_installment_amount_val = (next_installment_amount.text).toString()
        jsonData.put("next_instalment_amount", "${next_installment_amount_val.trim()}")

        val overdue_amount =  findViewById<TextInputEditText>(R.id.overdue_amount)
        val overdue_amount_val = (overdue_amount.text).toString()
        jsonData.put("overdue_amount", "${overdue_amount_val.trim()}")

        jsonData.put("repayment_frequency", "$repayment_frequency_id")

        val transaction_dated_display =  findViewById<TextView>(R.id.transaction_dated_display)
        val transaction_dated_display_val = (transaction_dated_display.text).toString()
        jsonData.put("transaction_date", "${transaction_dated_display_val.trim()}")

        val transaction_description =  findViewById<TextInputEditText>(R.id.transaction_description)
        val transaction_description_val = (transaction_description.text).toString()
        jsonData.put("transaction_description", "${transaction_description_val.trim()}")

        // In edit mode this field's container is hidden by onCreate and receiveData never fills
        // it, so the value sent is whatever text the field holds.
        val transaction_number =  findViewById<TextInputEditText>(R.id.transaction_number)
        val transaction_number_val = (transaction_number.text).toString()
        jsonData.put("transaction_number", "${transaction_number_val.trim()}")

        Log.d("data_to_save", "$jsonData")

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val requestBody  = RequestBody.create(JSON, jsonData.toString())
        val sharedPrefss: Any? = MySession(context).retrieveSession("my_token")
        val token = "Bearer $sharedPrefss"

        // The transaction number identifies the record to change; the client id is not sent on
        // this path.
        apiService.updateCustomersLoan(token, requestBody, _transaction_number).enqueue(object :
            Callback<Model.AddCustomerLoan> {
            override fun onFailure(call: Call<Model.AddCustomerLoan>, t: Throwable) {
                loadDialog.cancel()
                uncodedErrors(t, context)
            }

            override fun onResponse(call: Call<Model.AddCustomerLoan>, response: Response<Model.AddCustomerLoan>) {
                loadDialog.cancel()

                if (response.isSuccessful) {
                    val data: Model.AddCustomerLoan = response.body()!!
                    val apiCode = data.api_code
                    if (apiCode == 1010){
                        MySession(context).updateLoanList(true)
                        // The same "loan_created" tag and updateLoanList flag are used as after
                        // adding, so both paths end the same way apart from the message.
                        MyDialogs().dialogSuccess(context, "Customer loan updated successfully.", "loan_created")
                    }
                } else {
                    val error: ResponseBody? = response.errorBody()
                    Log.d("error_found", "${error!!.string()}")
                    Log.d("error_found_code", "${response.code()}")

                    // Same status handling as saveData, including the 409 message about the
                    // transaction number.
                    if (response.code() >= 500){
                        var toastyError = Toast.makeText(context, "System error please try again later.", Toast.LENGTH_LONG)
                        toastyError.setGravity(Gravity.CENTER, 0, 0)
                        toastyError.show()
                    }else if(response.code() == 401){
                        RefreshToken().dialogRefreshToken(context)
                    }else if(response.code() == 409){
                        var toastyError = Toast.makeText(context, "Transaction number exist! please use different number.", Toast.LENGTH_LONG)
                        toastyError.setGravity(Gravity.CENTER, 0, 0)
                        toastyError.show()
                    }else{
                        var toastyError = Toast.makeText(context, "Error occurred! try again later.", Toast.LENGTH_LONG)
                        toastyError.setGravity(Gravity.CENTER, 0, 0)
                        toastyError.show()
                    }
                }
            }
        })
    }

    /**
     * Fills the form from an existing loan. Only the first transaction_infos entry is read, so an
     * empty array throws IndexOutOfBoundsException at the first read. Spinners are matched by text
     * through getIndex, so their adapters must already be set.
     */
    fun receiveData(transactionData: String, transaction_type: String, transactionDescription: String){
        val gResponse =  Gson().fromJson(transactionData, Model.GetCustomerLoanData::class.java)
        Log.d("data_json_found", "$gResponse")
        
        // Gson returns null for the JSON literal "null" and for empty input, which is what add
        // mode passes, so the form keeps its defaults.
        if (gResponse == null){
            return
        }

        val _currency_id = gResponse.transaction_infos[0].currency_id
        val _loan_amount = gResponse.transaction_infos[0].loan_amount
        val _name = gResponse.transaction_infos[0].status.name
        val _current_balance = gResponse.transaction_infos[0].current_balance
        val _overdue_balance = gResponse.transaction_infos[0].overdue_balance
        val _days_in_arrears = gResponse.transaction_infos[0].days_in_arrears
        val _transaction_date_due = gResponse.transaction_infos[0].transaction_date_due
        val _instalments_amount = gResponse.transaction_infos[0].instalments_amount
        val _next_instalment_amount = gResponse.transaction_infos[0].next_instalment_amount

        // Frequency and status are taken by name from nested objects and later matched against the
        // spinner text, not by id.
        val _loan_payment_freqency_name = gResponse.transaction_infos[0].payment_frequency.name

        val _instalments_in_arrears = gResponse.transaction_infos[0].instalments_in_arrears
        val _overdue_date = gResponse.transaction_infos[0].overdue_date
        val _transaction_date = gResponse.transaction_infos[0].transaction_date

        val context = this
        val sessionData: Any? = MySession(context).retrieveSession("currency")
        // The stored currency id is turned back into the trimmed code that retrieveCurrency put in
        // the spinner; an unknown id leaves the name empty and the prompt is selected.
        val data1 = Gson().fromJson(sessionData.toString(), Model.GetCommonConfigs::class.java)

        var currency_id_name = ""
        var currency_len = data1.data.size - 1
        for (i in 0..currency_len){
            if (data1.data[i].id == _currency_id){
                currency_id_name = data1.data[i].code.trim()
            }
        }

        // This replaces the currency preselected by retrieveCurrency.
        findViewById<SearchableSpinner>(R.id.select_currency).setSelection(getIndex(findViewById<SearchableSpinner>(R.id.select_currency), currency_id_name))

        val sessionData2: Any? = MySession(context).retrieveSession("loan_types")
        val data2 = Gson().fromJson(sessionData2.toString(), Model.GetCommonConfigs::class.java)

        var _transaction_type_name = ""
        var loan_type_len = data2.data.size - 1
        for (i in 0..loan_type_len){
            // The loan type comes from the separate transaction_type extra rather than from the
            // parsed JSON, and is compared against configuration ids.
            if (data2.data[i].id == transaction_type){
                _transaction_type_name = data2.data[i].name
            }
        }

        findViewById<SearchableSpinner>(R.id.select_loan_type).setSelection(getIndex(findViewById<SearchableSpinner>(R.id.select_loan_type), _transaction_type_name))

        // substringBefore(".") drops the fraction without rounding: "1500.75" shows as 1500, and a
        // value without a dot is kept whole. No watchers are attached in edit mode, so these
        // setText calls do not rewrite the balance or instalment.
        findViewById<TextInputEditText>(R.id.loan_amount).setText("${_loan_amount.substringBefore(".")}")

        findViewById<SearchableSpinner>(R.id.select_loan_status).setSelection(getIndex(findViewById<SearchableSpinner>(R.id.select_loan_status), _name))
        findViewById<TextInputEditText>(R.id.current_balance).setText("${_current_balance.substringBefore(".")}")
        findViewById<TextInputEditText>(R.id.overdue_amount).setText("${_overdue_balance.substringBefore(".")}")
        findViewById<TextInputEditText>(R.id.days_in_arrears).setText("$_days_in_arrears")

        // Both a real null and the text "null" are skipped, leaving the display as it was. The due
        // date from the server fills the end-date display; SimpleDateFormat.parse reads only the
        // leading date and ignores trailing text, but throws ParseException if the text does not
        // start with one.
        if (_transaction_date_due != null){
            if (_transaction_date_due != "null" && _transaction_date_due.length > 0){
                val dateInputFormat = SimpleDateFormat("yyyy-MM-dd")
                val dateInput = dateInputFormat.parse("$_transaction_date_due")
                val formartedCurrentDate = UtilClss().getFormartedCurrentDate("yyyy-MM-dd", dateInput)
                findViewById<TextView>(R.id.loan_end_date_display).setText("$formartedCurrentDate")
            }
        }

        findViewById<TextInputEditText>(R.id.instalment_amount).setText("${_instalments_amount.substringBefore(".")}")
        findViewById<TextInputEditText>(R.id.next_installment_amount).setText("${_next_instalment_amount.substringBefore(".")}")

        findViewById<SearchableSpinner>(R.id.select_repayment_frequency).setSelection(getIndex(findViewById<SearchableSpinner>(R.id.select_repayment_frequency), _loan_payment_freqency_name))

        // Counts are shown as received, with no fraction stripping, unlike the amounts above.
        findViewById<TextInputEditText>(R.id.installment_in_arrears).setText("$_instalments_in_arrears")

        if (_overdue_date != null){
            if (_overdue_date != "null" && _overdue_date.length > 0){
                val dateInputFormat = SimpleDateFormat("yyyy-MM-dd")
                val dateInput = dateInputFormat.parse("$_overdue_date")
                val formartedCurrentDate = UtilClss().getFormartedCurrentDate("yyyy-MM-dd", dateInput)
                // overdue_date fills the instalment due date display, and transaction_date below
                // fills the transaction date, replacing today's default set by getAllDates.
                findViewById<TextView>(R.id.installment_due_dated_display).setText("$formartedCurrentDate")
            }
        }

        if (_transaction_date != null){
            if (_transaction_date != "null" && _transaction_date.length > 0){
                val dateInputFormat = SimpleDateFormat("yyyy-MM-dd")
                val dateInput = dateInputFormat.parse("$_transaction_date")
                val formartedCurrentDate = UtilClss().getFormartedCurrentDate("yyyy-MM-dd", dateInput)
                findViewById<TextView>(R.id.transaction_dated_display).setText("$formartedCurrentDate")
            }
        }

        // The description arrives as its own extra; "null" marks its absence because onCreate
        // converted a missing extra with toString.
        if (transactionDescription != "null"){
            findViewById<TextInputEditText>(R.id.transaction_description).setText("$transactionDescription")
        }
    }

    /**
     * Closes the screen and sends the local "auto-load-loans" broadcast with message 1; finish
     * only schedules the close, so the broadcast still goes out from this call.
     */
    fun finishAddNewLoan() {
        finish()
        val intent = Intent("auto-load-loans")
        intent.putExtra("message", 1)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Used when a configuration list is missing. Each loader that finds its key absent opens its
     * own dialog, so up to four can stack, and setCancelable(false) means back cannot dismiss
     * them.
     */
    fun configsErrorPopup(msg: String, context:Context){
        val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
        builder.setMessage("$msg")?.setPositiveButton("Ok", DialogInterface.OnClickListener {
            dialog, id -> dialog.cancel()
            // The application context with FLAG_ACTIVITY_NEW_TASK can start the activity outside
            // this task, and CLEAR_TASK with CLEAR_TOP removes the existing back stack; EXIT is
            // passed as true.
            val startIntent = Intent(context.applicationContext, LoginSignupActivity::class.java)
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        or Intent.FLAG_ACTIVITY_NEW_TASK
            )
            startIntent.putExtra("EXIT", true)
            context.startActivity(startIntent)

            finish()
        })
        builder.setCancelable(false)
        builder.show()
    }

    fun generalPopup(msg: String){
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        // Shows a non-cancellable message with one Ok button whose listener is
        // AddNewLoanGeneralPopupListener.
        builder.setMessage("$msg")?.setPositiveButton("Ok", AddNewLoanGeneralPopupListener)

        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Returns the first position whose item text equals myString ignoring case, so "abc" matches
     * "ABC". When nothing matches it returns 0, which in every spinner here is the prompt; an
     * empty myString also lands on 0 unless some item is empty.
     */
    private fun getIndex(spinner: Spinner, myString: String): Int {
        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i).toString().equals(myString, ignoreCase = true)) {
                return i
            }
        }
        return 0
    }
}
