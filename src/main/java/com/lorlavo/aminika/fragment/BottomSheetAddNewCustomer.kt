/*
 * Shows a bottom sheet form that creates a new customer or edits an existing one, sends it to the
 * server, and can upload a photo afterwards. onCreateView binds the views and fills both spinners
 * from identity and business type lists cached in MySession. In edit mode it also prefills the
 * fields from request and loads the stored photo. The save button runs a chain of checks whose
 * order decides which error the user sees first, then calls saveData or updateData; both build the
 * same JSON body and differ in the endpoint. When base64Image holds a photo, a successful save
 * chains into saveImageOnly, and every success ends in dialogSuccess, which may refresh the
 * dashboard list and close the sheet.
 */
package com.lorlavo.aminika.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.DashboardActivity
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Base64code
import com.lorlavo.aminika.utils.GetConfigs
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.Validation
import com.lorlavo.aminika.utils.uncodedErrors
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

import de.hdodenhof.circleimageview.CircleImageView

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The mode comes from the "from" argument. With "edit" the sheet updates an existing record. With
 * "search" it keeps the identity number field shown and closes quietly on success. Any other value
 * creates a customer and refreshes the dashboard list.
 */
class BottomSheetAddNewCustomer : BottomSheetDialogFragment() {

    /**
     * Resolved lazily on the first network call; each request in this sheet (photo fetch, add,
     * update, photo upload) goes through it.
     */
    private val apiService by lazy(BottomSheetAddNewCustomerApiServiceProvider)
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult, so both
     * sides read this one field.
     */
    var REQUEST_IMAGE_CAPTURE = 9
    /**
     * Base64 text of the current photo, set by a camera capture or by getImages in edit mode. A
     * non-empty value is what makes saveData and updateData upload a photo after the record call
     * succeeds.
     */
    var base64Image = ""

    /**
     * Read from the "from" argument. When that argument is missing, calling toString on null gives
     * the text "null", which matches no mode and so behaves as create.
     */
    var screenFrom = ""
    /**
     * Record id for updateData, which parses it with toInt, so edit mode needs a numeric "id"
     * argument.
     */
    var client_id = ""

    /**
     * Customer being edited. It is set through receiveCustomerDataToEdit or restored from saved
     * state, and only edit mode reads it.
     */
    lateinit var request: Model.GetCustomerData

    /**
     * Position 0 always holds the hint string, so real types start at position 1; this is why the
     * position checks use < 1 and > 0.
     */
    lateinit var identity_type_list: ArrayList<String>
    /**
     * Same layout as identity_type_list: the hint comes first, then the cached business type
     * names.
     */
    lateinit var bis_type_list: ArrayList<String>
    lateinit var select_identity_type: SearchableSpinner
    lateinit var select_bis_type: SearchableSpinner
    /**
     * Wraps the identity number field, which is shown once a real identity type is picked, and in
     * search mode even on the hint.
     */
    lateinit var add_customer_identity_type_house: TextInputLayout
    lateinit var customer_f_name: TextInputEditText
    lateinit var customer_s_name: TextInputEditText
    lateinit var customer_o_name: TextInputEditText
    lateinit var customer_identity_number: TextInputEditText
    lateinit var customer_bis_name: TextInputEditText
    /**
     * Hidden, with its text cleared, while the business type spinner sits on its hint.
     */
    lateinit var customer_bis_name_house: TextInputLayout
    lateinit var customer_phone_number: TextInputEditText
    lateinit var customer_contact_person: TextInputEditText
    lateinit var add_customer_title: TextView
    /**
     * Holds the surname, first and other name fields. The save button validates names only while
     * this block is visible.
     */
    lateinit var name_house: LinearLayout
    lateinit var camera_start: LinearLayout
    /**
     * Shows either the camera thumbnail or the first stored photo loaded by getImages.
     */
    lateinit var image_captured: CircleImageView

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_bottom_sheet_add_customer, container, false)
        // Restores the edited customer when the system rebuilds the sheet. onSaveInstanceState
        // writes this JSON only in edit mode, so other modes find nothing here.
        savedInstanceState?.getString("request")?.let { receiveCustomerDataToEdit(Gson().fromJson(it, Model.GetCustomerData::class.java)) }
        screenFrom = arguments?.getString("from").toString()
        client_id = arguments?.getString("id").toString()
        // Nullable, but create and search modes pass it on with !! below, so those callers must
        // supply an "identity_number" argument, even an empty one.
        val _identityNumber = arguments?.getString("identity_number")
        var closeAddClientDetails =
            view.findViewById<ImageView>(R.id.close_add_client_details)
        camera_start = view.findViewById<LinearLayout>(R.id.camera_start)
        image_captured = view.findViewById<CircleImageView>(R.id.image_captured)
        add_customer_title = view.findViewById<TextView>(R.id.add_customer_title)
        customer_f_name = view.findViewById<TextInputEditText>(R.id.customer_f_name)
        customer_s_name = view.findViewById<TextInputEditText>(R.id.customer_s_name)
        customer_o_name = view.findViewById<TextInputEditText>(R.id.customer_o_name)
        customer_identity_number = view.findViewById<TextInputEditText>(R.id.customer_identity_number)
        customer_bis_name = view.findViewById<TextInputEditText>(R.id.customer_bis_name)
        customer_bis_name_house = view.findViewById<TextInputLayout>(R.id.customer_bis_name_house)
        customer_phone_number = view.findViewById<TextInputEditText>(R.id.customer_phone_number)
        customer_contact_person = view.findViewById<TextInputEditText>(R.id.customer_contact_person)
        select_identity_type = view.findViewById<SearchableSpinner>(R.id.select_identity_type)
        select_bis_type = view.findViewById<SearchableSpinner>(R.id.select_bis_type)
        add_customer_identity_type_house = view.findViewById<TextInputLayout>(R.id.add_customer_identity_type_house)
        name_house = view.findViewById<LinearLayout>(R.id.name_house)
        var add_customer_save = view.findViewById<MaterialButton>(R.id.add_customer_save)

        // The adapters must be in place before editingCustomer runs, because it selects entries by
        // their position. Either call can dismiss the sheet when its cached list is absent.
        getIdentityTypes()
        getBisTypes()

        // Edit mode needs receiveCustomerDataToEdit called before this view is created, since
        // request is lateinit and reading it earlier throws; a sheet the system rebuilds (after a
        // rotation) gets it from its saved state.
        if (screenFrom == "edit"){
            editingCustomer()
            // The photo lookup uses the customer's own id, while updateData sends client_id taken
            // from the arguments.
            getImages(request.id.toString())
        }else {
            // A number passed in by the caller is prefilled; an empty one leaves the field
            // untouched.
            autoSelectIdentity(_identityNumber!!)
        }

        closeAddClientDetails.setOnClickListener(View.OnClickListener {
            dismiss()
        })

        // Checks run in a fixed order and stop at the first failure, marking the field at fault:
        // identity type, identity number, number format for the chosen type, names, business type,
        // business name, then phone. A request is sent only when every check passes.
        add_customer_save.setOnClickListener(View.OnClickListener {

            // Position 0 is the hint and -1 means nothing is selected, so both count as unset.
            if (select_identity_type.selectedItemPosition < 1){
                generalPopup("Please select identity type.")
                return@OnClickListener
            }else if (customer_identity_number.text.toString().trim().isEmpty()) {
                customer_identity_number.requestFocus()
                customer_identity_number.error = "required"
                return@OnClickListener
            }

            val selectedIdentity: String = select_identity_type.selectedItem.toString()
            // Maps the selected display name back to its id through the cached list. When several
            // entries share a name, the last one wins. When nothing matches, idType stays empty
            // and none of the format checks below apply.
            var configs = Gson().fromJson(
                MySession(activity!!).retrieveSession("identity_types") as String, Model.GetCommonConfigs::class.java)
            var idType = ""
            for (x in 0 until configs.data.size) {
                if (configs.data[x]!!.name == selectedIdentity) {
                    idType = configs.data[x]!!.id
                }
            }

            // Each id picks a validator for the number, and ids without a branch here skip format
            // checking. Ids 4 and 5 both use serviceNumberValidate and differ only in their error
            // text.
            if (idType == "2"){
                if (!Validation().nationaIdentityNumberValidate(customer_identity_number.text.toString().trim())){
                    customer_identity_number.error = "invalid identity number"
                    customer_identity_number.requestFocus()
                    return@OnClickListener
                }
            }
            if (idType == "3"){
                if (!Validation().passportumberValidate(customer_identity_number.text.toString().trim())){
                    customer_identity_number.error = "invalid passport number"
                    customer_identity_number.requestFocus()
                    return@OnClickListener
                }
            }
            if (idType == "4"){
                if (!Validation().serviceNumberValidate(customer_identity_number.text.toString().trim())){
                    customer_identity_number.error = "invalid service number"
                    customer_identity_number.requestFocus()
                    return@OnClickListener
                }
            }
            if (idType == "5"){
                if (!Validation().serviceNumberValidate(customer_identity_number.text.toString().trim())){
                    customer_identity_number.error = "invalid alien id"
                    customer_identity_number.requestFocus()
                    return@OnClickListener
                }
            }


            // Names are checked only while their block is shown, which means a chosen type other
            // than ids 17 and 6. Surname is checked before first name. Other name is optional and
            // checked only when it has text.
            if (name_house.visibility == View.VISIBLE) {
                 if (!Validation().alpherbetsChar(customer_s_name.text.toString().trim())){
                    customer_s_name.requestFocus()
                    customer_s_name.error = "invalid surname"
                    return@OnClickListener
                }
                else if (!Validation().alpherbetsChar(customer_f_name.text.toString().trim())){
                    customer_f_name.requestFocus()
                    customer_f_name.error = "invalid first name"
                    return@OnClickListener
                }
                else if (customer_o_name.text.toString().trim().isNotEmpty()) {
                    if (!Validation().alpherbetsChar(customer_o_name.text.toString().trim())){
                        customer_o_name.requestFocus()
                        customer_o_name.error = "invalid other name"
                        return@OnClickListener
                    }
                }
            }


            // For ids 17 and 6 a business type is mandatory; for any other id it is optional.
            if (idType == "17" || idType == "6") {
                if (select_bis_type.selectedItemPosition < 1){
                    generalPopup("Please select business type.")
                    return@OnClickListener
                }
            }
            // Any chosen business type makes the business name mandatory and limits it to what
            // alpherNumbericSpace accepts. The error reads "required" in both cases.
            if (select_bis_type.selectedItemPosition > 0) {
                if (!Validation().alpherNumbericSpace(customer_bis_name.text.toString().trim())){
                    customer_bis_name.requestFocus()
                    customer_bis_name.error = "required"
                    return@OnClickListener
                }
            }

            //check phone_number
            if (customer_phone_number.text.toString().trim().isEmpty()) {
                customer_phone_number.requestFocus()
                customer_phone_number.error = "required"
                return@OnClickListener
            }
            // The format check against the "KE" region comes after the empty check, so blank input
            // gets "required" rather than "invalid phone number".
            if (!Validation().validatePhoneNumber(customer_phone_number.text.toString().trim(),"KE")){
                customer_phone_number.error = "invalid phone number"
                customer_phone_number.requestFocus()
                return@OnClickListener
            }


            // Both paths read the spinners again to turn the chosen names into ids; the idType
            // computed above is not passed on.
            if (screenFrom != "edit"){
               saveData()
            }else{
                updateData()
            }
        })

        camera_start.setOnClickListener(View.OnClickListener {
            dispatchTakePictureIntent()
        })

        return view
    }



    /**
     * Fetches the customer's stored photos and shows the first. Because the photo is also kept in
     * base64Image, a later update uploads that same photo again even when no new picture was
     * taken. Failures go to uncodedErrors, and unsuccessful responses are ignored.
     */
    fun getImages(userId: String){
        apiService.getCustomerPic("Bearer ${MySession(activity!!).retrieveSession("my_token")}",userId).enqueue(object : Callback<Model.GetCustomerPic> {
            override fun onFailure(call: Call<Model.GetCustomerPic>, t: Throwable) {
                uncodedErrors(t,activity!!)
            }
            override fun onResponse( call: Call<Model.GetCustomerPic>, response: Response<Model.GetCustomerPic>) {
                if (response.isSuccessful) {
                  if (response.body()?.data !=null){
                      response.body()?.data?.takeIf { it.isNotEmpty() }?.let{
                          // Only the first photo is shown; a null or empty data skips the block.
                          var singleImg = it[0].photo
                          var img_recieved = Base64code().decode(singleImg)
                          image_captured.setImageBitmap(img_recieved)
                          base64Image = singleImg
                      }
                  }
                }
            }
        })
    }





    /**
     * Builds the identity spinner from the "identity_types" JSON cached in MySession, with the
     * hint string first. The selection listener then shows or hides the number field and the name
     * block.
     */
    fun getIdentityTypes() {
        identity_type_list = ArrayList()
        identity_type_list!!.add(getString(R.string.customer_identity_type))
        // fetch data
        val data = MySession(activity!!).retrieveSession("identity_types")
        Log.d("data_loaddeddd",data.toString())
        if (data != null) {
            // add data list to spinner
            var configs = Gson().fromJson(data.toString(), Model.GetCommonConfigs::class.java)
            for (x in 0 until configs.data.size) {
                identity_type_list.add(configs.data[x]!!.name!!)
            }
        } else {
           val getConfigs = GetConfigs()
            getConfigs.getIdentityType(activity!!,false)
            // The sheet closes right after the fetch starts, so the user has to reopen it once the
            // list is cached. The code below still runs and sets an adapter that holds only the
            // hint.
            dismiss()
            Toast.makeText(activity, "Please try again...", Toast.LENGTH_LONG).show()
        }

        select_identity_type.adapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_dropdown_item, identity_type_list)
        select_identity_type.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            @SuppressLint("RestrictedApi")
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // A real type shows the number field and moves focus to it. On the hint, search
                // mode keeps the number field shown and returns early, leaving name_house as it
                // was; other modes hide the field.
                if (position > 0){
                    add_customer_identity_type_house.visibility = View.VISIBLE
                    add_customer_identity_type_house.requestFocus()
                }else{
                   if (screenFrom == "search"){
                       add_customer_identity_type_house.visibility = View.VISIBLE
                       return
                    }else{
                       add_customer_identity_type_house.visibility = View.GONE
                   }
                }

                // The same name-to-id lookup as the save button, where the last matching entry
                // wins.
                val selectedIdentity: String = select_identity_type.selectedItem.toString()
                // fetch data
                var configs = Gson().fromJson(MySession(activity!!).retrieveSession("identity_types") as String, Model.GetCommonConfigs::class.java)
                var id_type = ""
                for (x in 0 until configs.data.size) {
                    if (configs?.data!![x]?.name == selectedIdentity) {
                        id_type = configs.data[x]!!.id
                    }
                }

                // Ids 17 and 6 hide the name fields; any other real type shows them, and the hint
                // hides them. Example: a type whose id is 2, picked at any position above 0, shows
                // name_house.
                if (id_type == "17" || id_type == "6") {
                    name_house.visibility = View.GONE
                } else {
                    if (position > 0){
                        name_house.visibility = View.VISIBLE
                    }else{
                        name_house.visibility = View.GONE
                    }

                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * Fills the business type spinner from the cached "business_type" JSON in the same way, hint
     * first. With nothing cached it requests the list with an empty third argument, closes the
     * sheet and asks the user to retry.
     */
    fun getBisTypes() {
        bis_type_list = ArrayList()
        bis_type_list.add(getString(R.string.customer_business_type))
        // fetch data
        val data = MySession(activity!!).retrieveSession("business_type")
        if (data != null) {
            // add data list to spinner
            var configs = Gson().fromJson(data.toString(), Model.GetCommonConfigs::class.java)
            for (x in 0 until configs.data.size) {
                bis_type_list.add(configs.data[x]!!.name!!)
            }
        } else {
            val getConfigs = GetConfigs()
            getConfigs.getBusinessTypes(activity!!, false, "")

            dismiss()
            Toast.makeText(activity, "Please try again...", Toast.LENGTH_LONG).show()
        }

        select_bis_type.adapter =
            ArrayAdapter(activity!!, android.R.layout.simple_spinner_dropdown_item, bis_type_list)
        select_bis_type.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Going back to the hint hides and clears the business name, so a save then sends
                // an empty business_name.
                if (position == 0){
                    customer_bis_name_house.visibility = View.GONE
                    customer_bis_name.text?.clear()
                }else{
                    customer_bis_name_house.visibility = View.VISIBLE
                    customer_bis_name.requestFocus()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * Shows the identity number field and fills it with the caller's number; the type spinner
     * stays on its hint.
     */
    fun autoSelectIdentity(_identityNumber : String) {
        if (_identityNumber.isNotEmpty()) {
            customer_identity_number.visibility = View.VISIBLE
           customer_identity_number.setText(_identityNumber)
        }
    }

    /**
     * Prefills the form from request. Each text field treats null, empty or the literal text
     * "null" as blank. Stored type ids become display names through the cached lists, and getIndex
     * turns those names into spinner positions. An id not found in the cache gives an empty name,
     * which getIndex maps to position 0 unless some entry is itself empty.
     */
    fun editingCustomer() {
        add_customer_title.text = "Edit Client details"
        var name = if (request.first_name.isNullOrEmpty() || request.first_name =="null") "" else request.first_name.toString()
        var last_name = if (request.last_name.isNullOrEmpty() || request.last_name =="null") "" else request.last_name.toString()
        var oth_name = if (request.other_name.isNullOrEmpty() || request.other_name =="null") "" else request.other_name.toString()
        var bis = if (request.business_name.isNullOrEmpty() || request.business_name =="null") "" else request.business_name.toString()
        var number = if (request.number.isNullOrEmpty() || request.number =="null") "" else request.number.toString()
        var phone = if (request.phone_number.isNullOrEmpty() || request.phone_number =="null") "" else request.phone_number.toString()

        // last_name fills the surname field, matching how saveData sends the surname as last_name.
        customer_s_name.setText(last_name)
        customer_f_name.setText(name)
        customer_o_name.setText(oth_name)
        customer_bis_name.setText(bis)
        customer_identity_number.setText(number)
        customer_phone_number.setText(phone)


        //data identity_selected
        val selectedIdentity: String = request.identity_type_id
        // Without cached types getIdentityTypes or getBisTypes has already closed the sheet.
        var configs = Gson().fromJson(
            MySession(activity!!).retrieveSession("identity_types") as String? ?: return, Model.GetCommonConfigs::class.java)
        var idType = ""
        for (x in 0 until configs.data.size) {
            if (configs.data[x]?.id == selectedIdentity) {
                idType = configs.data[x]!!.name!!
            }
        }
        // Once the selection changes, the spinner's listener runs and shows or hides the number
        // field and name block, just as it does for a user pick.
        select_identity_type.setSelection(getIndex(select_identity_type, idType))

        //data _bisselected
        val bisSelectedId: String = request.entity_type
        var configs_bis = Gson().fromJson(
            MySession(activity!!).retrieveSession("business_type") as String? ?: return, Model.GetCommonConfigs::class.java)
        var _bisSelected = ""
        for (x in 0 until configs_bis.data.size) {
            if (configs_bis.data[x]?.id == bisSelectedId) {
                _bisSelected = configs_bis.data[x]!!.name!!
            }
        }
        select_bis_type.setSelection(getIndex(select_bis_type, _bisSelected))
    }

    /**
     * Only stores the reference. In edit mode it must be called before the sheet's view is
     * created.
     */
    fun receiveCustomerDataToEdit(_request: Model.GetCustomerData){
     request = _request
    }

    /**
     * Stores the edited customer as JSON so that onCreateView can restore it. In other modes
     * request may never have been set, so it is written only in edit mode.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (screenFrom == "edit") outState.putString("request", Gson().toJson(request))
    }


    /**
     * Creates a customer. The display names in both spinners are mapped back to ids from the
     * cached lists, a name string is composed, and every form field is sent as JSON with the
     * session token as a bearer header.
     */
    fun saveData(){
        //line of bis selection
        val selectedBisType: String = select_bis_type.getSelectedItem().toString()
        val configs = Gson().fromJson(
            MySession(activity!!).retrieveSession("business_type") as String, Model.GetCommonConfigs::class.java)
        var biz_typeId = ""
        for (x in 0 until configs.data.size) {
            if (configs.data[x]?.name == selectedBisType) {
                biz_typeId = configs.data[x]!!.id
            }
        }

        //select identity type
        val selectedIdentity: String = select_identity_type.selectedItem.toString()
        var configs_id = Gson().fromJson(
            MySession(activity!!).retrieveSession("identity_types") as String,
            Model.GetCommonConfigs::class.java
        )
        var idType = ""
        for (x in 0 until configs_id.data.size) {
            if (configs_id.data[x]?.name == selectedIdentity) {
                idType = configs_id.data[x]!!.id
            }
        }

        // The composed name depends on the type id. Ids 17 and 6 use the business name; any other
        // id, including an empty one, joins surname, first and other names with spaces. Example:
        // surname S, first name F and no other name give "S F " with a trailing space, because
        // each part is trimmed but the result is not.
        var fullUserName = ""

        if (idType != "17" && idType != "6") {
            fullUserName = customer_s_name.text.toString().trim() + " " + customer_f_name.text.toString().trim() + " " + customer_o_name.text.toString().trim()
        } else {
            fullUserName = customer_bis_name.text.toString().trim()
        }

        // Every field is sent whatever the type, so a hidden field sends whatever text it still
        // holds.
        val client_data = JSONObject()
        client_data.put("business_name", customer_bis_name.text.toString().trim())
        client_data.put("business_type_id", biz_typeId)
        client_data.put("first_name",customer_f_name.text.toString().trim())
        client_data.put("last_name", customer_s_name.text.toString().trim())
        client_data.put("other_name", customer_o_name.text.toString().trim())
        client_data.put("identity_type_id", idType)
        client_data.put("phone_number", customer_phone_number.text.toString().trim())
        client_data.put("contact_person", customer_contact_person.text.toString().trim())
        client_data.put("name", fullUserName)
        client_data.put("number", customer_identity_number.text.toString().trim())

        // Not cancelable, so it blocks the form until one of the two callbacks cancels it.
        val loadDialog = ProgressDialog(activity!!)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()

        Log.d("data_sending",client_data.toString())
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), client_data.toString())
        apiService.addCustomer("Bearer ${MySession(activity!!).retrieveSession("my_token")}", body).enqueue(object :
            Callback<Model.AddCustomer> {
            override fun onFailure(call: Call<Model.AddCustomer>, t: Throwable) {
                loadDialog.cancel()
                uncodedErrors(t,activity!!)
            }
            override fun onResponse(
                    call: Call<Model.AddCustomer>,
                    response: Response<Model.AddCustomer>
            ) {
                loadDialog.cancel()
                // Only an api_code of 1010 counts as success; any other code on an HTTP success
                // just closes the progress dialog. When a photo is pending, the success dialog is
                // left to saveImageOnly, which receives the new record id from the response body.
                if (response.isSuccessful) {
                    if ( response.body()!!.api_code == 1010) {
                        if (base64Image.isNotEmpty()) {
                            saveImageOnly (response.body()!!.data.id.toString())
                        }else{
                            if (screenFrom == "search") {
                                dialogSuccess( activity!!, "Customer added successfully.","customer_search")
                            }else{
                                dialogSuccess(activity!!,"Customer added successfully.","customer_created")
                            }
                        }
                    }

                } else {
                    val errors = response.errorBody()
                    Log.d("error_found", errors!!.string())
                    // Codes above 500 show a system error toast and stop, while 500 itself falls
                    // through to the generic message. 401 opens the token refresh dialog and 409
                    // reports a duplicate customer. Example: 503 gives the system error toast, 404
                    // the generic one.
                    if (response.code() > 500) {
                        val toast =
                            Toast.makeText(
                                activity,
                                "System error please try again later." ,
                                Toast.LENGTH_LONG
                            )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        return
                    }
                    Log.d("error_found_code", response.code().toString())
                    if (response.code() == 401) {
                        val refresh = RefreshToken()
                        refresh.dialogRefreshToken(activity!!)
                    } else if (response.code() == 409){
                        generalPopup("Customer details exist! please cross check and try again.")
                    }
                    else {
                        val toast =
                            Toast.makeText(
                                activity,
                                "Error occurred! try again later.",
                                Toast.LENGTH_LONG
                            )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
            }
        })

    }


    /**
     * Follows the same form-to-JSON steps as saveData, but sends them to updateCustomer with
     * client_id parsed as an Int, and uses update wording in the success dialogs.
     */
    fun updateData(){
        //line of bis selection
        val selectedBisType: String = select_bis_type.getSelectedItem().toString()
        val configs = Gson().fromJson(
            MySession(activity!!).retrieveSession("business_type") as String, Model.GetCommonConfigs::class.java)
        var biz_typeId = ""
        for (x in 0 until configs.data.size) {
            if (configs.data[x]?.name == selectedBisType) {
                biz_typeId = configs.data[x]!!.id
            }
        }

        //select identity type
        val selectedIdentity: String = select_identity_type.selectedItem.toString()
        var configs_id = Gson().fromJson(
            MySession(activity!!).retrieveSession("identity_types") as String,
            Model.GetCommonConfigs::class.java
        )
        var idType = ""
        for (x in 0 until configs_id.data.size) {
            if (configs_id.data[x]?.name == selectedIdentity) {
                idType = configs_id.data[x]!!.id
            }
        }

        var fullUserName = ""
        if (idType != "17" && idType != "6") {
            fullUserName = customer_s_name.text.toString().trim() + " " + customer_f_name.text.toString().trim() + " " + customer_o_name.text.toString().trim()
        } else {
            fullUserName = customer_bis_name.text.toString().trim()
        }

        val client_data = JSONObject()
        client_data.put("business_name", customer_bis_name.text.toString().trim())
        client_data.put("business_type_id", biz_typeId)
        client_data.put("first_name",customer_f_name.text.toString().trim())
        client_data.put("last_name", customer_s_name.text.toString().trim())
        client_data.put("other_name", customer_o_name.text.toString().trim())
        client_data.put("identity_type_id", idType)
        client_data.put("phone_number", customer_phone_number.text.toString().trim())
        client_data.put("contact_person", customer_contact_person.text.toString().trim())
        client_data.put("name", fullUserName)
        client_data.put("number", customer_identity_number.text.toString().trim())


        val loadDialog = ProgressDialog(activity!!)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()

        Log.d("data_sending",client_data.toString())
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), client_data.toString())
        apiService.updateCustomer("Bearer ${MySession(activity!!).retrieveSession("my_token")}", body, client_id.toInt()).enqueue(object :
            Callback<Model.AddCustomer> {
            override fun onFailure(call: Call<Model.AddCustomer>, t: Throwable) {
                loadDialog.cancel()
                uncodedErrors(t,activity!!)
            }
            override fun onResponse(
                    call: Call<Model.AddCustomer>,
                    response: Response<Model.AddCustomer>
            ) {
                loadDialog.cancel()
                if (response.isSuccessful) {
                    // As in saveData, a pending photo hands the success dialog to saveImageOnly.
                    // That call uses the id returned in the response body rather than client_id.
                    if ( response.body()!!.api_code == 1010) {
                        if (base64Image.isNotEmpty()) {
                            saveImageOnly (response.body()!!.data.id.toString())
                        }else{
                            if (screenFrom == "search") {
                                dialogSuccess(activity!!, "Customer record updated successfully.","customer_search")
                            }else{
                                dialogSuccess(activity!!, "Customer record updated successfully. Please refresh customer list.","customer_created")
                            }
                        }
                    }

                } else {
                    val errors = response.errorBody()
                    // Read before the status checks so the text is still available for the log
                    // after the 5xx branch; an OkHttp body can be read only once.
                    var single_err = errors!!.string()

                    if (response.code() > 500) {
                        val toast =
                            Toast.makeText(
                                activity,
                                "System error please try again later." ,
                                Toast.LENGTH_LONG
                            )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        return
                    }
                    Log.d("error_found", single_err)
                    Log.d("error_found_code", response.code().toString())
                    if (response.code() == 401) {
                        val refresh = RefreshToken()
                        refresh.dialogRefreshToken(activity!!)
                    } else if (response.code() == 409){
                        generalPopup("Customer details exist! please cross check and try again.")
                    }
                    else {
                        val toast =
                            Toast.makeText(
                                activity,
                                "Error occurred! try again later.",
                                Toast.LENGTH_LONG
                            )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
            }
        })
    }

    /**
     * Shows a success dialog that cannot be cancelled. context must be an Activity, and for
     * "customer_created" it must be DashboardActivity, whose refreshCustomerList runs before both
     * the dialog and the sheet close. "customer_search" closes the dialog and the sheet, and any
     * other screen value closes only the dialog.
     */
    fun dialogSuccess(context: Context, msg: String, screen: String) {
        val dialog = Dialog(context)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_success)
        // The full width and content height are applied to the window only after show, and neither
        // happens while the Activity is finishing.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        val dialogMsg = dialog.findViewById<TextView>(R.id.dialog_msg)
        val dialogOk = dialog.findViewById<MaterialButton>(R.id.success_dialog_ok)
        dialogMsg.text = msg

        if (!(context as Activity).isFinishing) {
            dialog.show()
            dialog.window!!.attributes = lp
        }

        dialogOk.setOnClickListener(View.OnClickListener {
            if (screen == "customer_created"){
                (context as DashboardActivity).refreshCustomerList()
                dialog.dismiss()
                dismiss()

            }else if (screen =="customer_search"){
                dialog.dismiss()
                dismiss()
            }else{
                dialog.dismiss()
            }
        })


    }


    /**
     * Starts the camera only when some app can handle the capture intent; otherwise the tap does
     * nothing. No output file is given, so the picture comes back as a small bitmap in the "data"
     * extra.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }


    /**
     * A result for another request code, or a cancelled capture, leaves the shown photo and
     * base64Image unchanged. A new picture is shown and encoded, replacing any photo loaded by
     * getImages.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // data!! and the Bitmap cast assume the camera app returned the thumbnail extra.
            val extras = data!!.extras
            val imageBitmap = extras?.get("data") as Bitmap

            image_captured.setImageBitmap(imageBitmap)
            base64Image = Base64code().encode(imageBitmap)
        }
    }


    /**
     * Uploads base64Image for the given record id and shows the matching success dialog. Search
     * and create modes say the customer was added; edit mode says it was updated and asks for a
     * list refresh. It runs only after the add or update call succeeded, so an upload error here
     * is reported even though the record call before it went through.
     */
    @Throws(JSONException::class)
    fun saveImageOnly(userClientId: String){
        val loadDialog = ProgressDialog(activity!!)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()

        val client_data = JSONObject()
        client_data.put("photo", base64Image)
        client_data.put("userClientId", userClientId)
        Log.d("data_transaportedd",client_data.toString())
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), client_data.toString())

        apiService.addCustomerImage("Bearer ${MySession(activity!!).retrieveSession("my_token")}", body).enqueue(object : Callback<Model.AddCustomerPic> {
            override fun onFailure(call: Call<Model.AddCustomerPic>, t: Throwable) {
                loadDialog.cancel()
                uncodedErrors(t,activity!!)
            }
            override fun onResponse(
                    call: Call<Model.AddCustomerPic>,
                    response: Response<Model.AddCustomerPic>
            ) {
                loadDialog.cancel()

                if (response.isSuccessful) {
                    // As in saveData, a response code other than 1010 closes the progress dialog
                    // and shows nothing more.
                    if ( response.body()!!.api_code == 1010) {
                        if (screenFrom == "search") {
                            dialogSuccess( activity!!, "Customer added successfully.","customer_search")
                        }else if (screenFrom == "edit") {
                            dialogSuccess(activity!!, "Customer record updated successfully. Please refresh customer list.","customer_created")
                        }else{
                            dialogSuccess(activity!!,"Customer added successfully.","customer_created")
                        }
                    }

                } else { //customer_not_added
                    val errors = response.errorBody()
                    Log.d("error_found", errors!!.string())
                    if (response.code() > 500) {
                        val toast =
                            Toast.makeText(
                                activity,
                                "System error please try again later." ,
                                Toast.LENGTH_LONG
                            )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        return
                    }
                    Log.d("error_found_code", response.code().toString())
                    if (response.code() == 401) {
                        val refresh = RefreshToken()
                        refresh.dialogRefreshToken(activity!!)
                    } else if (response.code() == 409){
                        generalPopup("Customer details exist! please cross check and try again.")
                    }
                    else {
                        val toast =
                            Toast.makeText(
                                activity,
                                "Error occurred! try again later.",
                                Toast.LENGTH_LONG
                            )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }

            }
        })
    }


    /**
     * Shows an alert with a single Ok button that cannot be dismissed any other way. The sheet
     * uses it for a missing spinner choice and for duplicate-record errors.
     */
    fun generalPopup(msg: String) {
        val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(msg)
        builder.setPositiveButton("Ok", BottomSheetAddNewCustomerGeneralPopupListener)
        builder.setCancelable(false)
        builder.show()
    }

    // spinner get position
    private fun getIndex(spinner: Spinner, myString: String): Int {
        // Returns the first position whose text equals myString ignoring case, or 0 (the hint)
        // when none does. Example: entries hint, "Alpha", "Beta" with "beta" give 2, and "Gamma"
        // gives 0.
        var index = 0
        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i).toString().equals(myString, ignoreCase = true)) {
                index = i
                break
            }
        }
        return index
    }


}
