/*
 * Shows the session user's customers in a bottom sheet list, fetched in pages of 20 with the
 * stored token, and lets the user search them or return to the full list. onCreateView binds the
 * views and installs the adaptor and a scroll listener. It then shows a list passed in through
 * receiveCustomers, or fetches page 1. The fields page, nextPage and search_text are shared by
 * both fetch methods and the scroll listener: they decide which page comes next, whether another
 * request may start, and whether it goes to the full list or the search. The sheet closes from its
 * close icon or from a local broadcast, registered while the view is built and unregistered in
 * onDestroy.
 */
package com.lorlavo.aminika.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.lorlavo.aminika.R
import com.lorlavo.aminika.adaptor.CustomerListToLoanAdaptor
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Model.GetCustomer
import com.lorlavo.aminika.utils.Model.GetCustomerData
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.uncodedErrors

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BottomSheetAddNewLoan : BottomSheetDialogFragment() {

    /**
     * Built by ApiServiceProvider on first use, so it is not created until the first fetch.
     */
    private val apiService: Api by lazy(ApiServiceProvider)

    private lateinit var customerListToLoanAdaptor: CustomerListToLoanAdaptor
    lateinit var customers_list_to_loan: RecyclerView
    lateinit var _search_customer: TextInputEditText
    lateinit var do_search: MaterialButton
    lateinit var search_not_found: LinearLayout
    lateinit var view_all_screen: MaterialButton

    /**
     * Set through receiveCustomers before the view is created. A sheet the system rebuilds (after a
     * rotation) has none, and extractData fetches the first page instead.
     */
    lateinit var _data: List<GetCustomerData>

    /**
     * The next page to fetch. It starts at 2 because a handed-in list stands for page 1, and every
     * path that fetches afresh sets it back to 1 first.
     */
    private var page = 2
    /**
     * Sent as the page size with every request; the scroll listener also compares the row count
     * against it.
     */
    private var size = 20
    /**
     * Cleared while a scrolled-to page is on its way, and by an empty page or a failed response,
     * after which scrolling loads nothing more until "view all" or a new search.
     */
    private var nextPage = true
    /**
     * The word of the search shown, "" for the full list; scrolling loads the next page of it.
     */
    private var search_text = ""


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.layout_bottom_sheet_add_new_loan, container, false)

        val close_add_new_loan = view.findViewById<ImageView>(R.id.close_add_new_loan)

        customers_list_to_loan = view.findViewById(R.id.customers_list_to_loan)
        _search_customer = view.findViewById(R.id._search_customer)
        do_search = view.findViewById(R.id.do_search)
        search_not_found = view.findViewById(R.id.search_not_found)
        view_all_screen = view.findViewById(R.id.view_all_screen)


        close_add_new_loan.setOnClickListener(View.OnClickListener { view -> dismiss() })

        customers_list_to_loan.layoutManager = LinearLayoutManager(activity)
        // Here activity!! requires the sheet to be attached. This adaptor receives the pages of
        // the full list until a search replaces it.
        customerListToLoanAdaptor = CustomerListToLoanAdaptor(activity!!)
        customers_list_to_loan.adapter = customerListToLoanAdaptor
        setRecyclerViewScrollListene()

        // Shows the customers handed in before any request is made, or fetches them if none were.
        extractData()

        search()

        view_all_screen.setOnClickListener(View.OnClickListener {

            // Keeps the current adaptor, so getCustomerListToLoan's page-1 setEvent call is what
            // takes the search results off the screen.
            page = 1
            nextPage = true
            search_text = ""
            getCustomerListToLoan()

        })

        registerCloseReceiver()

        return view
    }

    fun search() {
        // Tapping the field shows the search button again only if it holds non-blank text, for
        // example after a search has hidden it.
        _search_customer.setOnClickListener(View.OnClickListener {
            val search_word: String = _search_customer.text.toString()
            if (search_word.trim().length > 0) {
                do_search.visibility = View.VISIBLE
            }
        })

        _search_customer.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {

                // Any character, even a space, shows the button, and the click handler below
                // ignores blank input; emptying the field hides it.
                if (_search_customer.text.toString().length == 0) {

                    do_search.visibility = View.GONE
                } else {
                    do_search.visibility = View.VISIBLE
                }
            }

        })


        do_search.setOnClickListener(View.OnClickListener {

            val search_word: String = _search_customer.text.toString()
            if (search_word.trim().length > 0) {
                // Sends the trimmed text, so " abc " is searched as "abc".
                getCustomerListSearch(_search_customer.text.toString().trim())
            }

        })
    }

    fun receiveCustomers(data: List<GetCustomerData>) {

        _data = data

    }

    fun extractData() {

        // With a handed-in list, page stays 2, so the first scroll to the end fetches page 2 of
        // the full list.
        if (::_data.isInitialized) customerListToLoanAdaptor.setEvent(_data, 1) else { page = 1; getCustomerListToLoan() }
    }


    fun closePopUp() {

        this.dismiss()

    }

    fun getCustomerListToLoan() {

        search_not_found.visibility = View.GONE

        // Asks for the full list by sending an empty search word, with page and size taken from
        // the shared fields.
        apiService.getCustomerList("Bearer " + MySession(activity!!).retrieveSession("my_token"),
                MySession(activity!!).retrieveSession("user_id").toString(), "", page, size)
                .enqueue(object : Callback<GetCustomer> {
                    override fun onFailure(call: Call<GetCustomer>, t: Throwable) {
                        // Leaves nextPage as the scroll listener set it, and reports nothing once
                        // the sheet has no activity.
                        uncodedErrors(t, activity ?: return)
                    }

                    override fun onResponse(call: Call<GetCustomer>, response: Response<GetCustomer>) {
                        if (response.isSuccessful) {
                            // A null body or null data changes nothing, so a nextPage cleared by
                            // scrolling stays false.
                            if (response?.body()?.data != null) {
                                if (response.body()!!.data.isEmpty()) {

                                    nextPage = false
                                    return
                                }

                                // setEvent gets the page fetched, so page 1 replaces the list.
                                customerListToLoanAdaptor.setEvent(response.body()?.data!!, page)

                                // Example: page 1 arriving with 20 rows makes page 2 the next
                                // request, and nextPage lets the scroll listener send it.
                                page++
                                nextPage = true

                            }
                        } else {

                            nextPage = false
                        }
                    }
                }
                )
    }

    /**
     * Uses the same paging as getCustomerListToLoan, but against the search endpoint.
     * getCustomerListSearch prepares a fresh adaptor and page 1 before the first call, and the
     * scroll listener calls this for later pages.
     */
    fun getCustomerListToLoanSearch(search_word: String) {

        apiService.getCustomerListSearch("Bearer " + MySession(activity!!).retrieveSession("my_token"),
                MySession(activity!!).retrieveSession("user_id").toString(), search_word, page, size)
                .enqueue(object : Callback<GetCustomer> {
                    override fun onFailure(call: Call<GetCustomer>, t: Throwable) {
                        uncodedErrors(t, activity ?: return)
                    }

                    override fun onResponse(call: Call<GetCustomer>, response: Response<GetCustomer>) {
                        if (response.isSuccessful) {
                            if (response?.body()?.data != null) {
                                if (response.body()!!.data.isEmpty()) {

                                    nextPage = false
                                    return
                                }

                                // page is raised before setEvent, so the adaptor is handed the
                                // number of the next page rather than the one just fetched: 2 for
                                // the first search page.
                                page++
                                nextPage = true

                                customerListToLoanAdaptor.setEvent(response.body()?.data!!, page)

                            }
                        } else {

                            // Only a 404 shows the not-found view; any other error just stops
                            // paging.
                            if (response.code() == 404) {

                                search_not_found.visibility = View.VISIBLE

                            }

                            nextPage = false
                        }
                    }
                }
                )
    }

    private fun setRecyclerViewScrollListene() {

        // Runs once when the listener is installed, so it logs only the starting value.
        Log.d("scroll_next", nextPage.toString())

        customers_list_to_loan.addOnScrollListener(object :
                RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val totalItemCount = recyclerView.layoutManager!!.itemCount

                // Load the next page once the last item is shown and scrolling has stopped
                if (getLastVisiblePosition(recyclerView) + 1 == totalItemCount) {
                    // Example with size 20: 20 rows and last visible index 19 give 19 + 1 == 20,
                    // so the next page is fetched; a list of 15 rows never passes this check.
                    if (totalItemCount >= size) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (nextPage) {
                                // Cleared before the request so that further idle events at the
                                // bottom cannot send the same page twice; a non-empty reply sets
                                // it again.
                                nextPage = false
                                // search_text picks the endpoint, so a search keeps paging through
                                // its own results.
                                if (search_text.isEmpty()) getCustomerListToLoan() else getCustomerListToLoanSearch(search_text)
                            }
                        }
                    }
                }
            }
        })
    }


    /**
     * Returns 0 when there is no view or its layout manager is not a LinearLayoutManager, which
     * the end check then compares against the row count.
     */
    fun getLastVisiblePosition(rv: RecyclerView?): Int {

        rv?.let {
            when (val layoutManager = rv?.layoutManager) {

                is LinearLayoutManager -> {

                    return layoutManager.findLastVisibleItemPosition()
                }
                else -> return 0
            }
        }

        return 0

    }


    fun getCustomerListSearch(search_word: String) {

        // A new layout manager and adaptor drop the rows shown so far, so search results start
        // from an empty list.
        customers_list_to_loan.layoutManager = LinearLayoutManager(activity)
        customerListToLoanAdaptor = CustomerListToLoanAdaptor(activity!!)
        customers_list_to_loan.adapter = customerListToLoanAdaptor

        do_search.visibility = View.GONE

        if (activity != null)
            // Hides the keyboard using the focused view, or a fresh View when nothing has focus.
            activity!!.hideKeyboard( if (activity != null) activity!!.currentFocus ?: View(activity) else View(activity))

        page = 1
        nextPage = true
        // Stored so that the scroll listener pages through this search and not the full list.
        search_text = search_word
        search_not_found.visibility = View.GONE

        getCustomerListToLoanSearch(search_word)

    }

    // Extension function to hide the keyboard
    fun Context.hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(
                Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun registerCloseReceiver() {

        // Any local broadcast in the app with the action close-add-new-loan dismisses the sheet.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(closeBottomSheetMessageReceiver,
                IntentFilter("close-add-new-loan"))


    }

    var closeBottomSheetMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            dismiss()

        }
    }

    override fun onDestroy() {
        // Pairs with registerCloseReceiver so that the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(closeBottomSheetMessageReceiver)
        super.onDestroy()
    }
}
