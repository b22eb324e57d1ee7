/*
 * Collects a business's registration details on one screen and posts them as JSON to create a
 * business account. onCreate seeds the spinner lists with placeholder rows and starts a chain of
 * five config requests: business types, identity types, lines of business, countries and counties.
 * Each request appends names to its list, saves its rows as {"data":[...]} through MySession, and
 * only then calls the next request; the last one binds the spinners through bisTypeSelect. The
 * continue button validates the form in a fixed order, maps each chosen spinner name back to its
 * id or code from the stored config, and hands the built object to saveBusinessDeatails. Any
 * failed config step ends in configsErrorPopup, which sends the user to the login screen.
 */
package com.lorlavo.aminika.activities

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MyDialogs
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.Validation
import com.lorlavo.aminika.utils.uncodedErrors
import com.toptoche.searchablespinnerlibrary.SearchableSpinner
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the spinner lists and the shared config dialog. Until bisTypeSelect binds the adapters,
 * the spinners have nothing to select.
 */
class BusinessDetailActivity : AppCompatActivity() {

    /**
     * Created on first access by the BusinessDetailApiServiceProvider initializer, then reused for
     * every config request and for the create call.
     */
    private val apiService by lazy(BusinessDetailApiServiceProvider)
    /**
     * Created in getBusinessTypes and shared by every step of the config chain through getCounty.
     */
    lateinit var loadDialog: ProgressDialog
    /**
     * Backing lists for the five spinners. The config callbacks append server names in response
     * order, and the adapters built in bisTypeSelect wrap these same list objects.
     */
    lateinit var bis_type_list:ArrayList<String>
    lateinit var identity_type_list:ArrayList<String>
    lateinit var country_list:ArrayList<String>
    lateinit var line_of_bis_list:ArrayList<String>
    lateinit var county_list:ArrayList<String>
    /**
     * The lists must exist before checkConfigs, because the config callbacks append to them. The
     * placeholder added here sits at index 0, which is why every spinner check treats a position
     * below 1 as no choice. country_list gets no placeholder, so its first row is a real country,
     * and no country check exists in the continue handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_detail)
        bis_type_list = ArrayList<String>()
        bis_type_list.add(getString(R.string.biz_business_type))
        identity_type_list = ArrayList<String>()
        identity_type_list.add("Select Identity Type")
        country_list = ArrayList<String>()
        line_of_bis_list = ArrayList<String>()
        line_of_bis_list.add(getString(R.string.biz_line_business))
        county_list = ArrayList<String>()
        county_list.add(getString(R.string.biz_select_country))
        // Starts the asynchronous config chain. The listeners below are attached at once, while
        // the requests are still running.
        checkConfigs()

        // Ties the postal town section to the address. While the address is empty, the section is
        // hidden and its code and town are wiped, so clearing the address also clears those two
        // values before they could be sent.
        findViewById<TextInputEditText>(R.id.postal_address).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Reads the field itself rather than s, which holds the same text. Any non-empty text,
            // even a single space, makes the section visible.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var postal_address = findViewById<TextInputEditText>(R.id.postal_address)
                if(postal_address.text.toString().length==0){
                    var post_town = findViewById<TextInputLayout>(R.id.postal_town_house)
                    post_town.visibility =View.GONE
                    findViewById<TextInputEditText>(R.id.postal_code).text?.clear()
                    findViewById<TextInputEditText>(R.id.postal_town).text?.clear()
                }
                else{
                    var post_town = findViewById<TextInputLayout>(R.id.postal_town_house)
                    post_town.visibility =View.VISIBLE
                }
            }

        })
        // Validates in a fixed order and stops at the first failure, either marking a field with
        // setError and focus or showing generalPopup. The JSON is built and sent only when every
        // check passes. The checks on the identity number depend on the ids resolved in the middle
        // of this handler.
        findViewById<MaterialButton>(R.id.business_continue_button).setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(view: View?) {
                    val bis_type_selected = findViewById<SearchableSpinner>(R.id.select_bis_type)
                    // Position 0 is the placeholder row and -1 means nothing is selected, so both
                    // are rejected here.
                    if(bis_type_selected.selectedItemPosition<1){
                        findViewById<SearchableSpinner>(R.id.select_bis_type).requestFocus()
                        generalPopup("Please select business type.")
                        return
                    }
                    else{
                        // This String shadows the spinner of the same name above. It is the
                        // display name used for every business-type lookup below.
                        val bis_type_selected: String = findViewById<SearchableSpinner>(R.id.select_bis_type).selectedItem.toString()
                        var business_type_selected_code = ""
                        // Resolves the type code by matching the shown name against the stored
                        // business type rows. If no row matches, the code stays empty and none of
                        // the code-specific checks run. With duplicate names, the last matching
                        // row wins.
                        if(MySession(this@BusinessDetailActivity).retrieveSession("business_type")!= null){
                            val business_type = MySession(this@BusinessDetailActivity).retrieveSession("business_type") as String
                            var gson = Gson()
                            val bisTypes = gson.fromJson(business_type, Model.GetCommonConfigs::class.java)
                            for(i in 0..bisTypes.data.size-1){
                                if(bisTypes.data[i].name==bis_type_selected){
                                    business_type_selected_code = bisTypes.data[i].code
                                }
                            }
                        }
                        // For codes B01, B02, B05 and B04, the registered name is checked with
                        // alpherNumbericSpace before anything else. What that method accepts is
                        // defined in Validation.
                        if(
                            (
                                business_type_selected_code == "B01" ||
                                business_type_selected_code == "B02" ||
                                business_type_selected_code == "B05" ||
                                business_type_selected_code == "B04"

                                )){
                            var validation = Validation()
                            if (!validation.alpherNumbericSpace(findViewById<TextInputEditText>(R.id.business_reg_name).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.business_reg_name).requestFocus()
                                findViewById<TextInputEditText>(R.id.business_reg_name).setError("invalid name")
                                return
                            }
                        }
                        // B03 requires a valid trading name, an identity type choice, and valid s
                        // and f name fields, checked in that order. Its registered name stays
                        // optional here.
                        if(business_type_selected_code == "B03"){
                            var validation = Validation()
                            if (!validation.alpherNumbericSpace(findViewById<TextInputEditText>(R.id.business_trading_name).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.business_trading_name).requestFocus()
                                findViewById<TextInputEditText>(R.id.business_trading_name).setError("invalid name")
                                return
                            }
                            val identity_type_selected = findViewById<SearchableSpinner>(R.id.select_identity_type)
                            if (identity_type_selected.selectedItemPosition<1){
                                generalPopup("Please select identity type.")
                                return
                            }
                            var validation_s = Validation()
                            if (!validation_s.alpherbetsChar(findViewById<TextInputEditText>(R.id.business_reg_s_name).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.business_reg_s_name).requestFocus()
                                findViewById<TextInputEditText>(R.id.business_reg_s_name).setError("invalid name")
                                return
                            }
                            var validation_f = Validation()
                            if (!validation_f.alpherbetsChar(findViewById<TextInputEditText>(R.id.business_reg_f_name).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.business_reg_f_name).requestFocus()
                                findViewById<TextInputEditText>(R.id.business_reg_f_name).setError("invalid name")
                                return
                            }
                        }
                        // Line of business is required for every type. Its placeholder at position
                        // 0 fails this check.
                        val line_of_bis_spinner = findViewById<SearchableSpinner>(R.id.select_line_of_bis)
                        if(line_of_bis_spinner.selectedItemPosition<1){
                            findViewById<SearchableSpinner>(R.id.select_line_of_bis).requestFocus()
                            generalPopup("Please select line of business.")
                            return
                        }
                        var business_type_selected_id = ""
                        // Unlike the code lookup above, this read has no null check, so the
                        // business_type entry must already be stored. The id found here, not the
                        // code, is what the payload sends.
                        val business_type = MySession(this@BusinessDetailActivity).retrieveSession("business_type") as String
                        var gson = Gson()
                        val bisTypes = gson.fromJson(business_type, Model.GetCommonConfigs::class.java)
                        for(i in 0..bisTypes.data.size-1){
                            if(bisTypes.data[i].name==bis_type_selected){
                                business_type_selected_id = bisTypes.data[i].id
                            }
                        }

                        // When the identity spinner is on its placeholder, the placeholder text
                        // matches no stored row and the id stays empty. For example, a B04
                        // business leaves the id empty until the override below.
                        val identity_type_selected: String = findViewById<SearchableSpinner>(R.id.select_identity_type).selectedItem.toString()
                        var identity_type_selected_id = ""
                        val identity_types = MySession(this@BusinessDetailActivity).retrieveSession("identity_types") as String
                        // Same name-to-id matching as the business type lookup. The last row whose
                        // name matches the selection supplies the id.
                        val identityTypes = Gson().fromJson(identity_types, Model.GetCommonConfigs::class.java)
                        for(i in 0..identityTypes.data.size - 1){
                            if(identityTypes.data[i].name==identity_type_selected){
                                identity_type_selected_id = identityTypes.data[i].id
                            }
                        }

                        // Company-type businesses without an identity type use the business number id
                        if(
                            (
                                business_type_selected_code == "B01" ||
                                business_type_selected_code == "B02" ||
                                business_type_selected_code == "B05" ||
                                business_type_selected_code == "B04"

                            )){
                            // Example: a B02 business with the identity spinner still at position
                            // 0 gets identity_type_selected_id "17". That id later makes the
                            // registration number mandatory.
                            val identity_type_selected = findViewById<SearchableSpinner>(R.id.select_identity_type)
                            if(identity_type_selected.selectedItemPosition<1){
                                identity_type_selected_id ="17"
                            }
                        }


                        // The line of business sends the matched row's id, held in a variable
                        // named as a code. business_line in the payload therefore carries the id.
                        val line_of_bis_selected: String = findViewById<SearchableSpinner>(R.id.select_line_of_bis).selectedItem.toString()
                        var line_of_bis_selected_code = ""
                        val line_of_business = MySession(this@BusinessDetailActivity).retrieveSession("line_of_business") as String
                        val linesOfBusiness = Gson().fromJson(line_of_business, Model.GetCommonConfigs::class.java)
                        for(i in 0..linesOfBusiness.data.size-1){
                            if(linesOfBusiness.data[i].name==line_of_bis_selected){
                                line_of_bis_selected_code = linesOfBusiness.data[i].id
                            }
                        }

                        // Country names are matched against the stored rows, which hold only what
                        // getCountry kept. An unmatched name leaves country_id empty.
                        val country_bis_selected: String = findViewById<SearchableSpinner>(R.id.select_country).selectedItem.toString()
                        var country_bis_selected_id = ""
                        val country = MySession(this@BusinessDetailActivity).retrieveSession("country") as String
                        val countries = Gson().fromJson(country, Model.GetCommonConfigs::class.java)
                        for(i in 0..countries.data.size-1){
                            if(countries.data[i].name==country_bis_selected){
                                country_bis_selected_id = countries.data[i].id
                            }
                        }
                        // The county id is resolved before the county check further down. A
                        // placeholder choice yields an empty id, but that check stops the flow
                        // before anything is sent.
                        var county_selected: String = findViewById<SearchableSpinner>(R.id.select_county).selectedItem.toString()
                        var county_selected_id = ""
                        val county = MySession(this@BusinessDetailActivity).retrieveSession("county") as String
                        val counties = Gson().fromJson(county, Model.GetCommonConfigs::class.java)
                        for(i in 0..counties.data.size-1){
                            if(counties.data[i].name==county_selected){
                                county_selected_id = counties.data[i].id
                            }
                        }

                        // For every type, a non-empty registered name is checked. So a B03
                        // business that fills it in gets the same rule as the company types.
                        if (findViewById<TextInputEditText>(R.id.business_reg_name).text.toString().trim().length>0){
                            var validation = Validation()
                            if (!validation.alpherNumbericSpace(findViewById<TextInputEditText>(R.id.business_reg_name).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.business_reg_name).requestFocus()
                                findViewById<TextInputEditText>(R.id.business_reg_name).setError("invalid name")
                                return
                            }
                        }

                        // Non-empty trading names are checked for every type with the same rule as
                        // the registered name. For B03 this repeats the earlier check.
                        if (findViewById<TextInputEditText>(R.id.business_trading_name).text.toString().length>0){
                            var validation = Validation()
                            if (!validation.alpherNumbericSpace(findViewById<TextInputEditText>(R.id.business_trading_name).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.business_trading_name).requestFocus()
                                findViewById<TextInputEditText>(R.id.business_trading_name).setError("invalid name")
                                return
                            }
                        }
                        // The number field is validated by the rule tied to the resolved identity
                        // id. Ids 2 through 5 use Validation methods, while 6 and 17 only require
                        // some text. Any other id, including an empty one, skips number checks
                        // entirely.
                        if(identity_type_selected_id == "2"){
                            var validation = Validation()
                            if(!validation.nationaIdentityNumberValidate(findViewById<TextInputEditText>(R.id.business_reg_number).text.toString().trim().toString())){
                                findViewById<TextInputEditText>(R.id.business_reg_number).setError("invalid identity number")
                                findViewById<TextInputEditText>(R.id.business_reg_number).requestFocus()
                                return
                            }
                        }
                        // Id 3 uses passportumberValidate on the trimmed number, with its own
                        // error text.
                        if(identity_type_selected_id == "3"){
                            var validation = Validation()
                            if(!validation.passportumberValidate(findViewById<TextInputEditText>(R.id.business_reg_number).text.toString().trim().toString())){
                                findViewById<TextInputEditText>(R.id.business_reg_number).setError("invalid passport number")
                                findViewById<TextInputEditText>(R.id.business_reg_number).requestFocus()
                                return
                            }
                        }

                        if(identity_type_selected_id == "4"){
                            var validation = Validation()
                            if(!validation.serviceNumberValidate(findViewById<TextInputEditText>(R.id.business_reg_number).text.toString().trim().toString())){
                                findViewById<TextInputEditText>(R.id.business_reg_number).setError("invalid service number")
                                findViewById<TextInputEditText>(R.id.business_reg_number).requestFocus()
                                return
                            }
                        }
                        // Id 5 uses serviceNumberValidate, the same rule as id 4, but sets its own
                        // error text.
                        if(identity_type_selected_id == "5"){
                            var validation = Validation()
                            if(!validation.serviceNumberValidate(findViewById<TextInputEditText>(R.id.business_reg_number).text.toString().trim().toString())){
                                findViewById<TextInputEditText>(R.id.business_reg_number).setError("invalid alien id")
                                findViewById<TextInputEditText>(R.id.business_reg_number).requestFocus()
                                return
                            }
                        }

                        if(identity_type_selected_id == "6"){
                            if(findViewById<TextInputEditText>(R.id.business_reg_number).text.toString().trim().toString().length==0){
                                findViewById<TextInputEditText>(R.id.business_reg_number).setError("invalid company number")
                                findViewById<TextInputEditText>(R.id.business_reg_number).requestFocus()
                                return
                            }
                        }
                        // The 17 case is reached through the override above, for company-type
                        // businesses left without an identity type.
                        if(identity_type_selected_id == "17"){
                            if(findViewById<TextInputEditText>(R.id.business_reg_number).text.toString().trim().toString().length==0){
                                findViewById<TextInputEditText>(R.id.business_reg_number).setError("invalid business number")
                                findViewById<TextInputEditText>(R.id.business_reg_number).requestFocus()
                                return
                            }
                        }
                        // Personal name fields are only format-checked here, when filled. B03
                        // already made s and f mandatory above; for other types the layout hides
                        // these fields and bisTypeSelect clears them.
                        if (findViewById<TextInputEditText>(R.id.business_reg_s_name).text.toString().length>0){
                            var validation = Validation()
                            if (!validation.alpherbetsChar(findViewById<TextInputEditText>(R.id.business_reg_s_name).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.business_reg_s_name).requestFocus()
                                findViewById<TextInputEditText>(R.id.business_reg_s_name).setError("invalid name")
                                return
                            }
                        }

                        if (findViewById<TextInputEditText>(R.id.business_reg_f_name).text.toString().length>0){
                            var validation = Validation()
                            if (!validation.alpherbetsChar(findViewById<TextInputEditText>(R.id.business_reg_f_name).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.business_reg_f_name).requestFocus()
                                findViewById<TextInputEditText>(R.id.business_reg_f_name).setError("invalid name")
                                return
                            }
                        }

                        if (findViewById<TextInputEditText>(R.id.business_reg_o_name).text.toString().length>0){
                            var validation = Validation()
                            if (!validation.alpherbetsChar(findViewById<TextInputEditText>(R.id.business_reg_o_name).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.business_reg_o_name).requestFocus()
                                findViewById<TextInputEditText>(R.id.business_reg_o_name).setError("invalid name")
                                return
                            }
                        }
                        // County must be a real row. Its placeholder at position 0 fails this
                        // check.
                        val location_required = findViewById<SearchableSpinner>(R.id.select_county)
                        if(location_required.selectedItemPosition<1){
                            findViewById<SearchableSpinner>(R.id.select_county).requestFocus()
                            generalPopup("Please select county.")
                            return
                        }
                        // Location is required. The empty check runs on the raw text, then the
                        // trimmed value must pass alpherbetsChar, the same rule used for the
                        // personal name fields.
                        if(findViewById<TextInputEditText>(R.id.location).text.toString().length==0){
                            findViewById<TextInputEditText>(R.id.location).requestFocus()
                            findViewById<TextInputEditText>(R.id.location).setError("Location Required")
                            return
                        }
                        if (findViewById<TextInputEditText>(R.id.location).text.toString().length>0){
                            var validation = Validation()
                            if (!validation.alpherbetsChar(findViewById<TextInputEditText>(R.id.location).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.location).requestFocus()
                                findViewById<TextInputEditText>(R.id.location).setError("invalid name")
                                return
                            }
                        }

                        // Contact person is optional but, when filled, must pass alpherbetsSpace.
                        // This is a different rule from the personal name fields.
                        if (findViewById<TextInputEditText>(R.id.contact_person).text.toString().length>0){
                            var validation = Validation()
                            if (!validation.alpherbetsSpace(findViewById<TextInputEditText>(R.id.contact_person).text.toString().trim())){
                                findViewById<TextInputEditText>(R.id.contact_person).requestFocus()
                                findViewById<TextInputEditText>(R.id.contact_person).setError("invalid name")
                                return
                            }
                        }

                        // Contact number is mandatory and is then validated as a phone number with
                        // the region code "KE".
                        if(findViewById<TextInputEditText>(R.id.contact_number).text.toString().length==0){
                            findViewById<TextInputEditText>(R.id.contact_number).requestFocus()
                            findViewById<TextInputEditText>(R.id.contact_number).setError("required")
                            return
                        }
                        else{
                            var validation = Validation()
                            if(!validation.validatePhoneNumber(findViewById<TextInputEditText>(R.id.contact_number).text.toString().trim().toString(),"KE")){
                                findViewById<TextInputEditText>(R.id.contact_number).setError("invalid phone number")
                                findViewById<TextInputEditText>(R.id.contact_number).requestFocus()
                                return
                            }
                        }
                        // Postal fields come as a set: an address demands both a code and a town,
                        // and a code demands an address. A town alone passes, though the watcher
                        // clears the town whenever the address becomes empty.
                        if (findViewById<TextInputEditText>(R.id.postal_address).text.toString().length>0){
                            if(findViewById<TextInputEditText>(R.id.postal_code).text.toString().trim().toString().length==0){
                                findViewById<TextInputEditText>(R.id.postal_code).setError("required")
                                findViewById<TextInputEditText>(R.id.postal_code).requestFocus()
                                return
                            }

                            if(findViewById<TextInputEditText>(R.id.postal_town).text.toString().trim().toString().length==0){
                                findViewById<TextInputEditText>(R.id.postal_town).setError("required")
                                findViewById<TextInputEditText>(R.id.postal_town).requestFocus()
                                return
                            }
                        }

                        if (findViewById<TextInputEditText>(R.id.postal_code).text.toString().length>0){
                            if(findViewById<TextInputEditText>(R.id.postal_address).text.toString().trim().toString().length==0){
                                findViewById<TextInputEditText>(R.id.postal_address).setError("required")
                                findViewById<TextInputEditText>(R.id.postal_address).requestFocus()
                                return
                            }
                        }


                        // Every text field is sent trimmed. Empty optional fields and unresolved
                        // ids go out as empty strings, and sub_county is always an empty string.
                        var jsonFinalObject = JSONObject()
                        jsonFinalObject.put("business_type_id",business_type_selected_id)
                        jsonFinalObject.put("registered_name",findViewById<TextInputEditText>(R.id.business_reg_name).text.toString().trim().toString())
                        jsonFinalObject.put("trading_name",findViewById<TextInputEditText>(R.id.business_trading_name).text.toString().trim().toString())
                        jsonFinalObject.put("identity_type_id",identity_type_selected_id)
                        jsonFinalObject.put("number",findViewById<TextInputEditText>(R.id.business_reg_number).text.toString().trim().toString())
                        jsonFinalObject.put("first_name",findViewById<TextInputEditText>(R.id.business_reg_f_name).text.toString().trim().toString())
                        jsonFinalObject.put("last_name",findViewById<TextInputEditText>(R.id.business_reg_s_name).text.toString().trim().toString())
                        jsonFinalObject.put("other_name",findViewById<TextInputEditText>(R.id.business_reg_o_name).text.toString().trim().toString())
                        jsonFinalObject.put("business_line",line_of_bis_selected_code)
                        jsonFinalObject.put("country_id",country_bis_selected_id)
                        jsonFinalObject.put("county",county_selected_id)
                        jsonFinalObject.put("sub_county","")
                        jsonFinalObject.put("location",findViewById<TextInputEditText>(R.id.location).text.toString().trim().toString())
                        jsonFinalObject.put("contact_person",findViewById<TextInputEditText>(R.id.contact_person).text.toString().trim().toString())
                        jsonFinalObject.put("contact_phone",findViewById<TextInputEditText>(R.id.contact_number).text.toString().trim().toString())
                        jsonFinalObject.put("postal_address",findViewById<TextInputEditText>(R.id.postal_address).text.toString().trim().toString())
                        jsonFinalObject.put("postal_code",findViewById<TextInputEditText>(R.id.postal_code).text.toString().trim().toString())
                        jsonFinalObject.put("town",findViewById<TextInputEditText>(R.id.postal_town).text.toString().trim().toString())

                        Log.d("data_sending",jsonFinalObject.toString())
                        saveBusinessDeatails(jsonFinalObject)
                    }
            }
        })

    }

    /**
     * Posts the payload to createBusinessAccount with a Bearer token from MySession and the stored
     * user_id as an Int. The user_id must be numeric text, or toInt throws before the request is
     * queued. A local, non-cancelable dialog, separate from the loadDialog field, blocks the
     * screen until either callback cancels it.
     */
    fun saveBusinessDeatails(jsonFinalObject: JSONObject){
        var loadDialog: ProgressDialog = ProgressDialog(this)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()
        Log.d("data_sending",jsonFinalObject.toString())
        // The JSON object is sent as its string form with an application/json UTF-8 media type.
        val requestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            jsonFinalObject.toString()
        )
        apiService.createBusinessAccount("Bearer "+MySession(this).retrieveSession("my_token"),requestBody,MySession(this).retrieveSession("user_id").toString().toInt()).enqueue(
            object : Callback<Model.CreateBusiness> {

                // A transport or conversion failure cancels the dialog first, then hands the
                // throwable to uncodedErrors.
                override fun onFailure(call: Call<Model.CreateBusiness>?, t: Throwable?) {
                    loadDialog.cancel()
                    uncodedErrors(t as Throwable,this@BusinessDetailActivity)
                }

                override fun onResponse(
                    call: Call<Model.CreateBusiness>?,
                    response: Response<Model.CreateBusiness>?
                ) {
                    loadDialog.cancel()
                    // A successful HTTP status alone is not enough: only api_code 1010 shows the
                    // success dialog, tagged business_account_created. Any other api_code just
                    // closes the progress dialog and shows nothing.
                    if (response?.isSuccessful!!){
                        if(response.body()!!.api_code == 1010){
                            MyDialogs().dialogSuccess(this@BusinessDetailActivity,"Business profile created successfully. Please login to continue.","business_account_created")
                        }
                    }
                    else{
                        // The error body is read once, before branching, so it is consumed even on
                        // the path that returns without logging it.
                        var error = response?.errorBody()!!.string()
                        // Only codes above 500 get the system error toast. A 500 itself falls to
                        // the generic branch, so 503 shows "System error" while 500 shows "Error
                        // occurred!".
                        if(response.code()>500){
                            var myToast: Toast = Toast.makeText(this@BusinessDetailActivity,"System error please try again later.",Toast.LENGTH_LONG)
                            myToast.setGravity(Gravity.CENTER,0,0)
                            myToast.show()
                            return
                        }
                        Log.d("error_found",error)
                        Log.d("error_found_code",response.code().toString())
                        // 401 opens the token refresh dialog, and 409 reports an existing business
                        // in a popup. Every other non-success code up to 500 gets a centred toast.
                        if(response.code()==401){
                            RefreshToken().dialogRefreshToken(this@BusinessDetailActivity)
                        }
                        else if(response.code()==409){
                            generalPopup("Business exist! please cross check and try again.")
                        }
                        else{
                            var myToast: Toast = Toast.makeText(this@BusinessDetailActivity,"Error occurred! try again later.",Toast.LENGTH_LONG)
                            myToast.setGravity(Gravity.CENTER,0,0)
                            myToast.show()
                        }

                    }
                }
            })
    }

    /**
     * Opens LoginSignupActivity as the root of a new task, clearing this task's back stack, and
     * passes EXIT set to true for that screen. It then finishes this one. configsErrorPopup relies
     * on it to leave the screen when a config step fails.
     */
    fun goToLogIn(){
        val intent = Intent(applicationContext, LoginSignupActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(
            "EXIT",
            true
        )
        startActivity(intent)
        finish()
    }

    /**
     * Called only from getCounty, after every list has been filled, so each ArrayAdapter wraps the
     * complete list. It also installs the two selection listeners that reshape the form for each
     * business type.
     */
    fun bisTypeSelect(){
        // Resets every business identity field and returns the identity spinner to its
        // placeholder, so switching type never carries values over. The !! calls assume each field
        // holds an Editable.
        fun clearBisDetailsForm(){
            findViewById<TextInputEditText>(R.id.business_reg_name).text!!.clear()
            findViewById<TextInputEditText>(R.id.business_trading_name).text!!.clear()
            findViewById<TextInputEditText>(R.id.business_reg_number).text!!.clear()
            findViewById<TextInputEditText>(R.id.business_reg_f_name).text!!.clear()
            findViewById<TextInputEditText>(R.id.business_reg_s_name).text!!.clear()
            findViewById<TextInputEditText>(R.id.business_reg_o_name).text!!.clear()
            findViewById<SearchableSpinner>(R.id.select_identity_type).setSelection(0)
        }

        var adapter_bis_type = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, bis_type_list)
        findViewById<SearchableSpinner>(R.id.select_bis_type).setAdapter(adapter_bis_type)


        var adapter_identity = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, identity_type_list)
        findViewById<SearchableSpinner>(R.id.select_identity_type).setAdapter(adapter_identity)

        var adapter_line_of_bis = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, line_of_bis_list)
        findViewById<SearchableSpinner>(R.id.select_line_of_bis).setAdapter(adapter_line_of_bis)

        var adapter_country = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, country_list)
        findViewById<SearchableSpinner>(R.id.select_country).setAdapter(adapter_country)

        var adapter_counties = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, county_list)
        findViewById<SearchableSpinner>(R.id.select_county).setAdapter(adapter_counties)

        // Every selection, including the placeholder, first clears the form. Only a real row then
        // sets hints and visibility for the chosen code.
        findViewById<SearchableSpinner>(R.id.select_bis_type).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {

            }


            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                clearBisDetailsForm()
                if(position>0){
                    findViewById<TextInputEditText>(R.id.business_reg_name).requestFocus()
                    val bis_type_selected: String = findViewById<SearchableSpinner>(R.id.select_bis_type).selectedItem.toString()
                    var business_type_selected_code = ""
                    // Same code lookup as in the continue handler. An unmatched name leaves the
                    // code empty, so the layout stays as it was apart from the clearing above.
                    if(MySession(this@BusinessDetailActivity).retrieveSession("business_type")!= null){
                        val business_type = MySession(this@BusinessDetailActivity).retrieveSession("business_type") as String
                        var gson = Gson()
                        val bisTypes = gson.fromJson(business_type, Model.GetCommonConfigs::class.java)
                        for(i in 0..bisTypes.data.size-1){
                            if(bisTypes.data[i].name==bis_type_selected){
                                business_type_selected_code = bisTypes.data[i].code
                            }
                        }
                    }
                    // B01, B02 and B05 share one layout: the identity type and personal names are
                    // hidden, the number field is shown, and the personal names are cleared. B04
                    // below gets the same layout with its own hints.
                    if(
                        business_type_selected_code == "B01" ||
                        business_type_selected_code == "B02" ||
                        business_type_selected_code == "B05"
                        ){
                        findViewById<TextInputLayout>(R.id.business_reg_name_house).hint = getString(R.string.biz_company_name)
                        findViewById<TextInputLayout>(R.id.business_trading_name_house).hint = getString(R.string.biz_company_trade_name)
                        findViewById<TextInputLayout>(R.id.business_reg_number_house).hint = getString(R.string.biz_company_reg_number)
                        findViewById<LinearLayout>(R.id.identity_type_house).visibility =  View.GONE
                        findViewById<TextInputLayout>(R.id.business_reg_number_house).visibility =  View.VISIBLE
                        findViewById<LinearLayout>(R.id.business_personal_names).visibility = View.GONE
                        findViewById<TextInputEditText>(R.id.business_reg_f_name).text?.clear()
                        findViewById<TextInputEditText>(R.id.business_reg_s_name).text?.clear()
                        findViewById<TextInputEditText>(R.id.business_reg_o_name).text?.clear()
                    }
                    // B03 shows the identity type and personal names but hides the number field
                    // until an identity type is picked; the identity listener then shows it. Its
                    // personal names are not cleared here, since clearBisDetailsForm already
                    // emptied them.
                    if(business_type_selected_code == "B03"){
                        findViewById<TextInputLayout>(R.id.business_reg_name_house).hint = "Registered Business Name"
                        findViewById<TextInputLayout>(R.id.business_trading_name_house).hint = getString(R.string.biz_sol_trade_name)
                        findViewById<TextInputLayout>(R.id.business_reg_number_house).hint = getString(R.string.biz_sol_reg_number)
                        findViewById<LinearLayout>(R.id.identity_type_house).visibility =  View.VISIBLE
                        findViewById<TextInputLayout>(R.id.business_reg_number_house).visibility =  View.GONE
                        findViewById<LinearLayout>(R.id.business_personal_names).visibility = View.VISIBLE

                    }
                    if(business_type_selected_code == "B04"){
                        findViewById<TextInputLayout>(R.id.business_reg_name_house).hint = getString(R.string.biz_society_name)
                        findViewById<TextInputLayout>(R.id.business_trading_name_house).hint = getString(R.string.biz_society_trade_name)
                        findViewById<TextInputLayout>(R.id.business_reg_number_house).hint = getString(R.string.biz_society_reg_number)
                        findViewById<LinearLayout>(R.id.identity_type_house).visibility =  View.GONE
                        findViewById<TextInputLayout>(R.id.business_reg_number_house).visibility =  View.VISIBLE
                        findViewById<LinearLayout>(R.id.business_personal_names).visibility = View.GONE
                        findViewById<TextInputEditText>(R.id.business_reg_f_name).text?.clear()
                        findViewById<TextInputEditText>(R.id.business_reg_s_name).text?.clear()
                        findViewById<TextInputEditText>(R.id.business_reg_o_name).text?.clear()
                    }
                }
            }
        }
        // Picking a real identity type shows the number field with a generic hint. Returning to
        // the placeholder changes nothing, so a field shown earlier stays shown.
        findViewById<SearchableSpinner>(R.id.select_identity_type).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {

            }


            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // clearBisDetailsForm resets this spinner to position 0, which lands here and does
                // nothing.
                if(position>0){
                    findViewById<TextInputLayout>(R.id.business_reg_number_house).visibility = View.VISIBLE
                    findViewById<TextInputEditText>(R.id.business_reg_number).requestFocus()
                    findViewById<TextInputLayout>(R.id.business_reg_number_house).hint = "Identification Number"
                }
            }
        }
    }

    /**
     * Non-cancelable alert for validation and server messages. The only way out is the Ok button,
     * handled by BusinessDetailGeneralPopupListener.
     */
    fun generalPopup(msg: String){
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(msg)
        builder.setPositiveButton("Ok", BusinessDetailGeneralPopupListener)
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Non-cancelable, so Ok is the only exit, and Ok always leaves for the login screen through
     * goToLogIn.
     */
    fun configsErrorPopup(msg: String){
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(msg)
        builder.setPositiveButton("Ok") { dialog, which ->
            dialog.cancel()
            goToLogIn()
        }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Entry point of the config chain. The order is fixed: business types, identity types, lines
     * of business, countries, counties, because each successful response starts the next request.
     */
    fun checkConfigs(){
        getBusinessTypes()
    }

    /**
     * Must be the first step. It creates and shows the shared loadDialog that later steps dismiss;
     * if a later step ran first, it would hit an uninitialised lateinit field.
     */
    fun getBusinessTypes(){
        loadDialog = ProgressDialog(this)
        loadDialog.setMessage("Configuring system please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()
        apiService.getBusinessTypes("Bearer "+ MySession(this).retrieveSession("my_token")).enqueue(
            object : Callback<Model.GetCommonConfigs> {

                // On a transport failure, the dialog closes, uncodedErrors receives the throwable,
                // and the config error popup sends the user to login. The chain stops here.
                override fun onFailure(call: Call<Model.GetCommonConfigs>?, t: Throwable?) {
                    loadDialog.dismiss()
                    uncodedErrors(t as Throwable,this@BusinessDetailActivity)
                    configsErrorPopup("System configuration error! please try again.")
                }

                override fun onResponse(
                    call: Call<Model.GetCommonConfigs>?,
                    response: Response<Model.GetCommonConfigs>?
                ) {
                    // A successful response with a null data list counts as a failed config, the
                    // same as a non-success status.
                    if (response?.isSuccessful!!){
                        if(response?.body()?.data!=null){
                            // Each row is rebuilt as name, code and id and wrapped under a data
                            // key, the shape the continue handler parses back as
                            // Model.GetCommonConfigs. Example: two rows give {"data":[{..},{..}]}
                            // and two names appended after the placeholder, at spinner positions 1
                            // and 2.
                            val myArray = JSONArray()
                            for(i in 0..response!!.body()!!.data.size-1){
                                val myJSONObject = JSONObject()
                                myJSONObject.put("name",response!!.body()!!.data[i].name)
                                myJSONObject.put("code",response!!.body()!!.data[i].code)
                                myJSONObject.put("id",response!!.body()!!.data[i].id)
                                myArray.put(myJSONObject)
                                bis_type_list.add(response!!.body()!!.data[i].name.toString())
                            }
                            val lineOfBusiness = JSONObject()
                            lineOfBusiness.put("data",myArray)
                            // The chain advances only after the rows are saved, so the later
                            // lookups by name can find them.
                            MySession(this@BusinessDetailActivity).CreateSessionConfigBusinessType(lineOfBusiness.toString())
                            getIdentityType()

                        }
                        else{
                            loadDialog.dismiss()
                            configsErrorPopup("System configuration error! please try again.")
                        }
                    }
                    else{
                        loadDialog.dismiss()
                        configsErrorPopup("System configuration error! please try again.")
                        // The popup is shown before the error body is read and logged.
                        val error = response?.errorBody()!!.string()
                        Log.d("error_found","error "+error)
                    }
                }
            })
    }

    /**
     * Second step. It reuses the loadDialog from getBusinessTypes and leaves it open on success
     * for the next step.
     */
    fun getIdentityType(){
        apiService.getIdentityTypes("Bearer "+ MySession(this).retrieveSession("my_token")).enqueue(
            object : Callback<Model.GetCommonConfigs> {

                override fun onFailure(call: Call<Model.GetCommonConfigs>?, t: Throwable?) {
                    loadDialog.dismiss()
                    uncodedErrors(t as Throwable,this@BusinessDetailActivity)
                    configsErrorPopup("System configuration error! please try again.")
                }

                override fun onResponse(
                    call: Call<Model.GetCommonConfigs>?,
                    response: Response<Model.GetCommonConfigs>?
                ) {
                    if (response?.isSuccessful!!){
                        if(response?.body()?.data!=null){
                            Log.d("identity_types_found", response?.body()?.data.toString())
                            val myArray = JSONArray()
                            for(i in 0..response!!.body()!!.data.size-1){
                                val myJSONObject = JSONObject()
                                myJSONObject.put("name",response!!.body()!!.data[i].name)
                                myJSONObject.put("code",response!!.body()!!.data[i].code)
                                myJSONObject.put("id",response!!.body()!!.data[i].id)
                                myArray.put(myJSONObject)
                                // Names are appended after the placeholder, so spinner position n
                                // shows the name of stored row n-1.
                                identity_type_list.add(response!!.body()!!.data[i].name.toString())
                            }
                            val lineOfBusiness = JSONObject()
                            lineOfBusiness.put("data",myArray)
                            MySession(this@BusinessDetailActivity).CreateSessionConfigIdentityTypes(lineOfBusiness.toString())
                            getLineOfBusiness()

                        }
                        else{
                            loadDialog.dismiss()
                            configsErrorPopup("System configuration error! please try again.")
                        }
                    }
                    else{
                        loadDialog.dismiss()
                        configsErrorPopup("System configuration error! please try again.")
                        val error = response?.errorBody()!!.string()
                        Log.d("error_found","error "+error)
                    }
                }
            })
    }

    /**
     * Third step, with the same pattern. It saves through CreateSessionConfigLineOfBusiness and
     * moves on to getCountry.
     */
    fun getLineOfBusiness(){
        apiService.getLineOfBusiness("Bearer "+ MySession(this).retrieveSession("my_token")).enqueue(
            object : Callback<Model.GetCommonConfigs> {

                override fun onFailure(call: Call<Model.GetCommonConfigs>?, t: Throwable?) {
                    loadDialog.dismiss()
                    uncodedErrors(t as Throwable,this@BusinessDetailActivity)
                    configsErrorPopup("System configuration error! please try again.")
                }

                override fun onResponse(
                    call: Call<Model.GetCommonConfigs>?,
                    response: Response<Model.GetCommonConfigs>?
                ) {
                    if (response?.isSuccessful!!){
                        if(response?.body()?.data!=null){
                            val myArray = JSONArray()
                            for(i in 0..response!!.body()!!.data.size-1){
                                val myJSONObject = JSONObject()
                                myJSONObject.put("name",response!!.body()!!.data[i].name)
                                myJSONObject.put("code",response!!.body()!!.data[i].code)
                                myJSONObject.put("id",response!!.body()!!.data[i].id)
                                myArray.put(myJSONObject)
                                line_of_bis_list.add(response!!.body()!!.data[i].name.toString())
                            }
                            val lineOfBusiness = JSONObject()
                            lineOfBusiness.put("data",myArray)
                            MySession(this@BusinessDetailActivity).CreateSessionConfigLineOfBusiness(lineOfBusiness.toString())
                            getCountry()

                        }
                        else{
                            loadDialog.dismiss()
                            configsErrorPopup("System configuration error! please try again.")
                        }
                    }
                    else{
                        loadDialog.dismiss()
                        configsErrorPopup("System configuration error! please try again.")
                        val error = response?.errorBody()!!.string()
                        Log.d("error_found","error "+error)
                    }
                }
            })
    }

    /**
     * Fourth step. Unlike the others, it filters rows, so country_list and the stored data hold
     * only matching rows and may be empty. Even when empty, the chain still continues to
     * getCounty.
     */
    fun getCountry(){
        apiService.getCountry("Bearer "+ MySession(this).retrieveSession("my_token")).enqueue(
            object : Callback<Model.GetCommonConfigs> {

                override fun onFailure(call: Call<Model.GetCommonConfigs>?, t: Throwable?) {
                    loadDialog.dismiss()
                    uncodedErrors(t as Throwable,this@BusinessDetailActivity)
                    configsErrorPopup("System configuration error! please try again.")
                }

                override fun onResponse(
                    call: Call<Model.GetCommonConfigs>?,
                    response: Response<Model.GetCommonConfigs>?
                ) {
                    if (response?.isSuccessful!!){
                        if(response?.body()?.data!=null){
                            Log.d("counties_found", response?.body()?.data.toString())
                            val myArray = JSONArray()
                            for(i in 0..response!!.body()!!.data.size-1){
                                val myJSONObject = JSONObject()
                                // Only the country with id "240" is offered
                                if(response!!.body()!!.data[i].id=="240"){
                                    myJSONObject.put("name",response!!.body()!!.data[i].name)
                                    myJSONObject.put("code",response!!.body()!!.data[i].code)
                                    myJSONObject.put("id",response!!.body()!!.data[i].id)
                                    myArray.put(myJSONObject)
                                    country_list.add(response!!.body()!!.data[i].name.toString())
                                }

                            }
                            val lineOfBusiness = JSONObject()
                            lineOfBusiness.put("data",myArray)
                            // The filtered array is saved even when it is empty, so the country
                            // lookup in the continue handler then matches nothing.
                            MySession(this@BusinessDetailActivity).CreateSessionConfigCountry(lineOfBusiness.toString())
                            getCounty()

                        }
                        else{
                            loadDialog.dismiss()
                            configsErrorPopup("System configuration error! please try again.")
                        }
                    }
                    else{
                        loadDialog.dismiss()
                        configsErrorPopup("System configuration error! please try again.")
                        val error = response?.errorBody()!!.string()
                        Log.d("error_found","error "+error)
                    }
                }
            })
    }

    /**
     * Last step. It dismisses the shared dialog as soon as any response arrives, before checking
     * the response. Only a successful, non-null response binds the spinners through bisTypeSelect.
     */
    fun getCounty(){
        apiService.getCounty("Bearer "+ MySession(this).retrieveSession("my_token")).enqueue(
            object : Callback<Model.GetCommonConfigs> {

                override fun onFailure(call: Call<Model.GetCommonConfigs>?, t: Throwable?) {
                    loadDialog.dismiss()
                    uncodedErrors(t as Throwable,this@BusinessDetailActivity)
                    configsErrorPopup("System configuration error! please try again.")
                }

                override fun onResponse(
                    call: Call<Model.GetCommonConfigs>?,
                    response: Response<Model.GetCommonConfigs>?
                ) {
                    loadDialog.dismiss()
                    if (response?.isSuccessful!!){
                        if(response?.body()?.data!=null){
                            Log.d("countessss_found", response?.body()?.data.toString())
                            val myArray = JSONArray()
                            for(i in 0..response!!.body()!!.data.size-1){
                                val myJSONObject = JSONObject()
                                myJSONObject.put("name",response!!.body()!!.data[i].name)
                                myJSONObject.put("code",response!!.body()!!.data[i].code)
                                myJSONObject.put("id",response!!.body()!!.data[i].id)
                                myArray.put(myJSONObject)
                                county_list.add(response!!.body()!!.data[i].name.toString())
                            }
                            val lineOfBusiness = JSONObject()
                            lineOfBusiness.put("data",myArray)
                            // Binding happens only after the county rows are saved, so every list
                            // is complete when the adapters are built.
                            MySession(this@BusinessDetailActivity).CreateSessionConfigCounty(lineOfBusiness.toString())
                            bisTypeSelect()

                        }
                        else{
                            // The dialog is already closed at this point, so only the popup is
                            // shown.
                            configsErrorPopup("System configuration error! please try again.")
                        }
                    }
                    else{
                        configsErrorPopup("System configuration error! please try again.")
                        val error = response?.errorBody()!!.string()
                        Log.d("error_found","error "+error)
                    }
                }
            })
    }


}
