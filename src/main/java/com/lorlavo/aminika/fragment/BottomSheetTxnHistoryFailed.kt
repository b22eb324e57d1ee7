/*
 * Shows one transaction from the history as a bottom sheet and lets the user either re-request the
 * service or ask for the history to refresh. The caller must pass the data in through receiveData
 * before the sheet's view is created, because onCreateView reads those fields to fill the labels
 * and to pick a status state. The status id selects one of five state methods, each of which
 * toggles the success and fail labels and the request and refresh buttons. The request button
 * checks the stored fields, builds a JSON body and hands it to ServiceRequest. The refresh button
 * closes the sheet and sends a local broadcast.
 */
package com.lorlavo.aminika.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.Firebase.FirebaseOperation
import com.lorlavo.aminika.utils.MySession
import com.lorlavo.aminika.utils.ServiceRequest

import org.json.JSONObject

class BottomSheetTxnHistoryFailed : BottomSheetDialogFragment() {

    /**
     * These views are assigned only in onCreateView, so calling any status method before the view
     * exists throws UninitializedPropertyAccessException.
     */
    lateinit var txn_status_success        : TextView
    lateinit var txn_status_fail           : TextView
    lateinit var txn_history_request       : MaterialButton
    lateinit var txn_history_refresh       : MaterialButton
    lateinit var txn_history_cancel        : MaterialButton

    /**
     * Every field starts empty, and the code treats an empty value and the literal text "null" the
     * same way: as missing.
     */
    var _client_id                        :String   = ""
    var _cleintName                       :String   = ""
    var _clientPhone                      :String   = ""
    var _clientIdentity                   :String   = ""
    var _identity_type_id                 :String   = ""
    var _statusName                       :String   = ""
    var _statusId                         :String   = ""
    var _serviceName                      :String   = ""
    var _serviceId                        :String   = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.layout_bottom_sheet_txn_history_failed, container, false)

        val txn_service_title = v.findViewById<TextView>(R.id.transaction_name)
        txn_status_success    = v.findViewById(R.id.txn_status_success)
        txn_status_fail       = v.findViewById(R.id.txn_status_fail)
        val txn_client_name   = v.findViewById<TextView>(R.id.client_name)
        val txn_client_ident  = v.findViewById<TextView>(R.id.client_identity)
        val txn_client_phone  = v.findViewById<TextView>(R.id.client_phone)
        txn_history_request   = v.findViewById(R.id.txn_history_request)
        txn_history_refresh   = v.findViewById(R.id.txn_history_refresh)
        txn_history_cancel    = v.findViewById(R.id.txn_history_cancel)
        val close_txn_details = v.findViewById<ImageView>(R.id.close_txn_history_details)

        // A missing value is shown as "---". For example, a _serviceName of "null" displays "---",
        // not the word null.
        txn_service_title.setText(if(_serviceName != "null" && _serviceName != ""){_serviceName}else{"---"})
        txn_client_name.setText(if(_cleintName != "null" && _cleintName != ""){_cleintName}else{"---"})
        txn_client_ident.setText(if(_clientIdentity != "null" && _clientIdentity != ""){_clientIdentity}else{"---"})
        txn_client_phone.setText(if(_clientPhone != "null" && _clientPhone != ""){_clientPhone}else{"---"})

        // the status id decides which state the sheet shows
        if(_statusId == "1")
        {
            // Only status "1" shows the waiting-payment state, which hides both action buttons.
            statusPayment()
        }
        else if(_statusId == "2")
        {
            // Statuses "2", "3", "5" and "7" share the processing state, which offers only
            // refresh.
            statusProcessing()
        }
        else if(_statusId == "3")
        {
            statusProcessing()
        }
        else if(_statusId == "4")
        {
            statusConsentError()
        }
        else if(_statusId == "5")
        {
            statusProcessing()
        }
        else if(_statusId == "6")
        {
            statusError()
        }
        else if(_statusId == "7")
        {
            statusProcessing()
        }
        else if(_statusId == "8")
        {
            statusError()
        }
        else if(_statusId == "10")
        {
            // Any id outside this list calls no state method, so the labels and buttons keep
            // whatever visibility the layout gives them.
            statusConsentDeclined()
        }

        close_txn_details.setOnClickListener{
            dismiss()
        }
        txn_history_cancel.setOnClickListener{
            dismiss()
        }

        // The checks run in order and stop at the first missing field. Each failed check shows its
        // own toast and closes the sheet without sending anything.
        txn_history_request.setOnClickListener{

            // Stops here when the identity is missing (empty or the text "null"), whatever the
            // client id.
            if(_clientIdentity == "null" || _clientIdentity ==""){
                Toast.makeText(activity,"identity missing. Please request the service again",Toast.LENGTH_LONG).show()
                dismiss()
            }
            else if(_identity_type_id == "null" || _identity_type_id ==""){
                Toast.makeText(activity,"invalid identity. Please request the service again",Toast.LENGTH_LONG).show()
                dismiss()
            }
            else if(_clientPhone == "null" || _clientPhone ==""){
                Toast.makeText(activity,"invalid phone number. Please request the service again",Toast.LENGTH_LONG).show()
                dismiss()
            }
            else if(_serviceId == "null" || _serviceId ==""){
                Toast.makeText(activity,"invalid request. Please try again",Toast.LENGTH_LONG).show()
                dismiss()
            }
            else{
                val identity = JSONObject()
                // A missing client id is sent as "0", so both "" and "null" become "0". Every
                // other field reaching this point has already passed the checks above.
                identity.put("client_id",      if(_client_id != "null" && _client_id != ""){_client_id}else{"0"})
                identity.put("identity_number",    _clientIdentity)
                identity.put("identity_type_id",   _identity_type_id)
                identity.put("phone_number",       _clientPhone)
                identity.put("service_id",         _serviceId)
                // activity!! throws if the fragment is no longer attached when the button is
                // tapped.
                identity.put("user_id",            MySession(activity!!).retrieveSession("user_id").toString())
                identity.put("firebase_token",     FirebaseOperation().getToken().toString())

                // The sheet is closed before the request is made. The request uses the host
                // activity and the tag "service_success_", not this fragment.
                dismiss()
                Log.d("data_sending",identity.toString())

                val serv = ServiceRequest()
                serv.requestService(activity!!,identity,"service_success_")
            }
        }

        // Refresh does no work here. It closes the sheet and broadcasts the
        // "fired-Refresh-history" action with an empty message, so the refresh happens only if the
        // host side has registered a receiver for that action.
        txn_history_refresh.setOnClickListener{
            dismiss()
            val intent = Intent("fired-Refresh-history")
            intent.putExtra("message", "")
            LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
        }

        return v
    }

    /**
     * Stores the raw strings without checking them. All validation happens later, at display time
     * and when request is tapped. This must be called before the sheet is shown for the values to
     * appear.
     */
    fun receiveData(
        client_id:String,
        cleintName:String,
        clientPhone:String,
        clientIdentity:String,
        identity_type_id:String,
        statusName:String,
        statusId:String,
        serviceName:String,
        serviceId:String
    ){
        _client_id            = client_id
        _cleintName           = cleintName
        _clientPhone          = clientPhone
        _clientIdentity       = clientIdentity
        _identity_type_id     = identity_type_id
        _statusName           = statusName
        _statusId             = statusId
        _serviceName          = serviceName
        _serviceId            = serviceId
    }

    /**
     * The three failure states (statuses "6"/"8", "10" and "4") differ only in the fail label
     * text. Each shows the request button and hides refresh.
     */
    fun statusError(){
        txn_status_fail.setText("Failed")
        txn_status_success.setVisibility(View.GONE)
        txn_status_fail.setVisibility(View.VISIBLE)
        txn_history_request.setVisibility(View.VISIBLE)
        txn_history_refresh.setVisibility(View.GONE)
    }
    fun statusConsentDeclined(){
        txn_status_fail.setText("Consent Declined")
        txn_status_success.setVisibility(View.GONE)
        txn_status_fail.setVisibility(View.VISIBLE)
        txn_history_request.setVisibility(View.VISIBLE)
        txn_history_refresh.setVisibility(View.GONE)
    }
    fun statusConsentError(){
        txn_status_fail.setText("Consent Failed")
        txn_status_success.setVisibility(View.GONE)
        txn_status_fail.setVisibility(View.VISIBLE)
        txn_history_request.setVisibility(View.VISIBLE)
        txn_history_refresh.setVisibility(View.GONE)
    }
    /**
     * Here the status is shown in the success label and neither button is offered.
     */
    fun statusPayment(){
        txn_status_success.setText("Waiting payment")
        txn_status_success.setVisibility(View.VISIBLE)
        txn_status_fail.setVisibility(View.GONE)
        txn_history_request.setVisibility(View.GONE)
        txn_history_refresh.setVisibility(View.GONE)
    }
    /**
     * Processing reuses the success label and shows only the refresh button, which hides this
     * sheet and broadcasts the refresh action.
     */
    fun statusProcessing(){
        txn_status_success.setText("Processing...")
        txn_status_success.setVisibility(View.VISIBLE)
        txn_status_fail.setVisibility(View.GONE)
        txn_history_request.setVisibility(View.GONE)
        txn_history_refresh.setVisibility(View.VISIBLE)
    }
}
