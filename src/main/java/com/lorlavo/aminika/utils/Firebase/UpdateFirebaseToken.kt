/*
 * Sends a user's FCM token to the server through the Retrofit service from Api.create(). The body
 * is a JSON object with user_id and token, and the auth token goes in a Bearer header. The call
 * runs asynchronously, and its result is only logged.
 */
package com.lorlavo.aminika.utils.Firebase

import android.util.Log

import com.lorlavo.aminika.utils.Api

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import com.lorlavo.aminika.utils.Model

class UpdateFirebaseToken {

    /**
     * The service is created on first use, so constructing this class does not build it.
     */
    private val apiService by lazy {
        Api.create()
    }

    // Sends the user's FCM token to the server
    fun updateFirebase(authToken: String, userId: String, token: String){
        var jsonObject: org.json.JSONObject? = null
        jsonObject = org.json.JSONObject()
        jsonObject.put("user_id",userId)
        jsonObject.put("token",token)
        Log.d("data_sending", jsonObject.toString())
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())

        apiService.updateFirebaseToken("Bearer $authToken",body).enqueue(object : Callback<Model.updateFirebaseToken> {
            // Network failures are dropped silently, and the token is not sent again.
            override fun onFailure(call: Call<Model.updateFirebaseToken>, t: Throwable) {
            }

            override fun onResponse(call: Call<Model.updateFirebaseToken>, response: Response<Model.updateFirebaseToken>) {


                // A non-2xx reply is only logged, and nothing else changes.
                if (response.isSuccessful) {
                    Log.d("success_found", "succes "+response.code().toString())
                } else {
                    Log.d("error_found", "error")
                }
            }
        })
    }
}
