/*
 * Asks the signed-in user to re-enter their password in a dialog and logs in again with the stored
 * user name to get a new access token. The button handler calls login, which sends a Retrofit
 * request with grant type "password" behind a progress dialog. On success, successLoginResponse
 * decodes the token's payload segment, rewrites the session with the user details and closes the
 * refresh dialog. Errors go to uncodedErrors or errorResponseLogin, and server errors show a
 * toast. successLoginResponse reads the dialog field, so dialogRefreshToken must run first on the
 * same instance.
 */
package com.lorlavo.aminika.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.lorlavo.aminika.R

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefreshToken {

    /**
     * Set only by dialogRefreshToken; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: Dialog

    /**
     * Created on the first login call and reused by later calls on this instance.
     */
    private val apiService: Api by lazy { Api.create() }
    /**
     * The context must be an Activity, because the cast below throws ClassCastException for any
     * other Context.
     */
    fun dialogRefreshToken(context: Context) {
        dialog = Dialog(context)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_refresh_token)
        // Copies the dialog window's current attributes and changes only the size; they are
        // applied after show() below.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        val closeDialogRefreshToken: ImageView = dialog.findViewById(R.id.close_dialog_refresh_token)
        val refreshPassword: TextInputEditText = dialog.findViewById(R.id.refresh_password)
        val refreshTokenButton: MaterialButton = dialog.findViewById(R.id.refresh_token_button)

        // If the activity is finishing, the dialog is not shown, but the listeners below are still
        // attached.
        if (!(context as Activity).isFinishing) {

            dialog.show()
            dialog.window!!.attributes = layoutParams
        }

        refreshTokenButton.setOnClickListener {
            // A blank or whitespace-only password shows an error on the field and does not call
            // login.
            if (refreshPassword.text.toString().trim().isEmpty()){
                refreshPassword.requestFocus()
                refreshPassword.error = "required"
            } else{
                login(
                    MySession(context).retrieveSession("my_user_name").toString(),
                    refreshPassword.text.toString().trim(),
                    context
                )
            }
        }

        closeDialogRefreshToken.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun login(username: String, password: String, context: Context) {

        // The progress dialog cannot be cancelled by the user; each callback dismisses it before
        // doing anything else.
        val mProgressDialog = ProgressDialog(context)
        mProgressDialog.setMessage("Loading please wait...")
        mProgressDialog.setCancelable(false)
        mProgressDialog.show()

        // The Basic scheme header is built from genGrantTypeBase64's result and sent with the user
        // name and password.
        val authorization = "Basic ${genGrantTypeBase64()}"
        val loginApi = apiService.loginApi(authorization, username, password, "password")
        loginApi.enqueue(object : Callback<Model.Login> {
            override fun onFailure(call: Call<Model.Login>, t: Throwable) {
                mProgressDialog.dismiss()
                uncodedErrors(t, context)

            }

            override fun onResponse(
                call: Call<Model.Login>,
                response: Response<Model.Login>
            ) {
                mProgressDialog.dismiss()
                if (response.isSuccessful) {
                    // Only 2xx codes reach here.
                    successLoginResponse(response.body()!!, context)
                } else {
                    // The error body can be read only once, so it is kept as a string for both
                    // logging and parsing.
                    val errorString = response.errorBody()!!.string()
                    Log.d("error_loading", errorString)
                    // Codes from 500 up get the generic message; 4xx are parsed as
                    // Model.LoginError.
                    if (response.code() >= 500) {
                        val message = "System error please try again later."
                        val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    } else {
                        val errorLogin =
                            Gson().fromJson(errorString, Model.LoginError::class.java)
                        errorResponseLogin(errorLogin, response.code(), context)
                    }
                }
            }

        })

    }

    private fun successLoginResponse(result: Model.Login, context: Context) {

        // The token is expected to have dot-separated segments; for "aaa.bbb.ccc", the split gives
        // three parts and index 1 is "bbb".
        val accessT = result.access_token

        // The second segment of the token holds the payload with the user details
        val splitToken = accessT.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // A token with fewer than two segments throws here. The payload's "user" value is read as
        // text and parsed again as its own object.
        val jsonObject = JSONObject(getJson(splitToken[1]))
        val userDetails = JSONObject(jsonObject.getString("user"))
        Log.d("data_loggerss", userDetails.toString())


        // Each getString throws JSONException if its key is missing; a JSON null comes back as the
        // text "null".
        val my_user_id = userDetails.getString("id")
        val first_name_v = userDetails.getString("first_name")
        val last_name_v = userDetails.getString("last_name")
        val other_name_v = userDetails.getString("other_name")

        val phone_number = userDetails.getString("phone_number")
        val user_name_v = userDetails.getString("username")

        val email_address = userDetails.getString("email_address")

        val is_reset_password = userDetails.getBoolean("reset_password")
        val is_locked = userDetails.getBoolean("is_locked")
        val locked_until = userDetails.getString("locked_until")
        val password_attempts = userDetails.getString("password_attempts")

        val business_name = userDetails.getString("business_name")
        val user_number = userDetails.getString("user_number")
        val line_of_business = userDetails.getString("line_of_business")
        val county = userDetails.getString("county")

        val is_enabled = userDetails.getBoolean("is_enabled")
        val biz_number = userDetails.getString("number")


        val conPhone = userDetails.getString("contact_phone")
        // getString gives a JSON null as the text "null": no contact phone then.
        val jsonObjectConPhone = if (conPhone != "null") JSONObject(conPhone) else null
        // With no contact phone, the safe call yields null, and toString() stores the text "null".
        val contact_phone = jsonObjectConPhone?.getString("number").toString()

        val contact_person = userDetails.getString("contact_person")

        val business_type = userDetails.getString("business_type")
        val identity_type_id = userDetails.getString("identity_type_id")
        val country_id = userDetails.getString("country_id")

        var postal_number: String? = null
        var postal_code: String? = null
        var postal_town: String? = null
        val postal_address = userDetails.getString("postal_address")


        var jsonObjectPostalAdd: JSONObject? = null
        // The postal object is parsed only when the value is not JSON null. Otherwise the three
        // postal values stay null and are saved as "null" through toString() below.
        if (postal_address != null && userDetails.getString("postal_address") != "null"){
            jsonObjectPostalAdd = JSONObject(userDetails.getString("postal_address"))

            postal_number = jsonObjectPostalAdd.getString("number")
            postal_code = jsonObjectPostalAdd.getString("code")
            postal_town = jsonObjectPostalAdd.getString("town")
        }

        val location = userDetails.getString("location")

        val mySession = MySession(context)
        // The arguments are positional, so their order must match createSession's parameters.
        mySession.createSession(
            accessT,
            my_user_id,
            first_name_v,
            last_name_v,
            other_name_v,
            user_name_v,
            email_address,
            business_name,
            line_of_business,
            biz_number,
            contact_phone,
            business_type,
            identity_type_id,
            country_id,
            postal_number.toString(),
            postal_code.toString(),
            postal_town.toString(),
            contact_person,
            user_number,
            phone_number,
            county,
            location
        )

        // Closed only after a successful login; on failure the dialog stays open so the user can
        // retry.
        dialog.dismiss()
    }

    private fun getJson(strEncoded: String): String {

        // URL_SAFE expects '-' and '_' in place of '+' and '/'. Invalid input throws
        // IllegalArgumentException.
        val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)

        return String(decodedBytes, charset("UTF-8"))
    }
}
