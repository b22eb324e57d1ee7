package com.lorlavo.aminika.utils.Firebase

import com.google.firebase.iid.FirebaseInstanceId

class FirebaseOperation {
    fun getToken(): String {
        var firebase: String?
        val options = FirebaseInstanceId.getInstance()
        // If the instance ID token is null, this returns the text "null".
        options.token.also { firebase = it }
        return firebase.toString()
    }
}
