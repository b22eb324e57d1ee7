/*
 * Shows the customers found by a search in a RecyclerView, one row per customer. setEvent replaces
 * the whole list, and onBindViewHolder hands each entry to the row's bind. bind chooses which name
 * to show and looks up the identity type's display name in the session-cached "identity_types"
 * config. It also wires the row's "view more" tap, which starts SearchResultViewMoreActivity with
 * the customer's fields as extras and then finishes the host, so the context passed in must be a
 * SearchResultActivity.
 */
package com.lorlavo.aminika.adaptor

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.SearchResultActivity
import com.lorlavo.aminika.activities.SearchResultViewMoreActivity
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.UtilClss

class CustomerSearchAdaptor(val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list, filled only through setEvent.
     */
    private val items = ArrayList<Model.GetCustomerData>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_customer_list_adpter, parent, false
        )
        return CustomerViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only one view type is ever created, so every holder from onCreateViewHolder passes this
        // check.
        if (holder is CustomerViewHolder) {
            holder.bind(items[position], mContext)
        }
    }

    class CustomerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val customer_name_title = itemView.findViewById<TextView>(R.id.customer_name)
        val customer_identity_type =
            itemView.findViewById<TextView>(R.id.customer_identity_type)
        val customer_id_number = itemView.findViewById<TextView>(R.id.customer_id_number)

        val view_more_info = itemView.findViewById<LinearLayout>(R.id.view_more_info)

        @SuppressLint("SetTextI18n")
        fun bind(request: Model.GetCustomerData, mContext: Context) {

            // With first name "ana" and a null last name, fullName becomes the formatted first
            // name plus a trailing space. With both names null it is just " ", which isBlank
            // catches below and turns into "---".
            var fullName = ""
            if (request.first_name != null) {
                fullName += UtilClss().StringFommatter(request.first_name.toString())
            }
            fullName += " "
            if (request.last_name != null) {
                fullName += UtilClss().StringFommatter(request.last_name.toString())
            }
            if (fullName.isBlank()) {
                fullName = "---"
            }
            var customer_name_ = "---"
            if (request.name != null) {
                customer_name_ = UtilClss().StringFommatter(request.name.toString())
            }
            // Identity types "17" and "6" show the single name field, or "---" when it is null.
            // Every other type, null included, shows the first and last names.
            if (request.identity_type_id == "17" || request.identity_type_id == "6") {
                customer_name_title.text = customer_name_
            } else {
                customer_name_title.text = fullName
            }
            customer_id_number.text = request.number



            /* Resolve the identity type name from the cached configuration */
            val id_type_id = request.identity_type_id
            var id_name = ""

            // The JSON is read from the session and decoded again on every bind. The stored value
            // must be a string that Gson can parse as GetCommonConfigs.
            val sessionData = MySession(mContext).retrieveSession("identity_types") as String

            val identity_types = Gson().fromJson(sessionData, Model.GetCommonConfigs::class.java)
            Log.d("identity_type_found", identity_types.toString())
            // The scan does not stop at a match, so when ids repeat the last match wins. No match
            // leaves id_name empty.
            for (i in 0 until identity_types.data.size) {
                if (identity_types.data[i].id == id_type_id) {
                    id_name = identity_types.data[i].name
                }
            }
            // With id_name "Passport" the text becomes "Passport  " (two spaces). With no match it
            // becomes "Identity  ".
            var identity_label = "Identity "
            if (id_name.isNotEmpty()) {
                identity_label = id_name.plus(" ")
            }
            customer_identity_type.text = identity_label + " "
            /* ends here */

            // open the customer's detail screen and close the search results
            view_more_info.setOnClickListener {
                // Unlike the row title, these names are not passed through StringFommatter. Null
                // parts become empty strings, so with both names null the result is " ".
                var customer_name = (request.first_name ?: "") + " " + (request.last_name ?: "")
                if (request.identity_type_id == "17" || request.identity_type_id == "6") {
                    customer_name = request.name ?: ""
                }
                val intent = Intent(mContext, SearchResultViewMoreActivity::class.java)

                intent.putExtra("user_id", request.id.toString())
                intent.putExtra("name", customer_name)
                intent.putExtra("number", request.number.toString())
                intent.putExtra("identity_type", request.identity_type_id.toString())
                // The loan count is the size of the customer's transactions list, sent as text
                // like every other extra.
                intent.putExtra("no_of_loan", request.transactions.size.toString())
                intent.putExtra("phone_number", request.phone_number.toString())
                mContext.startActivity(intent)
                (mContext as SearchResultActivity).finish()
            }
        }
    }

    /**
     * Replaces the list rather than appending to it, and notifyDataSetChanged rebinds every
     * visible row.
     */
    fun setEvent(data: List<Model.GetCustomerData>) {
        items.clear()
        items.addAll(data)
        this.notifyDataSetChanged()
    }
}
