package com.lorlavo.aminika.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.lorlavo.aminika.R

/**
 * First screen on a device with no stored phone (SplashActivity sends it here). Its one button
 * leads to the login / sign-up screen.
 */
class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        findViewById<MaterialButton>(R.id.welcome_get_started).setOnClickListener {
            startActivity(Intent(this, LoginSignupActivity::class.java))
            finish()
        }
    }
}
