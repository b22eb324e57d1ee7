/*
 * Reads the current Firebase instance ID token and returns it as a string, giving "null" when none
 * is set.
 */
package com.lorlavo.aminika.utils.Firebase

import com.google.firebase.iid.FirebaseInstanceId

class FirebaseOperation {
    fun getToken(): String {
        var token: String?
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.token.also { token = it }
        return token.toString()
    }
}
