/*
 * Splash screen that waits two seconds, then opens LoginSignupActivity if the session holds
 * "my_phone", or WelcomeActivity otherwise. Both routes clear the task and finish the splash, so
 * Back cannot return to it.
 */
package com.lorlavo.aminika.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.MySession

class SplashActivity : AppCompatActivity() {

    /**
     * Created during construction, so it is bound to the main thread's looper.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // onDestroy removes this runnable, so leaving the splash early opens no next screen.
        handler.postDelayed({
            //check if it's first login
            val user = MySession(this).retrieveSession("my_phone")
            // Only checks that the value exists, not its content.
            if(user != null) {
                // start your next activity
                val intent = Intent(applicationContext, LoginSignupActivity::class.java)

                // CLEAR_TASK together with NEW_TASK starts the next screen in an emptied task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("EXIT", true)
                startActivity(intent)
                finish()
            }
            else{
                val intent = Intent(applicationContext, WelcomeActivity::class.java)

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("EXIT", true)
                startActivity(intent)
                finish()
            }

        }, 2000) // wait for 2 seconds
    }

    override fun onDestroy() {
        // Passing null removes every pending callback and message, including the delayed
        // navigation.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
