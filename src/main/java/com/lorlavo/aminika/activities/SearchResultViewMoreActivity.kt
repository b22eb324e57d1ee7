/*
 * Shows one searched customer's details and loan transactions, and lets the user request checks on
 * that customer. onCreate reads the customer fields from intent extras and calls
 * getIdentityNumberSearched. That method opens a blocking progress dialog and enqueues the
 * getCustomer call, whose callback closes the dialog and shows or hides the loan list. onCreate
 * also turns the identity type id into a display name using config stored in the session.
 * doOtherServices sets up four check buttons; they all fill and send one shared JSONObject.
 */
package com.lorlavo.aminika.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.adaptor.CustomerSearchLoanAdaptor
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Firebase.FirebaseOperation
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MyDialogs
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.ServiceRequest
import com.lorlavo.aminika.utils.uncodedErrors

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchResultViewMoreActivity : AppCompatActivity() {

    /**
     * Created in getIdentityNumberSearched. Filled only on a successful response, from the first
     * customer's transactions.
     */
    lateinit var customerSearchLoanAdaptor: CustomerSearchLoanAdaptor
    /**
     * Assigned in getIdentityNumberSearched, which onCreate calls early. onDestroy dismisses it
     * unconditionally, so it must be assigned before the activity can be destroyed.
     */
    lateinit var loadDialog: ProgressDialog

    private val apiService by lazy {
        Api.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result_view_more)
        val customerName = intent.getStringExtra("name")
        val identityNumber = intent.getStringExtra("number")
        val noOfLoan = intent.getStringExtra("no_of_loan")
        val identityType = intent.getStringExtra("identity_type")
        val userId = intent.getStringExtra("user_id")
        val phoneNumber = intent.getStringExtra("phone_number")

        Log.d("user_id_found", "ddd  ${customerName}   ${phoneNumber}")

        // The !! throws if the "number" extra is missing. This call also creates loadDialog.
        getIdentityNumberSearched(identityNumber!!)

        //get identity type from session
        val listIdentity = MySession(this).retrieveSession("identity_types") as String
        val gson = Gson()
        // Parses the config JSON stored under "identity_types". The `as String` cast above throws
        // if that session value is absent.
        val searchType = gson.fromJson(listIdentity, Model.GetCommonConfigs::class.java)
        val listSize = searchType.data.size
        var newIdentityType = ""
        // Linear scan with no break, so a duplicated id resolves to the last matching name. No
        // match leaves the label empty. For example, an identityType "2" matching an entry with id
        // "2" shows that entry's name.
        for (i in 0 until listSize){
            if(searchType.data[i].id == identityType){
                newIdentityType = searchType.data[i].name
            }
        }

        // toString on a missing extra displays the text "null" rather than failing.
        findViewById<TextView>(R.id.customer_name).text = customerName.toString()
        findViewById<TextView>(R.id.customer_identity_number).text = identityNumber.toString()
        findViewById<TextView>(R.id.number_of_loans).text = noOfLoan.toString()
        findViewById<TextView>(R.id.identity_type).text = newIdentityType

        //close customer details
        findViewById<ImageView>(R.id.close_search_customer_view_more).setOnClickListener{
            finish()
        }

        //create loan
        findViewById<LinearLayout>(R.id.create_loan).setOnClickListener {
            // Missing extras are forwarded as the string "null".
            val intent = Intent(this, AddNewLoanActivity::class.java)
            intent.putExtra("name", customerName.toString())
            intent.putExtra("id", userId.toString())
            intent.putExtra("identity_type_id", identityType.toString())
            intent.putExtra("identity_number", identityNumber.toString())
            startActivity(intent)
        }

        // customer details sent with each service request
        val jsonObjectNumberExists = JSONObject()
        // This same object goes to doOtherServices and is changed by every button click. Fields
        // written by an earlier click stay in it, and each click overwrites service_id, user_id
        // and firebase_token.
        jsonObjectNumberExists.put("client_id", userId.toString())
        jsonObjectNumberExists.put("identity_number", identityNumber.toString())
        jsonObjectNumberExists.put("identity_type_id", identityType.toString())
        jsonObjectNumberExists.put("phone_number", phoneNumber.toString())

        doOtherServices(jsonObjectNumberExists)


        //customer transaction history
        findViewById<LinearLayout>(R.id.transaction_history).setOnClickListener {
            val intent = Intent(this, TransactionHistoryActivity::class.java)
            intent.putExtra("client_id", userId.toString())
            startActivity(intent)
        }

    }

    override fun onDestroy() {
        // A screen left while its request is pending closes the dialog with it.
        loadDialog.dismiss()
        super.onDestroy()
    }

    /**
     * Sets up the list and adapter, shows the loading dialog, and asks the API for the customer by
     * identity number. The asynchronous callback then decides which sections are visible.
     */
    fun getIdentityNumberSearched(number: String){
        findViewById<RecyclerView>(R.id.customers_loan_search_list).layoutManager = LinearLayoutManager(this)
        customerSearchLoanAdaptor = CustomerSearchLoanAdaptor(this)
        findViewById<RecyclerView>(R.id.customers_loan_search_list).adapter = customerSearchLoanAdaptor

        // Not cancelable, so the user cannot dismiss it. Only the callback or onDestroy closes it.
        loadDialog = ProgressDialog(this)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()

        // The bearer token and the caller's user_id both come from the session at request time.
        apiService.getCustomer(
            "Bearer ${MySession(this).retrieveSession("my_token")}",
            "${MySession(this).retrieveSession("user_id")}",
            number
        ).enqueue(object : Callback<Model.GetCustomer>{
            override fun onFailure(call: Call<Model.GetCustomer>, t: Throwable) {
                loadDialog.dismiss()
                uncodedErrors(t, this@SearchResultViewMoreActivity)
            }

            override fun onResponse(call: Call<Model.GetCustomer>,
                                    response: Response<Model.GetCustomer>) {

                // Dismissed first, so every branch below leaves the dialog closed.
                loadDialog.dismiss()
                if(response.isSuccessful){
                    Log.d("response_found", response.body().toString())

                    // A successful response with a null body or null data changes no visibility.
                    if(response != null && response.body()?.data != null){
                        // Only the first customer in data is used. An empty data list shows as no loans.
                        if(response.body()!!.data.isEmpty() || response.body()!!.data[0].transactions.isEmpty() ){
                            findViewById<LinearLayout>(R.id.loan_details_view).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.search_service).visibility = View.VISIBLE
                        }else{
                            // The adapter also receives the name and identity number read back
                            // from the views set in onCreate, trimmed of surrounding whitespace.
                            findViewById<LinearLayout>(R.id.loan_details_view).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.search_service).visibility = View.VISIBLE
                            customerSearchLoanAdaptor.setEvent(response.body()!!.data[0].transactions,
                                findViewById<TextView>(R.id.customer_name).text.toString().trim(),
                                findViewById<TextView>(R.id.customer_identity_number).text.toString().trim())
                        }
                    }

                }
                else{
                    // The !! throws if an unsuccessful response has no error body.
                    val errorResponse = response.errorBody()!!.string()
                    Log.d("error_found", "${errorResponse}")
                    Log.d("error_found_code", "${response.code()}")
                    // 5xx shows a system error, 404 is treated like a customer with no loans, and
                    // 401 opens the token refresh dialog. Any other code gets a generic error.
                    if (response.code() >= 500){
                        MyDialogs().dialogeror(this@SearchResultViewMoreActivity, "System error please try again later.", "")
                    }
                    else if (response.code() == 404) {
                        findViewById<LinearLayout>(R.id.loan_details_view).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.search_service).visibility = View.VISIBLE
                    }
                    else if (response.code() == 401) {
                        RefreshToken().dialogRefreshToken(this@SearchResultViewMoreActivity)
                    }
                    else{
                        MyDialogs().dialogeror(this@SearchResultViewMoreActivity,
                            "Error occurred! try again later.", "")
                    }
                }
            }

        })
    }

    /**
     * Each click listener stamps its own service_id onto the shared customer JSON. It adds the
     * session user_id and a Firebase token read at click time, then sends the JSON through
     * ServiceRequest with the "service_success" tag.
     */
    fun doOtherServices(json: JSONObject){
        findViewById<LinearLayout>(R.id.identity_check).setOnClickListener{
            json.put("service_id", "1") //identity
            json.put("user_id", MySession(this).retrieveSession("user_id").toString())
            json.put("firebase_token", FirebaseOperation().getToken().toString())
            ServiceRequest().requestService(this, json, "service_success")
        }

        findViewById<LinearLayout>(R.id.credit_worthiness_check).setOnClickListener{
            json.put("service_id", "3") //credit
            json.put("user_id", MySession(this).retrieveSession("user_id").toString())
            json.put("firebase_token", FirebaseOperation().getToken().toString())
            ServiceRequest().requestService(this, json, "service_success")
        }

        findViewById<LinearLayout>(R.id.payment_behaviour_check).setOnClickListener{
            json.put("service_id", "4") //behaviour
            json.put("user_id", MySession(this).retrieveSession("user_id").toString())
            json.put("firebase_token", FirebaseOperation().getToken().toString())
            ServiceRequest().requestService(this, json, "service_success")
        }

        findViewById<LinearLayout>(R.id.delinquency_check).setOnClickListener{
            json.put("service_id", "2") //delinquency
            json.put("user_id", MySession(this).retrieveSession("user_id").toString())
            json.put("firebase_token", FirebaseOperation().getToken().toString())
            ServiceRequest().requestService(this, json, "service_success")
        }
    }


}
