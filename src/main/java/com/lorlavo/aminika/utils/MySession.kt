/*
 * Keeps a user's session, profile, business details, configuration lists, payment inputs and
 * status flags in one private SharedPreferences file. Each setter writes one key through a shared
 * editor and commits at once. createSession writes the whole profile in a single commit.
 * retrieveSession maps a key name to the right typed getter. destroySession and
 * deleteSpecificSession remove all keys or a single one.
 */
package com.lorlavo.aminika.utils

import android.content.Context
import android.content.SharedPreferences

class MySession {

    /**
     * Opened once per instance. Context.getSharedPreferences returns the same object for the same
     * name within a process, so separate MySession instances read and write the same store.
     */
    val sharedPreference: SharedPreferences
    /**
     * One editor is reused for every write. Each method commits right after its puts, so no edit
     * stays pending between calls.
     */
    var editor: SharedPreferences.Editor

    //initializing sharedPreference and Editor
    constructor(context: Context) {
        // PREFERENCE_NAME is the file name, so every key this class uses lives in that one file.
        sharedPreference = context.getSharedPreferences(PREFERENCE_NAME, PRIVATE_MODE)
        editor = sharedPreference.edit()
    }

    //updating phone number
    fun setPhone(phone: String) {
        // MY_PHONE holds the same text as the "my_phone" key that createSession writes, so
        // whichever of the two runs last sets the stored phone.
        editor.putString(MY_PHONE, phone)
        editor.commit()
    }
    // trading name of the business profile, which the profile edit screen reads
    fun setTradingName(name: String) {
        // createSession never writes this key, so it keeps its value across new sessions until
        // destroySession clears the file.
        editor.putString("trading_name", name)
        editor.commit()
    }
    //updating user name
    fun setMyUserName(useName: String) {
        // This is the same key that createSession fills from userName, so a later createSession
        // overwrites this value.
        editor.putString("my_user_name", useName)
        editor.commit()
    }

    fun setHasSendEmailValidationCode(codeSend: Boolean) {
        // The three boolean flags are read back by retrieveSession with a default of false, so a
        // flag that was never set reads as false.
        editor.putBoolean("has_sent_email_validation", codeSend)
        editor.commit()
    }

    fun setHasValidatedEmail(validatedEmail: Boolean) {
        editor.putBoolean("has_validated_email", validatedEmail)
        editor.commit()
    }

    fun setAccountCreated(accountCreated: Boolean) {
        editor.putBoolean("account_created", accountCreated)
        editor.commit()
    }

    //create configurations
    fun CreateSessionConfigBusinessType(data: String) {
        // The configuration setters store their data strings exactly as given, with no parsing.
        // "business_type" is a different key from the "business_type_id" that createSession
        // writes.
        editor.putString("business_type", data)
        editor.commit()
    }

    fun CreateSessionConfigIdentityTypes(data: String) {
        editor.putString("identity_types", data)
        editor.commit()
    }

    fun CreateSessionConfigLineOfBusiness(data: String) {
        editor.putString("line_of_business", data)
        editor.commit()
    }

    fun CreateSessionConfigCountry(data: String) {
        editor.putString("country", data)
        editor.commit()
    }

    /**
     * "county" holds configuration data and is separate from the "county_select" key that
     * createSession fills from its county parameter.
     */
    fun CreateSessionConfigCounty(data: String) {
        editor.putString("county", data)
        editor.commit()
    }

    fun CreateSessionConfigLoanTypes(data: String) {
        editor.putString("loan_types", data)
        editor.commit()
    }

    fun CreateSessionConfigLoanPaymentFrequency(data: String) {
        editor.putString("loan_payment_frequency", data)
        editor.commit()
    }

    fun CreateSessionConfigLoanStatus(data: String) {
        editor.putString("loan_status", data)
        editor.commit()
    }

    fun CreateSessionConfigCurrency(data: String) {
        editor.putString("currency", data)
        editor.commit()
    }

    /**
     * The paybill, account, channel and amount values are stored as raw strings under their own
     * keys and read back by retrieveSession.
     */
    fun setPaybill(data: String){
        editor.putString("paybill", data)
        editor.commit()
    }

    fun setAccount(data: String){
        editor.putString("account", data)
        editor.commit()
    }

    fun setQuickPaChannel(data: String){
        editor.putString("channel", data)
        editor.commit()
    }

    fun setAmount(data: String){
        editor.putString("amount", data)
        editor.commit()
    }

    fun updateLoanList(data: Boolean){
        // A boolean flag under "update_loans". It reads as false until it is set to true.
        editor.putBoolean("update_loans",data)
        editor.commit()
    }

    //create my user session
    fun createSession(
            token: String,
            userId: String,
            fName: String,
            lName: String,
            oName: String,
            userName: String,
            email: String,
            business_name: String,
            line_of_business: String,
            biz_number: String,
            contact_number: String,
            business_type: String,
            identity_type_id: String,
            country_id: String,
            postal_address: String,
            postal_code: String,
            town: String,
            contact_person: String,
            user_number: String,
            phone_number: String,
            county: String,
            location: String
    ) {

        // All 22 puts are applied by the single commit at the end, so readers see the whole
        // profile update at once. Keys not listed here, such as the configuration lists and
        // "trading_name", keep their current values.
        editor.putString("my_token", token)
        editor.putString(USERID, userId)
        editor.putString("my_f_name", fName)
        editor.putString("my_s_name", lName)
        editor.putString("my_o_name", oName)
        editor.putString("my_user_name", userName)
        editor.putString("my_email", email)
        editor.putString("business_name_operating", business_name)
        editor.putString("line_of_business_operating", line_of_business)
        editor.putString("biz_reg_number", biz_number)
        editor.putString("contact_number", contact_number)
        editor.putString("business_type_id", business_type)
        editor.putString("identity_type_id", identity_type_id)
        editor.putString("country_id", country_id)
        editor.putString("postal_address", postal_address)
        editor.putString("postal_code", postal_code)
        editor.putString("town", town)
        editor.putString("contact_person", contact_person)
        editor.putString("user_number", user_number)
        // "my_phone" is the value of MY_PHONE, so this overwrites any number stored earlier by
        // setPhone.
        editor.putString("my_phone", phone_number)
        // The county parameter is stored under "county_select", not "county", so it does not
        // replace the configuration data.
        editor.putString("county_select", county)
        editor.putString("location", location)
        editor.commit()
    }

    //retrieveSession
    fun retrieveSession(requested: String): Any? {
        //my profile details
        when(requested){
            "my_token" -> return sharedPreference.getString("my_token", null)
            // USERID is a constant, so this branch matches the text "user_id", which is the key
            // createSession writes the user id under.
            USERID -> return sharedPreference.getString(USERID, null)
            "my_f_name" -> return sharedPreference.getString("my_f_name", null)
            "my_s_name" -> return sharedPreference.getString("my_s_name", null)
            "my_o_name" -> return sharedPreference.getString("my_o_name", null)
            "my_user_name" -> return sharedPreference.getString("my_user_name", null)
            "my_phone" -> return sharedPreference.getString("my_phone", null)
            "my_email" -> return sharedPreference.getString("my_email", null)
            "has_sent_email_validation" -> return sharedPreference.getBoolean("has_sent_email_validation", false)
            "has_validated_email" -> return sharedPreference.getBoolean("has_validated_email", false)
            "account_created" -> return sharedPreference.getBoolean("account_created", false)

            //config business type
            "business_type" ->  return sharedPreference.getString("business_type", null)
            //configuration id types
            "identity_types" -> return sharedPreference.getString("identity_types", null)
            //configuration line of business
            "line_of_business" -> return sharedPreference.getString("line_of_business", null)
            //configuration country
            "country" -> return sharedPreference.getString("country", null)
            //configuration county
            "county" -> return sharedPreference.getString("county", null)
            //configuration loan types
            "loan_types" -> return sharedPreference.getString("loan_types", null)
            //configuration loan status
            "loan_status" -> return sharedPreference.getString("loan_status", null)
            //loan payment frequency
            "loan_payment_frequency" -> return sharedPreference.getString("loan_payment_frequency", null)
            //loan currency
            "currency" -> return  sharedPreference.getString("currency", null)
            //user company details
            "business_name_operating" -> return sharedPreference.getString("business_name_operating", null)
            "line_of_business_operating" -> return sharedPreference.getString("line_of_business_operating", null)
            "biz_reg_number" -> return sharedPreference.getString("biz_reg_number", null)
            "contact_number" -> return sharedPreference.getString("contact_number", null)
            "contact_person" -> return sharedPreference.getString("contact_person", null)
            "postal_address" -> return sharedPreference.getString("postal_address", null)
            "postal_code" -> return sharedPreference.getString("postal_code", null)
            "town" -> return sharedPreference.getString("town", null)
            "trading_name" -> return sharedPreference.getString("trading_name", null)
            "business_type_id" -> return sharedPreference.getString("business_type_id", null)
            "identity_type_id" -> return sharedPreference.getString("identity_type_id", null)
            "country_id" -> return sharedPreference.getString("country_id", null)
            "user_number" -> return sharedPreference.getString("user_number", null)
            //quick pay
            "paybill" -> return sharedPreference.getString("paybill", null)
            "account" -> return sharedPreference.getString("account", null)
            "amount" -> return sharedPreference.getString("amount", null)
            "channel" -> return sharedPreference.getString("channel", null)
            "update_loans" -> return sharedPreference.getBoolean("update_loans", false)
            "county_select" -> return sharedPreference.getString("county_select", null)
            "location" -> return sharedPreference.getString("location", null)
        }
        // The method reaches this line only when requested matches no branch. String keys return
        // null when absent and boolean keys return false, and the declared type is Any?, so
        // callers must cast. For example, before any write, "update_loans" gives false,
        // "trading_name" gives null, and an unlisted key such as "paybill_x" also gives null.
        return null

    }

    //destroy session
    fun destroySession() {
        // clear wipes every key in the file, including the configuration lists, payment values and
        // "trading_name", not only the login data. After the commit, string keys read null and
        // flags read false.
        editor.clear()
        editor.commit()
    }

    //delete a single stored key
    fun deleteSpecificSession(requested: String) {
        // requested is used directly as the key, so any name can be removed, including names
        // retrieveSession does not list. Removing a key that is not present leaves the file
        // unchanged.
        editor.remove(requested).commit()
        // The removal was already committed in the chained call above, so this commit has no
        // pending edits to apply.
        editor.commit()
    }

    companion object {

        /**
         * MODE_PRIVATE limits access to this file to the app's own user id.
         */
        private const val PRIVATE_MODE = Context.MODE_PRIVATE
        //shared preferences
        private const val PREFERENCE_NAME = "PREFERENCE_NAME"
        private const val MY_PHONE = "my_phone"
        /**
         * Used by both createSession and retrieveSession, so the user id is written and read under
         * the same key.
         */
        private const val USERID ="user_id"

    }

}
