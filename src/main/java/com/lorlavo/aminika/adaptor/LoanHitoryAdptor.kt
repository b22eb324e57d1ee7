/*
 * Shows a payment history list in a RecyclerView, where each row is built from one of two lists of
 * transaction records and uses the same row layout. Callers fill the list through setEvent or
 * setLoanEvent, and each call replaces that list's contents and redraws every row. The shownList
 * flag decides which list both getItemCount and onBindViewHolder read, so the row count and the
 * bound data always come from the same list. After setLoanEvent has run, setEvent still fills
 * items, but rows keep coming from loanItems unless shownList is set back to 0.
 */
package com.lorlavo.aminika.adaptor

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.UtilClss

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class LoanHitoryAdptor(val mContext : Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * 0 means rows come from items; any other value means loanItems. Only setLoanEvent changes it, to 1,
     * and setEvent leaves it as it is.
     */
    var shownList = 0

    /**
     * Records shown while shownList is 0; only setEvent writes to this list.
     */
    private val items: ArrayList<Model.GetCustomerDataTransactionsTransaction_infos> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_loan_history,parent,false)
        return LoanHistoryViewHolder(view)
    }

    /**
     * onCreateViewHolder always returns a LoanHistoryViewHolder, so every row is bound; position
     * and list size are passed so the holder can tell whether it is the last row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoanHistoryViewHolder){
            if (shownList == 0){
                Log.d("data_itemsss","$position ${items.size}")
                holder.bind(items.get(position),mContext,position,items.size)
            }else{
                Log.d("data_itemsss","$position ${loanItems.size}")
                holder.bindLoan(loanItems.get(position),mContext,position,loanItems.size)
            }
        }
    }

    /**
     * Must read the same list as onBindViewHolder, or get(position) could index past the end of
     * the other list.
     */
    override fun getItemCount(): Int {
        if (shownList == 0){
            return items.size
        }else{
            return loanItems.size
        }
    }

    /**
     * An empty list leaves no rows while shownList is 0; duplicate records are kept as separate
     * rows.
     */
    fun setEvent(data : List<Model.GetCustomerDataTransactionsTransaction_infos>){
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }


    private val loanItems: ArrayList<Model.GetCustomerLoanDatatransaction_infos> = ArrayList()

    /**
     * Sets the flag first, so the redraw from notifyDataSetChanged counts and binds from loanItems.
     */
    fun setLoanEvent(transactionInfos : List<Model.GetCustomerLoanDatatransaction_infos>){
        shownList = 1
        loanItems.clear()
        loanItems.addAll(transactionInfos)
        notifyDataSetChanged()
    }



    /**
     * Looks up the row's four views once per holder; bind and bindLoan fill them the same way from
     * two record types, so a format change must be made in both.
     */
    class LoanHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(newRequest: Model.GetCustomerDataTransactionsTransaction_infos, mContext: Context,pos : Int,size : Int){

            // The last row has no "more info" section
            if (pos+1 == size){
                // With size 3, positions 0 and 1 show the section and position 2 hides it.
                view_more_info.visibility = View.GONE
            }else{
                // Also set explicitly because holders are reused, and a holder that last showed
                // the final row would otherwise stay hidden.
                view_more_info.visibility = View.VISIBLE
            }

            // Groups thousands and keeps at most two decimals without trailing zeros, so 1234.5
            // shows as "1,234.5" and 1000 as "1,000".
            val df = DecimalFormat("#,###.##")
            var formartedCurrentDate = "---"

            // Treats both a real null and the literal text "null" as a missing date.
            if (newRequest.status_date != null && newRequest.status_date != "null") {
                val clss = UtilClss()
                val sourceDateFormat = "yyyy-MM-dd'T'HH:mm:ss"
                val destinationDateFormat = "yyyy-MM-dd HH:mm"
                // Uses the device's default locale and time zone, and reads the text from the
                // start, ignoring anything after the seconds.
                val sdf = SimpleDateFormat(sourceDateFormat)
                val date = sdf.parse(newRequest.status_date.toString())
                formartedCurrentDate = clss.getFormartedCurrentDate(destinationDateFormat,date)
            }

            // The amount goes through BigDecimal, so DecimalFormat rounds the exact decimal value
            // rather than a binary double.
            loan_history_amount.text = "Amount Paid : ${df.format(BigDecimal(newRequest.instalments_amount))}"
            loan_history_date.text = formartedCurrentDate
            loan_history_balance.text = "balance : ${df.format(BigDecimal(newRequest.current_balance))}"

        }

        val loan_history_amount: TextView = itemView.findViewById(R.id.loan_history_amount)
        val view_more_info: LinearLayout = itemView.findViewById(R.id.view_more_info)

        val loan_history_date: TextView = itemView.findViewById(R.id.loan_history_date)
        val loan_history_balance: TextView = itemView.findViewById(R.id.loan_history_balance)

        /**
         * Runs the same steps as bind for loan transaction records.
         */
        fun bindLoan(newRequest: Model.GetCustomerLoanDatatransaction_infos, mContext: Context,pos : Int,size : Int){

            // The last row has no "more info" section
            if (pos+1 == size){
                view_more_info.visibility = View.GONE
            }else{
                view_more_info.visibility = View.VISIBLE
            }

            val df = DecimalFormat("#,###.##")
            var formartedCurrentDate = "---"

            if (newRequest.status_date != null && newRequest.status_date != "null") {
                val clss = UtilClss()
                val sourceDateFormat = "yyyy-MM-dd'T'HH:mm:ss"
                val destinationDateFormat = "yyyy-MM-dd HH:mm"
                val sdf = SimpleDateFormat(sourceDateFormat)
                val date = sdf.parse(newRequest.status_date.toString())
                formartedCurrentDate = clss.getFormartedCurrentDate(destinationDateFormat,date)
            }

            loan_history_amount.text = "Amount Paid : ${df.format(BigDecimal(newRequest.instalments_amount))}"
            loan_history_date.text = formartedCurrentDate
            loan_history_balance.text = "balance : ${df.format(BigDecimal(newRequest.current_balance))}"

        }

    }
}
