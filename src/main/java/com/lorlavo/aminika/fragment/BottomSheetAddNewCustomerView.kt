/*
 * Shows one customer's details in a bottom sheet and offers the actions on that customer: opening
 * loan screens, editing, deleting and adding a phone number. onCreateView takes the record set by
 * receiveUserDetails, restoring it first from saved state if there is any. It binds the views,
 * wires the click handlers and then calls showData, which fills the views from the record and from
 * the identity and business type lists held in MySession. Delete and add-phone call apiService
 * with a bearer token from the session and show a blocking progress dialog while the call runs.
 * The result then goes to dialogSuccess, a token-refresh dialog or a toast.
 */
package com.lorlavo.aminika.fragment

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.AddNewLoanActivity
import com.lorlavo.aminika.activities.DashboardActivity
import com.lorlavo.aminika.activities.SearchResultViewMoreActivity
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Base64code
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.UtilClss
import com.lorlavo.aminika.utils.uncodedErrors

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Bottom sheet showing one customer record. receiveUserDetails must be called before the sheet is
 * shown, because onCreateView and showData read the lateinit request and _theImage and throw if
 * they are unset; a sheet the system rebuilds (after a rotation) gets them from its saved state.
 */
class BottomSheetAddNewCustomerView : BottomSheetDialogFragment() {
    /**
     * Built on first use, so a sheet that never deletes a customer or adds a phone number never
     * creates the service object.
     */
    private val apiService: Api by lazy(ApiServiceProvider)
    
    lateinit var customer_names : TextView
    lateinit var customer_details_f_name : TextView
    lateinit var customer_details_l_name : TextView
    lateinit var customer_details_s_name : TextView
    lateinit var first_name_house : LinearLayout
    lateinit var last_name_house : LinearLayout
    lateinit var other_name_house : LinearLayout
    lateinit var identity_type : TextView
    lateinit var customer_view_number : TextView
    lateinit var customer_view_phone : TextView
    lateinit var customer_view_identity_verified : TextView
    lateinit var customer_view_score : TextView
    lateinit var customer_view_bis_name : TextView
    lateinit var customer_view_bis_type : TextView
    lateinit var no_of_loans : TextView
    lateinit var add_phone_number:ImageView
    lateinit var loan_details:LinearLayout
    lateinit var do_more:LinearLayout
    lateinit var more_customer_action : ImageView


    /**
     * The record that showData and every click handler read; it is assigned only through
     * receiveUserDetails.
     */
    lateinit var request : Model.GetCustomerData
    /**
     * Picture text handed to Base64code().decode; when it is empty, no bitmap is set and the
     * layout's own image stays.
     */
    lateinit var _theImage :String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        
        val view = inflater.inflate(
            R.layout.layout_bottom_sheet_add_customer_view_details,
            container, false
        )
        // This must run before showData and before any handler fires, because they read request
        // and _theImage. The record comes back from the JSON written in onSaveInstanceState. The
        // image uses !!, so a saved state without "image" throws.
        savedInstanceState?.let { receiveUserDetails(Gson().fromJson(it.getString("request"), Model.GetCustomerData::class.java), it.getString("image")!!) }
        val close_customer_view = view.findViewById(R.id.close_customer_view) as ImageView
        val my_pic = view.findViewById(R.id.my_pic) as ImageView
        customer_names = view.findViewById(R.id.customer_names) as TextView
        customer_details_f_name = view.findViewById(R.id.customer_details_f_name) as TextView
        customer_details_l_name = view.findViewById(R.id.customer_details_l_name) as TextView
        customer_details_s_name = view.findViewById(R.id.customer_details_s_name) as TextView
        first_name_house = view.findViewById(R.id.first_name_house) as LinearLayout
        last_name_house = view.findViewById(R.id.last_name_house) as LinearLayout
        other_name_house = view.findViewById(R.id.other_name_house) as LinearLayout
        identity_type = view.findViewById(R.id.identity_type) as TextView
        customer_view_number = view.findViewById(R.id.customer_view_number) as TextView
        customer_view_phone = view.findViewById(R.id.customer_view_phone) as TextView
        customer_view_identity_verified = view.findViewById(R.id.customer_view_identity_verified) as TextView
        customer_view_score = view.findViewById(R.id.customer_view_score) as TextView
        customer_view_bis_name = view.findViewById(R.id.customer_view_bis_name) as TextView
        customer_view_bis_type = view.findViewById(R.id.customer_view_bis_type) as TextView
        no_of_loans = view.findViewById(R.id.no_of_loans) as TextView
        loan_details = view.findViewById(R.id.loan_details) as LinearLayout
        add_phone_number = view.findViewById(R.id.add_phone_number) as ImageView
        do_more = view.findViewById(R.id.do_more) as LinearLayout
        more_customer_action = view.findViewById(R.id.more_customer_action) as ImageView

        close_customer_view.setOnClickListener { dismiss() }

        // Skips decoding when no picture text was passed.
        if (_theImage.length>0){
            my_pic.setImageBitmap(Base64code().decode(_theImage))
        }

        loan_details.setOnClickListener { 
            Log.d("identity_type_id_found", "bb ${request.identity_type_id}  ${request.name}")
            // String templates turn a null name into the text "null", and the same happens for
            // every extra below; a null id is sent as "null", not as an absent extra.
            val name :String = "${request.name}"

            // A customer with no transactions is asked to confirm a new loan. A customer with
            // transactions goes to the view-more screen instead.
            if (request.transactions.isEmpty()){

                // The dialog is not cancelable, so only Yes or No closes it.
                val dialogBuilder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
                // set message of alert dialog
                val message = "Please confirm to create a loan for $name?"
                dialogBuilder.setMessage(message)

                dialogBuilder.setPositiveButton("Yes", DialogInterface.OnClickListener {
                        dialog, id -> dialog.cancel()

                    val intent = Intent(activity!!, AddNewLoanActivity::class.java)
                    intent.putExtra("name", name)
                    intent.putExtra("id", "${request.id}")
                    intent.putExtra("identity_type_id", "${request.identity_type_id}")
                    intent.putExtra("identity_number", "${request.number}")
                    startActivity(intent)
                    // The sheet closes only after the loan screen is started, so the customer
                    // record stays readable for the extras above.
                    dismiss()


                })

                dialogBuilder.setNegativeButton("No", DialogInterface.OnClickListener {
                        dialog, id -> dialog.cancel()
                })
                // create dialog box
                dialogBuilder.setCancelable(false)
                dialogBuilder.show()

                // Without this return, the view-more screen would also open under the confirmation
                // dialog.
                return@setOnClickListener
            }

            Log.d("data_numberee", "${request}")

            // The keys here ("user_id", "number", "identity_type", "no_of_loan") differ from the
            // ones sent to AddNewLoanActivity, so each target screen must read its own set.
            // no_of_loan is the transaction count as text, for example "3".
            val intent = Intent(activity, SearchResultViewMoreActivity::class.java)
            intent.putExtra("user_id", "${request.id}")
            intent.putExtra("name", name)
            intent.putExtra("number", "${request.number}")
            intent.putExtra("identity_type", "${request.identity_type_id}")
            intent.putExtra("no_of_loan", "${request.transactions.size}")
            intent.putExtra("phone_number", "${request.phone_number}")
            startActivity(intent)

        }

        // Unlike loan_details, this always opens the view-more screen, even when the customer has
        // no transactions.
        do_more.setOnClickListener { 
            val name :String = "${request.name}"

            val intent = Intent(activity, SearchResultViewMoreActivity::class.java)
            intent.putExtra("user_id", "${request.id}")
            intent.putExtra("name", "${name}")
            intent.putExtra("number", "${request.number}")
            intent.putExtra("identity_type", "${request.identity_type_id}")
            intent.putExtra("no_of_loan", "${request.transactions.size}")
            intent.putExtra("phone_number", "${request.phone_number}")
            startActivity(intent)
        }


        more_customer_action.setOnClickListener {
            // The popup is anchored to the icon that was tapped; the menu comes from
            // R.menu.client_menu.
            val popup = PopupMenu(activity!!, more_customer_action)
            popup.menuInflater.inflate(R.menu.client_menu, popup.menu)
            popup.setOnMenuItemClickListener { item ->

                run {

                    // Items are matched by title text against string resources, so a menu title
                    // and its string must stay identical. Both checks run because they are
                    // separate ifs, not an else chain.
                    if (item.title == getString(R.string.edit_action_menu)) {

                        // The "from" and "id" arguments and the record passed next are what the
                        // edit sheet receives; this sheet closes once the edit sheet is shown.
                        val bundle = Bundle()
                        bundle.putString("from", "edit")
                        bundle.putString("id", "${request.id}")

                        val frg = activity!!.supportFragmentManager
                        val newFragment = BottomSheetAddNewCustomer()
                        newFragment.arguments = bundle
                        newFragment.receiveCustomerDataToEdit(request!!)
                        newFragment.show(frg, newFragment.tag)
                        dismiss()
                    }

                    if (item.title == getString(R.string.delete_action_menu)) {

                        // Without an id there is nothing to delete, so the user gets a toast and
                        // no dialog.
                        if(request.id!=null) {
                            val dialogBuilder = AlertDialog.Builder(
                                activity!!,
                                R.style.AppCompatAlertDialogStyle
                            )
                            // set message of alert dialog
                            dialogBuilder.setMessage("Confirm to delete client?")
                                // positive button text and action
                                .setPositiveButton(
                                    "Yes",
                                    DialogInterface.OnClickListener { dialog, id ->
                                        dialog.cancel()
                                        // The id is read again when Yes is pressed, not at the
                                        // time the menu was opened.
                                        initDelete(request.id!!)
                                    })
                                // negative button text and action
                                .setNegativeButton(
                                    "No",
                                    DialogInterface.OnClickListener { dialog, id ->
                                        dialog.cancel()
                                    })

                            // create dialog box
                            dialogBuilder.setCancelable(false)
                            val alert = dialogBuilder.create()
                            // show alert dialog
                            alert.show()
                        }else{
                            Toast.makeText(activity!!, "invalid request! Please try again.", Toast.LENGTH_LONG).show()
                        }
                    }

                    // Returning false reports the menu click as not consumed.
                    false
                }


            }
            popup.show() //showing popup menu

        }

        add_phone_number.setOnClickListener {
            // The activity is passed as the context, and dialogAddPhone casts it to Activity.
            dialogAddPhone(activity!!)

        }

        // Runs last, after every view field has been assigned; calling it earlier would touch
        // lateinit views that are not yet set.
        showData()
        return view
    }

    /**
     * Must be called on a new instance before it is shown. It is also the path used to restore
     * saved state.
     */
    fun receiveUserDetails(requests: Model.GetCustomerData, theImage: String){
        request = requests
        _theImage = theImage
    }

    /**
     * The record is stored as Gson JSON under "request" and the image under "image"; onCreateView
     * reads back exactly these keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("request", Gson().toJson(request))
        outState.putString("image", _theImage)
    }

    fun showData(){
        // Each text field passes three checks: not null, not the literal text "null", and not
        // empty. Any failure shows "-". For example, first_name "null" shows "-", while "jane" is
        // passed through UtilClss().StringFommatter.
        val first_name = if (request.first_name!=null) if(request.first_name!="null") if (request.first_name!!.isNotEmpty()) UtilClss().StringFommatter(request.first_name!!) else "-" else "-" else "-"
        val last_name = if (request.last_name!=null) if(request.last_name!="null") if (request.last_name!!.isNotEmpty()) UtilClss().StringFommatter(request.last_name!!) else "-" else "-" else "-"
        val other_name = if (request.other_name!=null) if(request.other_name!="null") if (request.other_name!!.isNotEmpty()) UtilClss().StringFommatter(request.other_name!!) else "-" else "-" else "-"
        // number, phone_number and verification_score use the same three checks but are shown
        // as-is, without StringFommatter.
        val number = if (request.number!=null) if(request.number!="null") if (request.number!!.isNotEmpty()) request.number else "-" else "-" else "-"
        val phone_number = if (request.phone_number!=null) if(request.phone_number!="null") if (request.phone_number!!.isNotEmpty()) request.phone_number else "-" else "-" else "-"
        val identity_verified_is = request.identity_verified
        // Only true gives "Yes"; both false and null give "No".
        val identity_verified = if (identity_verified_is == true)"Yes" else "No"
        val verification_score = if (request.verification_score!=null) if(request.verification_score!="null") if (request.verification_score!!.isNotEmpty()) request.verification_score else "-" else "-" else "-"
        val business_name = if (request.business_name!=null) if(request.business_name!="null") if (request.business_name!!.isNotEmpty()) UtilClss().StringFommatter(request.business_name!!) else "-" else "-" else "-"
        // With 0 transactions the count field reads "0, Add Loan?"; with 3 it reads "3".
        val no_of_loan = if (request.transactions!=null) if(request.transactions.size!!>0) "${request.transactions.size}" else "0, Add Loan?" else "---"

        // Throws if the record has no identity type id. Later steps compare it with the trimmed
        // values "17" and "6".
        val identity_type_id = request.identity_type_id!!
        val entity_type = request.entity_type
        Log.d("data_found_biz", "t $entity_type")

        var identity_type_name = ""
        // The session must hold a JSON string under "identity_types" in the shape of
        // Model.GetCommonConfigs; a missing value fails the cast.
        val identityTypes = MySession(activity!!).retrieveSession("identity_types") as String
        Log.d("data_bisness_types", "t $identityTypes")
        val identity_type_pre = Gson().fromJson(identityTypes, Model.GetCommonConfigs::class.java)
        // The loop has no break, so when several entries share the id, the last one's name is
        // used. If none match, identity_type_name stays empty and "Identity" is shown.
        for (x in 0 until identity_type_pre.data.size){
            if (identity_type_pre.data[x].id == identity_type_id){
                identity_type_name = identity_type_pre.data[x].name!!
            }
        }

        var biz_type_name = ""
        val businessTypes = MySession(activity!!).retrieveSession("business_type") as String
        val business_type_pre = Gson().fromJson(businessTypes, Model.GetCommonConfigs::class.java)
        // Same last-match-wins lookup as above, but matched on entity_type against the
        // "business_type" list. Here a miss becomes "-" instead of a fallback label.
        for (x in 0 until business_type_pre.data.size){
            if (business_type_pre.data[x].id == entity_type){
                biz_type_name = business_type_pre.data[x].name!!
            }
        }
        if (biz_type_name.isEmpty()){
            biz_type_name = "-"
        }

        // The title starts as the first name when one is set, otherwise "Customer Info".
        var general_name = "Customer Info"
        if (first_name!="" && first_name!="-"){
            general_name = first_name
        }

        // For identity types 17 and 6, the business name replaces the title even when a first name
        // exists. If there is no business name, the title goes back to "Customer Info". For
        // example, first name "Ann" with business "-" under type 6 gives "Customer Info".
        if(identity_type_id.trim() == "17"){
            if (business_name != "" && business_name !="-"){
                general_name = business_name
            }else{
                general_name = "Customer Info"
            }
        }else if(identity_type_id.trim() == "6"){
            if (business_name != "" && business_name !="-"){
                general_name = business_name
            }else{
                general_name = "Customer Info"
            }
        }

        customer_names.text = general_name



        customer_details_f_name.text = first_name
        customer_details_l_name.text = last_name
        customer_details_s_name.text = other_name

        // An unmatched identity type shows the label "Identity" instead of a blank field.
        identity_type.text = if(identity_type_name.isEmpty()) "Identity" else identity_type_name
        customer_view_number.text = number
        customer_view_phone.text = phone_number
        customer_view_identity_verified.text = identity_verified
        customer_view_score.text = verification_score
        customer_view_bis_name.text = business_name
        customer_view_bis_type.text = biz_type_name
        no_of_loans.text = no_of_loan

        Log.d("identity_type_foundh", "${request.identity_type_id}")

        // Types 17 and 6 hide all three personal name rows. Other types set them visible
        // explicitly, so the state never depends on the layout default.
        if (request.identity_type_id == "17" || request.identity_type_id == "6"){
            first_name_house.visibility = View.GONE
            last_name_house.visibility = View.GONE
            other_name_house.visibility = View.GONE
        }else{
            first_name_house.visibility = View.VISIBLE
            last_name_house.visibility = View.VISIBLE
            other_name_house.visibility = View.VISIBLE
        }


    }

    //delete
    fun initDelete(id: String){

        // The progress dialog is not cancelable, so the user cannot start a second delete while
        // one is in flight. Both callbacks cancel it first.
        val dialog = ProgressDialog(activity!!)
        dialog.setMessage("Loading please wait...")
        dialog.setCancelable(false)
        dialog.show()

        // The id is sent as an Int, so an id that is not numeric throws NumberFormatException
        // here, before any request is made.
        apiService.deleteCustomer("Bearer ${MySession(activity!!).retrieveSession("my_token")}", id.toInt())
            .enqueue(object : Callback<Model.DeleteCustomer> {
                override fun onFailure(call: Call<Model.DeleteCustomer>, t: Throwable) {
                    dialog.cancel()
                    // Network and parse failures are handed to uncodedErrors with the activity.
                    uncodedErrors(t, activity!!)
                }

                override fun onResponse(
                    call: Call<Model.DeleteCustomer>,
                    response: Response<Model.DeleteCustomer>
                ) {
                    dialog.cancel()

                    if (response.isSuccessful) {
                        // A successful HTTP response counts as a delete only when api_code is
                        // 1010; any other code closes the progress dialog and shows nothing.
                        val result = response.body()!!

                        if (result.api_code == 1010 ){
                            // "customer_created" makes the success dialog's OK button refresh the
                            // dashboard list and close this sheet as well.
                            dialogSuccess(activity!!,"Customer deleted successfully. Please refresh customer list.", "customer_created")
                        }

                    } else {

                        // The error body is read once here and used only for the logs below.
                        val messages = response.errorBody()!!.string()

                        // Codes above 500 get the system-error toast and stop here; lower codes go
                        // on to the 401 check and then to the generic toast.
                        if (response.code() > 500){
                            val toast = Toast.makeText(activity!!, "System error please try again later.", Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                            return

                        }
                        Log.d("error_found","${messages}")
                        Log.d("error_found_code","${response.code()}")

                        // An expired session opens the token-refresh dialog instead of an error
                        // toast.
                        if (response.code() == 401){
                            val tkn = RefreshToken()
                            tkn.dialogRefreshToken(activity!!)
                            return

                        }
                        val toast = Toast.makeText(activity!!, "Error occurred! try again later.", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()

                    }
                }

            })

    }

    /**
     * The screen value picks what OK does: "customer_created" also closes this sheet, and any
     * other value closes only the dialog. The context must be an Activity.
     */
    fun dialogSuccess(context: Context, msg: String, screen: String){

        val dialog = Dialog(context)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_success)
        //set width and height of the screen
        val lp = WindowManager.LayoutParams()
        // The window's current attributes are copied and then widened to full width. They are
        // applied right after show, where the size takes effect.
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT


        val message = dialog.findViewById(R.id.dialog_msg) as TextView
        val ok_to_success =  dialog.findViewById(R.id.success_dialog_ok) as MaterialButton
        message.text = msg

        // A finishing activity gets no dialog. The OK listener is still attached, but it can never
        // be pressed.
        if (!(context as Activity).isFinishing) {
            dialog.show()
            dialog.window!!.attributes = lp
        }
        ok_to_success.setOnClickListener {

            if (screen == "customer_created"){
                (context as DashboardActivity).refreshCustomerList()
                dialog.dismiss()
                // Closes this sheet too, since the customer it shows was deleted.
                dismiss()
            }else{
                dialog.dismiss()
            }


        }
    }

    fun dialogAddPhone(context: Context){
        // custom dialog
        val dialog = Dialog(context)
        // Neither back nor an outside tap closes this dialog; only the close icon or a successful
        // add does.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_add_phone_number)
        //set width and hight of the screen
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val close_dialog_add_phone = dialog.findViewById(R.id.close_dialog_add_phone) as ImageView
        val phone_number = dialog.findViewById(R.id.phone_number) as TextInputEditText
        val add_phone_dialog_ok =  dialog.findViewById(R.id.add_phone_dialog_ok) as MaterialButton

        if (!(context as Activity).isFinishing) {
            dialog.show()
            dialog.window!!.attributes = lp
        }

        close_dialog_add_phone.setOnClickListener {
            dialog.dismiss()
        }

        // Sends {"contact_phone": <number>} as a JSON body with the bearer token. The lambda is
        // defined before the OK button that calls it.
        val addPhoneNumber = { phone_num: String ->

            val loadDialog = ProgressDialog(activity)
            loadDialog.setMessage("Loading please wait...")
            loadDialog.setCancelable(false)
            loadDialog.show()

            val json: JSONObject = JSONObject()
            json.put("contact_phone", "$phone_num")

            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

            apiService.addCustomerPhoneNumber("Bearer ${MySession(activity!!).retrieveSession("my_token")}", body)
                .enqueue(object : Callback<Model.AddCustomerPhoneNumber> {
                    override fun onFailure(call: Call<Model.AddCustomerPhoneNumber>, t: Throwable) {
                        loadDialog.cancel()
                        uncodedErrors(t, activity!!)
                    }

                    override fun onResponse(
                        call: Call<Model.AddCustomerPhoneNumber>,
                        response: Response<Model.AddCustomerPhoneNumber>
                    ) {

                        // The progress dialog closes before any branch, so it never stays up after
                        // a response.
                        loadDialog.cancel()

                        if (response.isSuccessful) {
                            val result = response.body()!!

                            if (result.api_code == 1010 ){

                                    // The input dialog closes before the success dialog opens.
                                    // "phone_added" means OK then closes only that dialog, leaving
                                    // this sheet open.
                                    dialog.dismiss()
                                dialogSuccess(activity!!,"Customer phone number added successfully.", "phone_added")


                            }

                        } else {

                            val messages = response.errorBody()!!.string()
                            Log.d("error_found","${messages}")
                            Log.d("error_found_code","${response.code()}")

                            // Here a 500 itself also counts as a system error.
                            if (response.code() >= 500){
                                val toast = Toast.makeText(activity, "System error please try again later.", Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                                return

                            }


                            if (response.code() == 401){

                                val tkn = RefreshToken()
                                tkn.dialogRefreshToken(activity!!)
                                return

                            }

                            // 409 means the number is already in use, so the user is asked to pick
                            // another.
                            if (response.code() == 409){
                                val toast = Toast.makeText(activity, "Phone number exist! please use different number.", Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                                return

                            }

                            val toast = Toast.makeText(activity, "Error occurred! try again later.", Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()



                        }
                    }

                })
        }

        // Blank or whitespace-only input marks the field "required" and keeps focus there, with no
        // request. Otherwise the trimmed text is sent, so "  123  " is sent as "123".
        add_phone_dialog_ok.setOnClickListener {
            val phone_number_in = "${phone_number.text}"
            if (phone_number_in.trim().isEmpty()){
                phone_number.error = "required"
                phone_number.requestFocus()
                return@setOnClickListener
            }else{
                addPhoneNumber("${phone_number.text}".trim())
            }


        }



    }



}
