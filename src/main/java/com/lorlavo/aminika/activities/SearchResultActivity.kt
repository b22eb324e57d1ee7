/*
 * Shows the results of a customer lookup by identity number and lets the user act on the number in
 * the search box. On open, the key from the intent fills the box, and a delayed click on the
 * search button starts the lookup. getIdentityNumberSearched then calls the customer API with the
 * session token and user id, and switches the found, not-found and add-customer views according to
 * the reply. The four check buttons open the same phone-number dialog in poupPhonenumber and
 * differ only in the service id string. That dialog builds a JSON request from the phone number,
 * the chosen identity type and session values, and it reads the identity types from the JSON
 * string kept in MySession under "identity_types".
 */
package com.lorlavo.aminika.activities

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.adaptor.CustomerSearchAdaptor
import com.lorlavo.aminika.fragment.BottomSheetAddNewCustomer
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Firebase.FirebaseOperation
import com.lorlavo.aminika.utils.GetConfigs
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MyDialogs
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.ServiceRequest
import com.lorlavo.aminika.utils.Validation
import com.lorlavo.aminika.utils.uncodedErrors
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

import kotlinx.android.synthetic.main.activity_search_result.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchResultActivity : AppCompatActivity() {
    /**
     * Filled from the intent and only read in onCreate to prefill the search box.
     */
    var searchKey = ""
    /**
     * Built on first use, so the Api client is created only when a search actually runs.
     */
    private val apiService: Api by lazy {
        Api.create()
    };
    /**
     * Replaced by each getIdentityNumberSearched call before its request goes out, and
     * uninitialised until the first search; the response callback fills whichever adaptor this
     * field holds.
     */
    private lateinit var customerSearchAdaptor: CustomerSearchAdaptor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)
        // The launching intent must supply a "search_key" string; the !! makes a missing extra
        // throw a NullPointerException.
        searchKey = intent.getStringExtra("search_key")!!
        // currentFocus can be null this early, so a new unattached View is passed in its place.
        hideKeyboard(this, currentFocus ?: View(this))
        // With an empty key the box stays empty and the button hidden; the delayed click below
        // then only focuses the box, because the click handler rejects blank input.
        if (searchKey.length > 0) {
            _search_customer.setText(searchKey)
            // Puts the cursor after the prefilled text.
            _search_customer.setSelection(_search_customer.length())
            do_search.visibility = View.VISIBLE
        }
        // Run the search automatically shortly after the screen opens
        Handler().postDelayed({ do_search.performClick() }, 500)

        // Tapping the box shows the button again when it holds non-blank text, for example after a
        // search has hidden it.
        _search_customer.setOnClickListener(View.OnClickListener {
            if (_search_customer.text.toString().trim().length > 0) {
                do_search.visibility = View.VISIBLE
            }
        })
        _search_customer.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Unlike the click handler this test does not trim, so text made only of spaces shows
            // the button; pressing it then just refocuses the box.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (_search_customer.text.toString().length == 0) {
                    do_search.visibility = View.GONE
                } else {
                    do_search.visibility = View.VISIBLE
                }
            }

        })

        do_search.setOnClickListener(View.OnClickListener {

            if (_search_customer.text.toString().trim().length == 0) {
                _search_customer.requestFocus()
                return@OnClickListener
            }
            // Hiding the button stops a second search while one is loading; editing the text,
            // tapping the box or searchAgain shows it again.
            do_search.visibility = View.GONE
            getIdentityNumberSearched(_search_customer.text.toString().trim())
            hideKeyboard(this, currentFocus ?: View(this))
        })

        // Opens the add-customer sheet with the trimmed box text as "identity_number" and "from"
        // set to "search"; blank text does nothing.
        add_to_customer_save.setOnClickListener(View.OnClickListener {
            if (_search_customer.text.toString().trim().length == 0) {
                return@OnClickListener
            }
            val bundle = Bundle()
            bundle.putString("from", "search")
            bundle.putString("identity_number", _search_customer.text.toString().trim())
            val addCustomer = BottomSheetAddNewCustomer()
            addCustomer.arguments = bundle
            addCustomer.show(supportFragmentManager, addCustomer.tag)
        })

        // The add button in the results view reuses the save button's handler.
        add_to_customer_.setOnClickListener(View.OnClickListener {
            add_to_customer_save.performClick()
        })

        // Each check passes its own service id: identity 1, delinquency 2, credit worthiness 3,
        // payment behaviour 4; the id picks the dialog title and is sent as service_id.
        identity_check.setOnClickListener(View.OnClickListener {
            poupPhonenumber(this, "1",_search_customer.text.toString().trim())
        })

        credit_worthiness_check.setOnClickListener(View.OnClickListener {
            poupPhonenumber(this,"3",_search_customer.text.toString().trim())
        })

        payment_behaviour_check.setOnClickListener(View.OnClickListener {
            poupPhonenumber(this,"4",_search_customer.text.toString().trim())
        })

        delinquency_check.setOnClickListener(View.OnClickListener {
            poupPhonenumber(this,"2",_search_customer.text.toString().trim())
        })
    }

    /**
     * Builds the dialog for one check and, on OK, sends the request. The spinner's first entry is
     * a prompt string, so real types start at position 1: stored types [A, B] give the list
     * [prompt, A, B], and picking B at position 2 passes the position check, after which its id is
     * found by matching the name B.
     */
    fun poupPhonenumber(context: Context,service_id:String,identity:String){
        // Set by the OK handler from the matching stored type; stays empty if no stored name
        // equals the selection.
        var identityTypesId=""
        var identityTypes = mutableListOf<String>()
        identityTypes.add(getString(R.string.customer_identity_type))
        val dialog = Dialog(this)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_phone_number)
        // Copies the window attributes so the dialog can be made full width; they are applied
        // after the dialog is shown.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val close_dialog = dialog.findViewById(R.id.close_dialog_phone) as ImageView
        val search_title = dialog.findViewById(R.id.search_title) as TextView
        val identityTextView = dialog.findViewById(R.id.identity) as TextView
        val searchable_phone_edt = dialog.findViewById(R.id.phone_number) as TextInputEditText
        val searchable_identity_types =
            dialog.findViewById(R.id.spinner_identity_type) as SearchableSpinner
        val searchable_phone_ok = dialog.findViewById(R.id.phone_dialog_ok) as MaterialButton
        val searchable_phone_cancel =
            dialog.findViewById(R.id.phone_dialog_cancel) as MaterialButton
        val config = MySession(this).retrieveSession("identity_types")
        if (config != null) {
            val identityConfigs: Model.GetCommonConfigs = Gson().fromJson(
                config.toString(),
                Model.GetCommonConfigs::class.java
            )
            // Keeps the stored order, so spinner position i+1 corresponds to data[i].
            for (i in 0..(identityConfigs.data.size - 1)) {
                identityTypes.add(identityConfigs.data[i].name)
            }
        } else {
            // Without stored types, the user is asked to retry and the dialog is not shown. The
            // lookup runs so the session can hold the types on a later attempt.
            GetConfigs().getIdentityType(this, false)
            Toast.makeText(
                this,
                "Please try again...",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            identityTypes
        )
        searchable_identity_types.adapter = adapter
        // Any other id leaves the layout's own title text.
        if(service_id=="1"){
            search_title.text = "Identity check"
        }
        if(service_id=="2"){
            search_title.text = "Delinquency"
        }
        if(service_id=="3"){
            search_title.text = "Credit worthiness"
        }
        if(service_id=="4"){
            search_title.text = "Payment behaviour"
        }
        identityTextView.text = identity
        // The dialog is not shown while the activity is finishing, but the button listeners below
        // are attached either way.
        if (!(context as Activity).isFinishing) {
            dialog.show()
            dialog.window!!.attributes = lp
        }
        close_dialog.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        searchable_phone_cancel.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        searchable_phone_ok.setOnClickListener(View.OnClickListener {
            if (searchable_phone_edt.text.toString().trim().length == 0) {
                searchable_phone_edt.error = "required"
                searchable_phone_edt.requestFocus()
                return@OnClickListener
            }
        // The number must pass the Validation check for the "KE" region before the identity type
        // is looked at.
        if (!Validation().validatePhoneNumber(
                searchable_phone_edt.text.toString().trim(),
                "KE"
            )
        ) {
            searchable_phone_edt.error = "invalid phone number"
            searchable_phone_edt.requestFocus()
            return@OnClickListener
        }
            // Position 0 is the prompt entry, so this also rejects the case where no type was
            // chosen.
            if (searchable_identity_types.selectedItemPosition <= 0) {
                Toast.makeText(
                    this,
                    "select identity type",
                    Toast.LENGTH_LONG
                ).show()
                searchable_identity_types.requestFocus()
                return@OnClickListener
            }
            val userIdentityType = searchable_identity_types.selectedItem.toString()
            // The session is read again here, and the cast assumes the stored value is a String.
            val config =
                MySession(this).retrieveSession("identity_types") as String
            val identityConfigs: Model.GetCommonConfigs =
                Gson().fromJson(config, Model.GetCommonConfigs::class.java)
            // Matches by name, so when names repeat the last matching entry's id is used.
            for (i in 0..(identityConfigs.data.size - 1)) {
                if (identityConfigs.data[i].name == userIdentityType) {
                    identityTypesId = identityConfigs.data[i].id
                }
            }
            val jsonObject = JSONObject()
            // client_id is always "0" from this screen; identity_number is the box text captured
            // when the dialog opened, not the current text.
            jsonObject.put("client_id", "0")
            jsonObject.put("identity_number", identity)
            jsonObject.put("identity_type_id", identityTypesId)
            jsonObject.put("phone_number", searchable_phone_edt.text.toString().trim())
            jsonObject.put("service_id", service_id)
            jsonObject.put("user_id", MySession(this).retrieveSession("user_id").toString())
            jsonObject.put(
                "firebase_token",
                FirebaseOperation().getToken().toString()
            )
            // The dialog closes before the JSON is handed to ServiceRequest with the
            // "service_success" tag.
            dialog.dismiss()
            ServiceRequest().requestService(this, jsonObject, "service_success")
        })
    }

    /**
     * Resets the list with a fresh adaptor, shows a non-cancelable progress dialog and fetches the
     * customers matching the number; both the response and the failure path dismiss the progress
     * dialog first.
     */
    fun getIdentityNumberSearched(number: String) {
        customers_search_list.apply {
            layoutManager = LinearLayoutManager(this@SearchResultActivity)
            customerSearchAdaptor = CustomerSearchAdaptor(this@SearchResultActivity)
            adapter = customerSearchAdaptor
        }
        val progressDoalog = ProgressDialog(this)
        progressDoalog.setMessage("Loading please wait...")
        progressDoalog.setCancelable(false)
        progressDoalog.show()
        // Sends the session token as a Bearer header, plus the session user id and the searched
        // number.
        apiService.getCustomer(
            "Bearer " + MySession(
                this
            ).retrieveSession("my_token"),
            MySession(this).retrieveSession("user_id").toString(),
            number
        ).enqueue(object : Callback<Model.GetCustomer?> {
            override fun onResponse(
                call: Call<Model.GetCustomer?>,
                response: Response<Model.GetCustomer?>
            ) {
                progressDoalog.dismiss()
                if (response.isSuccessful) {
                    Log.d("response_found", response.body().toString())
                    // A successful reply whose data is null changes no views, so the previous
                    // state stays on screen.
                    if (response.body()?.data != null) {
                        if (response.body()!!.data.isEmpty()) {
                            search_not_found.visibility = View.VISIBLE
                            search_found.visibility = View.GONE
                            add_to_customer_.visibility = View.GONE
                            // The count label is only updated on successful replies; a 404 leaves
                            // the earlier count in place.
                            search_results.text = "Search result (0)"
                        } else {
                            customerSearchAdaptor.setEvent(response.body()!!.data)
                            search_not_found.visibility = View.GONE
                            search_found.visibility = View.VISIBLE
                            add_to_customer_.visibility = View.VISIBLE
                            search_results.text =
                                "Search result (" + response.body()!!.data.size + ")"
                        }
                    }
                } else {
                    // The !! relies on Retrofit supplying an error body for unsuccessful
                    // responses.
                    Log.d("error_found", response.errorBody()!!.string())
                    Log.d("error_found_code", response.code().toString())
                    // Codes are tested in this order: 500 and above shows a system error dialog,
                    // 404 the not-found view, 401 the token refresh dialog, and anything else a
                    // generic error dialog, so a 403, for example, gets the generic one.
                    if (response.code() >= 500) {
                        MyDialogs().dialogeror(
                            this@SearchResultActivity,
                            "System error please try again later.",
                            "search_failed"
                        )
                    } else if (response.code() == 404) {
                        search_not_found.visibility = View.VISIBLE
                        search_found.visibility = View.GONE
                        add_to_customer_.visibility = View.GONE
                    } else if (response.code() == 401) {
                        RefreshToken().dialogRefreshToken(this@SearchResultActivity)
                    } else {
                        MyDialogs().dialogeror(
                            this@SearchResultActivity,
                            "Error occurred! try again later.",
                            "search_failed"
                        )
                    }
                }
            }

            // Network or conversion failures go to uncodedErrors once the progress dialog is
            // closed.
            override fun onFailure(call: Call<Model.GetCustomer?>, t: Throwable) {
                progressDoalog.dismiss()
                uncodedErrors(t, this@SearchResultActivity)
            }
        })
    }

    /**
     * Shows the search button again so the current box text can be searched once more.
     */
    fun searchAgain() {
        do_search.visibility = View.VISIBLE
    }

    /**
     * A flags value of 0 asks for the keyboard to be hidden with no restriction on how it was
     * shown.
     */
    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
