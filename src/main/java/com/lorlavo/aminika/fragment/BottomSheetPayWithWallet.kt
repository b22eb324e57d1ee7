/*
 * Shows a bottom sheet where the user picks a wallet channel, enters a Kenyan phone number and
 * submits a payment for the amount passed in the fragment arguments. The selected channel is held
 * in the shared channel field, which the submit check and the later instruction dialogs both read.
 * Submitting posts a JSON request with a bearer token and, on a success code, either shows a toast
 * ("STK_PUSH") or opens a step-by-step dialog with the server's paybill, account and amount. From
 * that dialog, floatingAction saves those details in the session, starts the floating overlay
 * service and opens the SIM toolkit, after the overlay permission is checked.
 */
package com.lorlavo.aminika.fragment

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.Api
import com.lorlavo.aminika.utils.Firebase.FirebaseOperation
import com.lorlavo.aminika.utils.Model
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.RefreshToken
import com.lorlavo.aminika.utils.Validation
import com.lorlavo.aminika.utils.flotingAction.FloatingViewPayMent
import com.lorlavo.aminika.utils.uncodedErrors

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads its amount from the "amount" string argument, shows it in the header and sends that same
 * text to the server unchanged.
 */
class BottomSheetPayWithWallet() : BottomSheetDialogFragment(){

    /**
     * Built by ApiServiceProvider on first access only, so a sheet that is never submitted makes
     * no client.
     */
    private val apiService: Api by lazy(ApiServiceProvider)
    /**
     * Empty means no channel is chosen. It is set to "STK_PUSH", "EQUITEL" or "AIRTEL" by the
     * option rows and reset to empty by the back button. The submit check and both instruction
     * dialogs read it.
     */
    var channel = ""
    /**
     * Request code passed to startActivityForResult when askPermission opens the overlay settings
     * screen.
     */
    private val SYSTEM_ALERT_WINDOW_PERMISSION = 2084

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.layout_bottom_sheet_pay_with_wallet, container, false)
        val amount = arguments?.getString("amount")
        val closeDialog = rootView.findViewById<ImageView>(R.id.close_pay_with_wallet)
        val amountToPay = rootView.findViewById<TextView>(R.id.amount_to_pay)
        val mpesaPay = rootView.findViewById<LinearLayout>(R.id.mpesa_pay)
        val equtelChannel = rootView.findViewById<LinearLayout>(R.id.equtel_channel)
        val airtelChannel = rootView.findViewById<LinearLayout>(R.id.airtel_channel)
        val paymentOptions = rootView.findViewById<LinearLayout>(R.id.payment_options)
        val paymentNumber = rootView.findViewById<LinearLayout>(R.id.payment_number)
        val usernamePhoneNumber = rootView.findViewById<TextInputEditText>(R.id.username_phone_number)
        val usernamePhoneNumberLayout = rootView.findViewById<TextInputLayout>(R.id.username_phone_layout)
        val payWalletSubmit = rootView.findViewById<MaterialButton>(R.id.pay_wallet_submit)
        val backToChannel = rootView.findViewById<MaterialButton>(R.id.back_to_channel)
        amountToPay.text = "Kes. ${amount}"
        closeDialog.setOnClickListener {
            dismiss()
        }

        // Each channel row does the same three things: it records its channel code, swaps the
        // options panel for the number panel, and prefills the number saved under "my_phone" when
        // one exists.
        mpesaPay.setOnClickListener {
            channel = "STK_PUSH"
            paymentOptions.visibility = View.GONE
            paymentNumber.visibility = View.VISIBLE
            usernamePhoneNumberLayout.hint = "mpesa number"
            if (MySession(activity!!).retrieveSession("my_phone")!=null){
                usernamePhoneNumber.setText("${MySession(activity!!).retrieveSession("my_phone")}")
            }
        }

        equtelChannel.setOnClickListener {
            channel = "EQUITEL"
            paymentOptions.visibility = View.GONE
            paymentNumber.visibility = View.VISIBLE
            usernamePhoneNumberLayout.hint = "equitel number"
            if (MySession(activity!!).retrieveSession("my_phone")!=null){
                usernamePhoneNumber.setText("${MySession(activity!!).retrieveSession("my_phone")}")
            }
        }

        airtelChannel.setOnClickListener {
            channel = "AIRTEL"
            paymentOptions.visibility = View.GONE
            paymentNumber.visibility = View.VISIBLE
            usernamePhoneNumberLayout.hint = "airtel number"
            if (MySession(activity!!).retrieveSession("my_phone")!=null){
                usernamePhoneNumber.setText("${MySession(activity!!).retrieveSession("my_phone")}")
            }
        }

        // Clearing channel here is what makes a later submit without a channel fall into the
        // "select a channel" branch.
        backToChannel.setOnClickListener {
            channel = ""
            paymentOptions.visibility = View.VISIBLE
            paymentNumber.visibility = View.GONE
            usernamePhoneNumber.text?.clear()
        }

        // Checks run in a fixed order and stop at the first failure. An input of "  " trims to
        // empty and gets "required". A non-empty number that fails the "KE" check gets "invalid
        // phone number". Only after both pass is an empty channel reported.
        payWalletSubmit.setOnClickListener {
            if ("${usernamePhoneNumber.text}".trim().isEmpty()){
                usernamePhoneNumber.error = "required"
                usernamePhoneNumber.requestFocus()
            }else if (!Validation().validatePhoneNumber("${usernamePhoneNumber.text}".trim(),"KE")){
                usernamePhoneNumber.error = "invalid phone number"
                usernamePhoneNumber.requestFocus()
            }else if (channel.equals("")){
                Toast.makeText(activity, "select a channel", Toast.LENGTH_SHORT).show()
                // Reuses the back button's handler so the panels and the field are reset the same
                // way.
                backToChannel.performClick()
            }else{
                paympesa("$amount", channel,"${usernamePhoneNumber.text}".trim())
            }
        }

        // check for floating action permission
        floatingActionPermision()

        return rootView
    }



    /**
     * Builds the payment JSON from the arguments plus the session's "user_number" and the push
     * token, then posts it asynchronously. The callbacks turn the reply into a toast, an
     * instruction dialog, a token-refresh dialog or an error toast.
     */
    fun paympesa(amount: String, paymentMethod:String, mobile:String) {

        // Not cancelable, so the user cannot resubmit while the request runs; both callbacks close
        // it before doing anything else, and it closes with the sheet (a rotation) if still open.
        val loadDialog = ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()
        lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) loadDialog.dismiss() })

        val jsonObject = JSONObject()
        jsonObject.put("amount",amount)
        jsonObject.put("firebase_token","${FirebaseOperation().getToken()}")
        jsonObject.put("mobile_number",mobile)
        jsonObject.put("payment_channel", paymentMethod)
        // The session values are wrapped in string templates, so the request always carries
        // strings for these fields.
        jsonObject.put("user_number","${MySession(activity!!).retrieveSession("user_number")}")

        Log.d("data_sending", "${jsonObject.toString()}")

        // The JSON text is sent as the raw body with a UTF-8 JSON content type, not form-encoded.
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
        // The token saved under "my_token" goes in the Authorization header with the "Bearer "
        // prefix.
        apiService.payment("Bearer ${MySession(activity!!).retrieveSession("my_token")}", requestBody)
            .enqueue(object : Callback<Model.TopupAmount> {

                override fun onFailure(call: Call<Model.TopupAmount>, t: Throwable) {
                    loadDialog.cancel()
                    // The elvis return skips the error display once the fragment is no longer
                    // attached to an activity.
                    uncodedErrors(t, activity ?: return)
                }

                override fun onResponse(
                    call: Call<Model.TopupAmount>,
                    response: Response<Model.TopupAmount>
                ) {
                    loadDialog.cancel()
                    // A sheet closed meanwhile (a rotation) has no screen to answer on.
                    if (activity == null) return
                    if (response.isSuccessful) {
                        // Only api_code 1010 leads to any visible action. A 2xx reply with any
                        // other code closes the progress dialog and shows nothing.
                        if (response.body()!!.api_code == 1010) {
                            // "STK_PUSH" needs no follow-up screen, so only the server's
                            // description is shown. The other two channels show the paybill,
                            // account and amount returned in data.
                            if(paymentMethod == "STK_PUSH"){
                                Toast.makeText(activity, "${response.body()!!.api_code_description}", Toast.LENGTH_LONG).show()
                            }
                            if(paymentMethod == "AIRTEL"){
                                Log.d("data_found", "${response.body()!!.data}")
                                airtelMoneyPop(activity!!, "${response.body()!!.data.paybill}","${response.body()!!.data.account}", "${response.body()!!.data.amount}")
                            }
                            if(paymentMethod == "EQUITEL"){
                                Log.d("data_found", "${response.body()!!.data}")
                                equitelMoneyPop(activity!!, "${response.body()!!.data.paybill}","${response.body()!!.data.account}", "${response.body()!!.data.amount}")
                            }
                        }
                    } else {
                        // The error body is read once here for logging. It is a one-shot stream,
                        // so it cannot be read again later.
                        Log.d("error_found", "${response.errorBody()!!.string()}")
                        Log.d("error_found_code", "${response.code()}")
                        // Status codes split three ways. Any 5xx (for example 503) gives the
                        // system-error toast, 401 opens the token-refresh dialog, and anything
                        // else (for example 400 or 404) gives the generic error toast.
                        if (response.code() >= 500){
                            val toast = Toast.makeText(context, "System error please try again later.", Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }else if (response.code() == 401){
                            val refreshToken = RefreshToken()
                            refreshToken.dialogRefreshToken(activity!!)
                        }else{
                            val toast = Toast.makeText(context, "Error occurred! try again later.", Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                    }
                }
            })
    }



    /**
     * The context must be an Activity, because it is cast for the isFinishing check. The dialog
     * cannot be cancelled by back or an outside tap, so only its back button closes it.
     */
    fun airtelMoneyPop(context: Context, paybil:String,account:String,amount:String) {
        val dialog = Dialog(context)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_airtel_money)

        val lp = WindowManager.LayoutParams()
        // Copies the window's current attributes so only the width and height change. They are
        // applied after show, once the dialog window is on screen.
        lp.copyFrom(dialog.getWindow()!!.getAttributes())
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val paybillTextView = dialog.findViewById<TextView>(R.id.paybill_text)
        val accountTextView = dialog.findViewById<TextView>(R.id.account_text)
        val amountTextView = dialog.findViewById<TextView>(R.id.amount_text)
        val openAirtelButton = dialog.findViewById<MaterialButton>(R.id.open_airtel_button)
        val backToPayChannel = dialog.findViewById<MaterialButton>(R.id.back_to_payment_channel)

        // The numbers 5, 6 and 8 are step labels in the instructions the layout shows. The
        // server's values appear in brackets.
        paybillTextView.text = "5. Enter Business Name. ($paybil)."
        amountTextView.text = "6. Enter Amount KES. ($amount)."
        accountTextView.text = "8. Enter Reference. ($account)."

        // Showing a dialog on a finishing activity throws a bad-token error, so in that case the
        // dialog is built but never shown.
        if (!(context as Activity).isFinishing) {
            dialog.show();
            dialog.getWindow()!!.setAttributes(lp)
        }

        backToPayChannel.setOnClickListener {
            dialog.dismiss()
        }

        openAirtelButton.setOnClickListener {
            // Passes an empty dial argument, so floatingAction takes the SIM toolkit branch. It
            // uses the fragment's activity and the channel field, not the context parameter, and
            // leaves this dialog open.
            floatingAction(activity!!, paybil,account,amount, "",  channel)
        }

    }


    /**
     * Same flow as airtelMoneyPop but with the other layout and a full-height window.
     */
    fun equitelMoneyPop(context: Context, paybil:String,account:String,amount:String) {
        val dialog = Dialog(context)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_equitel)

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.getWindow()!!.getAttributes())
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT

        val paybillTextView = dialog.findViewById<TextView>(R.id.paybill_text)
        val accountTextView = dialog.findViewById<TextView>(R.id.account_text)
        val amountTextView = dialog.findViewById<TextView>(R.id.amount_text)
        val openEquitelButton = dialog.findViewById<MaterialButton>(R.id.open_equitel_button)
        val backToPayChannel = dialog.findViewById<MaterialButton>(R.id.back_to_payment_channel)

        paybillTextView.text = "5. Enter Business Name. ($paybil)."
        amountTextView.text = "6. Enter Amount KES. ($amount)."
        accountTextView.text = "8. Enter Reference. ($account)."

        if (!(context as Activity).isFinishing) {
            dialog.show();
            dialog.getWindow()!!.setAttributes(lp)
        }

        backToPayChannel.setOnClickListener {
            dialog.dismiss()
        }

        openEquitelButton.setOnClickListener {
            floatingAction(activity!!, paybil,account,amount, "", channel)
        }

    }

    /**
     * Saves paybill, account, channel and amount to the session before starting
     * FloatingViewPayMent. Then it opens the dialer when dial is "dial" and the SIM toolkit
     * otherwise. If the overlay permission is missing, it only asks for it; the user must tap
     * again after granting it.
     */
    fun floatingAction(context: Context, paybil:String, account:String, amount: String, dial: String, channel: String) {

        // session
        MySession(context).setPaybill(paybil)
        MySession(context).setAccount(account)
        MySession(context).setQuickPaChannel(channel)
        // Drops the decimals by truncation: "250.00" becomes 250.0 and then "250", and "99.9"
        // becomes "99".
        MySession(context).setAmount("${amount.toDouble().toInt()}")

        // Below API 23, overlay permission is granted at install time, so there is nothing to
        // check at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // only when the user is running Android 5.1 (API level 22) or lower
            context.startService(Intent(context, FloatingViewPayMent::class.java))
            if (dial == "dial") {
                dial(activity!!)
            } else {
                openSimToolKit(activity!!)
            }
        } else if (Settings.canDrawOverlays(context)) {
            // you have permission
            // only when the user is running Android 6.0
            // (API level 23) or above.
            context.startService(Intent(context, FloatingViewPayMent::class.java))
            if (dial == "dial") {
                dial(activity!!)
            } else {
                openSimToolKit(activity!!)
            }
        } else {
            // you don't have permission
            // only when the user is running Android 6.0
            // (API level 23) or above.
            val dialog = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
            dialog.setMessage("Aminika need System Alert Window Permission for this action")
            dialog.setPositiveButton("accept") { dialog, _ ->
                dialog.cancel()
                askPermission(activity!!)
            }
            dialog.setNegativeButton("Cancel",
                { dialog, _ -> dialog.cancel() })
            dialog.setCancelable(false)
            dialog.show()
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    fun askPermission(context: Context) {
        startActivityForResult(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.packageName)
            ), SYSTEM_ALERT_WINDOW_PERMISSION
        )
    }

    fun openSimToolKit(context: Context) {
        // Returns null when the package is absent or has no launchable activity, which leads to
        // the toast branch.
        val launchIntent = context.packageManager.getLaunchIntentForPackage("com.android.stk")
        if (launchIntent != null) {
            context.startActivity(launchIntent)
        } else {
            Toast.makeText(context,"Click again to open...",Toast.LENGTH_SHORT).show()
        }
    }

    fun dial(context: Context){
        // ACTION_DIAL only fills in the dialer and lets the user place the call, so no call
        // permission is needed. The number is URI-encoded because a raw "#" would start a URI
        // fragment and cut the number short.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:${Uri.encode(" *126# ")}")
        context.startActivity(intent)
    }


    /**
     * Runs on every onCreateView. On API 23 or higher without overlay permission, it blocks with a
     * prompt: Cancel also dismisses the whole sheet, and accept opens settings while the sheet
     * stays up.
     */
    fun floatingActionPermision(){
        // check for floating action permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) { // android M or higher & permission not granted
                val dialog = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
                dialog.setMessage("Please allow Aminika to show notifications.")
                dialog.setPositiveButton("accept") { dialog, _ ->
                    dialog.cancel()
                    askPermission(activity!!)
                }
                dialog.setNegativeButton("Cancel",
                    { dialog, _ ->
                        dialog.cancel()
                        dismiss()
                          })
                dialog.setCancelable(false)
                dialog.show()
            }
        }
    }

}
