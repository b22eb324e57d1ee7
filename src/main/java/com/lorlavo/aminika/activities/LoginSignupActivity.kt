/*
 * Runs sign-in and phone-based registration on one layout whose four panels (login, sign-up, phone
 * entry, code entry) are switched by visibility to move the user between steps. Registration runs
 * in a fixed order: clientCredential fetches an app-level bearer token into clientToken,
 * initPhoneValidation posts the phone number, activateEmailValidation posts the four-digit code
 * (typed into boxes or read from an SMS by the receiver from startSMSListener), and signup posts
 * the account form. Login posts a password grant, and successLoginResponse decodes the returned
 * JWT payload, checks the app version and the account state, writes the session and opens the next
 * activity. Flags kept through MySession let clientCredential resume registration at the right
 * panel after a restart.
 */
package com.lorlavo.aminika.activities

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.errorResponseLogin
import com.lorlavo.aminika.utils.uncodedErrors
import com.lorlavo.aminika.utils.Firebase.FirebaseOperation
import com.lorlavo.aminika.utils.genGrantTypeBase64
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MyDialogs
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.UtilClss
import com.lorlavo.aminika.utils.Validation
import com.lorlavo.aminika.utils.sms.AppSignatureHelper
import com.lorlavo.aminika.utils.sms.MySMSBroadcastReceiver

import java.io.UnsupportedEncodingException

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the OTP listener so the receiver built in startSMSListener can hand message text back
 * through onOTPReceived on this same activity.
 */
class LoginSignupActivity : AppCompatActivity(), MySMSBroadcastReceiver.OTPReceiveListener {

    /**
     * Bearer token for the phone, code, sign-up and password-reset calls. It stays empty until
     * clientCredential gets a successful response. initPhoneValidation, activateEmailValidation
     * and signup show a blocking alert instead of sending while it is empty.
     */
    var clientToken = ""

    /**
     * Assigned only in dialogForgotPassword. forgotPasswordNetworkRequiest dismisses it on
     * success, so that request must not run before the dialog is built, or the lateinit access
     * throws.
     */
    lateinit var forgotPasswordDialog:Dialog;

    /**
     * Holds the receiver currently registered, or null when none is. startSMSListener replaces it,
     * onOTPReceived unregisters and clears it, and onDestroy unregisters whatever is still held.
     */
    private var smsReceiver:MySMSBroadcastReceiver?=null
    /**
     * Makes sure the four code-box watchers are attached once per activity instance, even though
     * dialogActivationEmail runs every time the code panel opens. Without it, each reopening would
     * add another watcher to every box.
     */
    private var codeWatchersAdded = false

    /**
     * Built on first use by the lazy delegate and shared by every network call on this screen.
     */
    private val apiService: Api by lazy(LoginSignupApiServiceFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Logs the token string from FirebaseOperation at startup. Nothing else in this class
        // reads it.
        Log.d("firebase_tokenn",FirebaseOperation().getToken().toString());
//        dont I have an account authentication
       findViewById<LinearLayout>(R.id.dont_have_account).setOnClickListener {
           // If the account flag is set, starting registration first shows a warning dialog tagged
           // "override_account". Otherwise a new client token is fetched, and clientCredential,
           // called with an empty screen tag, picks the phone, code or sign-up panel from the
           // saved flags.
           val hasAccountExist = MySession(this).retrieveSession("account_created") as Boolean
            if (hasAccountExist){
                MyDialogs().dialogWaning(this,"An account exist in this device. would you like to override the existing account with a different account?","override_account")
            }else{
                clientCredential(this,"")
            }
       }
        // Pre-fills the login name from the stored user name, so a returning user only has to type
        // the password.
        if (MySession(this).retrieveSession("my_user_name") != null){
            findViewById<TextInputEditText>(R.id.username).setText(MySession(this).retrieveSession("my_user_name").toString())
        }
        //activate login
        findViewById<LinearLayout>(R.id.have_account).setOnClickListener {
            // Leaves only the login panel visible. Other handlers return to login by calling
            // performClick on this view, so any change here changes all of those paths too.
            findViewById<LinearLayout>(R.id.signUp_house).visibility = View.GONE
            findViewById<LinearLayout>(R.id.login_house).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.register_email_house).visibility = View.GONE
            findViewById<LinearLayout>(R.id.register_email_verify_house).visibility = View.GONE
        }
//        access login
        findViewById<MaterialButton>(R.id.login_button).setOnClickListener {
            //username
            val validation = Validation()
            // Each failed check marks its field and ends the click early. As a result, login runs
            // only with a username that passes alpherNumberic and a non-empty password.
            if (!validation.alpherNumberic(findViewById<TextInputEditText>(R.id.username).text.toString().trim())){
                findViewById<TextInputEditText>(R.id.username).error = "invalid user name"
                return@setOnClickListener
            }
            //password
            if (findViewById<TextInputEditText>(R.id.password).text.toString().trim().isEmpty()){
                findViewById<TextInputEditText>(R.id.password).requestFocus()
                findViewById<TextInputEditText>(R.id.password).error = "required"
                return@setOnClickListener
            }
            // Both values are trimmed, so leading or trailing spaces in the password are never
            // sent.
            var myname: String = findViewById<TextInputEditText>(R.id.username).text.toString().trim()
            var mypass: String = findViewById<TextInputEditText>(R.id.password).text.toString().trim()
            login(myname,mypass)
        }
//         help
        findViewById<MaterialButton>(R.id.login_button_help).setOnClickListener {
            val startAgain = Intent(this, HelpActivity::class.java)
            startActivity(startAgain)
        }
//         activate sign up
        findViewById<MaterialButton>(R.id.sign_up_button).setOnClickListener{
            //username
            val validation = Validation()
            // Checks run in order: username format, password present, confirmation present, the
            // two equal, then passwordLength. The first failure wins. For example, a short
            // password with a different confirmation reports the mismatch, not the length.
            if (!validation.alpherNumberic(findViewById<TextInputEditText>(R.id.sign_up_user_name).text.toString().trim())){
                findViewById<TextInputEditText>(R.id.sign_up_user_name).error = "invalid user name"
                return@setOnClickListener
            }
            if (findViewById<TextInputEditText>(R.id.sign_up_password).text.toString().trim().isEmpty()){
                findViewById<TextInputEditText>(R.id.sign_up_password).requestFocus()
                findViewById<TextInputEditText>(R.id.sign_up_password).error  = "required"
                return@setOnClickListener
            }
            if (findViewById<TextInputEditText>(R.id.sign_up_password_confirm).text.toString().trim().isEmpty()){
                findViewById<TextInputEditText>(R.id.sign_up_password_confirm).requestFocus()
                findViewById<TextInputEditText>(R.id.sign_up_password_confirm).error = "required"
                return@setOnClickListener
            }
            if (findViewById<TextInputEditText>(R.id.sign_up_password).text.toString().trim() != findViewById<TextInputEditText>(R.id.sign_up_password_confirm).text.toString().trim()){
                findViewById<TextInputEditText>(R.id.sign_up_password).requestFocus()
                findViewById<TextInputEditText>(R.id.sign_up_password).error = "password don't match"
                findViewById<TextInputEditText>(R.id.sign_up_password_confirm).error = "password don't match"
                return@setOnClickListener
            }
            val validate = Validation()
            if (!validate.passwordLength(findViewById<TextInputEditText>(R.id.sign_up_password).text.toString().trim())){
                findViewById<TextInputEditText>(R.id.sign_up_password).error = "invalid password! minimum length 4 characters"
                findViewById<TextInputEditText>(R.id.sign_up_password).requestFocus()
                return@setOnClickListener
            }
            // The referral code is sent exactly as typed after trimming, and it may be empty.
            signup(findViewById<TextInputEditText>(R.id.sign_up_user_name).text.toString().trim(),findViewById<TextInputEditText>(R.id.sign_up_password).text.toString().trim(),findViewById<TextInputEditText>(R.id.sign_up_referral_code).text.toString().trim())
        }
//         activate forgot password
        findViewById<MaterialButton>(R.id.forgot_password).setOnClickListener {
            // A new client token is always fetched first. The "forgot_password" tag makes
            // clientCredential open the reset dialog instead of a registration panel.
            clientCredential(this,"forgot_password")
        }
//         back to login from email verify
        findViewById<MaterialButton>(R.id.email_verify_back).setOnClickListener {
            // Returns from phone entry to login and empties the phone field, so the next visit to
            // phone entry starts blank.
            findViewById<LinearLayout>(R.id.signUp_house).visibility = View.GONE
            findViewById<LinearLayout>(R.id.login_house).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.register_email_house).visibility = View.GONE
            findViewById<LinearLayout>(R.id.register_email_verify_house).visibility = View.GONE
//            clear input
            findViewById<TextInputEditText>(R.id.verify_phone).text?.clear()
        }
    }

//    on back press
    override fun onBackPressed() {
        // On any of the three registration panels, back returns to login by reusing the
        // have_account handler. The default back behaviour runs only when none of those panels is
        // visible, such as on the login panel.
        if (findViewById<LinearLayout>(R.id.signUp_house).visibility == View.VISIBLE){
            findViewById<LinearLayout>(R.id.have_account).performClick()
        }else if(findViewById<LinearLayout>(R.id.register_email_house).visibility == View.VISIBLE){
            findViewById<LinearLayout>(R.id.have_account).performClick()
        }else if(findViewById<LinearLayout>(R.id.register_email_verify_house).visibility == View.VISIBLE){
            findViewById<LinearLayout>(R.id.have_account).performClick()
        }else{
            super.onBackPressed()
        }
    }

    // login
    private fun login(username: String, password: String) {
        // The progress dialog cannot be cancelled, so input is blocked until a callback dismisses
        // it. Each callback dismisses it before doing anything else.
        val loginLoadDialog = ProgressDialog(this)
        loginLoadDialog.setMessage("Loading please wait...")
        loginLoadDialog.setCancelable(false)
        loginLoadDialog.show()
        // Sends a password grant: a Basic header built from genGrantTypeBase64, the username and
        // password as call arguments, and the grant type "password".
        apiService.loginApi("Basic " + genGrantTypeBase64(),username,password,"password").enqueue(object: Callback<Model.Login> {
            override fun onFailure(call: Call<Model.Login>, t: Throwable) {
                loginLoadDialog.dismiss()
                uncodedErrors(t,this@LoginSignupActivity)
            }

            override fun onResponse(call: Call<Model.Login>, response: Response<Model.Login>) {
                loginLoadDialog.dismiss()
                if (response.isSuccessful){
                        // A successful body goes to successLoginResponse, which does all decoding,
                        // checking and navigation.
                        val data: Model.Login = response.body()!!
                        successLoginResponse(data)
                    }else{
                        // The error body is read into a string once and kept in errorMsg, because
                        // a ResponseBody can be consumed only once. The same text serves both the
                        // log and the Gson parse.
                        val error: ResponseBody = response.errorBody()!!
                        val errorMsg: String = error.string()
                        Log.d("error_loading", errorMsg)
                        // Any status from 500 up gets a fixed message. A lower status, for example
                        // 401, is parsed as a LoginError and passed to errorResponseLogin together
                        // with the code.
                        if(response.code() >= 500){
                            val toast = Toast.makeText(this@LoginSignupActivity, "System error please try again later.", Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }else{
                            val errors: Model.LoginError = Gson().fromJson(errorMsg, Model.LoginError::class.java)
                            errorResponseLogin(errors, response.code(),this@LoginSignupActivity)
                        }
                    }
                }

        })

    }

//        dialog for forgot password
    fun dialogForgotPassword(context: Context){
         // Builds a title-less dialog from layout_forgot_password that back and outside touches
         // cannot close. It closes only through the close icon or a reset request answered with
         // api_code 1010.
         forgotPasswordDialog = Dialog(context)
        forgotPasswordDialog.setCancelable(false)
        forgotPasswordDialog.setCanceledOnTouchOutside(false)
        forgotPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        forgotPasswordDialog.setContentView(R.layout.layout_forgot_password)
    // Copies the window's current attributes and widens them to full width with content height.
    // They are applied right after show(), in the same block.
    val params = WindowManager.LayoutParams()
        params.copyFrom(forgotPasswordDialog.window!!.attributes)
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val exitDialog = forgotPasswordDialog.findViewById<ImageView>(R.id.close_dialog_email_verify)
        val username = forgotPasswordDialog.findViewById<TextInputEditText>(R.id.password_username)
        val forgotPasswordContinue = forgotPasswordDialog.findViewById<MaterialButton>(R.id.forgot_password_continue)
        // Pre-fills the reset field with the stored user name when one exists.
        if (MySession(this).retrieveSession("my_user_name") != null){
            username.setText(MySession(this).retrieveSession("my_user_name").toString())
        }
        // The dialog is shown only while the host is not finishing, which avoids adding a window
        // to an activity that is closing. The cast requires the context to be an Activity, and
        // clientCredential passes this activity.
        if (!(context as Activity).isFinishing) {
            forgotPasswordDialog.show()
            forgotPasswordDialog.window!!.attributes = params
        }
        exitDialog.setOnClickListener {
            forgotPasswordDialog.dismiss()
        }
        // Only a blank username is rejected here. Any other text is sent for the server to judge.
        forgotPasswordContinue.setOnClickListener {
            if (username.text.toString().trim().isEmpty()){
                username.error = "required"
                username.requestFocus()
                return@setOnClickListener
            }
//            network request
            forgotPasswordNetworkRequiest(
                username.text.toString().trim()
            )
        }
    }

//    network request for forgot password
    fun forgotPasswordNetworkRequiest(username:String){
        val loadDialog = ProgressDialog(this)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()
        // Uses the bearer token set by clientCredential, which always runs before this dialog can
        // exist.
        apiService.forgotPassword("Bearer "+clientToken,username).enqueue(object: Callback<Model.ForgotPassword> {
            override fun onFailure(call: Call<Model.ForgotPassword>, t: Throwable) {
                loadDialog.cancel()
                uncodedErrors(t,this@LoginSignupActivity)
            }

            override fun onResponse(call: Call<Model.ForgotPassword>, response: Response<Model.ForgotPassword>) {
                loadDialog.cancel()
                if (response.isSuccessful){
                    val data: Model.ForgotPassword = response.body()!!
                    // Only api_code 1010 counts as success. Then the server's description is
                    // toasted and the dialog closed. A successful HTTP response with any other
                    // api_code changes nothing on screen and leaves the dialog open.
                    if (data.api_code == 1010){
                        val toast = Toast.makeText(this@LoginSignupActivity, response.body()!!.api_code_description.toString(), Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        forgotPasswordDialog.dismiss()
                    }
                }else{
                    val error: ResponseBody = response.errorBody()!!
                    val errorMsg: String = error.string()
                    // Only codes above 500 get the system message. A status of exactly 500 takes
                    // the generic branch here, while login uses >= 500.
                    if (response.code() > 500){
                        val toast = Toast.makeText(this@LoginSignupActivity,"System error please try again later.",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER,0,0)
                        toast.show()
                    }else{
                        Log.d("error_found",errorMsg)
                        Log.d("error_found_code",response.code().toString())
                        val toast = Toast.makeText(this@LoginSignupActivity,"Error occurred! try again later.",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER,0,0)
                        toast.show()
                    }
                }
            }

        })
    }

    //        dialog for verify email
    fun dialogVerifyEmail(){
        // Switches to phone entry and binds its handlers. setOnClickListener replaces any earlier
        // listener, so repeated calls do not stack click handlers.
        findViewById<LinearLayout>(R.id.signUp_house).visibility = View.GONE
        findViewById<LinearLayout>(R.id.login_house).visibility = View.GONE
        findViewById<LinearLayout>(R.id.register_email_house).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.register_email_verify_house).visibility = View.GONE
        //                open terms and condition
        findViewById<TextView>(R.id.tandc).setOnClickListener {
            // Shows a short toast and then opens the terms page through an ACTION_VIEW intent.
            Toast.makeText(this@LoginSignupActivity,"Coming soon",Toast.LENGTH_SHORT).show()
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider.example/terms-and-conditions/"))
            startActivity(browserIntent);
        }
//        verify phone
        findViewById<MaterialButton>(R.id.email_verify_continue).setOnClickListener {
            // The phone must be present and valid for the region code passed to Validation, and
            // the terms box must be ticked, before initPhoneValidation runs. Each failed check
            // marks its own view and returns.
            if (findViewById<TextInputEditText>(R.id.verify_phone).text.toString().trim().isEmpty()){
                findViewById<TextInputEditText>(R.id.verify_phone).requestFocus()
                findViewById<TextInputEditText>(R.id.verify_phone).error = "required"
                return@setOnClickListener
            }
           val validate = Validation()
            if (!validate.validatePhoneNumber(findViewById<TextInputEditText>(R.id.verify_phone).text.toString().trim(),"KE")){
                findViewById<TextInputEditText>(R.id.verify_phone).error = "invalid phone number"
                findViewById<TextInputEditText>(R.id.verify_phone).requestFocus()
                return@setOnClickListener
            }
            // The checkbox error is set directly on the box, so the message appears next to the
            // terms link rather than on the phone field.
            val terms = findViewById<MaterialCheckBox>(R.id.terms)
            if (!terms.isChecked){
                terms.error = "Read and accept Terms & conditions."
                findViewById<MaterialCheckBox>(R.id.terms).requestFocus()
                return@setOnClickListener
            }
            initPhoneValidation(findViewById<TextInputEditText>(R.id.verify_phone).text.toString().trim())
        }
    }

//    init phone number validation api
    fun initPhoneValidation(phone:String){
        // Sends only with a non-empty phone and client token. Otherwise a blocking alert is shown
        // and nothing is sent. The resend link reuses this method with the stored phone, so a
        // resend takes the same route and messages.
        if (phone.isNotEmpty() && clientToken.isNotEmpty()){
          val loadDialog = ProgressDialog(this)
            loadDialog.setMessage("Loading please wait...")
            loadDialog.setCancelable(false)
            loadDialog.show()
//            body
        val bodyReq = JSONObject()
            // The body is JSON with a single field, shaped like {"value": <phone>}, sent as
            // application/json in UTF-8.
            bodyReq.put("value",phone)
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bodyReq.toString()
            )
//            request
            apiService.createPhoneAccount("Bearer "+clientToken,body).enqueue(object: Callback<Model.CreatePhone> {
                override fun onFailure(call: Call<Model.CreatePhone>, t: Throwable) {
                    loadDialog.cancel()
                    uncodedErrors(t,this@LoginSignupActivity)
                }

                override fun onResponse(call: Call<Model.CreatePhone>, response: Response<Model.CreatePhone>) {
                    loadDialog.cancel()
                    if (response.isSuccessful){
                        val data: Model.CreatePhone = response.body()!!
                        // On api_code 1010, the phone and a sent-code flag are saved through
                        // MySession before the snackbar and the switch to the code panel. Any
                        // other api_code in a successful response leaves the user on phone entry
                        // with no message.
                        if (data.api_code == 1010){

//                            save data into shared pref
                            MySession(this@LoginSignupActivity).setPhone(phone)
                            MySession(this@LoginSignupActivity).setHasSendEmailValidationCode(true)

                            val snackbar = "Phone number validation code has been sent to "+ phone+". please use the code to activate your phone number."

                            val layout: CoordinatorLayout = findViewById(R.id.login_context)
                         // show snackbar
                            snackBar(layout,snackbar)

                            dialogActivationEmail()
                        }
                    }else{
                        val error: ResponseBody = response.errorBody()!!
                        val errorMsg: String = error.string()
                        // Above 500 gets the system message. A 409 is reported as an existing
                        // number, and the user is returned to the login panel. Everything else,
                        // 500 included, is logged and gets a generic toast.
                        if (response.code() > 500){
                            val toast = Toast.makeText(this@LoginSignupActivity,"System error please try again later.",
                                Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER,0,0)
                            toast.show()
                        }else if(response.code() == 409){
                            val toast = Toast.makeText(this@LoginSignupActivity,"Phone number exist! please try another number or contact support.",
                                Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER,0,0)
                            toast.show()
                            findViewById<LinearLayout>(R.id.have_account).performClick()
                        }else{
                            Log.d("error_found",errorMsg)
                            Log.d("error_found_code",response.code().toString())
                            val toast = Toast.makeText(this@LoginSignupActivity,"Error occurred! try again later.",
                                Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER,0,0)
                            toast.show()
                        }
                    }
                }

            })
        }else{
        //            open generic dialog
            val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage("Am not able to perform the operation! please try again.")
            builder.setPositiveButton("Ok", InitPhoneValidationCancelListener)
            builder.setCancelable(false)
            builder.show()
        }
    }

//    dialog for activation email
    fun dialogActivationEmail(){
        // Shows code entry and restarts SMS listening on every call, so a resend that succeeds
        // also gets a new receiver and a new retriever session.
        findViewById<LinearLayout>(R.id.signUp_house).visibility = View.GONE
        findViewById<LinearLayout>(R.id.login_house).visibility = View.GONE
        findViewById<LinearLayout>(R.id.register_email_house).visibility = View.GONE
        findViewById<LinearLayout>(R.id.register_email_verify_house).visibility = View.VISIBLE
        //     start listening for sms (an async job to check when the sms is received)
                      startSMSListener()

//                auto populating input, once however often the panel is shown
        if (!codeWatchersAdded) {
        codeWatchersAdded = true
        // Each box moves focus to the next once it holds a non-blank character. The chain runs box
        // 1 to 2 to 3 to 4, so typing a code digit by digit needs no taps between boxes.
        findViewById<TextInputEditText>(R.id.verify_email_code_1).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A blank character such as a space does not advance focus, because the text is
                // trimmed before the check.
                if (s.toString().trim().isNotEmpty()){
                    findViewById<TextInputEditText>(R.id.verify_email_code_2).requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {
            }

        })
        findViewById<TextInputEditText>(R.id.verify_email_code_2).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim().isNotEmpty()){
                    findViewById<TextInputEditText>(R.id.verify_email_code_3).requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {
            }

        })
        findViewById<TextInputEditText>(R.id.verify_email_code_3).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim().isNotEmpty()){
                    findViewById<TextInputEditText>(R.id.verify_email_code_4).requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {
            }

        })
        findViewById<TextInputEditText>(R.id.verify_email_code_4).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim().isNotEmpty()){
                     // Any non-blank input in the last box clicks verify, which checks all four
                     // boxes. So if an earlier box is empty, the invalid-code alert appears
                     // instead of a request.
                     findViewById<MaterialButton>(R.id.email_verification_verify).performClick()
                }
            }

            override fun afterTextChanged(s: Editable) {
            }

        })
        }
//        activate email
        findViewById<MaterialButton>(R.id.email_verification_verify).setOnClickListener {
            // Every box must be non-empty. The code is the four texts joined in order, so boxes
            // holding "1", "2", "3", "4" send "1234". A box holding more than one character would
            // make the code longer.
            if (findViewById<TextInputEditText>(R.id.verify_email_code_1).text.toString().length == 0){
                validationCodeError("Invalid verification code.")
                return@setOnClickListener
            }
            if (findViewById<TextInputEditText>(R.id.verify_email_code_2).text.toString().isEmpty()){
                validationCodeError("Invalid verification code.")
                return@setOnClickListener
            }

            if (findViewById<TextInputEditText>(R.id.verify_email_code_3).text.toString().isEmpty()){
                validationCodeError("Invalid verification code.")
                return@setOnClickListener
            }
            if (findViewById<TextInputEditText>(R.id.verify_email_code_4).text.toString().isEmpty()){
                validationCodeError("Invalid verification code.")
                return@setOnClickListener
            }
//            network request
            val codeGenerated = findViewById<TextInputEditText>(R.id.verify_email_code_1).text.toString() +
                                findViewById<TextInputEditText>(R.id.verify_email_code_2).text.toString() +
                                findViewById<TextInputEditText>(R.id.verify_email_code_3).text.toString() +
                                findViewById<TextInputEditText>(R.id.verify_email_code_4).text.toString()
            // The identifier sent with the code comes from the session's "my_phone" value, not
            // from any field on screen.
            activateEmailValidation(
                MySession(this).retrieveSession("my_phone") as String,
                codeGenerated
            )
        }
//        resend validation code request
        findViewById<LinearLayout>(R.id.resend_email).setOnClickListener {
            // Resend repeats the phone request with the stored number. On success that call shows
            // this panel again and restarts the SMS listener.
            initPhoneValidation(MySession(this).retrieveSession("my_phone").toString())
        }
//        back to register email
        findViewById<MaterialButton>(R.id.email_verification_verify_back).setOnClickListener {
            // Returns to phone entry without touching the stored phone or flags.
            findViewById<LinearLayout>(R.id.signUp_house).visibility = View.GONE
            findViewById<LinearLayout>(R.id.login_house).visibility = View.GONE
            findViewById<LinearLayout>(R.id.register_email_house).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.register_email_verify_house).visibility = View.GONE
        }
    }

//    network request for activation code
    fun activateEmailValidation(email:String,code:String){
        // The email parameter carries whatever identifier the caller passes, which here is always
        // the stored phone. Without that value and a client token, the blocking alert is shown
        // instead of a request.
        if (email.isNotEmpty() && clientToken.isNotEmpty()){
            val loadDialog = ProgressDialog(this)
            loadDialog.setMessage("Loading please wait...")
            loadDialog.setCancelable(false)
            loadDialog.show()
            //            body
            val bodyReq = JSONObject()
            // The body is shaped like {"code":"1234","value": <phone>}.
            bodyReq.put("code",code)
            bodyReq.put("value",email)
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bodyReq.toString()
            )
//            request
            apiService.activatePhoneAccount("Bearer "+clientToken,body).enqueue(object: Callback<Model.ActivatePhone> {
                override fun onFailure(call: Call<Model.ActivatePhone>, t: Throwable) {
                    loadDialog.cancel()
                    uncodedErrors(t,this@LoginSignupActivity)
                }

                override fun onResponse(call: Call<Model.ActivatePhone>, response: Response<Model.ActivatePhone>) {
                    loadDialog.cancel()
                    if (response.isSuccessful){
                        val data: Model.ActivatePhone = response.body()!!
                        // On api_code 1010, the validated flag is saved and the sign-up panel
                        // opens with its username field pre-filled from the identifier, ready for
                        // the user to edit.
                        if (data.api_code == 1010){
//                            save has validated email
                            MySession(this@LoginSignupActivity).setHasValidatedEmail(true)
                            findViewById<TextInputEditText>(R.id.sign_up_user_name).setText(email)
                            findViewById<LinearLayout>(R.id.signUp_house).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.login_house).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.register_email_house).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.register_email_verify_house).visibility = View.GONE
                        }
                    }else{
                        val error: ResponseBody = response.errorBody()!!
                        val errorMsg: String = error.string()
                        if (response.code() > 500){
                            val toast = Toast.makeText(this@LoginSignupActivity,"System error please try again later.",
                                Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER,0,0)
                            toast.show()
                        }else{
                            Log.d("error_found",errorMsg)
                            Log.d("error_found_code",response.code().toString())
                            // A 404 is treated as a wrong code and shown in the blocking alert, so
                            // the boxes stay as typed. Other codes up to 500 get a generic toast.
                            if (response.code() == 404){
                                validationCodeError("Use of invalid code! Please use the correct code.")
                            }else{
                                val toast = Toast.makeText(this@LoginSignupActivity,"Error occurred! try again later.",
                                    Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.CENTER,0,0)
                                toast.show()
                            }
                        }
                    }
                }

            })
        }else{
            //            open generic dialog
            val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage("Am not able to perform the operation! please try again.")
            builder.setPositiveButton("Ok", ActivateEmailValidationCancelListener)
            builder.setCancelable(false)
            builder.show()
        }
    }

    /**
     * Needs the client token from clientCredential. The phone number is not taken from the form
     * but read from the session when the body is built.
     */
    fun signup(username:String,password:String,referral:String){
        if (clientToken.isEmpty()){
//                    open generic dialog
            val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage("Am not able to perform the operation! please try again.")
            builder.setPositiveButton("Ok", SignupCancelListener)
            builder.setCancelable(false)
            builder.show()
            return
        }
        val loadDialog = ProgressDialog(this)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()
//        body
        val bodyReq = JSONObject()
        // Body fields are phone_number from the session, plus password, username and referral_code
        // from the form. With org.json, putting a null value removes that key, so a missing stored
        // phone leaves phone_number out.
        bodyReq.put("phone_number",MySession(this).retrieveSession("my_phone"))
        bodyReq.put("password",password)
        bodyReq.put("username",username)
        bodyReq.put("referral_code",referral)
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            bodyReq.toString()
        )
//        request
        apiService.createSignupAccount("Bearer "+clientToken,body).enqueue(object: Callback<Model.CreateSignup> {
            override fun onFailure(call: Call<Model.CreateSignup>, t: Throwable) {
                loadDialog.cancel()
                uncodedErrors(t,this@LoginSignupActivity)
            }
            override fun onResponse(call: Call<Model.CreateSignup>, response: Response<Model.CreateSignup>) {
                loadDialog.cancel()
                if (response.isSuccessful){
                    val data: Model.CreateSignup = response.body()!!
                    // On api_code 1010, the account flag and username are saved through MySession,
                    // the name and password fields are cleared (confirmation and referral keep
                    // their text), and the success dialog tagged "account_created" is shown.
                    if (data.api_code == 1010){
//                            save data into shared pref
                        MySession(this@LoginSignupActivity).setAccountCreated(true)
                        MySession(this@LoginSignupActivity).setMyUserName(username)
//                            clear the input
                        findViewById<TextInputEditText>(R.id.sign_up_user_name).text?.clear()
                        findViewById<TextInputEditText>(R.id.sign_up_password).text?.clear()
                        MyDialogs().dialogSuccess(this@LoginSignupActivity,"Account created successfully. Please login to continue.","account_created")
                    }
                }else{
                    val error: ResponseBody = response.errorBody()!!
                    val errorMsg: String = error.string()
                    if (response.code() > 500){
                        val toast = Toast.makeText(this@LoginSignupActivity,"System error please try again later.",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER,0,0)
                        toast.show()
                    }else if(response.code() == 404){
                        // A 404 body is parsed as GeneralError, and its description is shown in
                        // the blocking alert. A 409 reports a taken phone or username and sends
                        // the user back to login.
                        val data: Model.GeneralError = Gson().fromJson(errorMsg,Model.GeneralError::class.java)
                        validationCodeError(data.api_code_description.toString())
                    }else if(response.code() == 409){
                        val toast = Toast.makeText(this@LoginSignupActivity,"Phone number or username already exist please try another.",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER,0,0)
                        toast.show()
                        findViewById<LinearLayout>(R.id.have_account).performClick()
                    } else{
                        Log.d("error_found",errorMsg)
                        Log.d("error_found_code",response.code().toString())
                        val toast = Toast.makeText(this@LoginSignupActivity,"Error occurred! try again later.",
                            Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER,0,0)
                        toast.show()
                    }
                }
            }

        })
    }

//    on sign up success
    fun signupSuccess(){
       // Returns to the login panel by simulating the have_account click, which reuses its panel
       // switching.
       findViewById<LinearLayout>(R.id.have_account).performClick()
    }

    /**
     * Clears the whole session, then re-enters the no-account handler. That handler reads the
     * account flag again from the cleared session to decide between warning and token fetch.
     */
    fun overrideAccount(){
        MySession(this).destroySession()
        Toast.makeText(this,"Account invalided, use another account to sign up.",Toast.LENGTH_LONG).show()
        findViewById<LinearLayout>(R.id.dont_have_account).performClick()
    }

//    client credential request
    fun clientCredential(context: Context, screen:String){
        // Every registration and reset path starts here. It requests a client_credentials token
        // with the Basic header, stores it in clientToken, then opens the screen named by the tag.
        // The given context hosts the progress dialog and toasts.
        val loadDialog = ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()
        // The token is overwritten on each success, so later calls always use the newest one.
        apiService.clientCredentialApi("Basic " + genGrantTypeBase64(),"client_credentials").enqueue(object: Callback<Model.ClientCredential> {
            override fun onFailure(call: Call<Model.ClientCredential>, t: Throwable) {
                loadDialog.dismiss()
                val toast = Toast.makeText(context,"Ensure your connected to internet and try again!",Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER,0,0)
                toast.show()
            }

            override fun onResponse(call: Call<Model.ClientCredential>, response: Response<Model.ClientCredential>) {
                loadDialog.dismiss()
                if (response.isSuccessful){
                    val data:Model.ClientCredential = response.body()!!
                    clientToken = data.access_token
                    // An empty token in a successful response leaves the screen unchanged and
                    // shows no message.
                    if (clientToken.isNotEmpty()){
                        // Routing for any other tag: with no stored phone, or with a phone but
                        // neither flag set, phone entry opens. With the sent flag set but not the
                        // validated flag, code entry opens. With the validated flag set, sign-up
                        // opens with the phone as username.
                        if (screen == "forgot_password"){

                            dialogForgotPassword(context)

                        }else{
//                       get saved has sent email_validation
                            val myPhone = MySession(this@LoginSignupActivity).retrieveSession("my_phone")
                            val hasSentEmailValidation = MySession(this@LoginSignupActivity).retrieveSession("has_sent_email_validation") as Boolean
                            val hasValidatedEmail = MySession(this@LoginSignupActivity).retrieveSession("has_validated_email") as Boolean
                            // A stored value that prints as empty counts the same as no phone.
                            if (myPhone != null && myPhone.toString().isNotEmpty()){
                               if (!hasValidatedEmail){
                                   if (hasSentEmailValidation){
                                       //                        show activate email
                                       dialogActivationEmail()
                                   }else{
//                        show verify email
                                       dialogVerifyEmail()
                                   }
                               }else{
                                   findViewById<TextInputEditText>(R.id.sign_up_user_name).setText(myPhone.toString())
                                   findViewById<LinearLayout>(R.id.signUp_house).visibility  = View.VISIBLE
                                   findViewById<LinearLayout>(R.id.login_house).visibility = View.GONE
                                   findViewById<LinearLayout>(R.id.register_email_house).visibility = View.GONE
                                   findViewById<LinearLayout>(R.id.register_email_verify_house).visibility = View.GONE
                               }
                            }else{
                                //                        show verify email
                                dialogVerifyEmail()
                            }
                        }
                    }
                }else{
                    // Every unsuccessful status, 5xx included, gets the same retry toast. The body
                    // is only logged.
                    val error: ResponseBody = response.errorBody()!!
                    val errorMsg: String = error.string()
                    Log.d("data_error_error",errorMsg)
                    val toast = Toast.makeText(context,"Unable to locate resource! please try again.",Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER,0,0)
                    toast.show()
                }
            }

        })
    }


    /**
     * Shared blocking alert for code and sign-up errors. Back and outside touches cannot close it;
     * only its button can.
     */
    fun validationCodeError(msg:String){
//           open generic dialog
        val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(msg)
        builder.setPositiveButton("Ok", ValidationCodeErrorCancelListener)
        builder.setCancelable(false)
        builder.show()
    }


//    success response
  @Throws(UnsupportedEncodingException::class, JSONException::class)
  private fun successLoginResponse(result: Model.Login) {
        // Runs these steps in order: decode the token payload, read the user fields, check the app
        // version, check that the account is enabled, save the session, handle a required password
        // change, then open the next activity. Either failed check returns before anything is
        // saved.
        val token = result.access_token
        // Splitting "aaa.bbb.ccc" on literal dots gives three segments. dropLastWhile removes only
        // trailing empty pieces, so "aaa.bbb." becomes two segments.
        val tokenData = token.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // the JWT payload is the second segment
        val body = tokenData[1]
        // getJson Base64-decodes the segment into UTF-8 text, and that text is parsed as the
        // payload object.
        val decoded = JSONObject(getJson(body))
        // getString returns the field's text whether "user" holds a nested object or a JSON
        // string, and that text is parsed again as an object.
        val user = JSONObject(decoded.getString("user"))
        // Each getString or getBoolean throws JSONException when its key is missing, as declared
        // in @Throws. So the payload must carry every key read below.
        val userId = user.getString("id")
        val firstName = user.getString("first_name")
        val lastName = user.getString("last_name")
        val otherNames = user.getString("other_name")
        val username = user.getString("username")
        val phoneNumber = user.getString("phone_number")
        val emailAddress = user.getString("email_address")
        val resetPassword = user.getBoolean("reset_password")
        val isLocked = user.getBoolean("is_locked")
        val lockedUntil = user.getString("locked_until")
        val passwordAttempt = user.getString("password_attempts")
        val businessName = user.getString("business_name")
        val userNumber = user.getString("user_number")
        val groupName = user.getString("number")
        val lineOfBusiness = user.getString("line_of_business")
        val businessCounty = user.getString("county")
        val businessDetailsAdded = user.getBoolean("business_profile_added")
        val isEnabled = user.getBoolean("is_enabled")
        // A JSON null comes back from getString as the text "null", which selects the null branch.
        // Otherwise the field is parsed as an object and its "number" is read.
        val contactPhoneJSON = if(user.getString("contact_phone") != null && user.getString("contact_phone")!="null"){
            JSONObject(user.getString("contact_phone"))
        }else{
            null
        }
        val contactPhone = contactPhoneJSON?.getString("number")
        val contactPerson = user.getString("contact_person")
        val businessType = user.getString("business_type")
        val identityType = user.getString("identity_type_id")
        val countryId = user.getString("country_id")
        // Same rule as the contact phone: when present, the postal object supplies "number",
        // "code" and "town".
        val postalAddressJSON = if(user.getString("postal_address") != null && user.getString("postal_address")!="null"){
            JSONObject(user.getString("postal_address"))
        }else{
            null
        }

        val postalAddress = postalAddressJSON?.getString("number")
        val postalCode = postalAddressJSON?.getString("code")
        val postalTown = postalAddressJSON?.getString("town")
        val businessLocation = user.getString("location")
        // app_versions is read as text and parsed into an array of supported version strings.
        val appVersions = JSONArray(user.getString("app_versions"))
        Log.d("user_idddd",userId.toString())
//        check for match version
        val version = UtilClss().getAppVersion(this)
        // Stays empty unless some entry equals the installed version. For example, with entries
        // "1.0" and "1.1" and installed "1.1", it becomes "1.1" and login continues.
        var versionStatus = ""
        for (i in 0 until appVersions.length()){
            if (version == appVersions[i]){
                versionStatus = appVersions[i].toString()
            }
        }
        // With no match, a blocking alert points to the store listing, and login stops before
        // anything is written to the session.
        if (versionStatus == ""){
//                    open generic dialog
            val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage("App version not supported. Please update to continue enjoying aminika services.")
            builder.setPositiveButton("Ok") { dialog, i ->
                dialog.cancel()
//                    open play store
                val appPackageName = packageName // getPackageName() from Context or Activity object
                // The market URI opens a store app when one is installed. If no activity handles
                // it, the web listing opens instead.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }
            builder.setCancelable(false)
            builder.show()
            return
        }
      // A disabled account also stops here, before the session is created.
      if (!isEnabled){
          val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
          builder.setTitle("Inactive account.")
          builder.setMessage("Your account is blocked please contact system admin.")
          builder.setPositiveButton("Ok", SuccessLoginCancelListener)
          builder.setCancelable(false)
          builder.show()
          return
      }
        // The session is created only after both checks pass. A null contact or postal value is
        // stored as the text "null" because of toString.
        MySession(this).createSession(
            token,
            userId,
            firstName,
            lastName,
            otherNames,
            username,
            emailAddress,
            businessName,
            lineOfBusiness,
            groupName,
            contactPhone.toString(),
            businessType,
            identityType,
            countryId,
            postalAddress.toString(),
            postalCode.toString(),
            postalTown.toString(),
            contactPerson,
            userNumber,
            phoneNumber,
            businessCounty,
            businessLocation)
      // trading_name is read separately with getString, so a missing key throws here after the
      // session has already been created.
      MySession(this).setTradingName(user.getString("trading_name"))
//        save save account exist
      MySession(this).setAccountCreated(true)
//        check for change of password require
      if (resetPassword){
          // When a password change is required, the session is already saved and the account flag
          // set. Confirming clears the password field and opens the change-password dialog, and no
          // activity is started.
          val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
          builder.setTitle("Change Password.")
          builder.setMessage("To continue, you need to change your password!!")
          builder.setPositiveButton("Ok") { dialog, id ->
              dialog.cancel()
//              clear input
              findViewById<TextInputEditText>(R.id.password).text?.clear()
//            open change password dialog
              MyDialogs().changePassword(this,"change_required")
          }
          builder.setCancelable(false)
          builder.show()
          return
      }
      // Opens business details setup or the dashboard depending on the profile flag. The
      // clear-task and new-task flags empty the back stack, so back cannot return here, and finish
      // closes this activity.
      if (!businessDetailsAdded){
          val intent = Intent(applicationContext, BusinessDetailActivity::class.java)
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          intent.putExtra("EXIT", true)
          startActivity(intent)
          finish()
      }else{
          val intent = Intent(applicationContext, DashboardActivity::class.java)
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          intent.putExtra("EXIT", true)
          startActivity(intent)
          finish()
      }

    }

    @Throws(UnsupportedEncodingException::class)
    private fun getJson(strEncoded: String): String {
        // Uses the URL-safe alphabet, which JWT segments are encoded with, then builds the string
        // as UTF-8.
        val decodedBytes: ByteArray = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, Charsets.UTF_8)
    }

//    get sign hash
    fun generateOPTKey(){
           // Logs the app hash values from AppSignatureHelper. The SMS Retriever API matches an
           // incoming message to the app by such a hash, so this is how that value can be read
           // during setup.
           val appSignatureHelper:AppSignatureHelper = AppSignatureHelper(this)
        Log.d("AppSignature",appSignatureHelper.appSignatures.toString())
    }



    /**
     * Registers a receiver for SMS_RETRIEVED_ACTION and starts the retriever client, which waits a
     * limited time for one matching message.
     */
    private fun startSMSListener() {
        try {
            // Unregisters the previous receiver first, so only one instance receives the broadcast
            // even when code entry is opened repeatedly.
            if (smsReceiver != null) unregisterReceiver(smsReceiver!!)
            smsReceiver = MySMSBroadcastReceiver()
            smsReceiver!!.initOTPListener(this)
            val intentFilter = IntentFilter()
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
            this@LoginSignupActivity.registerReceiver(smsReceiver, intentFilter)
            // The task's outcome goes to the success and failure listeners. The receiver's
            // callbacks into this activity are what deliver the code.
            val mClient: SmsRetrieverClient = SmsRetriever.getClient(this)
            val mTask: Task<Void> = mClient.startSmsRetriever()
            mTask.addOnSuccessListener(SmsSuccessListener)
            mTask.addOnFailureListener(SmsFailureListener)
        } catch (e: Exception) {
            // Any exception is printed and swallowed, so the code boxes can still be filled by
            // hand.
            e.printStackTrace()
        }
    }

    /**
     * A timeout leaves the boxes for manual entry and keeps the receiver registered until
     * onDestroy.
     */
    override fun onOTPTimeOut() {

    }

    /**
     * Takes the text after the first colon, trims it, and sends it to activateEmailValidation
     * without filling the boxes. Then it unregisters and clears the receiver.
     */
    override fun onOTPReceived(otp: String) {
        // For a message "Your code: 1234", getStringAfter gives " 1234", which trim turns into
        // "1234".
        val message = getStringAfter(otp)
        val cleanMsg = message.trim()
        activateEmailValidation(MySession(this).retrieveSession("my_phone") as String,cleanMsg)
        //        stop the listener
        if (smsReceiver != null)unregisterReceiver(smsReceiver!!);
        // Cleared after unregistering, so onDestroy and startSMSListener do not unregister the
        // same receiver a second time.
        smsReceiver = null
    }
    /**
     * Unregisters a receiver still held when the screen is destroyed, so it is not left registered
     * after this activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        //        stop the listener
        if (smsReceiver != null)unregisterReceiver(smsReceiver!!);
    }

    /**
     * substringAfter returns the part after the first colon. With no colon, the fallback returns
     * the whole input, so "1234" stays "1234".
     */
    fun getStringAfter(string: String): String {
        return string.substringAfter(":", string)
    }

    /**
     * Shows a long snackbar anchored on the given view. Callers pass the coordinator layout
     * login_context.
     */
    fun snackBar(view:View,msg:String){
        val snackBar = Snackbar.make(view,msg,Snackbar.LENGTH_LONG)
        snackBar.show()
    }

}
