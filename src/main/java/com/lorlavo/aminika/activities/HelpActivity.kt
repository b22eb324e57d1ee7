/*
 * Help screen offering three contact routes: phone, email and Twitter. onCreate attaches each
 * layout's click handler to call, sendEmail or twitter, and the close icon finishes the activity.
 * Each handler builds an implicit intent and hands it to the system. Only twitter guards its
 * startActivity calls against exceptions.
 */
package com.lorlavo.aminika.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.lorlavo.aminika.R
import com.lorlavo.aminika.utils.MySession

class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        val callLayout = findViewById<LinearLayout>(R.id.call_layout)
        callLayout.setOnClickListener { call() }

        val emailLayout = findViewById<LinearLayout>(R.id.email_layout)
        emailLayout.setOnClickListener { sendEmail() }

        val twitterLayout = findViewById<LinearLayout>(R.id.twitter_layout)
        twitterLayout.setOnClickListener { twitter() }

        val closeHelp = findViewById<ImageView>(R.id.close_help_screen)
        closeHelp.setOnClickListener { finish() }
    }

    fun call() {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL opens the dialer with the support number filled in, so no call permission is
        // needed.
        intent.data = Uri.parse("tel:" + getString(R.string.customer_support_phone))
        startActivity(intent)
    }

    fun sendEmail() {
        val intentEmail = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
            "mailto", getString(R.string.support_email), null
        ))
        // When MySession holds a "my_phone" value, it is appended to the subject; otherwise the
        // subject ends with a trailing space. The session is read twice, once for the check and
        // once for the value.
        intentEmail.putExtra(Intent.EXTRA_SUBJECT,
            "Aminika Mobile App Assistance ${if (MySession(this).retrieveSession("my_phone") != null) MySession(this).retrieveSession("my_phone") else ""}"
        )
        startActivity(Intent.createChooser(intentEmail,
            getString(R.string.chooser_email_title)
        ))
    }

    fun twitter() {
        val sendIntent = Intent()
        sendIntent.type = "text/plain"
        sendIntent.action = Intent.ACTION_SEND
        val pm = packageManager
        // The matching activities for a plain-text ACTION_SEND are used only to detect whether the
        // Twitter app's package is installed.
        val lai = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (ri in lai) {
            if (ri.activityInfo.packageName != null && ri.activityInfo.packageName == "com.twitter.android") {
                // If this launch throws, the exception is swallowed, the loop goes on, and the
                // browser fallback below runs.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user/"))
                    intent.putExtra("user_id", "ExampleHandle".toLong())
                    startActivity(intent)
                    return
                } catch (ignored: Exception) {

                }
            }
        }
        // Reached when the Twitter app is absent or its launch failed; failure to open the web
        // profile is also ignored silently.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "http://twitter.com/"
                                + "ExampleHandle"
                    )
                )
            )
        } catch (ignored: Exception) {
        }
    }

}
