/*
 * Shows customer loans in a RecyclerView, one row per loan with the client's display name, the
 * first transaction's amount prefixed by a currency code, and a status label. Callers push pages
 * through setEvent, and every call redraws all rows. On each bind a row finds its currency code by
 * parsing the JSON config stored under the "currency" session key. Tapping a row's more-info area
 * opens a bottom sheet with that loan's details and then asks the dashboard activity to reload the
 * loan list.
 */
package com.lorlavo.aminika.adaptor

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.DashboardActivity
import com.lorlavo.aminika.fragment.BottomSheetCustomerLoanDetails
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.UtilClss
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Locale

/**
 * mContext is passed to every bind, which uses it to read the session and, on a tap, to reach the
 * hosting activity.
 */
public class CustomerLoanListAdaptor(public val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows in display order; only setEvent changes this list.
     */
    private val items: MutableList<Model.GetCustomerLoanData>

    init {
        items = ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_customer_loan_list, parent, false)
        return LoanViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * onCreateViewHolder only creates LoanViewHolder, so in practice every position is bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoanViewHolder) {
            holder.bind(items.get(position), mContext)
        }
    }

    /**
     * Page 1 clears the list first; any other page number, including 0, appends. Sending page 2
     * twice with the same data therefore shows those loans twice.
     */
    public fun setEvent(data: List<Model.GetCustomerLoanData>, page: Int) {
        Log.d("the_page_looking", page.toString())
        if (page == 1) {
            items.clear()
        }
        items.addAll(data)
        notifyDataSetChanged()
    }


    /**
     * Looks up the six row views once per inflated layout and reuses them each time the row is
     * rebound.
     */
    class LoanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val customer_name_title: TextView
        val customer_loan_amount: TextView
        val view_more_info: LinearLayout
        val loan_status_open_paid: TextView
        val loan_status_written_off: TextView
        val loan_status_over_due: TextView

        init {
            customer_name_title = itemView.findViewById(R.id.customer_name)
            customer_loan_amount = itemView.findViewById(R.id.customer_loan_amount)
            view_more_info = itemView.findViewById(R.id.view_more_info)
            loan_status_open_paid = itemView.findViewById(R.id.loan_status_open_paid)
            loan_status_written_off = itemView.findViewById(R.id.loan_status_written_off)
            loan_status_over_due = itemView.findViewById(R.id.loan_status_over_due)
        }

        fun bind(request: Model.GetCustomerLoanData, mContext: Context) {
            // Groups thousands and keeps at most two fraction digits with no trailing zeros, using
            // the default locale's symbols.
            val df: DecimalFormat = java.text.DecimalFormat("#,###.##")

            var utilityClass = UtilClss()
            // From here on, request.client is asserted non-null with !!.
            Log.d("data_found_io", request.client!!.business_name.toString())


            var first_name: String = ""
            var last_name:String = ""
            var displayname :String = ""
            var business_name = "---"

            // A name part is formatted only when it is non-empty; a missing part stays "".
            if (request.client!!.first_name!=null && !request.client!!.first_name.isNullOrEmpty()) {
                first_name = utilityClass.StringFommatter(request.client!!.first_name!!)
            }

            if (request.client!!.last_name!=null && !request.client!!.last_name.isNullOrEmpty()) {
                last_name = utilityClass.StringFommatter(request.client!!.last_name!!)
            }

            // For example, a missing first name and last name "Doe" give " Doe", which is still
            // shown with its leading space. Two missing parts give " ", which trims to empty and
            // becomes "---".
            var full_name = first_name +" " + last_name
            if (full_name.trim().isNotEmpty()) {
                displayname = full_name
            } else {
                displayname = "---"
            }

            if (request.client!!.business_name!=null && !request.client!!.business_name.isNullOrEmpty()) {
                business_name = utilityClass.StringFommatter(request.client!!.business_name!!)
            }

            // Fall back to the business name when the client has no personal name
            if (displayname=="---") {
                // If the business name is also missing, the row still shows "---".
                displayname = business_name
            }

            var loan_amount = "---"

            if (request.transaction_infos.isNotEmpty() && !request.transaction_infos.get(0).loan_amount.isNullOrEmpty()) {
                val getdata = request.transaction_infos.get(0)
                // Only the first transaction is shown; a missing amount keeps "---". Its amount is
                // parsed from a string and grouped to at most two decimals without trailing zeros,
                // e.g. "1234567.50" becomes "1,234,567.5".
                loan_amount = df.format( BigDecimal(getdata?.loan_amount))
            }

            var currency_id: String = "";

            // With no transaction the id becomes "-", and it is matched against the config ids
            // like any other value.
            if (request.transaction_infos.isNotEmpty()) {
                val getdata = request.transaction_infos.get(0)
                currency_id = getdata.currency_id
            } else {
                currency_id = "-"
            }

            // The stored value is a JSON string that is parsed again on every bind.
            var currencysession =
                MySession(mContext).retrieveSession("currency") as String

            val gson = Gson()
            val data: Model.GetCommonConfigs =
                gson.fromJson(currencysession, Model.GetCommonConfigs::class.java)


            var currency_name = ""
            // Every entry is checked, so the last entry with a matching id wins. With no match
            // currency_name stays "", and the amount shows with a leading space.
            for (i in 0 until data.data.size) {
                if (data.data.get(i).id==currency_id) {
                    currency_name = data.data.get(i).code!!
                }
            }

            Log.d("currency_id_found", currency_id)

            customer_name_title.setText(displayname)
            // The code is lowercased with the device locale, for example "USD" and "1,234.5"
            // become "usd 1,234.5".
            customer_loan_amount.setText(currency_name.lowercase(Locale.getDefault()) + " " + loan_amount)

            // A recycled row keeps the last loan's labels, so all three start hidden: a loan with
            // no transaction, no status id or an unknown one shows none.
            loan_status_open_paid.visibility = View.GONE
            loan_status_written_off.visibility = View.GONE
            loan_status_over_due.visibility = View.GONE
            if (request.transaction_infos.isNotEmpty()) {
                var getdata = request.transaction_infos.get(0)

                var statusname = getdata.status.name
                // A status id counts as present only if it is non-null, not the literal "null" and
                // not empty. Otherwise no label is shown.
                if (getdata.status.id!=null && getdata.status.id!="null" && !getdata.status.id!!.isEmpty()) {
                    // When an id is present but its name is missing, the row shows "Open" whatever
                    // the id is.
                    if (statusname!=null && statusname!="null" && !statusname.isEmpty()) {
                       // Status ids: 1 and 3 open/paid, 2 overdue, 4 written off
                       if (getdata.status.id == "1" || getdata.status.id == "3") {
                           loan_status_open_paid.setText(statusname)
                           loan_status_open_paid.visibility = View.VISIBLE
                           loan_status_written_off.visibility = View.GONE
                           loan_status_over_due.visibility = View.GONE
                       }

                        if (getdata.status.id == "2") {
                            loan_status_over_due.setText(statusname)
                            loan_status_open_paid.visibility = View.GONE
                            loan_status_written_off.visibility = View.GONE
                            loan_status_over_due.visibility = View.VISIBLE

                            // Replaces the status name with the arrears count when days_in_arrears
                            // is non-null, not "null", not "0" and non-empty. For example, "12"
                            // shows "12 Days in arrears".
                            if (getdata.days_in_arrears!=null && getdata.days_in_arrears!="null" && getdata.days_in_arrears!="0" && !getdata.days_in_arrears!!.isEmpty() ) {
                                loan_status_over_due.text = "${getdata.days_in_arrears} Days in arrears"
                            }
                        }

                        if (getdata.status.id == "4") {
                            loan_status_written_off.setText(statusname)
                            loan_status_open_paid.visibility = View.GONE
                            loan_status_written_off.visibility = View.VISIBLE
                            loan_status_over_due.visibility = View.GONE
                        }


                    } else {
                        loan_status_open_paid.setText("Open")
                        loan_status_open_paid.visibility = View.VISIBLE
                        loan_status_written_off.visibility = View.GONE
                        loan_status_over_due.visibility = View.GONE
                    }

                }
            }

            // The listener is replaced on every bind, so a recycled row opens the loan it
            // currently shows, with that loan's display name.
            view_more_info.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // mContext is cast to FragmentActivity here and to DashboardActivity below, so
                    // the adapter has to be built with a DashboardActivity context.
                    val fragmentManager = (mContext as FragmentActivity).supportFragmentManager
                    val newFragment = BottomSheetCustomerLoanDetails()
                    newFragment.loanDetails1(request, request.transaction_number, displayname, request.client.number, request.transaction_type, request.transaction_description)
                    // The sheet is shown with its default tag before the dashboard's loan-list
                    // reload is requested.
                    newFragment.show(fragmentManager, newFragment.getTag())
                    (mContext as DashboardActivity).autoloadLoanList()
                }
            })




        }
    }
}
