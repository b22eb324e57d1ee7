/*
 * Every request sends the session value stored under "my_token" as a Bearer header and, on
 * success, reshapes the items into {"data":[{"name","code","id"},...]} before passing the string
 * to a separate MySession setter for each list. The progress dialogs cannot be cancelled. A single
 * call shows and dismisses its own dialog, while a chained run keeps the shared loadDialogToAll up
 * until getCurrency gets a reply or a step fails. Each failure path ends in configsErrorPopup,
 * whose only button opens LoginSignupActivity in a cleared task. When screenFrom is "home", a
 * successful getCurrency calls getStats on the DashboardActivity passed as context.
 */
package com.lorlavo.aminika.utils

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.lorlavo.aminika.R
import com.lorlavo.aminika.activities.DashboardActivity
import com.lorlavo.aminika.activities.LoginSignupActivity
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fetches reference lists from the API and stores each one in the session as a JSON string. With
 * getAll true, the calls run one after another in a fixed chain: getBusinessTypes, getIdentityType,
 * getLineOfBusiness, getCountry, getCounty, getLoanStatus, getLoanTypes, getLoanPaymentFrequency,
 * getCurrency. A step starts the next one only after its own list is saved, so a failure at any
 * step stops the rest of the chain.
 */
class GetConfigs{
    /**
     * Api.create() runs on first use, and that one service is then reused for every request made
     * through this instance.
     */
    private val ApiService by lazy {
        Api.create()
    }
    /**
     * Assigned only in getBusinessTypes when getAll is true. Each step reads it whenever getAll is
     * true, so calling any step with getAll true before getBusinessTypes(..., true) on this instance
     * throws UninitializedPropertyAccessException.
     */
    lateinit var loadDialogToAll:ProgressDialog
    /**
     * Set only by getBusinessTypes but read by getCurrency whatever getAll is, so getBusinessTypes must
     * have run on this instance before getCurrency is called.
     */
    lateinit var screenFrom:String
    /**
     * Records _screenFrom, picks the dialog mode from getAll and requests business types. This is
     * the only method that creates loadDialogToAll. Calling it again on the same instance with
     * getAll true replaces that field with a new dialog.
     */
    fun getBusinessTypes(context: Context,getAll:Boolean,_screenFrom:String){
        screenFrom=_screenFrom
        // Built in both modes but shown only when getAll is false. In chained mode it goes unused
        // and loadDialogToAll is shown instead.
        val loadDialog=ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        // A chained run shows one shared dialog across all nine requests. A single call shows one
        // dialog for its own request.
        if(getAll){
            loadDialogToAll=ProgressDialog(context)
            loadDialogToAll.setMessage("Loading please wait...")
            loadDialogToAll.setCancelable(false)
            loadDialogToAll.show()
        }else{
            loadDialog?.show()
        }

        // The token is read from the session when the call is made, not when the instance is
        // built. enqueue returns at once, and everything after this point happens in the callback.
        ApiService.getBusinessTypes("Bearer ${MySession(context).retrieveSession("my_token")}").enqueue(object : Callback<Model.GetCommonConfigs> {
            // No list is saved here, and the chain stops because the next step is started only
            // from onResponse.
            override fun onFailure(call: Call<Model.GetCommonConfigs>, t: Throwable) {
                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }
                // The throwable goes to uncodedErrors before the configuration popup is built, and
                // both use the same context.
                uncodedErrors(t,context)
                configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
            }

            override fun onResponse(call: Call<Model.GetCommonConfigs>, response: Response<Model.GetCommonConfigs>) {
                // In chained mode the shared dialog is left showing so it stays up until the next
                // step's reply arrives.
                if(!getAll){
                loadDialog.dismiss()
                }

                // isSuccessful holds only for HTTP status codes 200 to 299. Any other status goes
                // to the outer else branch.
                if (response.isSuccessful) {
                    // A 2xx reply with no body or a null data field is handled like an error
                    // status: popup shown, chain stopped.
                    if(response.body()?.data!=null){

                        val dataToSaveArray = JSONArray()

                        val data = response.body()?.data!!
                       // Items keep response order. Two items give {"data":[{...},{...}]}. An
                       // empty but non-null list saves {"data":[]} and still moves on to the next
                       // step.
                       for(i in data.indices) {

                            // org.json's put removes the key when the value is null, so an item
                            // with a null name is saved without a "name" key.
                            val dataToSaveObject = JSONObject()
                            dataToSaveObject.put("name",
                                data[i].name)
                            dataToSaveObject.put("code",
                                data[i].code)
                            dataToSaveObject.put("id",
                                data[i].id)
                            dataToSaveArray.put(dataToSaveObject)
                        }

                        // The list is saved before the next step starts. Once the chain has moved
                        // past this step, the business types entry has already been written.
                        val configs = JSONObject()
                        configs.put("data",dataToSaveArray)
                        MySession(context).CreateSessionConfigBusinessType(configs.toString())

                        //when loading all configs, each step starts the next one
                        if(getAll){
                             getIdentityType(context,getAll)
                        }


                    }else{
                        // Only the shared dialog needs closing here, because in single mode
                        // loadDialog was already dismissed at the top of onResponse.
                        if(getAll){
                            loadDialogToAll.dismiss()
                        }
                        configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    }
                }else{
                    if(getAll){
                        loadDialogToAll.dismiss()
                    }
                    configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    // string() consumes the OkHttp error body, so it can be read only once. The
                    // popup has already been shown before this line runs.
                    val errorResponse = response.errorBody()!!
                    Log.d("error_found","error ${errorResponse.string()}")
                }
            }
        })

    }

    /**
     * Second chain step. Called alone with getAll false, it shows its own dialog, never touches
     * loadDialogToAll and does not go on to getLineOfBusiness.
     */
    fun getIdentityType(context: Context,getAll:Boolean){
        val loadDialog=ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)

        if(!getAll){
            loadDialog.show()
        }


        // Same flow as getBusinessTypes: save, then continue the chain only when getAll is true.
        ApiService.getIdentityTypes("Bearer ${MySession(context).retrieveSession("my_token")}").enqueue(object : Callback<Model.GetCommonConfigs> {
            override fun onFailure(call: Call<Model.GetCommonConfigs>, t: Throwable) {


                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }
                uncodedErrors(t,context)
                configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
            }

            override fun onResponse(call: Call<Model.GetCommonConfigs>, response: Response<Model.GetCommonConfigs>) {
                if(!getAll){
                    loadDialog.dismiss()
                }

                if (response.isSuccessful) {
                    if(response.body()?.data!=null){


                        Log.d("identity_types_found",response.body()?.data.toString())

                                val dataToSaveArray = JSONArray()

                                val data = response.body()?.data!!
                                for(i in data.indices) {
                                    val dataToSaveObject = JSONObject()
                                    dataToSaveObject.put("name",
                                        data[i].name)
                                    dataToSaveObject.put("code",
                                        data[i].code)
                                    dataToSaveObject.put("id",
                                        data[i].id)
                                    dataToSaveArray.put(dataToSaveObject)
                                }

                                val configs = JSONObject()
                                configs.put("data",dataToSaveArray)
                                // Stored with the same {"data":[...]} shape as business types,
                                // through its own setter.
                                MySession(context).CreateSessionConfigIdentityTypes(configs.toString())

                                if(getAll){
                                    getLineOfBusiness(context,getAll)
                                }


                    }else{
                        // Stopping here leaves the business types saved by the previous step; this
                        // method does not undo that save.
                        if(getAll){
                            loadDialogToAll.dismiss()
                        }
                        configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                        }
                }else{
                    if(getAll){
                        loadDialogToAll.dismiss()
                    }
                    configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    val errorResponse = response.errorBody()!!
                    Log.d("error_found","error ${errorResponse.string()}")
                }
            }
        })

    }



    /**
     * Third step. It saves the full list with no filtering, then continues to getCountry only in
     * chained mode.
     */
    fun getLineOfBusiness(context: Context,getAll:Boolean){
        val loadDialog=ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        if(!getAll){
            loadDialog.show()
        }


        // As in every step, the header is rebuilt from the session for this request rather than
        // kept in this instance.
        ApiService.getLineOfBusiness("Bearer ${MySession(context).retrieveSession("my_token")}").enqueue(object : Callback<Model.GetCommonConfigs> {
            override fun onFailure(call: Call<Model.GetCommonConfigs>, t: Throwable) {

                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }

                uncodedErrors(t,context)
                configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
            }

            override fun onResponse(call: Call<Model.GetCommonConfigs>, response: Response<Model.GetCommonConfigs>) {
                if(!getAll){
                    loadDialog.dismiss()
                }

                if (response.isSuccessful) {
                    if(response.body()?.data!=null){
                        val dataToSaveArray = JSONArray()

                        val data = response.body()?.data!!
                        for(i in data.indices) {
                            val dataToSaveObject = JSONObject()
                            dataToSaveObject.put("name",
                                data[i].name)
                            dataToSaveObject.put("code",
                                data[i].code)
                            dataToSaveObject.put("id",
                                data[i].id)
                            dataToSaveArray.put(dataToSaveObject)
                        }

                        val configs = JSONObject()
                        configs.put("data",dataToSaveArray)
                        MySession(context).CreateSessionConfigLineOfBusiness(configs.toString())

                        // These calls alone set the chain order. Adding a list to the chain means
                        // calling it here and having it call getCountry.
                        if(getAll){
                            getCountry(context,getAll)
                        }


                    }else{
                        if(getAll){
                            loadDialogToAll.dismiss()
                        }
                        configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)

                    }
                }else{
                    // On an error status CreateSessionConfigLineOfBusiness is not called, since
                    // the setter is reached only on the success path.
                    if(getAll){
                        loadDialogToAll.dismiss()
                    }
                    configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    val errorResponse = response.errorBody()!!
                    Log.d("error_found","error ${errorResponse.string()}")
                }
            }
        })

    }

    /**
     * Fourth step. Unlike the other steps, it filters the returned list before saving it.
     */
    fun getCountry(context: Context,getAll:Boolean){
        val loadDialog=ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        if(!getAll){
            loadDialog.show()
        }


        ApiService.getCountry("Bearer ${MySession(context).retrieveSession("my_token")}").enqueue(object : Callback<Model.GetCommonConfigs> {
            override fun onFailure(call: Call<Model.GetCommonConfigs>, t: Throwable) {

                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }
                uncodedErrors(t,context)
                configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
            }

            override fun onResponse(call: Call<Model.GetCommonConfigs>, response: Response<Model.GetCommonConfigs>) {
                if(!getAll){
                    loadDialog.dismiss()
                }

                if (response.isSuccessful) {
                    if(response.body()?.data!=null){

                        Log.d("counties_found",response.body()?.data.toString())

                        val dataToSaveArray = JSONArray()

                        val data = response.body()?.data!!
                        // Example: items with ids "12", "240" and "300" save only the "240" item.
                        // If nothing matches, {"data":[]} is saved and the chain still goes on to
                        // getCounty.
                        for(i in data.indices) {

                            if(data[i].id=="240"){ //only the country with id 240 is kept
                                val dataToSaveObject = JSONObject()
                                dataToSaveObject.put("name",
                                    data[i].name)
                                dataToSaveObject.put("code",
                                    data[i].code)
                                dataToSaveObject.put("id",
                                    data[i].id)
                                dataToSaveArray.put(dataToSaveObject)
                            }

                        }


                        val configs = JSONObject()
                        configs.put("data",dataToSaveArray)
                        // The country entry is written even when the filter kept nothing,
                        // replacing it with an empty list.
                        MySession(context).CreateSessionConfigCountry(configs.toString())


                        if(getAll){
                            getCounty(context,getAll)
                        }

                    }else{
                        if(getAll){
                            loadDialogToAll.dismiss()
                        }
                        configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)

                    }
                }else{
                    if(getAll){
                        loadDialogToAll.dismiss()
                    }
                    configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    val errorResponse = response.errorBody()!!
                    Log.d("error_found","error ${errorResponse.string()}")
                }
            }
        })

    }

    /**
     * Fifth step. It stores every county returned, with no check against the country saved just
     * before.
     */
    fun getCounty(context: Context,getAll:Boolean){
        val loadDialog=ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        if(!getAll){
            loadDialog.show()
        }


        ApiService.getCounty("Bearer ${MySession(context).retrieveSession("my_token")}").enqueue(object : Callback<Model.GetCommonConfigs> {
            override fun onFailure(call: Call<Model.GetCommonConfigs>, t: Throwable) {

                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }
                uncodedErrors(t,context)
                configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
            }

            override fun onResponse(call: Call<Model.GetCommonConfigs>, response: Response<Model.GetCommonConfigs>) {
                if(!getAll){
                    loadDialog.dismiss()
                }

                if (response.isSuccessful) {
                    if(response.body()?.data!=null){

                        Log.d("countessss_found",response.body()?.data.toString())

                        val dataToSaveArray = JSONArray()

                        val data = response.body()?.data!!
                        // No item is skipped, so n items in the response give n objects in the
                        // saved array.
                        for(i in data.indices) {

                            val dataToSaveObject = JSONObject()
                            dataToSaveObject.put("name",
                                data[i].name)
                            dataToSaveObject.put("code",
                                data[i].code)
                            dataToSaveObject.put("id",
                                data[i].id)
                            dataToSaveArray.put(dataToSaveObject)
                        }


                        val configs = JSONObject()
                        configs.put("data",dataToSaveArray)
                        MySession(context).CreateSessionConfigCounty(configs.toString())

                        // getLoanStatus starts only after CreateSessionConfigCounty has been
                        // called.
                        if(getAll){
                            getLoanStatus(context,getAll)
                        }

                    }else{
                        if(getAll){
                            loadDialogToAll.dismiss()
                        }
                        configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)

                    }
                }else{
                    if(getAll){
                        loadDialogToAll.dismiss()
                    }
                    configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    val errorResponse = response.errorBody()!!
                    Log.d("error_found","error ${errorResponse.string()}")
                }
            }
        })

    }

    /**
     * Sixth step, reached from getCounty in chained mode. Its log tag is the same one used by the
     * loan and currency steps that follow.
     */
    fun getLoanStatus(context: Context,getAll: Boolean){
        val loadDialog=ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        if(!getAll){
            loadDialog.show()
        }


        ApiService.getLoanStatus("Bearer ${MySession(context).retrieveSession("my_token")}").enqueue(object : Callback<Model.GetCommonConfigs> {
            override fun onFailure(call: Call<Model.GetCommonConfigs>, t: Throwable) {

                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }
                uncodedErrors(t,context)
                // On failure in chained mode, the five lists saved by earlier steps stay in the
                // session and the later four are not requested.
                configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
            }

            override fun onResponse(call: Call<Model.GetCommonConfigs>, response: Response<Model.GetCommonConfigs>) {
                if(!getAll){
                    loadDialog.dismiss()
                }

                if (response.isSuccessful) {
                    if(response.body()?.data!=null){

                        Log.d("countessss_found",response.body()?.data.toString())

                        val dataToSaveArray = JSONArray()

                        val data = response.body()?.data!!
                        for(i in data.indices) {

                            val dataToSaveObject = JSONObject()
                            dataToSaveObject.put("name",
                                data[i].name)
                            dataToSaveObject.put("code",
                                data[i].code)
                            dataToSaveObject.put("id",
                                data[i].id)
                            dataToSaveArray.put(dataToSaveObject)
                        }


                        val configs = JSONObject()
                        configs.put("data",dataToSaveArray)
                        MySession(context).CreateSessionConfigLoanStatus(configs.toString())

                        // The next request, getLoanTypes, is made only on this success path with
                        // getAll true.
                        if(getAll){
                            getLoanTypes(context,getAll)
                        }


                    }else{
                        if(getAll){
                            loadDialogToAll.dismiss()
                        }
                        configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)

                    }
                }else{
                    if(getAll){
                        loadDialogToAll.dismiss()
                    }
                    configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    val errorResponse = response.errorBody()!!
                    Log.d("error_found","error ${errorResponse.string()}")
                }
            }
        })

    }

    /**
     * Seventh step. It follows the same save-then-continue pattern and hands off to
     * getLoanPaymentFrequency.
     */
    fun getLoanTypes(context: Context,getAll: Boolean){
        val loadDialog=ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        if(!getAll){
            loadDialog.show()
        }


        ApiService.getLoanTypes("Bearer ${MySession(context).retrieveSession("my_token")}").enqueue(object : Callback<Model.GetCommonConfigs> {
            override fun onFailure(call: Call<Model.GetCommonConfigs>, t: Throwable) {

                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }
                uncodedErrors(t,context)
                configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
            }

            override fun onResponse(call: Call<Model.GetCommonConfigs>, response: Response<Model.GetCommonConfigs>) {
                if(!getAll){
                    loadDialog.dismiss()
                }

                if (response.isSuccessful) {
                    if(response.body()?.data!=null){

                        Log.d("countessss_found",response.body()?.data.toString())

                        val dataToSaveArray = JSONArray()

                        val data = response.body()?.data!!
                        for(i in data.indices) {

                            val dataToSaveObject = JSONObject()
                            dataToSaveObject.put("name",
                                data[i].name)
                            dataToSaveObject.put("code",
                                data[i].code)
                            dataToSaveObject.put("id",
                                data[i].id)
                            dataToSaveArray.put(dataToSaveObject)
                        }


                        val configs = JSONObject()
                        configs.put("data",dataToSaveArray)
                        // This save happens before getLoanPaymentFrequency is requested, and
                        // nothing in the later steps undoes it if they fail.
                        MySession(context).CreateSessionConfigLoanTypes(configs.toString())

                        if(getAll){
                            getLoanPaymentFrequency(context,getAll)
                        }

                    }else{
                        if(getAll){
                            loadDialogToAll.dismiss()
                        }
                        configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)

                    }
                }else{
                    if(getAll){
                        loadDialogToAll.dismiss()
                    }
                    configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    val errorResponse = response.errorBody()!!
                    Log.d("error_found","error ${errorResponse.string()}")
                }
            }
        })

    }

    /**
     * Eighth step. In chained mode its success starts getCurrency, the only step that closes
     * loadDialogToAll on success.
     */
    fun getLoanPaymentFrequency(context: Context,getAll: Boolean){
        val loadDialog=ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        if(!getAll){
            loadDialog.show()
        }


        ApiService.getLoanPaymentFrequency("Bearer ${MySession(context).retrieveSession("my_token")}").enqueue(object : Callback<Model.GetCommonConfigs> {
            override fun onFailure(call: Call<Model.GetCommonConfigs>, t: Throwable) {

                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }
                uncodedErrors(t,context)
                configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
            }

            override fun onResponse(call: Call<Model.GetCommonConfigs>, response: Response<Model.GetCommonConfigs>) {
                if(!getAll){
                    loadDialog.dismiss()
                }

                if (response.isSuccessful) {
                    if(response.body()?.data!=null){

                        Log.d("countessss_found",response.body()?.data.toString())

                        val dataToSaveArray = JSONArray()

                        val data = response.body()?.data!!
                        for(i in data.indices) {

                            val dataToSaveObject = JSONObject()
                            dataToSaveObject.put("name",
                                data[i].name)
                            dataToSaveObject.put("code",
                                data[i].code)
                            dataToSaveObject.put("id",
                                data[i].id)
                            dataToSaveArray.put(dataToSaveObject)
                        }


                        val configs = JSONObject()
                        configs.put("data",dataToSaveArray)
                        // Saved before getCurrency runs, so this is the last list written before
                        // the final step.
                        MySession(context).CreateSessionConfigLoanPaymentFrequency(configs.toString())

                        if(getAll){
                            getCurrency(context,getAll)
                        }

                    }else{
                        if(getAll){
                            loadDialogToAll.dismiss()
                        }
                        configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)

                    }
                }else{
                    if(getAll){
                        loadDialogToAll.dismiss()
                    }

                    configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    val errorResponse = response.errorBody()!!
                    Log.d("error_found","error ${errorResponse.string()}")
                }
            }
        })

    }
    /**
     * Final step. It closes whichever dialog is showing as soon as any callback arrives, and it
     * starts no further request.
     */
    fun getCurrency(context: Context,getAll: Boolean){
        val loadDialog=ProgressDialog(context)
        loadDialog.setMessage("Loading please wait...")
        loadDialog.setCancelable(false)
        if(!getAll){
            loadDialog.show()
        }

        ApiService.getCurrency("Bearer ${MySession(context).retrieveSession("my_token")}").enqueue(object : Callback<Model.GetCommonConfigs> {
            override fun onFailure(call: Call<Model.GetCommonConfigs>, t: Throwable) {
                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }
                uncodedErrors(t,context)
                configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
            }

            override fun onResponse(call: Call<Model.GetCommonConfigs>, response: Response<Model.GetCommonConfigs>) {
                // Dismissed before the success check, so the shared dialog closes whether or not
                // this last list is saved. For that reason the error branches below have no
                // dismissal.
                if(getAll){
                    loadDialogToAll.dismiss()
                }else{
                    loadDialog.dismiss()
                }
                if (response.isSuccessful) {
                    if(response.body()?.data!=null){

                        Log.d("countessss_found",response.body()?.data.toString())

                        val dataToSaveArray = JSONArray()

                        val data = response.body()?.data!!
                        for(i in data.indices) {

                            val dataToSaveObject = JSONObject()
                            dataToSaveObject.put("name",
                                data[i].name)
                            dataToSaveObject.put("code",
                                data[i].code)
                            dataToSaveObject.put("id",
                                data[i].id)
                            dataToSaveArray.put(dataToSaveObject)
                        }


                        val configs = JSONObject()
                        configs.put("data",dataToSaveArray)
                        MySession(context).CreateSessionConfigCurrency(configs.toString())
                        // When screenFrom is "home", context must be a DashboardActivity or this
                        // cast throws ClassCastException. For any other value nothing more happens
                        // after the save.
                        if(screenFrom=="home"){
                            (context as DashboardActivity).getStats()
                        }

                    }else{
                        // Both dialogs are already closed here, so only the popup remains to be
                        // shown.
                        configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)

                    }
                }else{
                    configsErrorPopup("System configuration error! System cannot complete configuration, please try again.",context)
                    val errorResponse = response.errorBody()!!
                    Log.d("error_found","error ${errorResponse.string()}")
                }
            }
        })

    }


    /**
     * Shared error handler for every step. The popup cannot be cancelled, so the user's only way
     * on is Ok, which leaves for LoginSignupActivity.
     */
    fun configsErrorPopup(msg:String,context:Context){
        // The dialog uses the passed context, not the application context, so that context must be
        // able to host a window, such as an activity.
        val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(msg)
            .setPositiveButton("Ok") { dialog, id ->
                dialog.cancel()
                // The intent is built from the application context but started with the passed
                // context.
                val intent = Intent(context.applicationContext, LoginSignupActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // CLEAR_TASK together with NEW_TASK clears the current task before
                // LoginSignupActivity starts, so back does not return to the screen where the step
                // failed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // EXIT is set to true for LoginSignupActivity to read; how it is used is decided
                // there.
                intent.putExtra("EXIT",true)
                context.startActivity(intent)
            }

        builder.setCancelable(false)
        // Each failing step calls this once and starts nothing after, so a single chained run
        // shows at most one of these popups.
        builder.show()
    }
}
