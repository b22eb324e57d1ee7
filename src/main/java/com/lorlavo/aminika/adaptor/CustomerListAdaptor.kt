/*
 * Shows a paged list of customers in a RecyclerView and, when a row's more-info area is tapped,
 * fetches that customer's photo and opens a bottom sheet with the customer and the photo URL.
 * setEvent is the only way the rows change, and each bind hands one row and the adapter's context
 * to CustomerViewHolder.bind. Binding labels the identity type by looking up the type id in a JSON
 * list kept in MySession under identity_types. The click reads the token from MySession, calls the
 * picture endpoint and opens the sheet from the callback.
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
import com.lorlavo.aminika.fragment.BottomSheetAddNewCustomerView
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.UtilClss
import com.lorlavo.aminika.utils.uncodedErrors
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * mContext serves session reads, error reporting and the sheet's fragment manager, so it must be a
 * FragmentActivity for the click path to work.
 */
class CustomerListAdaptor(val mContext : Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items: MutableList<Model.GetCustomerData> = mutableListOf()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.layout_customer_list_adpter, parent, false)
        return CustomerViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CustomerViewHolder) {
            holder.bind(items[position] , mContext , position)
        }
    }

    /**
     * Page 1 replaces the rows and any other page appends, so pages must arrive in order: page 1
     * with 20 customers then page 2 with 20 gives 40 rows. notifyDataSetChanged rebinds every
     * visible row, and each bind re-reads the session.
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
        val client_image : CircleImageView = itemView.findViewById(R.id.client_image)

        /**
         * Built on first use, so a holder only creates its client once a click needs it.
         */
        internal val apiService : Api by lazy { Api.create() }


        fun bind(request: Model.GetCustomerData, mContext : Context , position : Int) {

            // A null or empty name shows as ---; otherwise the name goes through StringFommatter.
            var customerName = "---"
            if(request.name?.isNotEmpty() == true){
                customerName  = UtilClss().StringFommatter("${request.name}")
            }

            var name = "---"
            if(request.name?.isNotEmpty() == true){
                name  = UtilClss().StringFommatter("${request.name}")
            }

            val identity_type_id = request.identity_type_id

            // The cast throws if no String is stored under identity_types, so that key must be
            // filled before any row binds.
            val sessionData = MySession(mContext).retrieveSession("identity_types") as String

            val userCat = Gson().fromJson(sessionData, Model.GetCommonConfigs::class.java)

            Log.d("identity_type_found", "$userCat")

            val userTypesCount = userCat.data.size

            var identity_type_name = ""

            // Every entry is checked with no break, so if two entries share the id the last one's
            // name wins; no match leaves the name empty.
            for (i in 0 until userTypesCount) {
                val cat_id = userCat.data[i].id

                if (cat_id == identity_type_id) {
                    identity_type_name = userCat.data[i].name
                }
            }

            // An empty lookup falls back to Identity, and the text then gets one more space, so a
            // type named Passport shows with two trailing spaces.
            var identity_name = "Identity "
            if (identity_type_name?.isEmpty() == false) {
                identity_name = identity_type_name + " "
            }

            if(identity_type_id == "17" || identity_type_id == "6"){
                customer_name_title.text  = name
            }else{
                customer_name_title.text  = customerName
            }

            customer_id_number.text  = request.number
            customer_identity_type.text  = "$identity_name "

            view_more_info.setOnClickListener {

                // The token is read at tap time rather than at bind time.
                val session_my_token = MySession(mContext).retrieveSession("my_token")

                // On failure the error goes to uncodedErrors and no sheet opens.
                apiService.getCustomerPic("Bearer $session_my_token", "${request.id}").enqueue(object : Callback<Model.GetCustomerPic> {
                    override fun onFailure(call: Call<Model.GetCustomerPic>, t: Throwable) {
                        uncodedErrors(t, mContext)
                    }

                    // A failed call or a null or empty data list leaves image_url empty, and the
                    // sheet still opens. Only the first photo is shown.
                    override fun onResponse(call: Call<Model.GetCustomerPic>, response: Response<Model.GetCustomerPic>) {
                        var image_url = ""
                        if (response.isSuccessful) {
                            if (response.body()?.data?.isNotEmpty() == true) {
                                image_url = response.body()?.data!![0].photo
                            }
                        }

                        // The cast throws unless the adapter's context is a FragmentActivity.
                        val fragmentManager = (mContext as FragmentActivity).supportFragmentManager
                        val bottomSheetFragment = BottomSheetAddNewCustomerView()
                        bottomSheetFragment.receiveUserDetails(request, image_url)
                        bottomSheetFragment.show(fragmentManager, bottomSheetFragment.tag)
                    }
                })
            }

        }
    }
}
