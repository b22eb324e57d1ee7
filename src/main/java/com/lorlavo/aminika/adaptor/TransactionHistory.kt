/*
 * Shows a paged list of transactions in a RecyclerView, each row giving a client name, an identity
 * number, a creation time, a service icon and a status label. setEvent feeds the adapter's single
 * list: page 1 replaces it, later pages append to it, and then every row is redrawn. Each
 * TransactionViewHolder looks up its views once, and bind fills them from one
 * Model.TransactionsData, choosing the icon by service id and the label by status id. Tapping a
 * row opens a bottom sheet through the context's FragmentActivity. Status "9" opens the report
 * sheet for the row's service, and any other status opens the failed-transaction sheet.
 */
package com.lorlavo.aminika.adaptor

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorlavo.aminika.R
import com.lorlavo.aminika.fragment.BottomSheetCreditWorthiness
import com.lorlavo.aminika.fragment.BottomSheetDelinquency
import com.lorlavo.aminika.fragment.BottomSheetIdentityCheck
import com.lorlavo.aminika.fragment.BottomSheetPaymentBehaviour
import com.lorlavo.aminika.fragment.BottomSheetTxnHistoryFailed
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.UtilClss
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * mContext is used only to reach a FragmentActivity when a row is tapped. Row inflation uses the
 * parent's context instead.
 */
class TransactionHistory(val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds every loaded page in display order. Only setEvent changes it, and getItemCount and
     * onBindViewHolder read it by position.
     */
    private val items = mutableListOf<Model.TransactionsData>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so that the layout's own LayoutParams apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_transaction_history, parent, false)
        // One holder type serves every position, so viewType is never consulted.
        return TransactionViewHolder(view)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder always returns a TransactionViewHolder, so this check only passes the
        // holder through.
        if (holder is TransactionViewHolder)
            holder.bind(items[position], mContext)
    }

    /**
     * Page 1 starts a fresh list and any other page appends to it. Loading page 1 with 10 items
     * and then page 2 with 10 items leaves 20 rows, and loading page 1 again drops back to that
     * page's own items.
     */
    fun setEvent(data: List<Model.TransactionsData>, page: Int) {
        if (page == 1) items.clear()
        items.addAll(data)
        // The whole list is redrawn because the change can be either a reset or an append.
        notifyDataSetChanged()
    }

    /**
     * Looks up each child view once, when the row is created, so later binds only update those
     * views as the row is recycled.
     */
    class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val client_name: TextView
        val transaction_identity: TextView
        val transaction_date: TextView
        val trans_status_success: TextView
        val trans_status_fail: TextView
        val service_icon: ImageView
        val transaction_house: LinearLayout

        init {
            client_name = itemView.findViewById(R.id.client_name)
            transaction_identity = itemView.findViewById(R.id.transaction_identity)
            transaction_date = itemView.findViewById(R.id.transaction_date)
            trans_status_success = itemView.findViewById(R.id.trans_status_success)
            trans_status_fail = itemView.findViewById(R.id.trans_status_fail)
            service_icon = itemView.findViewById(R.id.service_icon)
            transaction_house = itemView.findViewById(R.id.transaction_house)
        }

        /**
         * Builds the tap handlers and status-label helpers as local lambdas over this request,
         * then fills the row's name, identity, date, icon and label and attaches the click
         * listener. The name, identity and date text are set again on every call, since a recycled
         * holder still shows the previous row's values.
         */
        fun bind(request: Model.TransactionsData, mContext: Context) {

            //Opens the report sheet matching the transaction's service
            val actionCompleteTransactions: () -> Unit = {
               if(request?.service?.id == "1"){
                   // The sheet date is parsed with a day-only pattern, and DateFormat.parse reads
                   // only the leading text it needs, so a created_at that also carries a time
                   // becomes that day at midnight. A null field and the text "null" both give
                   // "---".
                   val txnDate = if (request.created_at!= null && request.created_at != "null") {
                       val sourcePattern = "yyyy-MM-dd"
                       val targetPattern = "yyyy-MM-dd"
                       val sourceDateFormation: DateFormat = SimpleDateFormat(sourcePattern)
                       val dateToBeFormatted: Date =
                           sourceDateFormation.parse(request.created_at.toString())
                       val utilClss = UtilClss()
                       utilClss.getFormartedCurrentDate(targetPattern, dateToBeFormatted)
                   } else {
                       "---"
                   }
                   // Tapping requires mContext to be a FragmentActivity, whose
                   // supportFragmentManager shows the sheet; every branch repeats the same cast.
                   val activity = mContext as FragmentActivity?
                   val myFragmentManager = activity!!.supportFragmentManager
                   val myBottomSheet = BottomSheetIdentityCheck()
                   // Nullable fields go through Kotlin's toString, so a missing name, gender or
                   // number reaches the sheet as the text "null".
                   myBottomSheet.results(
                       request?.response?.first_name.toString(),
                       request?.response?.last_name.toString(),
                       request?.response?.surname_name.toString(),
                       request?.response?.other_name.toString(),
                       request?.client?.number.toString(),
                       request?.response?.citizenship.toString(),
                       request?.response?.gender.toString(),
                      txnDate
                   )
                   // The values are handed over by results before show is called.
                   myBottomSheet.show(myFragmentManager, myBottomSheet.tag)
               }else if(request?.service?.id == "3"){
                   val txnDate = if (request.created_at!= null && request.created_at != "null") {
                       val sourcePattern = "yyyy-MM-dd"
                       val targetPattern = "yyyy-MM-dd"
                       val sourceDateFormation: DateFormat = SimpleDateFormat(sourcePattern)
                       val dateToBeFormatted: Date =
                           sourceDateFormation.parse(request.created_at.toString())
                       val utilClss = UtilClss()
                       utilClss.getFormartedCurrentDate(targetPattern, dateToBeFormatted)
                   } else {
                       "---"
                   }

                   val activity = mContext as FragmentActivity?
                   val myFragmentManager = activity!!.supportFragmentManager
                   val myBottomSheet = BottomSheetCreditWorthiness()
                   // In this branch the client fields use !!, so service "3" needs a non-null
                   // client, whereas the identity sheet reads client?.number.
                   myBottomSheet.receiveScore(
                       request?.response?.metro_score.toString(),
                       request.reference_number.toString(),
                       txnDate,
                       request.client!!.name.toString(),
                       request.client!!.number.toString(),
                       request.client!!.identity_type_id.toString()
                   )
                   myBottomSheet.show(myFragmentManager, myBottomSheet.tag)

               }else if(request?.service?.id == "4"){
                   val txnDate = if (request.created_at!= null && request.created_at != "null") {
                       val sourcePattern = "yyyy-MM-dd"
                       val targetPattern = "yyyy-MM-dd"
                       val sourceDateFormation: DateFormat = SimpleDateFormat(sourcePattern)
                       val dateToBeFormatted: Date =
                           sourceDateFormation.parse(request.created_at.toString())
                       val utilClss = UtilClss()
                       utilClss.getFormartedCurrentDate(targetPattern, dateToBeFormatted)
                   } else {
                       "---"
                   }

                   val activity = mContext as FragmentActivity?
                   val myFragmentManager = activity!!.supportFragmentManager
                   val myBottomSheet = BottomSheetPaymentBehaviour()
                   // Service "4" passes ppi_score and average_late_days from the response,
                   // together with the reference number, the client number and the day-only date.
                   myBottomSheet.receiveData(
                       request?.response?.ppi_score.toString(),
                       request?.response?.client_name.toString(),
                       request.reference_number.toString(),
                       request.client!!.number.toString(),
                       txnDate,
                       request?.response?.average_late_days.toString()
                   )
                   myBottomSheet.show(myFragmentManager, myBottomSheet.tag)

               }else if(request?.service?.id == "2"){
                   val txnDate = if (request.created_at!= null && request.created_at != "null") {
                       val sourcePattern = "yyyy-MM-dd"
                       val targetPattern = "yyyy-MM-dd"
                       val sourceDateFormation: DateFormat = SimpleDateFormat(sourcePattern)
                       val dateToBeFormatted: Date =
                           sourceDateFormation.parse(request.created_at.toString())
                       val utilClss = UtilClss()
                       utilClss.getFormartedCurrentDate(targetPattern, dateToBeFormatted)
                   } else {
                       "---"
                   }



                   val activity = mContext as FragmentActivity?
                   val myFragmentManager = activity!!.supportFragmentManager
                   val myBottomSheet = BottomSheetDelinquency()
                   Log.d("request",request?.response.toString())
                   // Service "2" sends default_status to BottomSheetDelinquency, with the same
                   // reference, client number and date that the other report sheets get.
                   myBottomSheet.receiveData(
                       request?.response?.default_status.toString(),
                       request?.response?.client_name.toString(),
                       request.reference_number.toString(),
                       request.client!!.number.toString(),
                       txnDate
                   )
                   myBottomSheet.show(myFragmentManager, myBottomSheet.tag)

               }

            }



            // Runs for every status other than "9". The sheet gets the client, status and service
            // fields as text, and each one becomes "null" when the field or its parent object is
            // missing.
            val actionErrorTransactions: () -> Unit = {
                Log.d("data_id_found",request?.client?.number.toString())
                val activity = mContext as FragmentActivity?
                val myFragmentManager = activity!!.supportFragmentManager
                val myBottomSheet = BottomSheetTxnHistoryFailed()
                myBottomSheet.receiveData(
                    request?.client?.id.toString(),
                    request?.client?.name.toString(),
                    request?.client?.phone_number.toString(),
                    request?.client?.number.toString(),
                    request?.client?.identity_type_id.toString(),
                    request?.status?.name.toString(),
                    request?.status?.id.toString(),
                    request?.service?.name.toString(),
                    request?.service?.id.toString()
                )
                myBottomSheet.show(myFragmentManager, myBottomSheet.tag)
            }

            //Success
            val showSuccess: () -> Unit = {
                trans_status_success.text = "Success"
                trans_status_success.visibility = View.VISIBLE
                trans_status_fail.visibility = View.GONE
            }

            //Failed
            val showFailed: () -> Unit = {
                trans_status_fail.text = "Failed"
                trans_status_success.visibility = View.GONE
                trans_status_fail.visibility = View.VISIBLE
            }

            //Consent Failed
            val showConsentFailed: () -> Unit = {
                trans_status_fail.text = "Consent Failed"
                trans_status_success.visibility = View.GONE
                trans_status_fail.visibility = View.VISIBLE
            }

            //Consent Declined
            val showConsentDeclined: () -> Unit = {
                trans_status_fail.text = "Consent Declined"
                trans_status_success.visibility = View.GONE
                trans_status_fail.visibility = View.VISIBLE
            }

            //Waiting
            val showWaitingPayment: () -> Unit = {
                trans_status_success.text = "Waiting payment"
                trans_status_success.visibility = View.VISIBLE
                trans_status_fail.visibility = View.GONE
            }

            //Processing
            val showProcessing: () -> Unit = {
                trans_status_success.text = "Processing..."
                trans_status_success.visibility = View.VISIBLE
                trans_status_fail.visibility = View.GONE
            }

            //check service type
            if(request.service.id == "1"){
                // The icon follows the service id: "1" identity check, "3" creditworthiness, "4"
                // payment behaviour, "2" delinquency. Any other id sets no icon here.
                service_icon.setImageResource(R.drawable.identitycheck)
            }else if(request.service.id == "3"){
                service_icon.setImageResource(R.drawable.creditworthiness)
            }else if(request.service.id == "4"){
                service_icon.setImageResource(R.drawable.paymentbehaviour)
            }else if(request.service.id == "2"){
                service_icon.setImageResource(R.drawable.delinquency)
            }

            // The status id as text. The same value picks the label below and decides what a tap
            // opens.
            val status_record = request.status.id.toString()
            Log.d("data_foundsddd",request.status.id.toString())

            // A missing number and the text "null" are treated the same way and both shown as
            // "---".
            var clientNo=if(request?.client?.number!=null){
                if(request.client?.number != "null") request.client?.number else "---"
            }else{
                "---"
            }
            // The name prefers response.client_name. When that is missing or is the text "null",
            // it falls back to client.name, and if both are missing the row shows "---".
            var clientName=if(request?.response?.client_name!=null){
                if(request.response?.client_name != "null") request.response?.client_name else "---"
            }else{
                "---"
            }
            if(clientName=="---"){
               clientName=if(request?.client?.name!=null){
                    if(request.client?.name != "null") request.client?.name else "---"
                }else{
                    "---"
                }
            }
            // The row date needs the full pattern with the 'T' and the time. Text that does not
            // start with that shape makes parse throw ParseException. The parsed Date is then
            // handed to UtilClss with the target pattern "yyyy-MM-dd HH:mm", which has no seconds
            // field.
            val dated= if(request?.created_at!=null && request.created_at != "null"){
                val sourcePattern = "yyyy-MM-dd'T'HH:mm:ss"
                val targetPattern = "yyyy-MM-dd HH:mm"
                val sourceDateFormation: DateFormat = SimpleDateFormat(sourcePattern)
                val dateToBeFormatted: Date = sourceDateFormation.parse(request.created_at.toString())
                val utilClss = UtilClss()
                utilClss.getFormartedCurrentDate(targetPattern, dateToBeFormatted)
            }else{
                "---"
            }

            client_name.text = clientName.toString()
            // The identity line reads "Identity. " followed by the client number or "---".
            transaction_identity.text = "Identity. $clientNo"
            transaction_date.text = dated

            // setOnClickListener replaces the listener left by an earlier bind, so a recycled row
            // opens the sheet for its current request.
            transaction_house.setOnClickListener {
                // Only status "9" counts as completed. Every other status, including the waiting
                // and processing ones, opens the failed-transaction sheet.
                if(request.status.id == "9"){
                    actionCompleteTransactions()
                }else{
                    actionErrorTransactions()
                }
            }

            // "1" shows waiting payment; "2", "3", "5" and "7" show processing; "4" consent
            // failed; "6" and "8" failed; "9" success; "10" consent declined. Waiting, processing
            // and success use the success view, while the failures and consent results use the
            // fail view, and each helper hides the other view.
            if(status_record == "1"){
                showWaitingPayment.invoke()
            }else if(status_record == "2"){
                showProcessing.invoke()
            }else if(status_record == "3"){
                showProcessing.invoke()
            }else if(status_record == "4"){
                showConsentFailed.invoke()
            }else if(status_record == "5"){
                showProcessing.invoke()
            }else if(status_record == "6"){
                showFailed.invoke()
            }else if(status_record == "7"){
                showProcessing.invoke()
            }else if(status_record == "8"){
                showFailed.invoke()
            }else if(status_record == "9"){
                showSuccess.invoke()
            }else if(status_record == "10"){
                showConsentDeclined.invoke()
            }

        }
    }
}
