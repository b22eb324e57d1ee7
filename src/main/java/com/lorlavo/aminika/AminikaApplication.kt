package com.lorlavo.aminika

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * Starts the default FirebaseApp from the app's own settings (google_app_id and the rest in
 * res/values) before a screen asks FirebaseInstanceId for it; a host that runs no content
 * provider at start (Robolectric) would otherwise leave it missing.
 */
class AminikaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
