/*
 * Builds and shows full-width, title-less modal dialogs for the app's activities, and runs the
 * password-change request. Each dialog method inflates a layout, copies the window's layout
 * attributes and widens them, shows the dialog only while the host activity is not finishing, and
 * then wires its buttons. Most OK buttons pick a follow-up call on the host activity from a
 * `screen` key, so the key and the activity type passed in must match. `changePassword` stores its
 * dialog in a shared field, collects and checks input, then hands off to `changePasswordNow`. That
 * method posts the request and dismisses the stored dialog when the call succeeds.
 */
package com.lorlavo.aminika.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.AddNewLoanActivity
import com.lorlavo.aminika.activities.BusinessDetailActivity
import com.lorlavo.aminika.activities.BusinessDetailEditActivity
import com.lorlavo.aminika.activities.DashboardActivity
import com.lorlavo.aminika.activities.LoginSignupActivity
import com.lorlavo.aminika.activities.SearchResultActivity
import com.lorlavo.aminika.activities.TransactionHistoryActivity

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no state between dialogs except the lazily built API client and the most recent password
 * dialog.
 */
class MyDialogs {
    /**
     * Built on first access, which in this class happens only inside `changePasswordNow`.
     * Dialog-only use never creates it.
     */
    private val apiService: Api by lazy { Api.create() }

    /**
     * The context must be an `Activity`, because the cast in the finishing check throws
     * `ClassCastException` otherwise. The dialog can still be closed with the back button, since
     * only outside touches are blocked.
     */
    fun dialogConsentDeclined(context: Context) {
        val dialogConsentDecline = Dialog(context)
        dialogConsentDecline.setCanceledOnTouchOutside(false)
        dialogConsentDecline.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConsentDecline.setContentView(R.layout.layout_consent_decline)

        val lp = WindowManager.LayoutParams()
        // Starts from the window's current attributes so only width and height change. The window
        // is assumed present because a content view was just set.
        lp.copyFrom(dialogConsentDecline.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val closeDialog: ImageView = dialogConsentDecline.findViewById(R.id.close_dialog_consent)
        // If the activity is finishing, nothing is shown, but the close listener below is still
        // attached to the unshown dialog.
        if (!(context as Activity).isFinishing) {
            dialogConsentDecline.show()
            // The widened attributes are applied only after `show()`, in the same guarded block,
            // so they never touch an unshown dialog.
            dialogConsentDecline.window!!.attributes = lp
        }
        closeDialog.setOnClickListener {
            dialogConsentDecline.dismiss()
        }
    }

    /**
     * Blocks back-press and outside taps, so the OK button is the only way out. `screen` selects
     * which host-activity method runs on OK, and `msg` fills the body text.
     */
    fun dialogSuccess(context: Context, msg: String, screen: String) {
        val dialogSuccess = Dialog(context)
        dialogSuccess.setCancelable(false)
        dialogSuccess.setCanceledOnTouchOutside(false)
        dialogSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogSuccess.setContentView(R.layout.layout_success)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialogSuccess.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val msgDialog: TextView = dialogSuccess.findViewById(R.id.dialog_msg)
        val succDialogOk: MaterialButton = dialogSuccess.findViewById(R.id.success_dialog_ok)
        msgDialog.text = msg
        if (!(context as Activity).isFinishing) {
            dialogSuccess.show()
            dialogSuccess.window!!.attributes = lp
        }
        succDialogOk.setOnClickListener {
            // Each key casts the context to one activity type. For example, `"loan_created"` from
            // any activity other than `AddNewLoanActivity` throws on click. The host callback runs
            // before the dismiss, and unknown keys only dismiss.
            when (screen) {
                "email_validation" -> {
                    (context as LoginSignupActivity).dialogActivationEmail()
                    dialogSuccess.dismiss()
                }
                "account_created" -> {
                    (context as LoginSignupActivity).signupSuccess()
                    dialogSuccess.dismiss()
                }
                "override_account" -> {
                    (context as LoginSignupActivity).overrideAccount()
                    dialogSuccess.dismiss()
                }
                "business_account_created" -> {
                    (context as BusinessDetailActivity).goToLogIn()
                    dialogSuccess.dismiss()
                }
                "business_account_updated" -> {
                    (context as BusinessDetailEditActivity).goToLogIn()
                    dialogSuccess.dismiss()
                }
                "customer_created" -> {
                    (context as DashboardActivity).refreshCustomerList()
                    dialogSuccess.dismiss()
                }
                "loan_created" -> {
                    (context as AddNewLoanActivity).finishAddNewLoan()
                    dialogSuccess.dismiss()
                }
                else -> dialogSuccess.dismiss()
            }
        }
    }

    /**
     * Reuses the success layout with a fixed title. The OK button always dismisses the dialog, and
     * it navigates first only for one key.
     */
    fun dialogService(context: Context, msg: String, screen: String) {
        val dialogSuccess = Dialog(context)
        dialogSuccess.setCancelable(false)
        dialogSuccess.setCanceledOnTouchOutside(false)
        dialogSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogSuccess.setContentView(R.layout.layout_success)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialogSuccess.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val msgDialog: TextView = dialogSuccess.findViewById(R.id.dialog_msg)
        val title: TextView = dialogSuccess.findViewById(R.id.success_title)
        val succDialogOk: MaterialButton = dialogSuccess.findViewById(R.id.success_dialog_ok)
        title.text = "Request submitted"
        msgDialog.text = msg
        if (!(context as Activity).isFinishing) {
            dialogSuccess.show()
            dialogSuccess.window!!.attributes = lp
        }
        succDialogOk.setOnClickListener {
            when (screen) {
                "service_success" -> {
                    // For `"service_success"` it opens the transaction history screen with a
                    // `client_id` extra. The new activity starts on top of the current one, and
                    // this dialog is dismissed afterwards.
                    val intent = Intent(context, TransactionHistoryActivity::class.java)
                    intent.putExtra("client_id", "")
                    context.startActivity(intent)
                }
            }
            dialogSuccess.dismiss()
        }
    }

    /**
     * Offers three exits: the close icon, the cancel button and OK. Only OK with
     * `"override_account"` calls back into `LoginSignupActivity`.
     */
    fun dialogWaning(context: Context, msg: String, screen: String) {
        val dialogSuccess = Dialog(context)
        dialogSuccess.setCancelable(false)
        dialogSuccess.setCanceledOnTouchOutside(false)
        dialogSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogSuccess.setContentView(R.layout.layout_warning_dialog)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialogSuccess.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val closeDialog: ImageView = dialogSuccess.findViewById(R.id.close_dialog_success)
        val msgDialog: TextView = dialogSuccess.findViewById(R.id.dialog_msg)
        val succDialogOk: MaterialButton = dialogSuccess.findViewById(R.id.success_dialog_ok)
        val succDialogNo: MaterialButton =
            dialogSuccess.findViewById(R.id.success_dialog_cancel)
        msgDialog.text = msg
        if (!(context as Activity).isFinishing) {
            dialogSuccess.show()
            dialogSuccess.window!!.attributes = lp
        }

        closeDialog.setOnClickListener {
            dialogSuccess.dismiss()
        }
        succDialogNo.setOnClickListener {
            dialogSuccess.dismiss()
        }
        succDialogOk.setOnClickListener {
            when (screen) {
                "override_account" -> {
                    (context as LoginSignupActivity).overrideAccount()
                    dialogSuccess.dismiss()
                }
                else -> dialogSuccess.dismiss()
            }
        }
    }

    /**
     * Has no key-specific handling. Whatever `screen` holds, the `when` falls to `else`, so OK
     * just dismisses.
     */
    fun dialogStkAwaiting(context: Context, msg: String, screen: String) {
        val dialogStkAwaiting = Dialog(context)
        dialogStkAwaiting.setCancelable(false)
        dialogStkAwaiting.setCanceledOnTouchOutside(false)
        dialogStkAwaiting.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogStkAwaiting.setContentView(R.layout.layout_stk_awaiting)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialogStkAwaiting.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val msgDialog: TextView = dialogStkAwaiting.findViewById(R.id.dialog_msg)
        val succDialogOk: MaterialButton = dialogStkAwaiting.findViewById(R.id.success_dialog_ok)
        msgDialog.text = msg
        if (!(context as Activity).isFinishing) {
            dialogStkAwaiting.show()
            dialogStkAwaiting.window!!.attributes = lp
        }
        succDialogOk.setOnClickListener {
            when (screen) {
                else -> dialogStkAwaiting.dismiss()
            }
        }
    }

    /**
     * Writes the shared `dialogChangePass` field, which `changePasswordNow` later dismisses.
     * Calling this again replaces the reference, so only the latest dialog can be dismissed by a
     * successful request.
     */
    fun changePassword(context: Context, type: String) {
        dialogChangePass = Dialog(context)
        dialogChangePass.setCancelable(false)
        dialogChangePass.setCanceledOnTouchOutside(false)
        dialogChangePass.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogChangePass.setContentView(R.layout.layout_password_change)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialogChangePass.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val changePoldPass: TextInputEditText = dialogChangePass.findViewById(R.id.password_old)
        val changePNewPass: TextInputEditText = dialogChangePass.findViewById(R.id.password_new)
        val changePNewcPass: TextInputEditText =
            dialogChangePass.findViewById(R.id.password_new_confirm)
        val dialogConfirmPass: MaterialButton = dialogChangePass.findViewById(R.id.password_dialog_ok)
        val dialogCloseDialog: MaterialButton = dialogChangePass.findViewById(R.id.password_dialog_cancel)

        if (!(context as Activity).isFinishing) {
            dialogChangePass.show()
            dialogChangePass.window!!.attributes = lp
        }

        dialogCloseDialog.setOnClickListener {
            dialogChangePass.dismiss()
        }
        // With `"change_required"`, the cancel button is hidden. Together with the non-cancelable
        // setting, the user can then leave only through a successful change.
        if (type == "change_required")
            dialogCloseDialog.visibility = View.GONE
        else
            dialogCloseDialog.visibility = View.VISIBLE

        // The checks run in this order: old password, new password, confirm field, match, length.
        // The first failure sets an error, focuses that field and stops, so at most one rule is
        // reported per tap.
        dialogConfirmPass.setOnClickListener {

            if (changePoldPass.text.toString().trim().isEmpty()) {
                changePoldPass.error = "required"
                changePoldPass.requestFocus()
                return@setOnClickListener
            }
            if (changePNewPass.text.toString().trim().isEmpty()) {
                changePNewPass.error = "required"
                changePNewPass.requestFocus()
                return@setOnClickListener
            }
            if (changePNewcPass.text.toString().trim().isEmpty()) {
                changePNewcPass.error = "required"
                changePNewcPass.requestFocus()
                return@setOnClickListener
            }
            // The comparison uses trimmed text, so `"abcd "` and `"abcd"` match. The trimmed
            // values are also the ones sent.
            if (changePNewPass.text.toString().trim() != changePNewcPass.text.toString().trim()) {
                changePNewPass.error = "password mismatch"
                changePNewcPass.error = "password mismatch"
                changePNewPass.requestFocus()
                return@setOnClickListener
            }
            val validatePass = Validation()
            if (!validatePass.passwordLength(changePNewPass.text.toString().trim())) {
                changePNewPass.error = "invalid password! minimum length 4 characters"
                changePNewPass.requestFocus()
                return@setOnClickListener
            }
            // The dialog stays open here. It is dismissed only inside the response handler, after
            // a 1010 API code.
            changePasswordNow(
                context,
                changePoldPass.text.toString().trim(),
                changePNewPass.text.toString().trim(),
                type
            )
        }
    }

    /**
     * `screen` receives the `type` given to `changePassword`. It decides only whether a successful
     * change sends the user back to the login screen.
     */
    fun changePasswordNow(
        context: Context,
        password_old: String,
        password_new: String,
        screen: String,
    ) {
        // The non-cancelable progress dialog is cancelled in both callbacks, so every finished
        // call removes it.
        val loadDialog = ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        loadDialog.show()
        val jsonObject = JSONObject()
        // The username and bearer token come from the stored session, read once for the body and
        // once for the header.
        jsonObject.put("username", MySession(context).retrieveSession("my_user_name"))
        jsonObject.put("password", password_new)
        jsonObject.put("old_password", password_old)

        val requestBody: RequestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            jsonObject.toString()
        )
        val changePasswordCall = apiService.changePassword(
            "Bearer " + MySession(context).retrieveSession("my_token"),
            requestBody
        )
        // The callbacks run after `changePassword` has returned, and they reference the context
        // and the shared dialog field at that later time.
        changePasswordCall.enqueue(object : Callback<Model.ChangePassword> {
            override fun onFailure(call: Call<Model.ChangePassword>, t: Throwable) {
                loadDialog.cancel()
                // Network or conversion failures go to `uncodedErrors`. The password dialog stays
                // open so the user can retry.
                uncodedErrors(t, context)
            }

            override fun onResponse(
                call: Call<Model.ChangePassword>,
                response: Response<Model.ChangePassword>,
            ) {
                loadDialog.cancel()
                if (response.isSuccessful) {
                    // The body is force-unwrapped, so a successful response with an empty body
                    // throws. Only API code 1010 is acted on, and any other code closes just the
                    // progress dialog.
                    when (response.body()!!.api_code) {
                        1010 -> {
                            val toast =
                                Toast.makeText(
                                    context,
                                    response.body()!!.api_code_description.toString(),
                                    Toast.LENGTH_LONG
                                )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                            dialogChangePass.dismiss()
                            // An empty `screen` clears the task and restarts `LoginSignupActivity`
                            // with `EXIT` set to true. A `"change_required"` or other non-empty
                            // value only shows the toast and dismisses the dialog.
                            if (screen == "") {
                                val intent = Intent(context, LoginSignupActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.putExtra("EXIT", true)
                                context.startActivity(intent)
                            }
                        }
                    }
                } else {
                    // The error body is read before branching, but it is logged only in the branch
                    // for codes up to 500.
                    val error = response.errorBody()!!.string()
                    // Strictly greater than 500, so 503 shows the system-error toast. A 500 falls
                    // through to the generic message, and 409 reports an invalid password.
                    if (response.code() > 500) {
                        val toast =
                            Toast.makeText(
                                context,
                                "System error please try again later.",
                                Toast.LENGTH_LONG
                            )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    } else {
                        Log.d("error_found", error)
                        Log.d("error_found_code", response.code().toString())
                        if (response.code() == 409) {
                            val toast =
                                Toast.makeText(
                                    context,
                                    "Invalid password.",
                                    Toast.LENGTH_LONG
                                )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        } else {
                            val toast =
                                Toast.makeText(
                                    context,
                                    "Error occurred! try again later.",
                                    Toast.LENGTH_LONG
                                )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Set only by `changePassword`. Reading it in `changePasswordNow` before any `changePassword`
     * call throws `UninitializedPropertyAccessException`.
     */
    lateinit var dialogChangePass: Dialog

    /**
     * Shows the error layout. The close icon always just dismisses, while OK may first call back
     * into the host activity.
     */
    fun dialogeror(context: Context, msg: String, screen: String) {
        val dialogSuccess = Dialog(context)
        dialogSuccess.setCancelable(false)
        dialogSuccess.setCanceledOnTouchOutside(false)
        dialogSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogSuccess.setContentView(R.layout.layout_error)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialogSuccess.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val closeDialog: ImageView = dialogSuccess.findViewById(R.id.close_dialog_success)
        val msgDialog: TextView = dialogSuccess.findViewById(R.id.dialog_msg)
        val succDialogOk: MaterialButton = dialogSuccess.findViewById(R.id.success_dialog_ok)
        msgDialog.text = msg
        if (!(context as Activity).isFinishing) {
            dialogSuccess.show()
            dialogSuccess.window!!.attributes = lp
        }

        closeDialog.setOnClickListener {
            dialogSuccess.dismiss()
        }
        succDialogOk.setOnClickListener {
            // `"customer_not_found"` and `"customer_loan_list"` both need a `DashboardActivity`
            // host, and `"search_failed"` needs a `SearchResultActivity`. Any other key only
            // dismisses.
            when (screen) {
                "customer_not_found" -> {
                    (context as DashboardActivity).refreshCustomerList()
                    dialogSuccess.dismiss()
                }
                "customer_loan_list" -> {
                    (context as DashboardActivity).goToHomeTab()
                    dialogSuccess.dismiss()
                }
                "search_failed" -> {
                    (context as SearchResultActivity).searchAgain()
                    dialogSuccess.dismiss()
                }
                else -> dialogSuccess.dismiss()
            }
        }
    }
}
