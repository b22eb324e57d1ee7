/*
 * Shows stored notifications as a list of rows and opens the detail for a row when it is tapped.
 * Each row is styled from the notification's status, service and type. Tapping a row marks it read
 * through DBHelper and asks the host NotificationActivity to refresh. The row's type then decides
 * what opens: types 6 and 7 open a dialog, and types 1 to 4 parse the JSON body into a bottom
 * sheet. setEvent fills the list, and the Context passed in must be that activity, because the
 * click handler casts it.
 */
package com.lorlavo.aminika.adaptor

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.NotificationActivity
import com.lorlavo.aminika.fragment.BottomSheetCreditWorthiness
import com.lorlavo.aminika.fragment.BottomSheetDelinquency
import com.lorlavo.aminika.fragment.BottomSheetIdentityCheck
import com.lorlavo.aminika.fragment.BottomSheetPaymentBehaviour
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.db.DBHelper

/**
 * mContext is handed to every bind call and is later cast to NotificationActivity,
 * FragmentActivity and Activity, so it must be the hosting activity rather than an application
 * context.
 */
class NotificationAdaptor(val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter owns this list, and only setEvent changes it, by replacing its whole contents.
     */
    private val items: MutableList<Model.NotificationList> = ArrayList()
    /**
     * There is a single view type, so every row inflates the same layout and gets a
     * NotificationViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type check keeps the cast safe; onCreateViewHolder only ever makes this holder type.
        if (holder is NotificationViewHolder) {
            holder.bind(items[position], mContext)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view lookups run once per holder, and bind then reuses them each time the holder is
     * recycled for another position.
     */
    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val notification_read = itemView.findViewById<LinearLayout>(R.id.notification_read)
        val service_icon = itemView.findViewById<ImageView>(R.id.service_icon)
        val notication_title = itemView.findViewById<TextView>(R.id.notification_title)
        val notification_body = itemView.findViewById<TextView>(R.id.notification_body)
        val read_status = itemView.findViewById<LinearLayout>(R.id.read_status)
        val notification_date_ = itemView.findViewById<TextView>(R.id.notification_date)
        /**
         * Because holders are recycled, bind sets the colours, title, date and click listener on
         * every call, so nothing from an earlier row stays on them.
         */
        fun bind(
            newRequest: Model.NotificationList,
            mContext: Context
        ) {

            // Only the exact string "0" gets the dark colour; any other status, including null, is
            // shown grey.
            if (newRequest.status == "0") {
                notication_title.setTextColor(Color.parseColor("#1d2247"))
                notification_body.setTextColor(Color.parseColor("#1d2247"))
            } else {
                notication_title.setTextColor(Color.parseColor("#9b9b9b"))
                notification_body.setTextColor(Color.parseColor("#9b9b9b"))
            }

            notication_title.text = newRequest.title
            Log.d("datataaaa",""+newRequest.body)
            // The stored date can be a real null or the text "null", and either one shows as an
            // empty date.
            val date_text = if(newRequest.date == null || newRequest.date == "null"){
                ""
            }else{
                newRequest.date
            }
            notification_date_.text = date_text
            if(newRequest.service == "1") {
                service_icon.setImageResource(R.drawable.identitycheck)
            }else if(newRequest.service == "3") {
                service_icon.setImageResource(R.drawable.creditworthiness)
            }else if(newRequest.service == "4")
            {
                service_icon.setImageResource(R.drawable.paymentbehaviour)
            }else if(newRequest.service == "2"){
                service_icon.setImageResource(R.drawable.delinquency)
            }

            // Types 1 to 4 show fixed text. Their body JSON is only parsed when the row is
            // clicked. Other types show no body text.
            notification_body.text = ""
            if (newRequest.type == "1" || newRequest.type == "2" || newRequest.type == "3" || newRequest.type == "4") {
                notification_body.text = "Service requested is ready, Please check it out."
            }

            // Types 6 and 7 carry their message as JSON in the body
            if (newRequest.type == "6" || newRequest.type == "7") {
                // If the body is null or empty, Gson returns null, and the safe-call chain then
                // passes null on. For example, a type 6 row with no body ends with
                // null.toString(), so the row shows the text "null".
                val concent = Gson().fromJson(
                    newRequest.body,
                    Model.NotificationConcent::class.java
                )

                notification_body.text = concent?.content?.result?.message.toString()


            }



            // The order of steps on a click is: mark the row read, refresh the activity's list,
            // then open the detail. The detail uses the captured newRequest, not the refreshed
            // data.
            notification_read.setOnClickListener {
                DBHelper(mContext, null).updateNotification(newRequest.id)
                (mContext as NotificationActivity).refreshList()

                // The dialog reuses the trimmed text already bound to the row, so it shows the
                // parsed message rather than the raw JSON.
                if (newRequest.type == "6" || newRequest.type == "7") {
                    readNotification(
                        mContext,
                        notification_body.text.toString().trim(),
                        notication_title.text.toString().trim()
                    )
                }

                // The type 1 body is parsed as IdentityCheck, and each field goes to the sheet as
                // a string. Any null field therefore arrives as "null".
                if (newRequest.type == "1") {
                    val check =
                        Gson().fromJson(newRequest.body, Model.IdentityCheck::class.java)

                    val sheet = BottomSheetIdentityCheck()
                    sheet.results(
                        check.content.result.first_name.toString(),
                        check.content.result.last_name.toString(),
                        check.content.result.surname_name.toString(),
                        check.content.result.other_name.toString(),
                        check.content.identity_number.toString(),
                        check.content.result.citizenship.toString(),
                        check.content.result.gender.toString(),
                        newRequest.date.toString()
                    )
                    // The sheet's tag is read before the sheet is shown, so the tag passed here is
                    // the one the new fragment already has.
                    sheet.show((mContext as FragmentActivity).supportFragmentManager ,sheet.tag)

                }
                // The type 2 body is read as Delinquency. Its identity number comes from content,
                // while the other fields come from content.result.
                if (newRequest.type == "2") {
                    val deling =
                        Gson().fromJson(newRequest.body, Model.Delinquency::class.java)

                    val sheet = BottomSheetDelinquency()

                    sheet.receiveData(
                        deling.content.result.default_status.toString(),
                        deling.content.result.client_name.toString(),
                        deling.content.result.reference_number.toString(),
                        deling.content.identity_number.toString(),
                        newRequest.date.toString()
                    )

                    sheet.show((mContext as FragmentActivity).supportFragmentManager,
                        sheet.tag
                    )
                }
                // The type 3 body is read as CreditWoth. The date is passed between the reference
                // number and the client name, because that is the argument order receiveScore
                // takes.
                if (newRequest.type == "3") {
                    val woth =
                        Gson().fromJson(newRequest.body, Model.CreditWoth::class.java)

                    val sheet = BottomSheetCreditWorthiness()

                    sheet.receiveScore(
                        woth.content.result.metro_score.toString(),
                        woth.content.result.reference_number.toString(),
                        newRequest.date.toString()


                    ,woth. content.result. client_name.toString()
                    ,woth. content. identity_number.toString()
                    , woth.content.identity_type_id.toString())



                    sheet.show( (mContext as FragmentActivity).supportFragmentManager,   sheet.tag)
                }
                // The type 4 body is read as Consent. Here the client name comes from content, not
                // from content.result.
                if (newRequest.type == "4") {
                    val consent =
                        Gson().fromJson(newRequest.body, Model.Consent::class.java)
                    val sheet = BottomSheetPaymentBehaviour()
                    sheet.receiveData(
                        consent.content.result.ppi_score.toString(),
                        consent.content.client_name.toString(),
                        consent.content.result.reference_number.toString(),
                        consent.content.identity_number.toString(),
                        newRequest.date.toString(),
                        consent.content.result.average_late_days.toString()
                    )

                    sheet.show(
                        (mContext as FragmentActivity).supportFragmentManager,
                        sheet.tag
                    )
                }

            }
        }

        /**
         * Builds a dialog with no title that cannot be cancelled, so only the close icon or the OK
         * button can dismiss it.
         */
        fun readNotification(context: Context, msg: String, titile: String) {

            val dialog = Dialog(context)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_notification_read)
            // The window's current attributes are copied first, so that only the width and height
            // change when they are applied.
            val lp: WindowManager.LayoutParams =
                WindowManager.LayoutParams()
            lp.copyFrom(dialog.getWindow()!!.getAttributes())
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT

            val closeDialog = dialog.findViewById(R.id.close_dialog_success) as ImageView
            val title = dialog.findViewById(R.id.dialog_title) as TextView
            val dialog_msg = dialog.findViewById(R.id.dialog_msg) as TextView

            val ok_btn = dialog.findViewById(R.id.success_dialog_ok) as MaterialButton

            title.setText(titile)
            dialog_msg.setText(msg)

            // A dialog shown on an activity that is finishing has no valid window to attach to. In
            // that case the dialog is built but never shown.
            if (!(context as Activity).isFinishing()) {
                dialog.show()
                // The size is set after show(), once the dialog's window has been set up.
                dialog.getWindow()!!.setAttributes(lp)
            }

            closeDialog.setOnClickListener {
                dialog.dismiss()
            }

            ok_btn.setOnClickListener {
                dialog.dismiss()
            }

        }

    }

    /**
     * Replaces every item with the given list. notifyDataSetChanged then redraws all rows, since
     * the adapter does not work out which items changed.
     */
    fun setEvent(data: List<Model.NotificationList>) {

        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }
}
