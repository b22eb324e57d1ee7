/*
 * Sends a service request to the backend as JSON and turns the outcome into on-screen feedback. A
 * non-cancelable progress dialog covers the call and is closed first in both callbacks. The
 * response code picks the result: a success with api code 1010 shows a consent notice, 401 opens
 * the token refresh dialog, 402 opens an insufficient-funds dialog that can lead to the wallet
 * top-up sheet, and any other error shows a toast. The passed context has to be an Activity, and
 * it has to be a FragmentActivity for the top-up path to work.
 */
package com.lorlavo.aminika.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.lorlavo.aminika.R
import com.lorlavo.aminika.fragment.BottomSheetPayWithWallet
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServiceRequest {

    /**
     * Created lazily on the first request and then reused by every later call on this instance.
     */
    private val apiService: Api by lazy {
        Api.create()
    }

    /**
     * The JSON is sent as the body exactly as given, and screenStatus is passed on unchanged to
     * the success dialog.
     */
    fun requestService(context: Context,json:JSONObject,screenStatus:String) {

        // Because the dialog cannot be cancelled, the user is blocked until onFailure or
        // onResponse cancels it.
        val loadDialog = ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()

        var mediaType = MediaType.parse("application/json; charset=utf-8")
        var body = RequestBody.create(mediaType, json.toString())
        // The token is read from the session under "my_token" on every call and sent with a
        // "Bearer " prefix.
        apiService.serviceRequest("Bearer ${MySession(context).retrieveSession("my_token")}",body)
            .enqueue(object : Callback<Model.ServiceRequest> {
                override fun onFailure(call: Call<Model.ServiceRequest>, t: Throwable) {
                    loadDialog.cancel()
                    uncodedErrors(t,context)
                }
                override fun onResponse(
                    call: Call<Model.ServiceRequest>,
                    response: Response<Model.ServiceRequest>
                ) {
                    loadDialog.cancel()
                    if (response.isSuccessful){
                        // A successful response with any api code other than 1010 only closes the
                        // loader and shows nothing else.
                        if (response.body()!!.api_code ==1010){
                            Log.d("data_found", response.body()!!.api_code_description.toString())
                            MyDialogs().dialogService(context,"A request for consent has been sent to the customer's mobile number. Kindly request the customer to check their mobile phone and accept. \nA notification with service result will be sent once processing is complete." ,screenStatus)
                        }
                    }else{
                        // The error body is read into a string once and that string is reused for
                        // logging and for the 402 parse, since a response body stream can be read
                        // only once.
                        val errorBody = response.errorBody()!!.string()
                        Log.d("error_found", errorBody)
                        Log.d("error_found_code", response.code().toString())
                        // The checks run in order: any code of 500 or above first, then 401, then
                        // 402, and anything else, such as 400 or 404, falls to the generic toast.
                        if (response.code() >= 500) {
                            val toast = Toast.makeText(
                                context,
                                "System error please try again later.",
                                Toast.LENGTH_LONG
                            )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        } else if (response.code() == 401) {
                            RefreshToken().dialogRefreshToken(context)
                        }else if (response.code() == 402) {
                            // The 402 body is parsed for data.deficit. A deficit of 250, for
                            // example, gives "please top up 250 to complete the service." and
                            // passes "250" on as the amount for the wallet sheet.
                            val data: Model.InsuficientFunds = Gson().fromJson(errorBody, Model.InsuficientFunds::class.java)
                            val fundValue: String = data.data.deficit.toString()
                            val topUpValue = "You have insufficient funds! please top up ${fundValue} to complete the service."
                            insufincientFunds(context,topUpValue,fundValue)
                        }
                        else {
                            val toast = Toast.makeText(
                                context,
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
     * Shows a full-width, non-dismissable prompt with msg, and the OK button carries amount into
     * the wallet payment sheet. The cast to Activity and the later cast to FragmentActivity both
     * need the context to be of those types.
     */
    fun insufincientFunds(context:Context, msg:String, amount:String) {
        var params: WindowManager.LayoutParams
        val dialog = Dialog(context)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_insuficent_fund)
        // The window attributes are copied and then widened to full width, but they are applied
        // only after show, inside the same finishing check.
        params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window!!.attributes)
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        val dialogMsg     = dialog.findViewById<TextView>(R.id.dialog_fund_msg)
        val dialog_ok     = dialog.findViewById<MaterialButton>(R.id.fund_dialog_ok)
        val dialog_cancel = dialog.findViewById<MaterialButton>(R.id.fund_dialog_cancel)
        dialogMsg.text    = msg
        // When the activity is finishing, the dialog is never shown, although the button listeners
        // below are still attached.
        if (!(context as Activity).isFinishing) {
            dialog.show()
            dialog.window!!.attributes = params
        }
        dialog_cancel.setOnClickListener {
            dialog.dismiss()
        }
        // Opens BottomSheetPayWithWallet with the amount under the "amount" key in its arguments,
        // then closes this prompt.
        dialog_ok.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("amount", amount)
            val fragmentManager = (context as FragmentActivity).supportFragmentManager
            val bottomSheetPayWithWallet = BottomSheetPayWithWallet()
            bottomSheetPayWithWallet.arguments = bundle
            bottomSheetPayWithWallet.show(fragmentManager, bottomSheetPayWithWallet.tag)
            dialog.dismiss()
        }
    }
}
