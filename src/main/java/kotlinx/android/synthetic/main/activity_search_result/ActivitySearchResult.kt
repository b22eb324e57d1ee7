// The view properties that the kotlin-android-extensions plugin generated for activity_search_result.xml
// (kotlinx.android.synthetic), which this build cannot run: each is a findViewById of its id.
package kotlinx.android.synthetic.main.activity_search_result

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.lorlavo.aminika.R

/**
 * The transaction history package declares the same name for the same id; only the import picks
 * which extension applies.
 */
val Activity._search_customer: TextInputEditText get() = findViewById(R.id._search_customer)
val Activity.do_search: ImageView get() = findViewById(R.id.do_search)
/**
 * Four LinearLayouts, one for each check, typed for clicks rather than text.
 */
val Activity.identity_check: LinearLayout get() = findViewById(R.id.identity_check)
val Activity.credit_worthiness_check: LinearLayout get() = findViewById(R.id.credit_worthiness_check)
val Activity.payment_behaviour_check: LinearLayout get() = findViewById(R.id.payment_behaviour_check)
val Activity.delinquency_check: LinearLayout get() = findViewById(R.id.delinquency_check)
val Activity.search_results: TextView get() = findViewById(R.id.search_results)
/**
 * search_found and search_not_found are separate panels, each with its own button,
 * add_to_customer_ and add_to_customer_save.
 */
val Activity.search_found: LinearLayout get() = findViewById(R.id.search_found)
val Activity.add_to_customer_: MaterialButton get() = findViewById(R.id.add_to_customer_)
/**
 * A RecyclerView, which shows no rows until it has an adapter and a layout manager.
 */
val Activity.customers_search_list: RecyclerView get() = findViewById(R.id.customers_search_list)
val Activity.search_not_found: LinearLayout get() = findViewById(R.id.search_not_found)
val Activity.add_to_customer_save: MaterialButton get() = findViewById(R.id.add_to_customer_save)
