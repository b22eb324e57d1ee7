package com.lorlavo.aminika.utils

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// The lender API, as the screens call it. Paths are relative to BASE_URL.
interface Api {

    companion object {
        // The one setting for where the lender API lives. The default is the stand-in lender
        // server on this machine; a run points it elsewhere before the first call.
        var BASE_URL = "http://127.0.0.1:8080/"

        // OAuth client of this app, sent as Basic on the two token calls (genGrantTypeBase64).
        const val CLIENT_ID = "aminika-mobile"
        const val CLIENT_SECRET = "aminika-mobile-secret"

        fun create(): Api {
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return retrofit.create(Api::class.java)
        }
    }
}
