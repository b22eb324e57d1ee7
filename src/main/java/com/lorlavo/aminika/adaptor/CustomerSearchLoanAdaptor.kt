/*
 * Lists one customer's loan transactions, one row per transaction, each with a formatted amount, a
 * currency code and a status badge. setEvent replaces the list and stores the customer's name and
 * identity, and onBindViewHolder passes both to each row so the loan detail sheet can show them.
 * bind reads only the first transaction_infos entry and resolves the currency code from the
 * session-cached "currency" config. On tap it opens BottomSheetCustomerLoanDetails through the
 * host's fragment manager, so the context must be a FragmentActivity.
 */
package com.lorlavo.aminika.adaptor

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.fragment.BottomSheetCustomerLoanDetails
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession

import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Locale

class CustomerSearchLoanAdaptor(val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<Model.GetCustomerDataTransactions>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_customer_search_loan, parent, false
        )
        return LoanViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Both are written by setEvent just after notifyDataSetChanged. That call only schedules the
     * rebind, so rows bound afterwards see the new values.
     */
    var _name = ""
    var _identity = ""
    /**
     * Only one view type exists, so every holder created here is a LoanViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoanViewHolder) {
            holder.bind(items[position], mContext, _name, _identity)
        }
    }

    class LoanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val loan_amount = itemView.findViewById<TextView>(R.id.loan_amount)

        val loan_status_open_paid = itemView.findViewById<TextView>(R.id.loan_status_open_paid)
        val loan_status_written_off = itemView.findViewById<TextView>(R.id.loan_status_written_off)
        val loan_status_over_due = itemView.findViewById<TextView>(R.id.loan_status_over_due)

        val view_more_info = itemView.findViewById<LinearLayout>(R.id.view_more_info)


        @SuppressLint("SetTextI18n")
        fun bind(request: Model.GetCustomerDataTransactions, mContext: Context,  _name: String, _identity: String) {
            var currency = ""
            // DecimalFormat built from a pattern takes its grouping and decimal symbols from the
            // default locale. In a locale that uses a comma as the decimal mark, "1234567.5" shows
            // as "1.234.567,5".
            val formatter = DecimalFormat("#,###.##")
            var amount = "---"
            // Only the first transaction_infos entry is read, so an empty list throws here. A null
            // or empty amount keeps "---". With "#,###.##", "1234567.5" formats as "1,234,567.5":
            // at most two decimals, and no trailing zeros.
            if (!request.transaction_infos[0].loan_amount.isNullOrEmpty()) {
                val input = request.transaction_infos[0].loan_amount
                // BigDecimal accepts only plain numeric text. A value such as "1,500" throws
                // NumberFormatException here, before any status or currency is set.
                val value = BigDecimal(input!!)
                amount = formatter.format(value)
            }
            val statusName = request.transaction_infos[0].status.name
            val amountCurrencyId = request.transaction_infos[0].currency_id
            val statusId = request.transaction_infos[0].status.id

            // Ids "1" and "3" share the open/paid label, "2" is overdue and "4" is written off. A
            // missing id, or any other id, shows none of them, also on a recycled row.
            loan_status_open_paid.visibility = View.GONE
            loan_status_written_off.visibility = View.GONE
            loan_status_over_due.visibility = View.GONE
            // Both id and name are also compared against the text "null", so a value stored as
            // that string counts as missing. A missing id skips the badge entirely, while a valid
            // id with a missing name falls to the "Open" branch.
            if (statusId != null && statusId != "null" && statusId.isNotEmpty()) {
                if (statusName != null && statusName != "null" && statusName.isNotEmpty()) {

                    if (statusId == "1" || statusId == "3") {
                        loan_status_open_paid.text = statusName
                        loan_status_open_paid.visibility = View.VISIBLE
                        loan_status_written_off.visibility = View.GONE
                        loan_status_over_due.visibility = View.GONE
                    }

                    if (statusId == "2") {
                        loan_status_over_due.text = statusName
                        loan_status_open_paid.visibility = View.GONE
                        loan_status_written_off.visibility = View.GONE
                        loan_status_over_due.visibility = View.VISIBLE
                    }

                    if (statusId == "4") {
                        loan_status_written_off.text = statusName
                        loan_status_open_paid.visibility = View.GONE
                        loan_status_written_off.visibility = View.VISIBLE
                        loan_status_over_due.visibility = View.GONE
                    }
                } else {
                    // When the status name is missing, the open/paid label shows "Open".
                    loan_status_open_paid.text = "Open"
                    loan_status_open_paid.visibility = View.VISIBLE
                    loan_status_written_off.visibility = View.GONE
                    loan_status_over_due.visibility = View.GONE
                }
            }

            /* Resolve the currency code from the cached configuration */

            val sessionData = MySession(mContext).retrieveSession("currency") as String

            // As with the identity types, the cached JSON is decoded again on every bind. The
            // stored value must be a string that Gson can parse as GetCommonConfigs.
            val currency_list = Gson().fromJson(sessionData, Model.GetCommonConfigs::class.java)

            // When ids repeat, the last match wins. With code "USD" and amount "1,500" the row
            // shows "usd 1,500". With no match, currency stays empty and the text becomes "
            // 1,500".
            for (i in 0 until currency_list.data.size) {
                if (currency_list.data[i].id == amountCurrencyId) {
                    currency = currency_list.data[i].code
                }
            }
            /* ends here */

            loan_amount.text = currency.lowercase(Locale.getDefault()) + " " + amount

            view_more_info.setOnClickListener {
                // A new sheet is created on each tap. The context cast requires the adapter to be
                // built with a FragmentActivity.
                val supportFragmentManager = (mContext as FragmentActivity).supportFragmentManager
                val bottomSheet = BottomSheetCustomerLoanDetails()
                // loanDetails must run before show so the sheet has the transaction, name and
                // identity when it is displayed. These are the values captured when the row was
                // bound.
                bottomSheet.loanDetails(request, _name, _identity)
                bottomSheet.show(supportFragmentManager, bottomSheet.tag)
            }

        }
    }

    /**
     * Replaces the list rather than appending to it. The name and identity apply to every row,
     * because all rows belong to one customer.
     */
    fun setEvent(data: List<Model.GetCustomerDataTransactions>, name: String, identity: String) {
        items.clear()
        items.addAll(data)
        this.notifyDataSetChanged()
        _name = name
        _identity = identity
    }
}
