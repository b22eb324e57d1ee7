/*
 * Drives a four-tab main screen (stats dashboard, customer list, loan list, wallet top-up) whose
 * panels are loaded by Retrofit calls that carry the session's bearer token and user id. The
 * customer and loan tabs share the page, size and nextPage fields. Each tab click or search resets
 * them and fetches page 1, and a scroll listener on each list fetches the later pages. The
 * dashboard runs getStats and then getCustomerLoanListOverDue, and the two share the progress
 * dialog opened in onCreate. Top-up runs from getWalletBalnce through initatePayment and paympesa
 * to the payment popups and floatingAction, while three local broadcasts refresh the notification
 * dot, the loan tab and the wallet panel.
 */
package com.lorlavo.aminika.activities

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.utils.MPPointF
import com.google.android.material.button.MaterialButton
import com.lorlavo.aminika.R
import com.lorlavo.aminika.adaptor.CustomerListAdaptor
import com.lorlavo.aminika.adaptor.CustomerLoanListAdaptor
import com.lorlavo.aminika.fragment.BottomSheetAddNewCustomer
import com.lorlavo.aminika.fragment.BottomSheetAddNewLoan
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.uncodedErrors
import com.lorlavo.aminika.utils.ColorTemplates
import com.lorlavo.aminika.utils.Firebase.FirebaseOperation
import com.lorlavo.aminika.utils.Firebase.UpdateFirebaseToken
import com.lorlavo.aminika.utils.GetConfigs
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MyDialogs
import com.lorlavo.aminika.utils.MyMarkerView
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.Validation
import com.lorlavo.aminika.utils.db.DBHelper
import com.lorlavo.aminika.utils.flotingAction.FloatingViewPayMent

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_dashboard.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Views are reached through Kotlin synthetic properties generated from activity_dashboard, so
 * every bare view name used below must be an id in that layout and is valid only after
 * setContentView.
 */
class DashboardActivity : AppCompatActivity() {
    /**
     * Request code passed with the overlay-permission settings screen opened by askPermission.
     */
    private val SYSTEM_ALERT_WINDOW_PERMISSION = 2084


    /**
     * Payment channel picked in the top-up panel. Empty means none is chosen, and pay_now_button
     * rejects that. It is set by the three channel buttons and cleared by back_to_channel and by
     * the top-up tab click.
     */
    var channel = ""
    /**
     * Customer-tab search term sent with getCustomerList, where empty asks for the unfiltered
     * list. Only do_search_by_name_id sets it, and every tab click clears it.
     */
    var search_customer_by_name_and_id = ""
    /**
     * Loan-tab search term sent with getCustomerLoanList. Only do_search_by_name sets it, and
     * every tab click clears it.
     */
    var search_customer_loan_by_name = ""

    /**
     * Shown in onCreate. It is dismissed by a getStats failure, error response or reply without
     * data, or by either callback of getCustomerLoanListOverDue.
     */
    lateinit var loadStatsDialog:ProgressDialog


    /**
     * Kotlin's lazy builds it from DashboardApiServiceFactory on first access and then returns the
     * same instance to every request in this class.
     */
    private val apiService: Api by lazy(DashboardApiServiceFactory)
    /**
     * setContentView must run before any synthetic view is touched, and the stats dialog is shown
     * before anything is wired so it covers the first load. The listener setup order matters
     * little because each method only attaches handlers, except that the two search setups clear
     * their fields before attaching watchers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        loadStatsDialog = ProgressDialog(this@DashboardActivity)
        loadStatsDialog.setMessage("Loading please wait...")
        loadStatsDialog.setCancelable(false)
        loadStatsDialog.show()

        Log.d("user_idd","${MySession(this@DashboardActivity).retrieveSession("user_id")}")
      // Sends the stored token, the stored user id and the current push token to
      // UpdateFirebaseToken in one call.
      UpdateFirebaseToken().updateFirebase("${MySession(this@DashboardActivity).retrieveSession("my_token")}","${MySession(this@DashboardActivity).retrieveSession("user_id")}","${FirebaseOperation().getToken()}");
        checkConfigs()
        searchCustor()
        bottomBarControl()
        searchCustomers()
        searchCustomersByName()
        addNewCustomer()
        addNewLoan()
        notification()
        // Each scroll listener is attached once and reads page, size and nextPage when it fires,
        // so later tab resets take effect without attaching it again.
        setRecyclerViewScrollListenerCustomerLoanList()
        setRecyclerViewScrollListenerCustomerList()
        _profile.setOnClickListener {
            val intent = Intent(this@DashboardActivity, ChooseCustomerActivity::class.java)
            startActivity(intent)
        }
        _help.setOnClickListener {
            val intent = Intent(this@DashboardActivity, HelpActivity::class.java)
            startActivity(intent)
        }
        // Registered once here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this@DashboardActivity).registerReceiver(
            mMessageReceiver, IntentFilter("fired-dashboard")
        );

        // A payment-notification broadcast clicks the top-up tab, which clears the channel and
        // reloads the wallet balance.
        LocalBroadcastManager.getInstance(this@DashboardActivity).registerReceiver(
            mMessageReceiverBalance, IntentFilter("fired-payment-notification")
        );
    }




    /**
     * Runs on every return to the screen. It registers the one-shot loan reload receiver again and
     * recomputes the notification dot, which may have changed while NotificationActivity or
     * another screen was in front.
     */
    override fun onResume() {
        super.onResume()


        autoloadLoanList();

        notification()
    }

    /**
     * Registers loadLoanListMessageReceiver for "auto-load-loans". autoRefreshLoanList unregisters
     * it on the first delivery, so each registration serves one reload until the next onResume
     * adds it back.
     */
    fun autoloadLoanList(){
        LocalBroadcastManager.getInstance(this@DashboardActivity).registerReceiver(
            loadLoanListMessageReceiver, IntentFilter("auto-load-loans")
        );
    }

    /**
     * Back first returns to the dashboard tab when another tab is showing: every non-dashboard tab
     * click makes dashboard_in_active visible, and the dashboard click hides it. On the dashboard,
     * exiting takes two presses within two seconds. For example, a press at 0 s toasts and sets
     * exit_app, and a press at 1.5 s finishes. A press at 2.5 s finds the flag already reset and
     * toasts again.
     */
    override fun onBackPressed() {
        if( dashboard_in_active.visibility  == View.VISIBLE){
            dashboard_click.performClick()
        }else if(exit_app){
            super.onBackPressed()
        }else{
            exit_app = true
            Toast.makeText(this@DashboardActivity, "Press again to exit", Toast.LENGTH_SHORT).show()
            // Handler() posts on the main looper, and after 2000 ms the flag drops so a later
            // single press does not exit.
            Handler().postDelayed({
                this.exit_app = false
            }, (2 * 1000).toLong())
        }


    }
    /**
     * Wires the top search box. do_search is visible only while the box holds text. Enter, Done or
     * do_search opens SearchResultActivity with the trimmed text as "search_key" and then empties
     * the box.
     */
    fun searchCustor(){
        search_customer.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The raw length is checked, so a field holding only spaces still shows do_search.
                if(("${search_customer.text}").length == 0){
                    do_search.visibility = View.GONE

                }else {
                    do_search.visibility = View.VISIBLE
                }
            }

        })
        // Hardware Enter arrives with keyEvent set and the IME Done action arrives as the action
        // id, so either one triggers the search. Every path returns false, which leaves the
        // editor's default action handling in place.
        search_customer.setOnEditorActionListener(TextView.OnEditorActionListener { _, i, keyEvent ->
            if ((keyEvent != null && (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
                // Whitespace-only input is cleared and not searched. For example, "   " trims to
                // length 0.
                if(("${search_customer.text}").trim().length == 0){
                    search_customer.text?.clear()

                    return@OnEditorActionListener false
                }
                val intent = Intent(this@DashboardActivity, SearchResultActivity::class.java)
                intent.putExtra("search_key","${search_customer.text}".trim())
                startActivity(intent)

                search_customer.text?.clear()
            }
            false
        })
        do_search.setOnClickListener {
            val intent = Intent(this@DashboardActivity, SearchResultActivity::class.java)
            intent.putExtra("search_key","${search_customer.text}".trim())
            startActivity(intent)

            search_customer.text?.clear()
        }

    }
    /**
     * Each tab click sets the title, shows its own active icon and panel plus the inactive icons
     * of the others, clears both search terms, hides the keyboard and loads that tab's data. The
     * customer and loan tabs also reset paging to page 1, size 20 and nextPage true and bind a
     * fresh adapter, so earlier pages and search results are dropped before page 1 is fetched.
     */
    fun bottomBarControl(){
        dashboard_click.setOnClickListener {
            dashboard_title.text = "Dashboard"
            dashboard_active.visibility = View.VISIBLE
            dashboard_in_active.visibility = View.GONE
            customer_active.visibility = View.GONE
            customer_in_active.visibility = View.VISIBLE
            loan_active.visibility = View.GONE
            loan_in_active.visibility = View.VISIBLE
            top_up_active.visibility = View.GONE
            top_up_in_active.visibility = View.VISIBLE
            dashboard_house.visibility = View.VISIBLE
            customer_house.visibility = View.GONE
            loan_house.visibility = View.GONE
            topup_house.visibility = View.GONE

           // Stats reload on every dashboard click. getStats never shows loadStatsDialog itself,
           // so a reload after the first one runs without a progress dialog.
           getStats()
            search_customer_by_name_and_id = ""
            search_customer_loan_by_name = ""
            hideKeyboard(this@DashboardActivity, currentFocus ?: View(this@DashboardActivity))
        }
        customer_click.setOnClickListener {
            dashboard_title.text = "Customer"
            customer_active.visibility = View.VISIBLE
            customer_in_active.visibility = View.GONE
            loan_active.visibility = View.GONE
            loan_in_active.visibility = View.VISIBLE
            dashboard_active.visibility = View.GONE
            dashboard_in_active.visibility = View.VISIBLE
            top_up_active.visibility = View.GONE
            top_up_in_active.visibility = View.VISIBLE
            dashboard_house.visibility = View.GONE
            customer_house.visibility = View.VISIBLE
            loan_house.visibility = View.GONE
            topup_house.visibility = View.GONE

            // These fields are shared with the loan tab, so switching tabs always restarts paging
            // for the tab being opened. nextPage must be true again or the scroll listener would
            // not load page 2.
            page = 1
            size = 20
            nextPage  = true



            // The new adapter replaces whatever list or search result was shown, and
            // getCustomerList then writes into it through the customerListAdaptor field.
            customers_list.layoutManager = LinearLayoutManager(this@DashboardActivity)
            customerListAdaptor = CustomerListAdaptor(this@DashboardActivity)
            customers_list.adapter = customerListAdaptor
            search_customer_by_name_and_id = ""
            search_customer_loan_by_name = ""
            hideKeyboard(this@DashboardActivity, currentFocus ?: View(this@DashboardActivity))

            getCustomerList()

        }
        loan_click.setOnClickListener {
            dashboard_title.text = "Credit Portfolio"
            loan_active.visibility = View.VISIBLE
            loan_in_active.visibility = View.GONE
            dashboard_active.visibility = View.GONE
            dashboard_in_active.visibility = View.VISIBLE
            customer_active.visibility = View.GONE
            customer_in_active.visibility = View.VISIBLE
            top_up_active.visibility = View.GONE
            top_up_in_active.visibility = View.VISIBLE
            dashboard_house.visibility = View.GONE
            customer_house.visibility = View.GONE
            loan_house.visibility = View.VISIBLE
            topup_house.visibility = View.GONE
            MySession(this@DashboardActivity).updateLoanList(false)
            page = 1
            size = 20
            nextPage  = true


            // getCustomerLoanList writes pages into the adapter bound here, reaching it through
            // customers_loan_list.adapter.
            customers_loan_list.layoutManager = LinearLayoutManager(this@DashboardActivity)
            customerLoanListAdaptor = CustomerLoanListAdaptor(this@DashboardActivity)
            customers_loan_list.adapter = customerLoanListAdaptor
            search_customer_by_name_and_id = ""
            search_customer_loan_by_name = ""
            hideKeyboard(this@DashboardActivity, currentFocus ?: View(this@DashboardActivity))
            getCustomerLoanList()
        }
        top_up_click.setOnClickListener {
            dashboard_title.text = "TopUp"
            top_up_active.visibility = View.VISIBLE
            top_up_in_active.visibility = View.GONE
            loan_active.visibility = View.GONE
            loan_in_active.visibility = View.VISIBLE
            dashboard_active.visibility = View.GONE
            dashboard_in_active.visibility = View.VISIBLE
            customer_active.visibility = View.GONE
            customer_in_active.visibility = View.VISIBLE
            dashboard_house.visibility = View.GONE
            customer_house.visibility = View.GONE
            loan_house.visibility = View.GONE
            topup_house.visibility = View.VISIBLE
            // Clearing the channel before the wallet reload means a top-up never reuses a channel
            // picked on an earlier visit.
            channel = ""
            getWalletBalnce()

            search_customer_by_name_and_id = ""
            search_customer_loan_by_name = ""
            hideKeyboard(this@DashboardActivity, currentFocus ?: View(this@DashboardActivity))



        }

        transaction_history_click.setOnClickListener {
            val intent = Intent(this@DashboardActivity, TransactionHistoryActivity::class.java)
            // The history screen is opened with an empty "client_id" extra rather than a specific
            // customer's id.
            intent.putExtra("client_id","")
            startActivity(intent)
        }
    }

    /**
     * Opens BottomSheetAddNewCustomer with empty "from", "identity_number" and "id" arguments. The
     * in-list button replays the main button's click, so both open the same sheet.
     */
    fun addNewCustomer(){
        add_new_customer_button.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("from", "")
            bundle.putString("identity_number", "")
            bundle.putString("id", "")

            val bottomSheetAddNewCustomer = BottomSheetAddNewCustomer()
            bottomSheetAddNewCustomer.setArguments(bundle)
            bottomSheetAddNewCustomer.show(supportFragmentManager, bottomSheetAddNewCustomer.tag)
        }

        add_new_customer_in_list_button.setOnClickListener {
            add_new_customer_button.performClick()
        }
    }




    /**
     * Number of the next page to request. It starts at 1 and advances only after a page's items
     * have been handed to an adapter.
     */
    private var page = 1
    /**
     * Page size sent with list requests: 20 for tab loads and 1000 for searches. The scroll
     * listeners also use it as the minimum item count before they ask for more.
     */
    private var size = 20
    /**
     * Cleared when a later page comes back empty, without data or with an error. That stops scroll
     * loading until a tab click sets it true again.
     */
    private var nextPage  = true
    //tab customer  list product
    private lateinit var customerListAdaptor: CustomerListAdaptor
    /**
     * The field is cleared before its watcher is attached, so the clear in onCreate does not fire
     * customer_click. Once the watcher is attached, emptying the field by typing or by clear()
     * clicks the customer tab, which restores the unfiltered first page.
     */
    fun searchCustomers(){
        search_customer_by_name_and_id = ""
        search_customer_by_name_id.text?.clear()
        search_customer_by_name_id.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(("${search_customer_by_name_id.text}").length == 0){
                    do_search_by_name_id.visibility = View.GONE
                    // Leaving search by emptying the box works through the tab click, which also
                    // clears search_customer_by_name_and_id and sets size back to 20.
                    customer_click.performClick()
                }else {
                    do_search_by_name_id.visibility = View.VISIBLE
                }
            }

        })
        search_customer_by_name_id.setOnEditorActionListener(TextView.OnEditorActionListener { _, i, keyEvent ->
            if ((keyEvent != null && (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
                if(("${search_customer_by_name_id.text}").trim().length == 0){
                    // Clearing a blank entry empties the field, so the watcher above reloads the
                    // customer tab.
                    search_customer_by_name_id.text?.clear()

                    return@OnEditorActionListener false
                }

                // Enter and Done reuse the button's handler, so both paths set the term and the
                // paging the same way.
                do_search_by_name_id.performClick()
            }
            false
        })
        // Runs the search as one large page: page 1 with size 1000. The scroll listener then asks
        // for more only when at least 1000 rows are listed. nextPage is left as it is here.
        do_search_by_name_id.setOnClickListener {
            hideKeyboard(this@DashboardActivity, currentFocus ?: View(this@DashboardActivity))
            search_customer_by_name_and_id = "${search_customer_by_name_id.text}".trim()

            customers_list.layoutManager = LinearLayoutManager(this@DashboardActivity)
            customerListAdaptor = CustomerListAdaptor(this@DashboardActivity)
            customers_list.adapter = customerListAdaptor

            page = 1
            size = 1000
            getCustomerList()
        }

    }
    /**
     * Fetches customer page `page` with the current search term and size. Page 1 shows a blocking
     * progress dialog. A later page shows only a "Loading..." toast, and the dialog built for it
     * is dismissed without having been shown. On success, page 1 chooses between the list and the
     * empty placeholder. Each page that carries a list goes to customerListAdaptor with its page
     * number, and only then is page advanced.
     */
    fun getCustomerList(){
        val dialog = ProgressDialog(this@DashboardActivity)
        dialog.setMessage("Loading please wait...")
        dialog.setCancelable(false)
        if(page == 1) {
            dialog.show()
        }else{
            Toast.makeText(this@DashboardActivity,"Loading...",Toast.LENGTH_SHORT).show()
        }


        Log.d("data_page_found","$page value $search_customer_by_name_and_id")

        // Values read from MySession are placed in string templates, so if retrieveSession returns
        // null the request carries the text "null".
        apiService.getCustomerList("Bearer ${MySession(this@DashboardActivity).retrieveSession("my_token")}","${MySession(this@DashboardActivity).retrieveSession("user_id")}",search_customer_by_name_and_id,page,size).enqueue( object :
            Callback<Model.GetCustomer> {
            override fun onFailure(call: Call<Model.GetCustomer>, t: Throwable) {
                dialog.dismiss()
                uncodedErrors(t,this@DashboardActivity);
            }

            override fun onResponse(
                call: Call<Model.GetCustomer>,
                response: Response<Model.GetCustomer>
            ) {
                dialog.dismiss()

                if(response.isSuccessful) {
                    Log.d("data_page_foundddd", "${page}")

                    if (page == 1) {

                        // A page-1 reply whose data is null shows the placeholder and leaves page
                        // at 1.
                        if(response.body()?.data != null) {
                            if(response.body()!!.data.isEmpty()){
                                // An empty unfiltered page 1 shows the placeholder. An empty
                                // search result shows a toast and clicks the tab, which clears the
                                // filter and reloads from page 1, so this reply stores nothing.
                                if(search_customer_by_name_and_id.length == 0){
                                    customers_found.visibility = View.GONE
                                    no_customers_found.visibility = View.VISIBLE
                                }else{
                                    Toast.makeText(this@DashboardActivity,"The searched customer is not found.",Toast.LENGTH_LONG).show()
                                    customer_click.performClick()
                                    return
                                }

                            }else {
                                customers_found.visibility = View.VISIBLE
                                no_customers_found.visibility = View.GONE
                            }
                            customerListAdaptor.setEvent(response.body()!!.data, page)

                            // Advancing here, after the adapter has the items, means the next
                            // scroll request asks for the following page. For example, after page
                            // 1 is stored page becomes 2.
                            page = page + 1
                        }else{

                            customers_found.visibility = View.GONE
                            no_customers_found.visibility = View.VISIBLE
                        }

                    } else {
                        // For later pages, an empty or missing list ends paging. For example, with
                        // size 20, a page 3 that returns no rows sets nextPage false and page
                        // stays 3.
                        val customer  = response.body()
                        val data = customer?.data
                        if(!data.isNullOrEmpty()){
                            if(response.body()?.data != null) {
                                customerListAdaptor.setEvent(response.body()!!.data, page)
                                page = page + 1
                            }else{
                                nextPage = false
                            }
                        }else {
                            nextPage = false
                        }
                    }
                }else{
                    Log.d("data_foundddd", "${response}")
                    // Error replies affect the UI only on page 1. A failed later page only clears
                    // nextPage.
                    if(page == 1) {
                        val response_error = response.errorBody()!!.string()
                        // Codes above 500 show the system-error dialog and 404 is handled like an
                        // empty result. 401 opens the token refresh dialog, and any other code,
                        // including exactly 500, gets the generic error dialog.
                        if (response.code() > 500) {
                            MyDialogs().dialogeror(
                                this@DashboardActivity,
                                "System error please try again later.",
                                "customer_loan_list"
                            )
                        } else if (response.code() == 404) {

                            if(search_customer_by_name_and_id.length == 0){
                                customers_found.visibility = View.GONE
                                no_customers_found.visibility = View.VISIBLE
                            }else{
                                Toast.makeText(this@DashboardActivity,"The searched customer is not found.",Toast.LENGTH_LONG).show()
                                // As in the empty-search case above, the tab click clears the term
                                // and reloads the unfiltered page 1.
                                customer_click.performClick()
                            }
                        }else {
                            Log.d("error_found", "${response_error}")
                            Log.d("error_found_code", "${response.code()}")
                            if(response.code() == 401) {
                                RefreshToken().dialogRefreshToken(this@DashboardActivity)
                            }else {
                                MyDialogs().dialogeror(
                                    this@DashboardActivity,
                                    "Error occurred! try again later.",
                                    "customer_loan_list"
                                )
                            }
                        }
                    }else{
                        nextPage = false
                    }

                }

            }

        })
    }
    /**
     * Loads the next customer page when scrolling stops with the last row visible, the list holds
     * at least size rows and nextPage is true. For example, with size 20, page 1 brings 20 rows
     * and settling on row index 19 gives 19 + 1 = 20 = total, which is at least 20, so page 2 is
     * requested. Had page 1 brought 15 rows, 15 < 20 and no more pages would be asked for. The log
     * records nextPage only once, when the listener is attached.
     */
    private fun setRecyclerViewScrollListenerCustomerList() {
        Log.d("scroll_next", "$nextPage")
        customers_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = recyclerView.layoutManager!!
                val totalItemCount = layoutManager.getItemCount()
                val lastVisibleItem = getLastVisiblePositionCustomerList(recyclerView) + 1
                if (lastVisibleItem == totalItemCount && totalItemCount >= size) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && nextPage) {
                        getCustomerList()
                    }
                }
            }
        })
    }
    /**
     * Returns the adapter position of the last visible row. It returns 0 when there is no
     * RecyclerView or its manager is not a LinearLayoutManager. findLastVisibleItemPosition gives
     * RecyclerView.NO_POSITION (-1) when no row is shown, so the caller's sum is then 0.
     */
    fun getLastVisiblePositionCustomerList(rv: RecyclerView?): Int {
        if (rv != null) {
            val layoutManager = rv.getLayoutManager()
            if (layoutManager is LinearLayoutManager) {
                return layoutManager.findLastVisibleItemPosition()
            }
        }
        return 0
    }

    /**
     * Reloads the customer tab by replaying its click, so it also switches to that tab and resets
     * search and paging.
     */
    fun refreshCustomerList(){
        customer_click.performClick()
    }


    //tab loan list product
    private lateinit var customerLoanListAdaptor: CustomerLoanListAdaptor
    /**
     * Both loan buttons fetch customers first, because the new-loan sheet is opened only with a
     * non-empty customer list.
     */
    fun addNewLoan(){
        add_new_loan_button.setOnClickListener {
            getCustomerListToLoan()

        }
        add_new_loan_in_list.setOnClickListener {
            getCustomerListToLoan()
        }
    }



    /**
     * Loan-tab counterpart of searchCustomers. It uses the same clear-before-watch order, emptying
     * the field clicks loan_click, and a search binds a fresh adapter to customers_loan_list and
     * fetches page 1 with size 1000, filtered by search_customer_loan_by_name.
     */
    fun searchCustomersByName(){
        search_customer_loan_by_name = ""
        search_customer_by_name.text?.clear()
        search_customer_by_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(("${search_customer_by_name.text}").length == 0){
                    do_search_by_name.visibility = View.GONE
                    loan_click.performClick()
                }else {
                    do_search_by_name.visibility = View.VISIBLE
                }
            }

        })
        search_customer_by_name.setOnEditorActionListener(TextView.OnEditorActionListener { _, i, keyEvent ->
            if ((keyEvent != null && (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
                if(("${search_customer_by_name.text}").trim().length == 0){
                    search_customer_by_name.text?.clear()

                    return@OnEditorActionListener false
                }
                do_search_by_name.performClick()
            }
            false
        })
        do_search_by_name.setOnClickListener {
            hideKeyboard(this@DashboardActivity, currentFocus ?: View(this@DashboardActivity))
            search_customer_loan_by_name = "${search_customer_by_name.text}".trim()

            customers_loan_list.layoutManager = LinearLayoutManager(this@DashboardActivity)
            customerLoanListAdaptor = CustomerLoanListAdaptor(this@DashboardActivity)
            customers_loan_list.adapter = customerLoanListAdaptor

            page = 1
            size = 1000
            getCustomerLoanList()
        }

    }

    /**
     * Mirrors getCustomerList for loans, passing an empty string as the argument after the user
     * id, followed by the search term, page and size. It writes through
     * customers_loan_list.adapter rather than the customerLoanListAdaptor field.
     * getCustomerLoanListOverDue points that field at the overdue list's adapter, so reading the
     * RecyclerView's own adapter keeps loan pages in the loan list.
     */
    fun getCustomerLoanList(){

        val dialog = ProgressDialog(this@DashboardActivity)
        dialog.setMessage("Loading please wait...")
        dialog.setCancelable(false)
        if(page == 1) {
            dialog.show()
        }else{
            Toast.makeText(this@DashboardActivity,"Loading...",Toast.LENGTH_SHORT).show()
        }


        Log.d("data_founddd", "page $page pagesize $size  bollean $nextPage")
        apiService.getCustomerLoanList("Bearer ${MySession(this@DashboardActivity).retrieveSession("my_token")}","${MySession(this@DashboardActivity).retrieveSession("user_id")}","",search_customer_loan_by_name,page,size).enqueue( object :
            Callback<Model.GetCustomerLoan> {
            override fun onFailure(call: Call<Model.GetCustomerLoan>, t: Throwable) {
                dialog.dismiss()
                uncodedErrors(t,this@DashboardActivity);
            }

            override fun onResponse(
                call: Call<Model.GetCustomerLoan>,
                response: Response<Model.GetCustomerLoan>
            ) {
                dialog.dismiss()
                if(response.isSuccessful) {

                    if (page == 1) {
                        // A page-1 reply whose data is null shows the no-loans placeholder and
                        // leaves page at 1.
                        if(response.body()?.data != null) {
                            if(response.body()!!.data.isEmpty()){
                                if(search_customer_loan_by_name.length == 0){
                                    loan_list_house.visibility = View.GONE
                                    no_loans_found.visibility = View.VISIBLE
                                }else{
                                    Toast.makeText(this@DashboardActivity,"The searched customer is not found.",Toast.LENGTH_LONG).show()
                                    // The tab click reloads page 1; page must stay as it set it.
                                    loan_click.performClick()
                                    return
                                }

                            }else {
                                loan_list_house.visibility = View.VISIBLE
                                no_loans_found.visibility = View.GONE

                            }
                            (customers_loan_list.adapter as CustomerLoanListAdaptor).setEvent(
                                response.body()!!.data,
                                page
                            )

                            page = page + 1
                        }else{
                            loan_list_house.visibility = View.GONE
                            no_loans_found.visibility = View.VISIBLE
                        }



                    } else {
                        // Later pages follow the customer rule: any list with items is stored and
                        // page advances, and an empty or missing list clears nextPage.
                        val customers  = response.body()
                        val data = customers?.data
                        if(!data.isNullOrEmpty()){
                            if(response.body()?.data != null) {
                                (customers_loan_list.adapter as CustomerLoanListAdaptor).setEvent(
                                    response.body()!!.data,
                                    page
                                )
                                page = page + 1
                                Log.d("page_at_plue_2","plus2 ${page}")
                            }else{
                                nextPage = false
                            }
                        }else {
                            nextPage = false
                        }
                    }
                }else{
                    // Only page-1 errors reach the user. Here 500 and above count as system
                    // errors. 404 means no loans, or for a search a toast and a reset through
                    // loan_click. 401 opens the token refresh dialog.
                    if(page == 1) {
                        val response_error = response.errorBody()!!.string()
                        if (response.code() >= 500) {
                            MyDialogs().dialogeror(
                                this@DashboardActivity,
                                "System error please try again later.",
                                "customer_loan_list"
                            )
                        }else if (response.code() == 404) {

                            if(search_customer_loan_by_name.length == 0){
                                loan_list_house.visibility = View.GONE
                                no_loans_found.visibility = View.VISIBLE
                            }else{
                                Toast.makeText(this@DashboardActivity,"The searched customer is not found.",Toast.LENGTH_LONG).show()
                                loan_click.performClick()
                            }


                        }  else {
                            Log.d("error_found", "${response_error}")
                            Log.d("error_found_code", "${response.code()}")
                            if(response.code() == 401) {
                                RefreshToken().dialogRefreshToken(this@DashboardActivity)
                            }else {
                                MyDialogs().dialogeror(
                                    this@DashboardActivity,
                                    "Error occurred! try again later.",
                                    "customer_loan_list"
                                )
                            }
                        }
                    }else{
                        nextPage = false
                    }
                }

            }

        })
    }
    /**
     * Same trigger rule as the customer list, applied to customers_loan_list with
     * getLastVisiblePosition and getCustomerLoanList.
     */
    private fun setRecyclerViewScrollListenerCustomerLoanList() {
        Log.d("scroll_next", "$nextPage")
        customers_loan_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = recyclerView.layoutManager!!
                val totalItemCount = layoutManager.getItemCount()
                val lastVisibleItem = getLastVisiblePosition(recyclerView) + 1
                if (lastVisibleItem == totalItemCount && totalItemCount >= size) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && nextPage) {
                        getCustomerLoanList()
                    }
                }
            }
        })
    }
    /**
     * Same lookup as getLastVisiblePositionCustomerList, used by the loan list's scroll listener.
     */
    fun getLastVisiblePosition(rv: RecyclerView?): Int {
        if (rv != null) {
            val layoutManager = rv.getLayoutManager()
            if (layoutManager is LinearLayoutManager) {
                return layoutManager.findLastVisibleItemPosition()
            }
        }
        return 0
    }

    /**
     * Reloads the loan tab by replaying its click, so it also switches to that tab and resets
     * search and paging.
     */
    fun refreshCustomerLoanList(){
        loan_click.performClick()
    }

    /**
     * Fetches page 1 of the unfiltered customer list with the current size, which is 20 after a
     * tab click and 1000 after a search. An empty list or a 404 shows the "no customers" dialog. A
     * non-empty list goes to BottomSheetAddNewLoan through receiveCustomers before show. A
     * successful reply with null data shows nothing, and codes above 500 get the system-error
     * dialog.
     */
    fun getCustomerListToLoan(){
        val dialog = ProgressDialog(this@DashboardActivity)
        dialog.setMessage("Loading please wait...")
        dialog.setCancelable(false)
        dialog.show()
        apiService.getCustomerList("Bearer ${MySession(this@DashboardActivity).retrieveSession("my_token")}","${MySession(this@DashboardActivity).retrieveSession("user_id")}","",1,size).enqueue( object :
            Callback<Model.GetCustomer> {
            override fun onFailure(call: Call<Model.GetCustomer>, t: Throwable) {
                dialog.dismiss()
                uncodedErrors(t,this@DashboardActivity);
            }

            override fun onResponse(
                call: Call<Model.GetCustomer>,
                response: Response<Model.GetCustomer>
            ) {
                dialog.dismiss()
                if(response.isSuccessful) {
                    if(response.body()?.data != null) {
                        if(response.body()!!.data.isEmpty()){
                            MyDialogs().dialogeror(this@DashboardActivity,"No customers found! please navigate to customers tab and add new customer.","customer_not_found")
                        }else{

                            val BottomSheetAddNewLoan = BottomSheetAddNewLoan()
                            BottomSheetAddNewLoan.receiveCustomers(response.body()!!.data)
                            BottomSheetAddNewLoan.show(supportFragmentManager, BottomSheetAddNewLoan.tag)
                        }
                    }
                }else{
                    val response_error = response.errorBody()!!.string()
                    if (response.code() > 500) {

                        MyDialogs().dialogeror(this@DashboardActivity, "System error please try again later.","customer_loan_list")
                    } else if (response.code() == 404) {
                        MyDialogs().dialogeror(this@DashboardActivity,"No customers found! please navigate to customers tab and add new customer.","customer_not_found")
                    } else {
                        Log.d("error_found","${response_error}")
                        Log.d("error_found_code","${response.code()}")
                        if(response.code() == 401) {
                            RefreshToken().dialogRefreshToken(this@DashboardActivity)
                        }else {
                            MyDialogs().dialogeror(
                                this@DashboardActivity,
                                "Error occurred! try again later.",
                                "customer_loan_list"
                            )
                        }
                    }
                }

            }

        })
    }


    /**
     * Switches to the dashboard tab by replaying its click, which also reloads the stats.
     */
    fun goToHomeTab(){
        dashboard_click.performClick()
    }
    /**
     * Receiver for "auto-load-loans". autoloadLoanList registers it and autoRefreshLoanList
     * removes it on its first delivery.
     */
    var loadLoanListMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            autoRefreshLoanList()
        }
    }
    /**
     * On failure, error or a reply without data this dismisses loadStatsDialog directly. On success
     * dismissal is left to getCustomerLoanListOverDue.
     */
    fun getStats(){


        // On success this fills the totals and draws both charts, then starts
        // getCustomerLoanListOverDue. The stats dialog therefore stays up until the overdue list
        // replies.
        Log.d("user_id_used","${MySession(this@DashboardActivity).retrieveSession("user_id")}")
        apiService.getStats("Bearer ${MySession(this@DashboardActivity).retrieveSession("my_token")}","${MySession(this@DashboardActivity).retrieveSession("user_id")}").enqueue( object :
            Callback<Model.GetStats> {
            override fun onFailure(call: Call<Model.GetStats>, t: Throwable) {
                loadStatsDialog.dismiss()
                uncodedErrors(t,this@DashboardActivity);

            }

            override fun onResponse(
                call: Call<Model.GetStats>,
                response: Response<Model.GetStats>
            ) {
                if(response.isSuccessful) {
                    Log.d("response_found", "${response.body()}")
                    if (response.body()?.data != null) {
                        // decimal_formatter groups thousands and keeps up to two decimals, while
                        // whole_formatter rounds to a whole number. DecimalFormat rounds half-even
                        // by default, so 1234567.891 gives "1,234,567.89" and 1500.6 gives
                        // "1,501".
                        val decimal_formatter = DecimalFormat("#,###.##")
                        val whole_formatter = DecimalFormat("#,###")

                        var loan_book_value: String? = ""
                        var overdue_loans_value: String? = ""
                        var today_loans_value: String? = ""
                        var active_loans_count: String? = ""
                        var performing_loans_count_number: String? = ""
                        var non_performing_loans_count: String? = ""


                        val data = response.body()!!.data!!
                        // Each figure becomes "0" when it is missing or when the server sends the
                        // literal text "null". Otherwise its string form is used, so the
                        // BigDecimal and BigInteger parses below always get text.
                        loan_book_value = if (data.loan_book_value != null) {
                            if (data.loan_book_value.equals("null")) {
                                "0"
                            } else {
                                "${data.loan_book_value}"
                            }
                        } else {
                            "0"
                        }

                        overdue_loans_value = if (data.overdue_loans_value != null) {
                            if (data.overdue_loans_value.equals("null")) {
                                "0"
                            } else {
                                "${data.overdue_loans_value}"
                            }
                        } else {
                            "0"
                        }

                        today_loans_value = if (data.today_loans_value != null) {
                            if (data.today_loans_value.equals("null")) {
                                "0"
                            } else {
                                "${data.today_loans_value}"
                            }
                        } else {
                            "0"
                        }

                        active_loans_count = if (data.active_loans_count != null) {
                            if (data.active_loans_count.equals("null")) {
                                "0"
                            } else {
                                "${data.active_loans_count}"
                            }
                        } else {
                            "0"
                        }

                        performing_loans_count_number = if (data.performing_loans_count != null) {
                            if (data.performing_loans_count.equals("null")) {
                                "0"
                            } else {
                                "${data.performing_loans_count}"
                            }
                        } else {
                            "0"
                        }

                        non_performing_loans_count = if (data.non_performing_loans_count != null) {
                            if (data.non_performing_loans_count.equals("null")) {
                                "0"
                            } else {
                                "${data.non_performing_loans_count}"
                            }
                        } else {
                            "0"
                        }

                        // Each share is its count divided by the total, times 100, at 34-digit
                        // precision (DECIMAL128). For example, 30 performing and 10 non-performing
                        // give a total of 40, so 75 and 25. A total of 0 skips the division and
                        // gives 0 for both. The counts must be whole-number text, because
                        // BigInteger rejects a decimal point.
                        var LoanPerfomanceTotal  = BigInteger(performing_loans_count_number).add(
                            BigInteger(non_performing_loans_count)
                        )
                        Log.d("loanPerfomance", "$LoanPerfomanceTotal")

                        var perfomingLoan  = if(LoanPerfomanceTotal > BigInteger.valueOf(0)) {

                            BigDecimal(performing_loans_count_number).divide(
                            BigDecimal(LoanPerfomanceTotal), MathContext.DECIMAL128).multiply(
                            BigDecimal.valueOf(100))
                        } else{
                            BigDecimal.valueOf(0.toLong())
                        }

                        var NonPerfomingLoan  = if(LoanPerfomanceTotal > BigInteger.valueOf(0)) {

                            BigDecimal(non_performing_loans_count).divide(
                            BigDecimal(LoanPerfomanceTotal), MathContext.DECIMAL128).multiply(
                            BigDecimal.valueOf(100))
                        } else{
                            BigDecimal.valueOf(0.toLong())
                        }


                        // Money totals keep two decimals, and today's value is shown rounded to a
                        // whole amount.
                        total_loan_booked.text = "KES. ${decimal_formatter.format(BigDecimal(loan_book_value))}"
                        overdue_value.text = "KES. " + decimal_formatter.format(BigDecimal(overdue_loans_value))
                        loans_today.text = "KES. " + whole_formatter.format(BigDecimal(today_loans_value))
                        // The active count is shown as the received text, without number
                        // formatting.
                        active_loans.text = active_loans_count






                        // Both lists start with a placeholder, value "0" with an empty label at x
                        // = 0, so the first month lands at index 1. For example, three monthly
                        // rows give values ["0", a, b, c] and labels ["", m1, m2, m3], at indices
                        // 0 to 3.
                        var monthlyLoansValue = ArrayList<String>()
                        monthlyLoansValue.add("0")
                        val month_values = ArrayList<String>()
                        month_values.add("")

                        if (data.monthly_stats.isNotEmpty()) {
                            for (i in 0 until data.monthly_stats.size) {
                                monthlyLoansValue.add("${data.monthly_stats[i].monthly_loans_value}")
                                // month_starting_on must be in yyyy-MM-dd form. DateFormat.format
                                // with "MMM" then gives the short month name in the device locale,
                                // and text in another form makes parse throw ParseException.
                                val sdf = SimpleDateFormat("yyyy-MM-dd")
                                val date = sdf.parse("${data.monthly_stats[i].month_starting_on}")
                                val month_N: CharSequence = DateFormat.format("MMM", date)
                                month_values.add("${month_N}")


                            }
                        }
                        // Both charts are drawn before the overdue request, whose callback ends
                        // the loading dialog.
                        lineGraph(monthlyLoansValue,month_values)
                        pieChart(perfomingLoan.toDouble(), NonPerfomingLoan.toDouble())
                        getCustomerLoanListOverDue()
                    }else{
                        loadStatsDialog.dismiss()
                    }
                }else{
                    loadStatsDialog.dismiss()
                    val response_error = response.errorBody()!!.string()
                    Log.d("error_found", "${response_error}")
                    Log.d("error_found_code", "${response.code()}")
                    if (response.code() >= 500) {
                        MyDialogs().dialogeror(
                            this@DashboardActivity,
                            "System error please try again later.","")
                    } else if(response.code() == 401) {
                        RefreshToken().dialogRefreshToken(this@DashboardActivity)
                    }  else {

                        MyDialogs().dialogeror(this@DashboardActivity,"Error occurred! try again later.","")
                    }
                }


            }

        })
    }


    /**
     * Plots vals as a smoothed line with x equal to the list index, labelling each x with months
     * at the same index, so the two lists must match in length and order. Each value must parse as
     * a Float.
     */
    fun lineGraph(
        vals: ArrayList<String>,
        months: ArrayList<String>,
        ) {


        // Touch stays on so a tap shows MyMarkerView on the nearest point, and the description
        // label is hidden.
        chart.setTouchEnabled(true)
        chart.getDescription().setEnabled(false)

        /**
        * set mark view
        */
        val mv = MyMarkerView(this, R.layout.custom_marker_view)
        mv.setChartView(chart) // For bounds control
        chart.marker = mv
        // Animates the line drawing along the x axis over 1500 ms.
        chart.animateX(1500)


        /**
         * set XAxis
         */

        val xAxis: XAxis = chart.xAxis
        val left_y_axis: YAxis = chart.getAxisLeft()
        val right_y_axis: YAxis = chart.getAxisRight()

        // Only the left axis is drawn, with its labels inside the plot area.
        right_y_axis.setEnabled(false)
        left_y_axis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART)
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        xAxis.textColor = resources.getColor(R.color.colorPrimary)


        // IndexAxisValueFormatter maps x value i to months[i], so x = 2 shows months[2].
        // Granularity 1 keeps ticks on whole indices, so each label sits on exactly one point.
        xAxis.valueFormatter = IndexAxisValueFormatter(months)
        xAxis.axisMinimum = 0f // start at zero

        xAxis.granularity = 1f
        xAxis.isGranularityEnabled = true
        // Fixes the left, top, right and bottom offsets in pixels instead of letting the chart
        // compute them from the labels.
        chart.setViewPortOffsets(60f, 0f, 50f, 60f)


        /**
         * set legend
         */
        val l: Legend = chart.getLegend()
        // The legend is off because there is a single data set with an empty label.
        l.isEnabled = false

        val values = ArrayList<Entry>()
        // Each string value becomes a point at its index. For example, "1250.5" at index 1 becomes
        // Entry(1f, 1250.5f).
        for (i in 0 until vals.size) {
            val valy = vals.get(i)!!.toFloat()
            values.add(Entry(i.toFloat(), valy))
        }
        val set1 = LineDataSet(values, "")
        set1.color = resources.getColor(R.color.colorDarkBlue)
        set1.setCircleColor(resources.getColor(R.color.colorDarkBlue))
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER)
        val data = LineData(set1)
        chart.setData(data)
        chart.invalidate()
    }

     /**
      * Draws two slices from the percentages computed in getStats. With setUsePercentValues each
      * slice is labelled as its share of the total, so inputs 75 and 25 show as 75 % and 25 %, and
      * raw counts would give the same labels.
      */
     fun pieChart(_perfomingLoan: Double, _NonPerfomingLoan: Double){

        pie_chart.setUsePercentValues(true)
        pie_chart.getDescription().setEnabled(false)
        pie_chart.setExtraOffsets(5f, 10f, 5f, 5f)
        pie_chart.setDragDecelerationFrictionCoef(0.95f)

        val l = pie_chart.getLegend()
        l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        l.orientation = Legend.LegendOrientation.VERTICAL
        l.setDrawInside(false)
        l.xEntrySpace = 7f
        l.yEntrySpace = 0f
        l.yOffset = 0f

        // entry label styling
        pie_chart.setEntryLabelColor(Color.WHITE)
        pie_chart.setEntryLabelTextSize(12f)

        val entries = ArrayList<PieEntry>()


        // The modulo keeps the label lookup inside constant_label. With two values and two labels,
        // index 0 gets "Performing" and index 1 gets "Not performing".
        val constant_values = arrayListOf<Double>(_perfomingLoan,_NonPerfomingLoan)
        Log.d("data_founddd", "$constant_values")
        val constant_label = arrayOf("Performing", "Not performing")


        for (i in 0 until constant_values.size) {
            entries.add(
                PieEntry(
                    constant_values[i].toFloat(),
                    constant_label[i % constant_label.size]
                )
            )
        }

        val dataSet = PieDataSet(entries, "")
        // sliceSpace leaves a gap between slices, and selectionShift is how far a tapped slice
        // moves out.
        dataSet.sliceSpace = 3f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f

        val colors = ArrayList<Int>()

        // Slice colors come in order from ColorTemplates().LIBERTY_COLORS, and the data set reuses
        // them cyclically by slice index.
        for (c in ColorTemplates().LIBERTY_COLORS) colors.add(c)

        dataSet.colors = colors

        val data = PieData(dataSet)
        // PercentFormatter given the chart adds a percent sign to each value because the chart
        // uses percent values.
        data.setValueFormatter(PercentFormatter(pie_chart))
        data.setValueTextColor(Color.WHITE)
        pie_chart.setData(data)

        // undo all highlights
        pie_chart.highlightValues(null)

        pie_chart.invalidate()

    }
    /**
     * Binds a fresh adapter to the overdue list, storing it in the shared customerLoanListAdaptor
     * field, and fetches the list with fixed arguments. The result is always written as page 1.
     * Both callbacks dismiss loadStatsDialog first, which ends the load begun in onCreate.
     */
    fun getCustomerLoanListOverDue(){
        customers_loan_overdue_list.layoutManager = LinearLayoutManager(this@DashboardActivity)
        customerLoanListAdaptor = CustomerLoanListAdaptor(this)
        customers_loan_overdue_list.adapter = customerLoanListAdaptor
        apiService.getCustomerLoanListOverDue("Bearer ${MySession(this@DashboardActivity).retrieveSession("my_token")}","${MySession(this@DashboardActivity).retrieveSession("user_id")}","2","daysInArrears",0,10).enqueue( object :
            Callback<Model.GetCustomerLoan> {
            override fun onFailure(call: Call<Model.GetCustomerLoan>, t: Throwable) {
                loadStatsDialog.dismiss()
                uncodedErrors(t,this@DashboardActivity);

            }

            override fun onResponse(
                call: Call<Model.GetCustomerLoan>,
                response: Response<Model.GetCustomerLoan>
            ) {
                loadStatsDialog.dismiss()
                if(response.isSuccessful) {
                    // Non-null data, even an empty list, goes to the adapter. Only null data or a
                    // 404 switches loan_list_house to the placeholder, which are the same views
                    // the loan tab uses.
                    if(response.body()?.data != null) {
                        (customers_loan_overdue_list.adapter as CustomerLoanListAdaptor).setEvent(response.body()!!.data, 1)
                    }else{
                        loan_list_house.visibility = View.GONE
                        no_loans_found.visibility = View.VISIBLE
                    }
                }else{
                    val response_error = response.errorBody()!!.string()
                    if (response.code() >= 500) {

                        MyDialogs().dialogeror(this@DashboardActivity, "System error please try again later.","customer_loan_list")
                    } else if (response.code() == 404) {
                        loan_list_house.visibility = View.GONE
                        no_loans_found.visibility = View.VISIBLE
                    } else {
                        Log.d("error_found","${response_error}")
                        Log.d("error_found_code","${response.code()}")
                        if(response.code() == 401) {
                            RefreshToken().dialogRefreshToken(this@DashboardActivity)
                        }else {
                            MyDialogs().dialogeror(
                                this@DashboardActivity,
                                "Error occurred! try again later.",
                                "customer_loan_list"
                            )
                        }
                    }
                }

            }

        })
    }



    /**
     * Loads the balance for the top-up panel. On any HTTP reply, successful or not, it first asks
     * for overlay permission if that is missing and rewires the payment form, and only then looks
     * at the status. After a network failure neither of those runs.
     */
    fun getWalletBalnce(){

        val dialog = ProgressDialog(this@DashboardActivity)
        dialog.setMessage("Loading please wait...")
        dialog.setCancelable(false)
        dialog.show()
        apiService.getWalletBalalnce("Bearer ${MySession(this@DashboardActivity).retrieveSession("my_token")}","${MySession(this@DashboardActivity).retrieveSession("user_id")}").enqueue( object :
            Callback<Model.WalletBalance> {
            override fun onFailure(call: Call<Model.WalletBalance>, t: Throwable) {
                dialog.dismiss()
                uncodedErrors(t,this@DashboardActivity);

            }

            override fun onResponse(
                call: Call<Model.WalletBalance>,
                response: Response<Model.WalletBalance>
            ) {
                dialog.dismiss()
                floatingActionPermision()
                initatePayment()
                if(response.isSuccessful) {
                    Log.d("response_found", "${response.body()}")
                    if(response.body()?.data != null) {
                       // For example, a balance of 2500.5 is shown as "Kes. 2,500.5", because
                       // "#,###.##" drops trailing zero decimals.
                       wallet_balance.text = "Kes. "+DecimalFormat("#,###.##").format(BigDecimal(response.body()!!.data.balance))
                    }
                }else{
                    val response_error = response.errorBody()!!.string()
                    Log.d("error_found", "${response_error}")
                    Log.d("error_found_code", "${response.code()}")
                    if (response.code() >= 500) {
                        MyDialogs().dialogeror(
                            this@DashboardActivity,
                            "System error please try again later.","")
                    } else if(response.code() == 401) {
                        RefreshToken().dialogRefreshToken(this@DashboardActivity)
                    }  else {

                        MyDialogs().dialogeror(this@DashboardActivity,"Error occurred! try again later.","")
                    }
                }

            }

        })
    }

    /**
     * Rewires the top-up form each time the balance loads. setOnClickListener replaces earlier
     * listeners, so repeated calls do not stack them. Each channel button stores its channel,
     * swaps the channel picker for the number and amount form, sets the hint, and fills in the
     * saved phone number when the session has one.
     */
    fun initatePayment(){
        // Resets the form through the back_to_channel listener set by an earlier call, which
        // clears the channel, phone and amount.
        back_to_channel.performClick()
        mpesa_pay_clicked.setOnClickListener {
            channel = "STK_PUSH"
            payment_channel_house.visibility = View.GONE
            payment_number_house.visibility = View.VISIBLE
            username_phone_number_.hint = "mpesa number"
           if(MySession(this@DashboardActivity).retrieveSession("my_phone")  != null){
               username_phone_number.setText("${MySession(this@DashboardActivity).retrieveSession("my_phone")}")
           }
        }
        equitel_pay_clicked.setOnClickListener {
            channel = "EQUITEL"
            payment_channel_house.visibility = View.GONE
            payment_number_house.visibility = View.VISIBLE
            username_phone_number_.hint = "equitel number"
            if(MySession(this@DashboardActivity).retrieveSession("my_phone")  != null){
                username_phone_number.setText("${MySession(this@DashboardActivity).retrieveSession("my_phone")}")
            }
        }
        airetel_pay_clicked.setOnClickListener {
            channel = "AIRTEL"
            payment_channel_house.visibility = View.GONE
            payment_number_house.visibility = View.VISIBLE
            username_phone_number_.hint = "airtel number"
            if(MySession(this@DashboardActivity).retrieveSession("my_phone")  != null){
                username_phone_number.setText("${MySession(this@DashboardActivity).retrieveSession("my_phone")}")
            }
        }

        back_to_channel.setOnClickListener {
            channel = ""
            payment_channel_house.visibility = View.VISIBLE
            payment_number_house.visibility = View.GONE
            username_phone_number.text?.clear()
            amount_to_top_up.text?.clear()

        }
        // Checks run in order and stop at the first failure: blank phone, a number Validation
        // rejects for "KE", blank amount, amount not above zero, then no channel. For example, a
        // valid phone with amount "0" sets "invalid amount" on the amount field. The amount must
        // be whole-number text, since BigInteger rejects "100.5".
        pay_now_button.setOnClickListener {
            if(("${username_phone_number.text}").trim().length == 0){
                username_phone_number.error = "required"
                username_phone_number.requestFocus()
                return@setOnClickListener
            }else if(!Validation().validatePhoneNumber(("${username_phone_number.text}").trim(),"KE")){
                username_phone_number.error = "invalid phone number"
                username_phone_number.requestFocus()
                return@setOnClickListener
            }
            else if(("${amount_to_top_up.text}").trim().length == 0){
                amount_to_top_up.error = "required"
                amount_to_top_up.requestFocus()
                return@setOnClickListener
            }
            else if(BigInteger(("${amount_to_top_up.text}").trim()) <= BigInteger.valueOf(0) ){
                amount_to_top_up.error = "invalid amount"
                amount_to_top_up.requestFocus()
                return@setOnClickListener
            }
            else if(channel == ""){
                Toast.makeText(this@DashboardActivity, "select a channel", Toast.LENGTH_SHORT).show()
                // With no channel chosen the form returns to the picker, which also clears both
                // fields.
                back_to_channel.performClick()
                return@setOnClickListener
            }

            paympesa(("${amount_to_top_up.text}").trim(), channel,("${username_phone_number.text}").trim())
        }
    }

    /**
     * Posts the top-up as a JSON body with the amount, push token, mobile number, channel and
     * stored user number, under the bearer token. On a successful reply it acts only when api_code
     * equals 1010. The "STK_PUSH" channel resets the form, toasts the reply's description and
     * opens the waiting dialog. Each other channel opens its popup with the reply's paybill,
     * account and amount. Errors show centered toasts, or the token refresh dialog on 401.
     */
    fun paympesa(amount:String,paymentMethod:String,mobile:String){
        val dialog = ProgressDialog(this@DashboardActivity)
        dialog.setMessage("Loading please wait...")
        dialog.setCancelable(false)
        dialog.show()

        var requestBody = JSONObject()
        requestBody.put("amount", amount)
        requestBody.put("firebase_token", "${FirebaseOperation().getToken()}")
        requestBody.put("mobile_number", mobile)
        requestBody.put("payment_channel", paymentMethod)
        requestBody.put("user_number", "${MySession(this@DashboardActivity).retrieveSession("user_number")}")

        Log.d("data_sending","$requestBody")

        // Wraps the JSON text as an OkHttp request body with a UTF-8 JSON media type, passing the
        // media type first as OkHttp 3 expects.
        val RequestBody =
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                requestBody.toString()
            )



        apiService.payment("Bearer ${MySession(this@DashboardActivity).retrieveSession("my_token")}",RequestBody).enqueue(object :
            Callback<Model.TopupAmount> {
            override fun onResponse(
                call: Call<Model.TopupAmount>,
                response: Response<Model.TopupAmount>
            ) {
                dialog.cancel()
                if(response.isSuccessful) {
                    if(response.body()!!.api_code == 1010) {

                        if(paymentMethod == "STK_PUSH"){
                            back_to_channel.performClick()
                            Toast.makeText(this@DashboardActivity, "${response.body()!!.api_code_description}", Toast.LENGTH_LONG).show()
                            MyDialogs().dialogStkAwaiting(this@DashboardActivity, "Please wait to enter Mpesa PIN when prompted.","top_up")
                        }
                        if(paymentMethod == "AIRTEL"){
                            Log.d("data_found","${response.body()!!.data}")
                            airtelMoneyPop(this@DashboardActivity,"${response.body()!!.data.paybill}","${response.body()!!.data.account}","${response.body()!!.data.amount}")
                        }
                        if(paymentMethod == "EQUITEL"){
                            Log.d("data_found","${response.body()!!.data}")
                            equitelMoneyPop(this@DashboardActivity,"${response.body()!!.data.paybill}","${response.body()!!.data.account}","${response.body()!!.data.amount}")
                        }

                    }
                }else{
                    val response_error = response.errorBody()!!.string()
                    Log.d("error_found", "${response_error}")
                    Log.d("error_found_code", "${response.code()}")
                    var toast: Toast? = null
                    if (response.code() >= 500) {
                        toast = Toast.makeText(
                            this@DashboardActivity,
                            "System error please try again later.",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    } else if(response.code() == 401) {
                        RefreshToken().dialogRefreshToken(this@DashboardActivity)
                    }  else {
                        toast = Toast.makeText(this@DashboardActivity,"Error occurred! try again later.",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
            }

            override fun onFailure(call: Call<Model.TopupAmount>, t: Throwable) {
                dialog.cancel()
               uncodedErrors(t,this@DashboardActivity)
            }
        })
    }


    /**
     * Shows a non-cancellable, untitled dialog from layout_airtel_money listing the paybill,
     * amount and reference for the user to enter by hand. The width is set to fill the screen, and
     * the layout params are applied right after show. Both steps are skipped when the activity is
     * finishing. The open button hands the same values and the current channel to floatingAction
     * with an empty dial argument.
     */
    fun airtelMoneyPop(
        context: Context,
        paybil: String,
        account: String,
        amount: String,
    ) {
        val dialog = Dialog(context)
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_airtel_money)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        val paybill_text = dialog.findViewById<TextView>(R.id.paybill_text)
        val account_text = dialog.findViewById<TextView>(R.id.account_text)
        val amount_text = dialog.findViewById<TextView>(R.id.amount_text)
        val open_airtel_button = dialog.findViewById<MaterialButton>(R.id.open_airtel_button)
        val back_to_payment_channel = dialog.findViewById<MaterialButton>(R.id.back_to_payment_channel)

        paybill_text.setText("5. Enter Business Name. ($paybil)." )
        amount_text.setText("6. Enter Amount KES. ($amount)." )
        account_text.setText("8. Enter Reference. ($account)." )
        // The cast requires context to be an Activity, and the caller in this class passes this
        // activity.
        if (!(context as Activity).isFinishing) {
            dialog.show();
            dialog.getWindow()!!.setAttributes(lp);
        }
        back_to_payment_channel.setOnClickListener(AirtelMoneyPopDismissListener(dialog))
        open_airtel_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                floatingAction(this@DashboardActivity,paybil,account,amount,"",channel)
            }
        });
    }


    /**
     * Same as airtelMoneyPop but with layout_equitel, and the height is also MATCH_PARENT, so the
     * dialog fills the screen.
     */
    fun equitelMoneyPop(
        context: Context,
        paybil: String,
        account: String,
        amount: String,
    ) {
        val dialog = Dialog(context)
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_equitel)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        val paybill_text = dialog.findViewById<TextView>(R.id.paybill_text)
        val account_text = dialog.findViewById<TextView>(R.id.account_text)
        val amount_text = dialog.findViewById<TextView>(R.id.amount_text)
        val open_equitel_button = dialog.findViewById<MaterialButton>(R.id.open_equitel_button)
        val back_to_payment_channel = dialog.findViewById<MaterialButton>(R.id.back_to_payment_channel)

        paybill_text.setText("5. Enter Business Name. ($paybil)." )
        amount_text.setText("6. Enter Amount KES. ($amount)." )
        account_text.setText("8. Enter Reference. ($account)." )
        if (!(context as Activity).isFinishing) {
            dialog.show();
            dialog.getWindow()!!.setAttributes(lp);
        }
        back_to_payment_channel.setOnClickListener(EquitelMoneyPopDismissListener(dialog))
        open_equitel_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                floatingAction(this@DashboardActivity,paybil,account,amount,"",channel)
            }
        });
    }

    /**
     * Saves the paybill, account, channel and a whole-number amount in MySession, then starts the
     * FloatingViewPayMent service and opens either the dialer or the SIM toolkit. Below Android
     * 6.0 (M) there is no overlay check. From M onward the service starts only with overlay
     * permission, and otherwise a dialog offers the settings screen. Both callers in this class
     * pass an empty dial argument, so they reach openSimToolKit.
     */
    fun floatingAction(context:Context,paybil:String,account:String,amount:String,dial:String,channel:String){
        MySession(context).setPaybill(paybil)
        MySession(context).setAccount(account)
        MySession(context).setQuickPaChannel(channel)
        val amount_used = amount.toDouble().toInt()
        MySession(context).setAmount("${amount_used}")

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            context.startService(Intent(context, FloatingViewPayMent::class.java))

            if(dial == "dial"){
                dial(this@DashboardActivity)
            }else{
                openSimToolKit(this@DashboardActivity)
            }
        } else {
            if (Settings.canDrawOverlays(context)) {
                context.startService(Intent(context, FloatingViewPayMent::class.java))
                if(dial == "dial"){
                    dial(this@DashboardActivity)
                }else{
                    openSimToolKit(this@DashboardActivity)
                }
            }else{
                val alertBuilder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                alertBuilder.setMessage("Aminika need System Alert Window Permission for this action")
                alertBuilder.setPositiveButton("accept",DialogInterface.OnClickListener { dialog, which ->
                    dialog.cancel();
                    askPermission(this@DashboardActivity);
                })
                alertBuilder.setNegativeButton("Cancel", DashboardFloatingActionCancelListener)
                alertBuilder.setCancelable(false)
                alertBuilder.show()
            }
        }

    }

    /**
     * Opens the system overlay-permission page for this app using a "package:" URI, tagged with
     * SYSTEM_ALERT_WINDOW_PERMISSION.
     */
    fun askPermission(context: Context) {
        startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.packageName)), SYSTEM_ALERT_WINDOW_PERMISSION)
    }

    /**
     * Launches the SIM toolkit app by package name. getLaunchIntentForPackage returns null when
     * that package is absent or has no launcher activity, and then only a toast is shown.
     */
    fun openSimToolKit(context: Context) {
        val launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.stk")
        if (launchIntent != null) {
            context.startActivity(launchIntent) //null pointer check in case package name was not found

        }else{
            Toast.makeText(context, "Click again to open...", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer and places no call. Uri.encode turns '#' into %23 and
     * spaces into %20, so the hash is not read as a URI fragment.
     */
    fun dial(context: Context){
        val intent = Intent(Intent.ACTION_DIAL)
        intent.setData(Uri.parse("tel:" + Uri.encode(" *126# ")))
        context.startActivity(intent)

    }
     /**
      * On Android 6.0 and later without overlay permission, shows a prompt before the top-up panel
      * is used. Accept opens the settings page, and Cancel returns to the dashboard tab. Below M,
      * or when permission is already granted, nothing happens.
      */
     fun floatingActionPermision(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this@DashboardActivity)) {
                val alertBuilder = AlertDialog.Builder(this@DashboardActivity, R.style.AppCompatAlertDialogStyle)
                alertBuilder.setMessage("Please allow Aminika to show notifications.")
                alertBuilder.setPositiveButton("accept",
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                        askPermission(this@DashboardActivity)
                    })
                alertBuilder.setNegativeButton("Cancel",DialogInterface.OnClickListener{dialog, which ->
                    dialog.cancel()
                    dashboard_click.performClick()
                })
                alertBuilder.setCancelable(false)
                alertBuilder.show()
            }
        }



    }

    /**
     * Shows the dot when DBHelper reports any new notifications, and sets the bell to open
     * NotificationActivity. It runs on create, on each resume and on each "fired-dashboard"
     * broadcast, so the dot follows the database. The returned list must be an ArrayList or the
     * cast throws ClassCastException.
     */
    fun notification(){
        val newCon=DBHelper(this, null)
        val newNotifcations = newCon.getNewNotifications() as ArrayList<*>
        if(newNotifcations.size > 0){
            notification_detector.visibility = View.VISIBLE
        }else{
            notification_detector.visibility = View.GONE

        }

        _notification.setOnClickListener {
            val intent = Intent(this@DashboardActivity, NotificationActivity::class.java)
            startActivity(intent)
        }

    }


    /**
     * Receiver for "fired-dashboard" broadcasts, which refreshes the notification dot.
     */
    var mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            notification()
        }
    }



    /**
     * Receiver for "fired-payment-notification". The top-up tab click switches panels, clears the
     * channel and reloads the balance, which also rewires the payment form.
     */
    var mMessageReceiverBalance: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
         top_up_click.performClick()
        }
    }

    /**
     * Unregisters the receiver first, so later "auto-load-loans" broadcasts are ignored until
     * onResume registers it again, and then switches to and reloads the loan tab.
     */
    fun autoRefreshLoanList(){
        LocalBroadcastManager.getInstance(this@DashboardActivity).unregisterReceiver(
            loadLoanListMessageReceiver
        )

        loan_click.performClick()
    }

    /**
     * True only during the two-second window after the first back press on the dashboard tab.
     */
    var exit_app = false

    fun checkConfigs(){
        GetConfigs().getBusinessTypes(this@DashboardActivity, true, "home")
    }

    /**
     * Removes all three receivers. LocalBroadcastManager ignores a receiver that is not
     * registered, so loadLoanListMessageReceiver may already have been removed by
     * autoRefreshLoanList.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this@DashboardActivity).unregisterReceiver(
            mMessageReceiver
        )
        LocalBroadcastManager.getInstance(this@DashboardActivity).unregisterReceiver(
            loadLoanListMessageReceiver
        )
        LocalBroadcastManager.getInstance(this@DashboardActivity).unregisterReceiver(
            mMessageReceiverBalance
        )
        super.onDestroy()
    }


    /**
     * Hides the soft keyboard for view's window. Callers pass currentFocus, or a new View attached
     * to no window when nothing has focus.
     */
    fun hideKeyboard(context: Context, view: View){
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE);
        (imm as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0);
    }

}
