// The view properties that the kotlin-android-extensions plugin generated for activity_transaction_history.xml
// (kotlinx.android.synthetic), which this build cannot run: each is a findViewById of its id.
package kotlinx.android.synthetic.main.activity_transaction_history

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.lorlavo.aminika.R

/**
 * The only CoordinatorLayout among these properties; the other containers are LinearLayouts.
 */
val Activity.trans_house: CoordinatorLayout get() = findViewById(R.id.trans_house)
val Activity.search_house: LinearLayout get() = findViewById(R.id.search_house)
/**
 * close_screen_ and close_screen are distinct ids that differ only by the trailing underscore.
 * Mixing them up still compiles and looks up the other view.
 */
val Activity.close_screen_: ImageView get() = findViewById(R.id.close_screen_)
val Activity._search_customer: TextInputEditText get() = findViewById(R.id._search_customer)
val Activity.do_search: ImageView get() = findViewById(R.id.do_search)
/**
 * filter_list, filter_house and filter_close are separate views, each fetched anew whenever it is
 * used.
 */
val Activity.filter_list: ImageView get() = findViewById(R.id.filter_list)
val Activity.filter_house: LinearLayout get() = findViewById(R.id.filter_house)
val Activity.close_screen: ImageView get() = findViewById(R.id.close_screen)
val Activity.filter_close: ImageView get() = findViewById(R.id.filter_close)
/**
 * Seven TextViews follow: the first three are named by result and the last four by check type.
 */
val Activity.all_transactions: TextView get() = findViewById(R.id.all_transactions)
val Activity.success_transactions: TextView get() = findViewById(R.id.success_transactions)
val Activity.failed_transactions: TextView get() = findViewById(R.id.failed_transactions)
val Activity.identity_check_transactions: TextView get() = findViewById(R.id.identity_check_transactions)
val Activity.credit_worthiness_transactions: TextView get() = findViewById(R.id.credit_worthiness_transactions)
val Activity.payment_behaviour_transactions: TextView get() = findViewById(R.id.payment_behaviour_transactions)
val Activity.delinquency_transactions: TextView get() = findViewById(R.id.delinquency_transactions)
/**
 * Same name and id as search_not_found in the search result package; the import decides which
 * applies.
 */
val Activity.search_not_found: LinearLayout get() = findViewById(R.id.search_not_found)
val Activity.view_all_screen: MaterialButton get() = findViewById(R.id.view_all_screen)
/**
 * A RecyclerView that needs an adapter and a layout manager before it shows any transactions.
 */
val Activity.my_transactions: RecyclerView get() = findViewById(R.id.my_transactions)
