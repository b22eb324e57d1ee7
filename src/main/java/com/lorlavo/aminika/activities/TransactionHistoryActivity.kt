/*
 * Shows one client's transaction history as a paged list, with a free-text search, service and
 * status filter buttons, and further pages loaded as the list is scrolled. Every reload path sets
 * the page counter to 1, swaps in a new adapter and calls getTransaction. For a first page,
 * getTransaction saves the filters so the scroll listener can ask for later pages with the same
 * filters. The page, nextPage and query fields are shared by all these paths, and a later page
 * loads only while nextPage stays true. Two local broadcasts trigger reloads, and their receivers
 * are registered only between onResume and onPause.
 */
package com.lorlavo.aminika.activities

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.lorlavo.aminika.R
import com.lorlavo.aminika.adaptor.TransactionHistory
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MyDialogs
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.uncodedErrors

import kotlinx.android.synthetic.main.activity_transaction_history.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransactionHistoryActivity : AppCompatActivity() {
    /**
     * Replaced by a new instance, set as the RecyclerView's adapter, before each reload to page 1;
     * every response goes to whichever instance is current through setEvent.
     */
    private lateinit var transListAdaptor: TransactionHistory
    /**
     * Created on first use, which is the first getTransaction call in onCreate.
     */
    private val apiService: Api by lazy { Api.create() }
    /**
     * The client whose history is shown; every reload path passes it with empty or single filters.
     */
    var client_id: String = ""
    /**
     * Next page to request, counted from 1. Every reload path sets it to 1 before getTransaction,
     * which treats 1 as a new list; it is raised only after a successful response that carries
     * data.
     */
    private var page = 1
    /**
     * Page size sent to the server, and also the minimum item count before the scroll listener
     * asks for another page, so a first page shorter than 20 rows never pages on.
     */
    private var size = 20
    /**
     * Cleared when a later page comes back empty, missing or with an error status; set back to
     * true only by a new page-1 request.
     */
    private var nextPage = true
    /** The client, identity, service and status filters of the list on screen; scroll loads reuse them. */
    private var query = arrayOf("", "", "", "")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_history)
        // Both close_screen_ here and close_screen below finish the activity.
        close_screen_.setOnClickListener {
            finish()
        }
        // Opening the filter panel hides the search row and clears its text; the filter buttons
        // send an empty identity number regardless.
        filter_list.setOnClickListener {
            // currentFocus is null when no view has focus, so a new unattached View is passed to
            // keep hideKeyboard's parameter non-null.
            hideKeyboard(this@TransactionHistoryActivity, this@TransactionHistoryActivity.currentFocus ?: View(this@TransactionHistoryActivity))
            filter_house.visibility = View.VISIBLE
            search_house.visibility = View.GONE
            _search_customer.text?.clear()
        }

        // Closing the panel resets every filter button to the light background but does not
        // reload, so the list keeps the last filter's results.
        filter_close.setOnClickListener {
            filter_house.visibility = View.GONE
            search_house.visibility = View.VISIBLE
            hideKeyboard(this@TransactionHistoryActivity, this@TransactionHistoryActivity.currentFocus ?: View(this@TransactionHistoryActivity))
            all_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            success_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            failed_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            identity_check_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            credit_worthiness_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            payment_behaviour_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            delinquency_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)


        }
        my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
        transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
        my_transactions.adapter = transListAdaptor
        // The !! throws if the extra is missing, so this activity must always be started with
        // "client_id" in its intent.
        client_id = intent.getStringExtra("client_id")!!

        _search_customer.setOnClickListener {
            if (_search_customer.text.toString().trim().isNotEmpty()) {
                do_search.visibility = View.VISIBLE
            }
        }
        _search_customer.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Shows the search button only while the field holds text; unlike the click handler
            // above, this check does not trim, so spaces alone still show it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (_search_customer.text.toString().isEmpty()) {
                    do_search.visibility = View.GONE
                } else {
                    do_search.visibility = View.VISIBLE
                }
            }
        })

        // A blank query only moves focus to the field. Otherwise the list restarts at page 1 with
        // the trimmed text as identity number and no service or status filter.
        do_search.setOnClickListener {
            if (_search_customer.text.toString().trim().isEmpty()) {
                _search_customer.requestFocus()
            } else {
                my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
                transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
                my_transactions.adapter = transListAdaptor
                do_search.visibility = View.GONE
                page = 1
                getTransaction(client_id, _search_customer.text.toString().trim(), "", "")
                hideKeyboard(
                    this@TransactionHistoryActivity,
                    this@TransactionHistoryActivity.currentFocus ?: View(this@TransactionHistoryActivity)
                )
            }

        }
        close_screen.setOnClickListener {
            finish()
        }
        // Made visible after a 404 for a search; it reloads the unfiltered list from page 1.
        view_all_screen.setOnClickListener {
            page = 1
            getTransaction(this@TransactionHistoryActivity.client_id, "", "", "")
        }

        // Queues the first load with no filters; the filter and scroll listeners are attached
        // right after, and the Retrofit callback runs later on the main thread.
        getTransaction(client_id, "", "", "")
        getTransactionsFilter()
        setRecyclerViewScrollListenerTransactionList()
    }

    /**
     * Handles "fired-Trns-history": it clears the list, reloads page 1 for client_id without
     * search or filter, and shows the completion snackbar.
     */
    var mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
            transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
            my_transactions.adapter = transListAdaptor
            page = 1
            hideKeyboard(
                this@TransactionHistoryActivity,
                this@TransactionHistoryActivity.currentFocus ?: View(this@TransactionHistoryActivity)
            )
            getTransaction(client_id, "", "", "")
            snackBar()

        }
    }

    /**
     * Handles "fired-Refresh-history" the same way as mMessageReceiver, but without hiding the
     * keyboard or showing the snackbar.
     */
    var mMessageReceiverRefresh: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            page = 1
            my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
            transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
            my_transactions.adapter = transListAdaptor
            getTransaction(client_id, "", "", "")
        }
    }
    /**
     * Attaches the seven filter button listeners. Each one sets itself dark gray and the others
     * light gray, restarts at page 1 with a new adapter and loads with a single filter. The all
     * button clears both filters, success and failed set only status ids, and the other four set
     * only a service id. Any earlier filter is dropped, because each call passes empty strings for
     * the rest.
     */
    fun getTransactionsFilter() {
        all_transactions.setOnClickListener {
            my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
            transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
            my_transactions.adapter = transListAdaptor
            all_transactions.setBackgroundResource(R.drawable.round_layout_color_dark_gray)
            success_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            failed_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            identity_check_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            credit_worthiness_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            payment_behaviour_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            delinquency_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            page = 1
            getTransaction(client_id, "", "", "")
        }
        success_transactions.setOnClickListener {
            my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
            transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
            my_transactions.adapter = transListAdaptor
            success_transactions.setBackgroundResource(R.drawable.round_layout_color_dark_gray)
            all_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            failed_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            identity_check_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            credit_worthiness_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            payment_behaviour_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            delinquency_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            page = 1
            getTransaction(client_id, "", "", "9")
        }
        failed_transactions.setOnClickListener {
            my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
            transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
            my_transactions.adapter = transListAdaptor
            success_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            all_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            failed_transactions.setBackgroundResource(R.drawable.round_layout_color_dark_gray)
            identity_check_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            credit_worthiness_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            payment_behaviour_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            delinquency_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            page = 1
            // Several status ids travel as one comma-separated string.
            getTransaction(client_id, "", "", "4,6,8")
        }
        identity_check_transactions.setOnClickListener {
            my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
            transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
            my_transactions.adapter = transListAdaptor
            success_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            all_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            failed_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            identity_check_transactions.setBackgroundResource(R.drawable.round_layout_color_dark_gray)
            credit_worthiness_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            payment_behaviour_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            delinquency_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            page = 1
            getTransaction(client_id, "", "1", "")
        }
        credit_worthiness_transactions.setOnClickListener {
            my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
            transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
            my_transactions.adapter = transListAdaptor
            success_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            all_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            failed_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            identity_check_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            credit_worthiness_transactions.setBackgroundResource(R.drawable.round_layout_color_dark_gray)
            payment_behaviour_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            delinquency_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            page = 1
            getTransaction(client_id, "", "3", "")
        }
        payment_behaviour_transactions.setOnClickListener {
            my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
            transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
            my_transactions.adapter = transListAdaptor
            success_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            all_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            failed_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            identity_check_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            credit_worthiness_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            payment_behaviour_transactions.setBackgroundResource(R.drawable.round_layout_color_dark_gray)
            delinquency_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            page = 1
            getTransaction(client_id, "", "4", "")
        }
        delinquency_transactions.setOnClickListener {
            my_transactions.layoutManager = LinearLayoutManager(this@TransactionHistoryActivity)
            transListAdaptor = TransactionHistory(this@TransactionHistoryActivity)
            my_transactions.adapter = transListAdaptor
            success_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            all_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            failed_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            identity_check_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            credit_worthiness_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            payment_behaviour_transactions.setBackgroundResource(R.drawable.round_layout_color_lite_gray)
            delinquency_transactions.setBackgroundResource(R.drawable.round_layout_color_dark_gray)
            page = 1
            getTransaction(client_id, "", "2", "")
        }
    }

    /**
     * Both receivers listen only while the activity is in the foreground; a broadcast sent while
     * it is paused is not delivered here, so the list is not reloaded for it.
     */
    override fun onResume() {
        super.onResume()
        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(this@TransactionHistoryActivity).registerReceiver(
            mMessageReceiver,
            IntentFilter("fired-Trns-history")
        )
        LocalBroadcastManager.getInstance(this@TransactionHistoryActivity).registerReceiver(
            mMessageReceiverRefresh,
            IntentFilter("fired-Refresh-history")
        )

    }

    /**
     * Loads the page held in page with the given filters and passes the rows to the adapter. The
     * request is asynchronous, and page only changes in the callback, so it still holds the
     * requested number until a response arrives. Search, the filter buttons, the receivers and the
     * scroll listener all load through here.
     */
    fun getTransaction(
        client_id: String,
        identity_number: String,
        service_id: String,
        status_ids: String
    ) {
        // A first page starts a new list: paging restarts and later pages keep its filters.
        if (page == 1) {
            nextPage = true
            query = arrayOf(client_id, identity_number, service_id, status_ids)
        }
        // A new dialog is made per call; both callbacks dismiss it, including on later pages where
        // it was never shown.
        val loadDialog = ProgressDialog(this@TransactionHistoryActivity)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false) // disable dismiss by tapping outside of the dialog
        // the first page shows a blocking dialog, later pages only a toast
        if (page == 1)
            loadDialog.show()
        else
            Toast.makeText(
                this@TransactionHistoryActivity,
                "Loading...",
                Toast.LENGTH_SHORT
            ).show()

        // requests the current page
        apiService.getTransactionList(
            "Bearer " + MySession(this@TransactionHistoryActivity).retrieveSession("my_token"),
            MySession(
                this@TransactionHistoryActivity
            ).retrieveSession("user_id").toString(),
            client_id,
            identity_number,
            service_id,
            status_ids,
            page,
            size
        ).enqueue(object : Callback<Model.Transactions?> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call<Model.Transactions?>, response: Response<Model.Transactions?>) {
                // Dismissed first, so that every outcome below, including the error dialogs, runs
                // without the loading dialog on screen.
                loadDialog.dismiss()
                if (response.isSuccessful) {
                    // On page 1 a null data field leaves the list and page as they are. A non-null
                    // but empty list still goes to the adapter and moves page to 2.
                    if (page == 1) {
                        if (response.body()?.data != null) {
                            search_not_found.visibility = View.GONE
                            my_transactions.visibility = View.VISIBLE
                            // The adapter gets page 1, so it replaces its rows; then the counter
                            // moves on and the next scroll load asks for page 2.
                            transListAdaptor.setEvent(response.body()!!.data, page)
                            page++
                        }
                    } else {
                        // An empty or missing list on a later page ends paging until the next
                        // first page.
                        if (response.body()?.data.isNullOrEmpty()) {
                            //no more data to load
                            nextPage = false
                        } else {
                            // Here the counter is raised before setEvent, so after page 2 arrives
                            // the adapter is passed 3, while for page 1 it was passed 1; the next
                            // scroll load then asks for page 3.
                            page++
                            transListAdaptor.setEvent(response.body()!!.data, page)

                            Log.d("page_at_plue_2", "plus2 $page")

                        }
                    }
                } else {
                    // Error statuses are reported only for a first page; on a later page any error
                    // status only stops paging.
                    if (page==1) {
                        // The error body is read before the status is checked, and it is logged
                        // only for codes below 500 other than 404, 401 included.
                        val error = response.errorBody()!!.string()
                        Log.d("error_found_code", "${response.code()}")
                        if (response.code() >= 500) {
                            MyDialogs().dialogeror(
                                this@TransactionHistoryActivity,
                                "System error please try again later.",
                                ""
                            )

                        } else {
                            // A 404 is shown as an empty result; the view-all button appears only
                            // when search text was sent, giving a way back to the unfiltered list.
                            if (response.code() == 404) {
                                if (identity_number.isNotEmpty()) {
                                    view_all_screen.visibility = View.VISIBLE
                                } else {
                                    view_all_screen.visibility = View.GONE
                                }
                                search_not_found.visibility = View.VISIBLE
                                my_transactions.visibility = View.GONE
                            } else {
                                Log.d("error_found", error)
                                // A 401 opens the token refresh dialog; any other code below 500
                                // except 404 gets a generic error dialog.
                                if (response.code()==401) {
                                    RefreshToken().dialogRefreshToken(this@TransactionHistoryActivity)

                                }else{
                                    MyDialogs().dialogeror(
                                        this@TransactionHistoryActivity,
                                        "Error occurred! try again later.",
                                        ""
                                    )
                                }

                            }
                        }
                    } else {
                        nextPage = false
                    }
                }
            }

            // When the call fails without an HTTP response, page and nextPage stay unchanged, so
            // on a later page the scroll listener can request the same page again.
            override fun onFailure(call: Call<Model.Transactions?>, t: Throwable) {
                loadDialog.dismiss()
                uncodedErrors(t,this@TransactionHistoryActivity)
            }
        })
    }

    /**
     * Shown only by mMessageReceiver, after it has queued the reload.
     */
    fun snackBar() {
        val snackbar = Snackbar.make(trans_house, "Transaction completed...", Snackbar.LENGTH_LONG)
        snackbar.show()


    }

    /**
     * Unregisters the two receivers that onResume registered, before the superclass pause, so
     * registration matches the foreground period.
     */
    public override fun onPause() {
        LocalBroadcastManager.getInstance(this@TransactionHistoryActivity)
            .unregisterReceiver(
                mMessageReceiver
            )
        LocalBroadcastManager.getInstance(this@TransactionHistoryActivity)
            .unregisterReceiver(
                mMessageReceiverRefresh
            )
        super.onPause()

    }
    /**
     * Hides the soft keyboard for the window that view belongs to; the flags value 0 adds no extra
     * hide conditions.
     */
    fun hideKeyboard(context: Context, view: View) {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
    /**
     * Called once from onCreate. The listener reads nextPage, page and query at each scroll event,
     * so it follows whatever list was loaded last; the log line only records nextPage at attach
     * time.
     */
    private fun setRecyclerViewScrollListenerTransactionList() {
        Log.d("scroll_next", "$nextPage")
        my_transactions!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = recyclerView.layoutManager
                val itemCount = layoutManager!!.itemCount

                val lastVisibleItemPosition = getLastVisiblePositionTransactionList(recyclerView)

                // load the next page once scrolling stops at the last item
                if (lastVisibleItemPosition + 1 == itemCount && itemCount >= size && newState == RecyclerView.SCROLL_STATE_IDLE && nextPage) {
                    getTransaction(query[0], query[1], query[2], query[3])
                }
            }
        })
    }
    /**
     * Returns 0 when the RecyclerView is null or has no LinearLayoutManager; with that value the
     * load check above passes only for a one-item list, which is below size anyway.
     */
    fun getLastVisiblePositionTransactionList(rv: RecyclerView?): Int {

        if (rv != null) {
            val layoutManager = rv.layoutManager
            if (layoutManager is LinearLayoutManager) {
                return layoutManager.findLastVisibleItemPosition()
            }
        }

        return 0
    }

}
