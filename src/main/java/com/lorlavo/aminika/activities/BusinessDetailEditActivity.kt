/*
 * Lets a signed-in user edit a saved business profile and send it to the server. onCreate binds
 * the views and then calls getConfig. getConfig fills the spinner lists from JSON config lists
 * held in MySession and then calls bisTypeSelect, which attaches adapters and listeners and then
 * calls autoFillForm to preselect spinners and fill text fields from saved session values. Each
 * step in that chain reads what the step before it built, so the order must hold. Tapping continue
 * validates the form, maps the chosen spinner names back to config ids, builds a JSONObject and
 * hands it to saveBusinessDeatails, which sends it through Retrofit and reacts to the HTTP result.
 */
package com.lorlavo.aminika.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MyDialogs
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.Validation
import com.lorlavo.aminika.utils.uncodedErrors
import com.toptoche.searchablespinnerlibrary.SearchableSpinner
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every form view is a lateinit field assigned in onCreate, so no member may touch them before
 * setContentView and the findViewById calls have run.
 */
class BusinessDetailEditActivity : AppCompatActivity() {
    lateinit  var postal_code:TextInputEditText
    lateinit  var postal_address:TextInputEditText
    lateinit  var postal_town:TextInputEditText
    lateinit  var contact_person:TextInputEditText
    lateinit var location:TextInputEditText
    lateinit var select_bis_type:SearchableSpinner
    lateinit var select_line_of_bis:SearchableSpinner
    lateinit var select_identity_type:SearchableSpinner
    lateinit var select_country:SearchableSpinner
    lateinit var select_county:SearchableSpinner
    /**
     * These are the backing lists for the five spinner adapters. Every list except country_list
     * starts with a placeholder entry, so position 0 means nothing is chosen, which is why the
     * checks below test selectedItemPosition < 1. country_list has no placeholder, so its position
     * 0 is a real country.
     */
    lateinit var bis_type_list: ArrayList<String>
    lateinit var identity_type_list: ArrayList<String>
    lateinit var country_list: ArrayList<String>
    lateinit var line_of_bis_list: ArrayList<String>
    lateinit var county_list: ArrayList<String>

    lateinit var business_reg_name:TextInputEditText
    lateinit var business_trading_name:TextInputEditText
    lateinit var business_reg_number:TextInputEditText
    lateinit var business_reg_f_name:TextInputEditText
    lateinit var business_reg_s_name:TextInputEditText
    lateinit var business_reg_o_name:TextInputEditText
    lateinit var contact_number:TextInputEditText

    /**
     * The _house fields are the wrapping layouts whose hint and visibility the spinner listeners
     * switch. Hiding a layout does not empty the edit text inside it; text is only removed where a
     * listener clears it.
     */
    lateinit var business_reg_name_house: TextInputLayout
    lateinit var business_trading_name_house: TextInputLayout
    lateinit var business_reg_number_house: TextInputLayout
    lateinit var identity_type_house: LinearLayout
    lateinit var business_personal_names: LinearLayout
    lateinit var business_continue_button: MaterialButton
    lateinit var postal_town_house: TextInputLayout
    /**
     * The service is built on first access, which is the first call to saveBusinessDeatails, with
     * BusinessDetailEditApiServiceProvider as the lazy initializer.
     */
    private val apiService: Api by lazy(BusinessDetailEditApiServiceProvider)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_detail_edit)
        // The lists must be created and seeded with their placeholders before getConfig appends
        // the config names, so that each placeholder sits at index 0.
        bis_type_list = ArrayList()
        bis_type_list.add(getString(R.string.biz_business_type))
        identity_type_list = ArrayList()
        identity_type_list.add("Select Identity Type")
        country_list = ArrayList()
        line_of_bis_list = ArrayList()
        line_of_bis_list.add(getString(R.string.biz_line_business))
        county_list = ArrayList()
        county_list.add("Select County")

        select_bis_type=findViewById<SearchableSpinner>(R.id.select_bis_type)
        select_line_of_bis=findViewById<SearchableSpinner>(R.id.select_line_of_bis)
        select_county=findViewById<SearchableSpinner>(R.id.select_county)

        business_reg_name=findViewById<TextInputEditText>(R.id.business_reg_name)
        business_trading_name=findViewById<TextInputEditText>(R.id.business_trading_name)
        business_reg_number=findViewById<TextInputEditText>(R.id.business_reg_number)
        business_reg_f_name=findViewById<TextInputEditText>(R.id.business_reg_f_name)
        business_reg_s_name=findViewById<TextInputEditText>(R.id.business_reg_s_name)
        business_reg_o_name=findViewById<TextInputEditText>(R.id.business_reg_o_name)
        select_identity_type=findViewById<SearchableSpinner>(R.id.select_identity_type)
        contact_number=findViewById<TextInputEditText>(R.id.contact_number)
        select_country=findViewById<SearchableSpinner>(R.id.select_country)
        business_reg_name_house = findViewById<TextInputLayout>(R.id.business_reg_name_house)
        business_trading_name_house = findViewById<TextInputLayout>(R.id.business_trading_name_house)
        business_reg_number_house = findViewById<TextInputLayout>(R.id.business_reg_number_house)
        identity_type_house=findViewById<LinearLayout>(R.id.identity_type_house)

        business_personal_names = findViewById<LinearLayout>(R.id.business_personal_names)
        business_continue_button = findViewById<MaterialButton>(R.id.business_continue_button)

        postal_address=findViewById<TextInputEditText>(R.id.postal_address)
        postal_code=findViewById<TextInputEditText>(R.id.postal_code)
        postal_town=findViewById<TextInputEditText>(R.id.postal_town)
        postal_town_house=findViewById<TextInputLayout>(R.id.postal_town_house)
        location=findViewById<TextInputEditText>(R.id.location)
        contact_person=findViewById<TextInputEditText>(R.id.contact_person)
        // This view is kept only as a local; the close button just finishes the activity, and
        // unsaved edits are dropped.
        var close_edit_profile=findViewById<ImageView>(R.id.close_edit_profile)

        // Ties the postal fields to the address. When the address becomes empty, the town section
        // is hidden and code and town are cleared; any text makes the section visible again. The
        // watcher also fires when autoFillForm calls setText on the address.
        postal_address.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (postal_address.getText().toString().length==0){
                    postal_town_house.visibility=View.GONE
                    postal_code.text?.clear()
                    postal_town.text?.clear()
                }else{
                    postal_town_house.visibility=View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }

        })
        close_edit_profile.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })

        // getConfig fills the lists and, through bisTypeSelect, attaches the adapters that
        // selectedItem reads below. It therefore has to run before the continue button can be
        // used.
        getConfig()
        business_continue_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Validation runs in a fixed order and stops at the first failure. Spinner
                // problems are shown in a popup through generalPopup; text field problems get an
                // inline error and focus.
                if (select_bis_type.selectedItemPosition < 1) {
                    select_bis_type.requestFocus()
                    generalPopup("Please select business type.")
                    return
                }

                // Finds the config code for the chosen type name by scanning the cached
                // business_type list. If there is no session value or no name matches, the code
                // stays empty and neither type-specific block below applies. If names repeat, the
                // last match wins because the loop never breaks.
                val business_type_selected =select_bis_type.selectedItem.toString()
                var bus_selected_typee =""
                if (MySession(this@BusinessDetailEditActivity).retrieveSession("business_type") != null){
                    var getBiz =MySession(this@BusinessDetailEditActivity).retrieveSession("business_type") as String
                    var bisTypes = Gson().fromJson(getBiz, Model.GetCommonConfigs::class.java)
                    // 0..size-1 is an empty range when data is empty, so an empty config list
                    // simply leaves the code empty.
                    for (item in 0..bisTypes.data.size - 1) {
                        if (bisTypes.data.get(item).name == business_type_selected){
                            bus_selected_typee =bisTypes.data.get(item).code

                        }
                    }
                }
                // These four codes require a registered name and a registration number. The name
                // goes through Validation.alpherNumbericSpace on trimmed text, but the number
                // check looks only at raw length, so a number made of spaces passes this step.
                if (bus_selected_typee=="B01" || bus_selected_typee=="B02" || bus_selected_typee=="B05" || bus_selected_typee=="B04"){
                    var validate = Validation()
                    if (!validate.alpherNumbericSpace(business_reg_name.text.toString().trim())){
                        business_reg_name.requestFocus()
                        business_reg_name.setError("required")
                        return
                    }
                    if (business_reg_number.getText().toString().length == 0) {
                        business_reg_number.requestFocus()
                        business_reg_number.setError("required")
                        return
                    }
                }


                // Code B03 instead requires a trading name, an identity type, and the s and f name
                // fields (sent as last_name and first_name). The other-name field is not required
                // here.
                if (bus_selected_typee=="B03"){
                    var validate = Validation()
                    if (!validate.alpherNumbericSpace(business_trading_name.text.toString().trim())){
                        business_trading_name.requestFocus()
                        business_trading_name.setError("required")
                        return
                    }

                    // This check shows only a popup and does not move focus to the identity
                    // spinner.
                    if (select_identity_type.selectedItemPosition < 1) {
                        generalPopup("Please select identity type.")
                        return
                    }

                    var validate_s = Validation()
                    if (!validate_s.alpherbetsChar(business_reg_s_name.text.toString().trim())){
                        business_reg_s_name.requestFocus()
                        business_reg_s_name.setError("required")
                        return
                    }

                    var validate_f = Validation()
                    if (!validate_f.alpherbetsChar(business_reg_f_name.text.toString().trim())){
                        business_reg_f_name.requestFocus()
                        business_reg_f_name.setError("required")
                        return
                    }

                }
                // Line of business and county are required for every type, including when the type
                // code could not be resolved.
                if (select_line_of_bis.selectedItemPosition < 1) {
                    select_line_of_bis.requestFocus()
                    generalPopup("Please select line of business.")
                    return
                }

                if (select_county.selectedItemPosition < 1) {
                    select_county.requestFocus()
                    generalPopup("Please select County.")
                    return
                }

                if (location.getText().toString().length == 0) {
                    location.requestFocus()
                    location.setError("required")
                    return
                }

                // The phone number must be non-empty and must pass validatePhoneNumber with region
                // KE on the trimmed text.
                if (contact_number.getText().toString().length == 0) {
                    contact_number.requestFocus()
                    contact_number.setError("required")
                    return
                }

                var validate = Validation()
                if (!validate.validatePhoneNumber(contact_number.getText().toString().trim(),"KE")) {
                    contact_number.setError("invalid phone number")
                    contact_number.requestFocus()
                    return
                }


                // This second lookup over the same list yields the id that is sent to the server.
                // The cast requires the business_type session value to be a non-null String.
                var business_type_id =""
                var getBiz =MySession(this@BusinessDetailEditActivity).retrieveSession("business_type") as String
                var bisTypes = Gson().fromJson(getBiz, Model.GetCommonConfigs::class.java)
                for (item in 0..bisTypes.data.size - 1) {
                    if (bisTypes.data.get(item).name == business_type_selected){
                        business_type_id =bisTypes.data.get(item).id

                    }
                }

                // If the identity spinner is still on its placeholder, that text matches no config
                // name and identity_type_id stays empty. B03 cannot get here that way, because its
                // block above already demands a selection.
                val identity_type_selected =select_identity_type.selectedItem.toString()
                var identity_type_id =""
                var getidentity_type =MySession(this@BusinessDetailEditActivity).retrieveSession("identity_types") as String
                var identityTypes = Gson().fromJson(getidentity_type, Model.GetCommonConfigs::class.java)
                for (item in 0..identityTypes.data.size - 1) {
                    if (identityTypes.data.get(item).name == identity_type_selected){
                        identity_type_id =identityTypes.data.get(item).id

                    }
                }

                // registered entities without a chosen identity type are sent with identity type id 17
                if (bus_selected_typee=="B01" || bus_selected_typee=="B02" || bus_selected_typee=="B05" || bus_selected_typee=="B04") {
                    if (select_identity_type.selectedItemPosition < 1) {
                        identity_type_id ="17"
                    }
                }

                // Line of business, country and county resolve the same way: an exact,
                // case-sensitive name match where the last match wins, and an empty id when
                // nothing matches.
                val line_bis_selected =select_line_of_bis.selectedItem.toString()
                var line_bis_id =""
                var getline_bis =MySession(this@BusinessDetailEditActivity).retrieveSession("line_of_business") as String
                var linesOfBusiness = Gson().fromJson(getline_bis, Model.GetCommonConfigs::class.java)
                for (item in 0..linesOfBusiness.data.size - 1) {
                    if (linesOfBusiness.data.get(item).name == line_bis_selected){
                        line_bis_id =linesOfBusiness.data.get(item).id

                    }
                }

                // Country has no placeholder, so whichever item is showing, including the first
                // one by default, is resolved and sent.
                val country_selected =select_country.selectedItem.toString()
                var country_id =""
                var getcountry_bis =MySession(this@BusinessDetailEditActivity).retrieveSession("country") as String
                var countries = Gson().fromJson(getcountry_bis, Model.GetCommonConfigs::class.java)
                for (item in 0..countries.data.size - 1) {
                    if (countries.data.get(item).name == country_selected){
                        country_id =countries.data.get(item).id

                    }
                }

                val county_selected =select_county.selectedItem.toString()
                var county_id =""
                var getcounty_bis =MySession(this@BusinessDetailEditActivity).retrieveSession("county") as String
                var counties = Gson().fromJson(getcounty_bis, Model.GetCommonConfigs::class.java)
                for (item in 0..counties.data.size - 1) {
                    if (counties.data.get(item).name == county_selected){
                        county_id =counties.data.get(item).id

                    }
                }

                // From here on, format checks apply only to fields that contain text, so optional
                // fields may stay empty. The registered name tests trimmed length; the fields
                // after it test raw length before validating trimmed text.
                if (business_reg_name.getText().toString().trim().length>0) {
                    var validate = Validation()
                    if (!validate.alpherNumbericSpace(business_reg_name.text.toString().trim())) {
                        business_reg_name.requestFocus()
                        business_reg_name.setError("invalid name")
                        return
                    }
                }

                if (business_trading_name.getText().toString().length>0) {
                    var validate = Validation()
                    if (!validate.alpherNumbericSpace(business_trading_name.text.toString().trim())) {
                        business_trading_name.requestFocus()
                        business_trading_name.setError("invalid name")
                        return
                    }
                }

                // The identity number gets a format check only for ids 2 to 5. Any other id,
                // including 17 or an empty id, sends business_reg_number with no format check; for
                // the four registered codes, only the required check above applies to it.
                if (identity_type_id == "2") {//National ID
                    var validate = Validation()
                    if (!validate.nationaIdentityNumberValidate(business_reg_number.getText().toString().trim())) {
                        business_reg_number.setError("invalid identity number")
                        business_reg_number.requestFocus()
                        return
                    }
                }

                if (identity_type_id == "3") {//Passport ID
                    var validate = Validation()
                    if (!validate.passportumberValidate(business_reg_number.getText().toString().trim())) {
                        business_reg_number.setError("invalid passport number")
                        business_reg_number.requestFocus()
                        return
                    }
                }

                if (identity_type_id == "4") {//Service ID
                    var validate = Validation()
                    if (!validate.serviceNumberValidate(business_reg_number.getText().toString().trim())) {
                        business_reg_number.setError("invalid service number")
                        business_reg_number.requestFocus()
                        return
                    }
                }

                if (identity_type_id == "5") {//Alien ID
                    var validate = Validation()
                    if (!validate.serviceNumberValidate(business_reg_number.getText().toString().trim())) {
                        business_reg_number.setError("invalid alien id")
                        business_reg_number.requestFocus()
                        return
                    }
                }

                // The personal name fields use alpherbetsChar, while the contact person below uses
                // alpherbetsSpace.
                if (business_reg_s_name.getText().toString().length>0) {
                    var validate = Validation()
                    if (!validate.alpherbetsChar(business_reg_s_name.text.toString().trim())) {
                        business_reg_s_name.requestFocus()
                        business_reg_s_name.setError("invalid name")
                        return
                    }
                }

                if (business_reg_f_name.getText().toString().length>0) {
                    var validate = Validation()
                    if (!validate.alpherbetsChar(business_reg_f_name.text.toString().trim())) {
                        business_reg_f_name.requestFocus()
                        business_reg_f_name.setError("invalid name")
                        return
                    }
                }

                if (business_reg_o_name.getText().toString().length>0) {
                    var validate = Validation()
                    if (!validate.alpherbetsChar(business_reg_o_name.text.toString().trim())) {
                        business_reg_o_name.requestFocus()
                        business_reg_o_name.setError("invalid name")
                        return
                    }
                }

                if (contact_person.getText().toString().length>0) {
                    var validate = Validation()
                    if (!validate.alpherbetsSpace(contact_person.text.toString().trim())) {
                        contact_person.requestFocus()
                        contact_person.setError("invalid name")
                        return
                    }
                }


                if (contact_number.getText().toString().length == 0) {
                    contact_number.requestFocus()
                    contact_number.setError("required")
                    return
                }

                var validate_func = Validation()
                if (!validate_func.validatePhoneNumber(contact_number.getText().toString().trim(),"KE")) {
                    contact_number.setError("invalid phone number")
                    contact_number.requestFocus()
                    return
                }
                // An address needs both a code and a town, and a code needs an address; a town on
                // its own passes. The address length here is untrimmed, so an address of only
                // spaces still makes code and town required.
                if (postal_address.getText().toString().length>0){
                    if (postal_code.getText().toString().trim().length == 0) {
                        postal_code.setError("required")
                        postal_code.requestFocus()
                        return
                    }
                    if (postal_town.getText().toString().trim().length == 0) {
                        postal_town.setError("required")
                        postal_town.requestFocus()
                        return
                    }
                }

                if (postal_code.getText().toString().length>0){
                    if (postal_address.getText().toString().trim().length == 0) {
                        postal_address.setError("required")
                        postal_address.requestFocus()
                        return
                    }
                }


                // Every value is sent as a String. Spinner ids that could not be resolved go as
                // empty strings, and sub_county is always sent empty. s_name maps to last_name and
                // f_name to first_name.
                val jsonFinalObject: JSONObject = JSONObject()
                jsonFinalObject.put("business_type_id", business_type_id)
                jsonFinalObject.put("registered_name", business_reg_name.getText().toString().trim())
                jsonFinalObject.put("trading_name", business_trading_name.getText().toString().trim())
                jsonFinalObject.put("identity_type_id", identity_type_id)
                jsonFinalObject.put("number", business_reg_number.getText().toString().trim())
                jsonFinalObject.put("first_name", business_reg_f_name.getText().toString().trim())
                jsonFinalObject.put("last_name", business_reg_s_name.getText().toString().trim())
                jsonFinalObject.put("other_name", business_reg_o_name.getText().toString().trim())
                jsonFinalObject.put("business_line", line_bis_id)
                jsonFinalObject.put("country_id", country_id)
                jsonFinalObject.put("county", county_id)
                jsonFinalObject.put("sub_county", "")
                jsonFinalObject.put("location", location.getText().toString().trim())
                jsonFinalObject.put("contact_person", contact_person.getText().toString().trim())
                jsonFinalObject.put("contact_phone", contact_number.getText().toString().trim())
                jsonFinalObject.put("postal_address", postal_address.getText().toString().trim())
                jsonFinalObject.put("postal_code", postal_code.getText().toString().trim())
                jsonFinalObject.put("town", postal_town.getText().toString().trim())
                Log.d("data_sending", jsonFinalObject.toString())
                saveBusinessDeatails(jsonFinalObject)

            }
        })


    }

    /**
     * Sends the payload and reports the outcome. A non-cancelable progress dialog covers the
     * screen until one of the callbacks cancels it, and each callback does so first. The request
     * carries the bearer token from my_token and the user id from user_id, and that id must parse
     * as an Int or toInt throws before the call is built.
     */
    fun saveBusinessDeatails(jsonFinalObject: JSONObject){

        var pDialog = ProgressDialog(this)
        pDialog.setMessage("Loading please wait...")
        pDialog.setCancelable(false)
        pDialog.show()
        Log.d("data_sending", jsonFinalObject.toString())
        // Uses the OkHttp 3 RequestBody.create(MediaType, String) form to send the JSON text as
        // the request body with a UTF-8 JSON content type.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
            jsonFinalObject.toString()
        )

        val call = apiService.updateBusinessAccount("Bearer "+ MySession(this).retrieveSession("my_token"), body, MySession(this@BusinessDetailEditActivity).retrieveSession("user_id").toString().toInt())
        call.enqueue(object: Callback<Model.CreateBusiness> {
            // Network and conversion failures pass the throwable and this activity to
            // uncodedErrors.
            override fun onFailure(call: Call<Model.CreateBusiness>, t: Throwable) {
                pDialog.cancel()
                uncodedErrors(t,this@BusinessDetailEditActivity)
            }

            override fun onResponse(call: Call<Model.CreateBusiness>,
                                    response: Response<Model.CreateBusiness>
            ) {
                pDialog.cancel()
                // A 2xx response shows the success dialog only when api_code is 1010. Any other
                // api_code closes the progress dialog and shows nothing. The body is asserted
                // non-null, so a 2xx response with no body throws here.
                if(response.isSuccessful()) {
                    var received = response.body()!!
                    if (received.api_code == 1010){
                        MyDialogs().dialogSuccess(this@BusinessDetailEditActivity, "Business profile updated successfully. Please login to update app.","business_account_updated")
                    }

                }else{
                    // The error body can be read only once, so it is read into errorString before
                    // the branches. Order matters: codes above 500 return first with a
                    // system-error toast, then 401 opens the token refresh dialog, then 409
                    // reports a reused business number. Anything else gets the generic toast, for
                    // example 400 or exactly 500.
                    val errorString = response.errorBody()!!.string()
                    if(response.code() > 500){
                        var toast = Toast.makeText(this@BusinessDetailEditActivity, "System error please try again later.", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        return
                    }
                    Log.d("error_found",errorString)
                    Log.d("error_found_code", response.code().toString())


                    if (response.code() == 401){
                        RefreshToken().dialogRefreshToken(this@BusinessDetailEditActivity)
                        return
                    }
                    if (response.code() == 409){
                        var toast = Toast.makeText(this@BusinessDetailEditActivity, "Business number already used!", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        return
                    }
                    var toast = Toast.makeText(this@BusinessDetailEditActivity, "Error occurred! try again later.", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()


                }
            }
        })
    }

    /**
     * Parses the five cached config lists from MySession and appends each entry name to its
     * spinner list, after the placeholder where there is one. Each key must hold a JSON String
     * that parses into Model.GetCommonConfigs, because neither the cast nor the data access has a
     * fallback. It ends by calling bisTypeSelect, so the adapters are built only after every list
     * is filled.
     */
    fun getConfig() {

        var getBiz =MySession(this).retrieveSession("business_type") as String
        var bisTypes = Gson().fromJson(getBiz, Model.GetCommonConfigs::class.java)
        for (item in 0..bisTypes.data.size - 1) {
            bis_type_list.add(bisTypes.data.get(item).name.toString())
        }


        var getIdentity_type =MySession(this).retrieveSession("identity_types") as String
        var identityTypes = Gson().fromJson(getIdentity_type, Model.GetCommonConfigs::class.java)
        for (item in 0..identityTypes.data.size - 1) {
            identity_type_list.add(identityTypes.data.get(item).name.toString())
        }

        var getline_bis =MySession(this).retrieveSession("line_of_business") as String
        var linesOfBusiness = Gson().fromJson(getline_bis, Model.GetCommonConfigs::class.java)
        for (item in 0..linesOfBusiness.data.size - 1) {
            line_of_bis_list.add(linesOfBusiness.data.get(item).name.toString())
        }

        var getcountry_bis =MySession(this).retrieveSession("country") as String
        var countries = Gson().fromJson(getcountry_bis, Model.GetCommonConfigs::class.java)
        for (item in 0..countries.data.size - 1) {
            country_list.add(countries.data.get(item).name.toString())
        }
        Log.d("country_foundd",getcountry_bis)

        var getcounty =MySession(this).retrieveSession("county") as String
        var counties = Gson().fromJson(getcounty, Model.GetCommonConfigs::class.java)
        for (item in 0..counties.data.size - 1) {
            county_list.add(counties.data.get(item).name.toString())
        }

        bisTypeSelect()

    }

    /**
     * Gives each spinner an adapter over the list getConfig filled; ArrayAdapter wraps that same
     * list object. The listeners are attached before autoFillForm sets selections, so the preset
     * business type and identity type also shape the field layout.
     */
    fun bisTypeSelect(){

        select_bis_type.adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
            bis_type_list)

        select_identity_type.adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
            identity_type_list)

        select_line_of_bis.adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
            line_of_bis_list)

        select_country.adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
            country_list)

        select_county.adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
            county_list)

        select_bis_type.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            // Position 0 is the placeholder, so choosing it leaves the layout as it was. Otherwise
            // the chosen name is mapped to its code the same way as in the submit check, and that
            // code picks the hints, which sections show, and whether personal names are cleared.
            // Any other code, or an empty one, changes nothing.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position>0){
                    business_reg_name.requestFocus()
                    val biz_selected =select_bis_type.selectedItem.toString()
                    var code =""
                    if (MySession(this@BusinessDetailEditActivity).retrieveSession("business_type") != null){
                        var getBiz =MySession(this@BusinessDetailEditActivity).retrieveSession("business_type") as String
                        var bisTypes = Gson().fromJson(getBiz, Model.GetCommonConfigs::class.java)
                        for (item in 0..bisTypes.data.size - 1) {
                            if (bisTypes.data.get(item).name == biz_selected){
                                code =bisTypes.data.get(item).code

                            }
                        }
                    }


                    // These three codes share one layout: company hints, the registration number
                    // shown, identity type and personal names hidden. The personal name fields are
                    // emptied so their old text is not sent.
                    if (code=="B01" || code=="B02"|| code=="B05"){
                        business_reg_name_house.hint=getString(R.string.biz_company_name)
                        business_trading_name_house.hint=getString(R.string.biz_company_trade_name)
                        business_reg_number_house.hint=getString(R.string.biz_company_reg_number)
                        identity_type_house.visibility=View.GONE
                        business_reg_number_house.visibility=View.VISIBLE
                        business_personal_names.visibility=View.GONE

                        business_reg_f_name.text?.clear()
                        business_reg_s_name.text?.clear()
                        business_reg_o_name.text?.clear()
                    }

                    // B03 shows identity type and personal names and hides the registration number
                    // until an identity type is picked. Text from the other layout is kept, not
                    // cleared.
                    if (code=="B03"){
                        business_reg_name_house.hint="Registered Business Name"
                        business_trading_name_house.hint=getString(R.string.biz_sol_trade_name)
                        business_reg_number_house.hint=getString(R.string.biz_sol_reg_number)
                        identity_type_house.visibility=View.VISIBLE
                        business_reg_number_house.visibility=View.GONE
                        business_personal_names.visibility=View.VISIBLE
                    }

                    // B04 uses the same layout and clearing as the three codes above, but with its
                    // own hint strings.
                    if (code=="B04"){
                        business_reg_name_house.hint=getString(R.string.biz_society_name)
                        business_trading_name_house.hint=getString(R.string.biz_society_trade_name)
                        business_reg_number_house.hint=getString(R.string.biz_society_reg_number)
                        identity_type_house.visibility=View.GONE
                        business_reg_number_house.visibility=View.VISIBLE
                        business_personal_names.visibility=View.GONE
                        business_reg_f_name.text?.clear()
                        business_reg_s_name.text?.clear()
                        business_reg_o_name.text?.clear()
                    }


                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })

        select_identity_type.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            // Picking a real identity type reveals the number field and replaces its hint, even
            // when a business type had already shown it with a registration-number hint.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position>0){
                    business_reg_number_house.visibility=View.VISIBLE
                    business_reg_number.requestFocus()
                    business_reg_number_house.hint="Identification Number"

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })

        // autoFillForm runs last, after the adapters and listeners exist, because its setSelection
        // calls need the adapters and its selections should reach the listeners.
        autoFillForm()
    }

    /**
     * Restores the saved profile into the form. Each session value is turned into a String with
     * toString, so a null value becomes the text "null", and both "null" and empty text produce an
     * empty field. Saved ids are mapped to names through the config lists and then to spinner
     * positions through getIndex.
     */
    fun autoFillForm(){
        var get_business_type_id =MySession(this).retrieveSession("business_type_id").toString()
        var get_identity_type_id =MySession(this).retrieveSession("identity_type_id").toString()
        var get_country_id =MySession(this).retrieveSession("country_id").toString()
        var get_county_selected =MySession(this).retrieveSession("county_select").toString()
        var get_line_of_business_operating =MySession(this).retrieveSession("line_of_business_operating").toString()
        var get_business_name_operating =MySession(this).retrieveSession("business_name_operating").toString()
        var get_my_email =MySession(this).retrieveSession("my_email").toString()
        var get_trading_name =MySession(this).retrieveSession("trading_name").toString()
        var get_biz_reg_number =MySession(this).retrieveSession("biz_reg_number").toString()
        var get_contact_number =MySession(this).retrieveSession("contact_number").toString()
        var get_my_s_name =MySession(this).retrieveSession("my_s_name").toString()
        var get_my_f_name =MySession(this).retrieveSession("my_f_name").toString()
        var get_my_o_name =MySession(this).retrieveSession("my_o_name").toString()
        var get_town =MySession(this).retrieveSession("town").toString()
        var get_location =MySession(this).retrieveSession("location").toString()
        var get_contact_person =MySession(this).retrieveSession("contact_person").toString()
        var get_postal_address =MySession(this).retrieveSession("postal_address").toString()
        var get_postal_code =MySession(this).retrieveSession("postal_code").toString()

        var assign_business_name_operating:String=""
        // Only the trading name reuses the value read above; the other branches read the session
        // key again and assign that result.
        if (get_business_name_operating!="null" && get_business_name_operating.length>0){
            assign_business_name_operating =MySession(this).retrieveSession("business_name_operating").toString()
        }


        var assign_my_email:String=""
        if (get_my_email!="null" && get_my_email.length>0){
            assign_my_email =MySession(this).retrieveSession("my_email").toString()
        }

        var assign_get_trading_name :String=""
        if (get_trading_name!="null" && get_trading_name.length>0){
            assign_get_trading_name =get_trading_name
        }

        var assign_get_biz_reg_number :String=""
        if (get_biz_reg_number!="null" && get_biz_reg_number.length>0){
            assign_get_biz_reg_number =MySession(this).retrieveSession("biz_reg_number").toString()
        }

        var assign_get_contact_number :String=""
        if (get_contact_number!="null" && get_contact_number.length>0){
            assign_get_contact_number =MySession(this).retrieveSession("contact_number").toString()
        }

        var assign_get_my_s_name :String=""
        if (get_my_s_name!="null" && get_my_s_name.length>0){
            assign_get_my_s_name =MySession(this).retrieveSession("my_s_name").toString()
        }

        var assign_get_my_f_name :String=""
        if (get_my_f_name!="null" && get_my_f_name.length>0){
            assign_get_my_f_name =MySession(this).retrieveSession("my_f_name").toString()
        }

        var assign_get_my_o_name :String=""
        if (get_my_o_name!="null" && get_my_o_name.length>0){
            assign_get_my_o_name =MySession(this).retrieveSession("my_o_name").toString()
        }

        var assign_get_town :String=""
        if (get_town!="null" && get_town.length>0){
            assign_get_town =MySession(this).retrieveSession("town").toString()
        }

        var assign_get_location :String=""
        if (get_location!="null" && get_location.length>0){
            assign_get_location =MySession(this).retrieveSession("location").toString()
        }

        var assign_get_get_contact_person :String=""
        if (get_contact_person!="null" && get_contact_person.length>0){
            assign_get_get_contact_person =MySession(this).retrieveSession("contact_person").toString()
        }

        var assign_get_get_postal_address :String=""
        if (get_postal_address!="null" && get_postal_address.length>0){
            assign_get_get_postal_address =MySession(this).retrieveSession("postal_address").toString()
        }

        var assign_get_get_postal_code :String=""
        if (get_postal_code!="null" && get_postal_code.length>0){
            assign_get_get_postal_code =MySession(this).retrieveSession("postal_code").toString()
        }

        var business_type_selected: String =""
        var getBiz =MySession(this).retrieveSession("business_type") as String
        var bisTypes = Gson().fromJson(getBiz, Model.GetCommonConfigs::class.java)
        for (item in 0..bisTypes.data.size - 1) {
            // Saved ids are compared with config ids as exact strings. If no id matches, the name
            // stays empty.
            if (bisTypes.data.get(item).id == get_business_type_id){
                business_type_selected =bisTypes.data.get(item).name

            }
        }

        // An empty name matches no item, so getIndex returns 0, which leaves the placeholder
        // selected. For country, position 0 is the first country in the list.
        select_bis_type.setSelection(getIndex(select_bis_type, business_type_selected))

        var identity_type_selected =""
        var getidentity_type =MySession(this).retrieveSession("identity_types") as String
        var identityTypes = Gson().fromJson(getidentity_type, Model.GetCommonConfigs::class.java)
        for (item in 0..identityTypes.data.size - 1) {
            if (identityTypes.data.get(item).id == get_identity_type_id){
                identity_type_selected =identityTypes.data.get(item).name

            }
        }
        select_identity_type.setSelection(getIndex(select_identity_type, identity_type_selected))


        var line_bis_selected =""
        var getline_bis =MySession(this).retrieveSession("line_of_business") as String
        var linesOfBusiness = Gson().fromJson(getline_bis, Model.GetCommonConfigs::class.java)
        for (item in 0..linesOfBusiness.data.size - 1) {
            if (linesOfBusiness.data.get(item).id == get_line_of_business_operating){
                line_bis_selected =linesOfBusiness.data.get(item).name

            }
        }
        select_line_of_bis.setSelection(getIndex(select_line_of_bis,line_bis_selected))


        var country_selected =""
        var getcountry_bis =MySession(this).retrieveSession("country") as String
        var countries = Gson().fromJson(getcountry_bis, Model.GetCommonConfigs::class.java)
        for (item in 0..countries.data.size - 1) {
            if (countries.data.get(item).id == get_country_id){
                country_selected =countries.data.get(item).name

            }
        }
        select_country.setSelection(getIndex(select_country,country_selected))


        var county_selected =""
        var getcounty_bis =MySession(this).retrieveSession("county") as String
        var counties = Gson().fromJson(getcounty_bis, Model.GetCommonConfigs::class.java)
        for (item in 0..counties.data.size - 1) {
            if (counties.data.get(item).id == get_county_selected){
                county_selected =counties.data.get(item).name

            }
        }
        select_county.setSelection(getIndex(select_county,county_selected))

        // The text fields are filled after the spinners. postal_address is set before postal_code
        // and postal_town, so its watcher runs before they are filled. When the saved address is
        // empty, the watcher hides the town section and clears the fields, and the saved code and
        // town are then written in afterwards.
        business_reg_name.setText(assign_business_name_operating)
        business_trading_name.setText(assign_get_trading_name)
        business_reg_number.setText(assign_get_biz_reg_number)
        business_reg_s_name.setText(assign_get_my_s_name)
        business_reg_f_name.setText(assign_get_my_f_name)
        business_reg_o_name.setText(assign_get_my_o_name)
        location.setText(assign_get_location)
        contact_number.setText(assign_get_contact_number)
        contact_person.setText(assign_get_get_contact_person)
        postal_address.setText(assign_get_get_postal_address)
        postal_code.setText(assign_get_get_postal_code)
        postal_town.setText(assign_get_town)

    }

    /**
     * Shows a modal message that only the Ok button, handled by
     * BusinessDetailEditGeneralPopupListener, can close; validation uses it for spinner errors.
     */
    fun generalPopup(msg:String){
        val builder =  AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle)
        builder.setMessage(msg).setPositiveButton("Ok", BusinessDetailEditGeneralPopupListener)
        builder.setCancelable(false)
        builder.show()
    }
    /**
     * Opens LoginSignupActivity as the root of a new task, clearing the current back stack, passes
     * EXIT set to true, and finishes this activity.
     */
    fun goToLogIn() {
        val intent = Intent(applicationContext, LoginSignupActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("EXIT", true)
        startActivity(intent)
        finish()
    }

    /**
     * Returns the first position whose item text equals myString ignoring case, or 0 when none
     * does. For items ["Select County", "A", "B"], "b" gives 2 and "" gives 0. The submit lookups,
     * by contrast, compare names case-sensitively.
     */
    private fun getIndex(spinner: Spinner, myString: String): Int {
        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i).toString().equals(myString, ignoreCase = true)) {
                return i
            }
        }
        return 0
    }


}
