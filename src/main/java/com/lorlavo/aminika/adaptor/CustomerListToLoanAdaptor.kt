/*
 * Shows a paged list of customers in a RecyclerView for choosing who a new loan is for. Rows come
 * in through setEvent, and each is bound by CustomerViewHolder.bind, which labels the identity
 * type from the JSON list stored in MySession under identity_types. Tapping a row's more-info area
 * starts AddNewLoanActivity with the customer's name, id, identity type and number as string
 * extras, then sends a local close-add-new-loan broadcast.
 */
package com.lorlavo.aminika.adaptor

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.AddNewLoanActivity
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.UtilClss

class CustomerListToLoanAdaptor(val mContext : Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items: MutableList<Model.GetCustomerData> = mutableListOf()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.layout_customer_list_adpter, parent, false)
        return CustomerViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CustomerViewHolder) {
            holder.bind(items[position] , mContext)
        }
    }

    /**
     * Page 1 replaces the rows and any other page appends; for example page 1 with 20 customers
     * then page 2 with 15 gives 35 rows. notifyDataSetChanged then rebinds every visible row.
     */
    fun setEvent(data: List<Model.GetCustomerData>, page : Int) {
        if (page == 1){
            items.clear()
        }
        items.addAll(data)
        notifyDataSetChanged()
    }

    class CustomerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val customer_name_title : TextView = itemView.findViewById(R.id.customer_name)
        val customer_identity_type : TextView = itemView.findViewById(R.id.customer_identity_type)
        val customer_id_number : TextView = itemView.findViewById(R.id.customer_id_number)
        val view_more_info : LinearLayout = itemView.findViewById(R.id.view_more_info)


        fun bind(request: Model.GetCustomerData, mContext : Context,) {

            // Only a null name shows as ---; an empty one is still passed to StringFommatter.
            var customerName = "---"
            if(request.name != null){
                customerName  = UtilClss().StringFommatter("${request.name}")
            }

            var name = "---"
            if(request.name != null){
                name  = UtilClss().StringFommatter("${request.name}")
            }



            if(request.identity_type_id == "17"){
                customer_name_title.text  = name
            }else{
                customer_name_title.text  = customerName
            }




            customer_id_number.text  = request.number


            val identity_type_id = request.identity_type_id

            // The cast throws if no String is stored under identity_types, and the JSON is parsed
            // again on every bind.
            val sessionData = MySession(mContext).retrieveSession("identity_types") as String

            val userCat = Gson().fromJson(sessionData, Model.GetCommonConfigs::class.java)

            val userTypesCount = userCat.data.size

            var identity_type_name = ""

            // No break, so with duplicate ids the last matching name wins; no match keeps it empty
            // and the label falls back to Identity.
            for (i in 0 until userTypesCount) {
                val cat_id = userCat.data[i].id

                if (cat_id == identity_type_id) {
                    identity_type_name = userCat.data[i].name
                }
            }

            var identity_name = "Identity "
            if (identity_type_name?.isEmpty() == false) {
                identity_name = identity_type_name + " "
            }

            customer_identity_type.text  = "$identity_name "





            view_more_info.setOnClickListener {


                // Types 17 and 6 use the single name field; others join first and last name with a
                // space, and a null part appears as the text null through the string template.
                var fullName = ""
                if (request.identity_type_id == "17" || request.identity_type_id == "6"){
                    fullName  = "${request.name}"
                }else{
                    fullName  = "${request.first_name} ${request.last_name}"
                }

                // All extras are put as strings, so the id travels in its text form, and a null
                // type id or number becomes the text null.
                val intent = Intent(mContext , AddNewLoanActivity::class.java)
                intent.putExtra("name", fullName)
                intent.putExtra("id", "${request.id}")
                intent.putExtra("identity_type_id", "${request.identity_type_id}")
                intent.putExtra("identity_number", "${request.number}")
                mContext.startActivity(intent)


                // Sent after the start request, so receivers registered with LocalBroadcastManager
                // for close-add-new-loan get message 1 on each tap.
                val res = Intent("close-add-new-loan")
                res.putExtra("message", 1)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(res)
            }

        }
    }
}
