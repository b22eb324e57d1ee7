/*
 * Shows the operating business's profile stored in the session and offers ways to edit it, change
 * the password or exit. onCreate reads each value through MySession, maps the line-of-business and
 * county ids to names using Gson-parsed config lists stored under "line_of_business" and "county",
 * swaps missing values for "---" and writes them into text views. The edit icon opens
 * BusinessDetailEditActivity, the password link hands off to MyDialogs, and the login button asks
 * for confirmation before logOut restarts LoginSignupActivity in a fresh task. All values are read
 * once in onCreate, so the screen changes only when the activity is created again.
 */
package com.lorlavo.aminika.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MyDialogs
import com.lorlavo.aminika.utils.MySession

class ChooseCustomerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_customer)

        // The close icon only finishes this activity, returning to the screen beneath it on the
        // back stack.
        val close_choose_customer = findViewById<View>(R.id.close_choose_customer) as ImageView
        close_choose_customer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Keys read with "as String" must hold a String, while the keys read with toString() turn
        // a null value into the text "null", which the checks below treat as missing.
        val businessNameOperating = MySession(this).retrieveSession("business_name_operating") as String
        val myEmail = MySession(this).retrieveSession("my_email") as String
        var lineOfBusinessOperating: String? = MySession(this).retrieveSession("line_of_business_operating") as String
        val bizRegNumber = MySession(this).retrieveSession("biz_reg_number") as String
        val contactNumber = MySession(this).retrieveSession("contact_number") as String
        val contactPerson = MySession(this).retrieveSession("contact_person").toString()
        var postalAddress = MySession(this).retrieveSession("postal_address").toString()
        val postalCode = MySession(this).retrieveSession("postal_code").toString()
        val countySelect = MySession(this).retrieveSession("county_select").toString()
        val town = MySession(this).retrieveSession("town").toString()
        val location = MySession(this).retrieveSession("location").toString()

        // Replace the stored line-of-business id with its display name
        val configJson = MySession(this).retrieveSession("line_of_business") as String
        var list_config = Gson().fromJson(configJson, Model.GetCommonConfigs::class.java)
        var j = 0
        // Scans every entry without stopping, so a repeated id takes the last matching name, and
        // with no match the raw id stays and is shown as is. Example: stored "4" and an entry with
        // id "4" and name "Retail" shows Retail.
        while (j < list_config.data.size){
            if(list_config.data.get(j).id.equals(lineOfBusinessOperating)){
                lineOfBusinessOperating = list_config.data.get(j).name
            }
            j++
        }

        var businessNamesOperating = "---"
        // Each field below shows "---" unless its value is non-null, not the text "null" and
        // non-empty; the kept value is read again from the session under the same key.
        if (businessNameOperating != null && businessNameOperating != "null" && businessNameOperating.toString().length > 0) {
            businessNamesOperating = MySession(this).retrieveSession("business_name_operating").toString()
        }

        var myEmails = "---"
        if (myEmail != null && myEmail != "null" && myEmail.toString().length > 0) {
            myEmails = MySession(this).retrieveSession("my_email").toString()
        }

        var lineOfBusinessOperatings = "---"
        if (lineOfBusinessOperating != null && lineOfBusinessOperating != "null" && lineOfBusinessOperating.toString().length > 0) {
            lineOfBusinessOperatings = lineOfBusinessOperating.toString()
        }

        var bizRegNumbers = "---"
        if (bizRegNumber != null && bizRegNumber != "null" && bizRegNumber.toString().length > 0) {
            bizRegNumbers = MySession(this).retrieveSession("biz_reg_number").toString()
        }

        var contactNumbers = "---"
        if (contactNumber != null && contactNumber != "null" && contactNumber.toString().length > 0) {
            contactNumbers = MySession(this).retrieveSession("contact_number").toString()
        }

        // Contact person, postal address and postal code default to an empty string rather than
        // "---", so a missing part adds nothing to the joined address.
        var contactPersons = ""
        if (contactPerson != null && contactPerson != "null" && contactPerson.toString().length > 0) {
            contactPersons = MySession(this).retrieveSession("contact_person").toString()
        }

        var postalAddresss = ""
        if (postalAddress != null && postalAddress != "null" && postalAddress.toString().length > 0) {
            postalAddresss = MySession(this).retrieveSession("postal_address").toString()
        }

        var postalCodes = ""
        if (postalCode != null && postalCode != "null" && postalCode.toString().length > 0) {
            postalCodes = MySession(this).retrieveSession("postal_code").toString()
        }

        // Address and code are joined by three spaces, and only when both are missing is the
        // result blank and replaced by "---". Example: an empty address with code "00100" gives "
        // 00100".
        postalAddresss = postalAddresss + "   " + postalCodes
        if(postalAddresss.isBlank()){
            postalAddresss = "---"
        }

        var towns = "---"
        if (town != null && town != "null" && town.toString().length > 0) {
            towns = MySession(this).retrieveSession("town").toString()
        }

        var locations = "---"
        if (location != null && location != "null" && location.toString().length > 0) {
            locations = MySession(this).retrieveSession("location").toString()
        }

        // When a county id is stored, the text starts empty and takes the matching name from the
        // "county" config; if no id matches, the view shows empty text rather than "---".
        var countySelects = "---"
        if (countySelect != null && countySelect != "null" && countySelect.toString().length > 0) {
            countySelects = ""

            val countyConfigJson = MySession(this).retrieveSession("county") as String
            var county_list_config = Gson().fromJson(countyConfigJson, Model.GetCommonConfigs::class.java)
            var j = 0
            while (j < county_list_config.data.size){
                if(county_list_config.data.get(j).id.equals(countySelect)){
                    countySelects = county_list_config.data.get(j).name
                }
                j++
            }
        }

        val company_name_data = findViewById<View>(R.id.company_name_data) as TextView
        company_name_data.text = businessNamesOperating

        val company_email_data = findViewById<View>(R.id.company_email_data) as TextView
        company_email_data.text = myEmails

        val trading_name_data = findViewById<View>(R.id.trading_name_data) as TextView
        // Trading name has no session value and always shows "---".
        trading_name_data.text = "---"

        val line_of_biz_data = findViewById<View>(R.id.line_of_biz_data) as TextView
        line_of_biz_data.text = lineOfBusinessOperatings

        val biz_reg_number_data = findViewById<View>(R.id.biz_reg_number_data) as TextView
        biz_reg_number_data.text = bizRegNumbers

        val contact_number_data = findViewById<View>(R.id.contact_number_data) as TextView
        contact_number_data.text = contactNumbers

        val contact_person_data = findViewById<View>(R.id.contact_person_data) as TextView
        contact_person_data.text = contactPersons

        // The address, county, town and location views use ids without the _data suffix.
        val postal_address_data = findViewById<View>(R.id.postal_address) as TextView
        postal_address_data.text = postalAddresss

        val county_data = findViewById<View>(R.id.county) as TextView
        county_data.text = countySelects

        val town_data = findViewById<View>(R.id.town) as TextView
        town_data.text = towns

        val location_data = findViewById<View>(R.id.location) as TextView
        location_data.text = locations

        // Opens the edit screen on top of this one; this activity is not finished, so going back
        // returns here with the values read at creation.
        val edit_profile = findViewById<View>(R.id.edit_profile) as ImageView
        edit_profile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@ChooseCustomerActivity, BusinessDetailEditActivity::class.java)
                startActivity(intent)
            }
        })

        val change_password = findViewById<View>(R.id.change_password) as TextView
        change_password.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                MyDialogs().changePassword(this@ChooseCustomerActivity, "")
            }
        })


        // Despite its id, this button asks to exit; setCancelable(false) keeps the dialog open
        // until Yes or No is pressed, and only Yes calls logOut.
        val login_button = findViewById<View>(R.id.login_button) as MaterialButton
        login_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val builder =
                    AlertDialog.Builder(this@ChooseCustomerActivity, R.style.AppCompatAlertDialogStyle)
                builder.setMessage("Please confirm to exit app?.")
                builder.setPositiveButton(
                    "Yes",
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                        logOut()
                    })
                builder.setNegativeButton(
                    "No",
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                    })

                builder.setCancelable(false)
                builder.show()
            }
        })
    }

    /**
     * Starts LoginSignupActivity from the application context, which needs NEW_TASK; together with
     * CLEAR_TASK it empties the task so the login screen is the only activity left. The EXIT extra
     * is for the started activity to read, and finish() ends this one.
     */
    fun logOut() {
        val intent = Intent(getApplicationContext(), LoginSignupActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("EXIT", true)
        startActivity(intent)
        finish()
    }
}
