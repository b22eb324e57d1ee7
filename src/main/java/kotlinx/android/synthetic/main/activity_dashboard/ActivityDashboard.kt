// The view properties that the kotlin-android-extensions plugin generated for activity_dashboard.xml
// (kotlinx.android.synthetic), which this build cannot run: each is a findViewById of its id.
package kotlinx.android.synthetic.main.activity_dashboard

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lorlavo.aminika.R

/**
 * Every access calls findViewById again and nothing is cached. An id missing from the current
 * layout throws NullPointerException on access, and a view of another class throws
 * ClassCastException.
 */
val Activity.dashboard_title: TextView get() = findViewById(R.id.dashboard_title)
val Activity._notification: ImageView get() = findViewById(R.id._notification)
/**
 * Typed only as View, so only View members are available without a cast.
 */
val Activity.notification_detector: View get() = findViewById(R.id.notification_detector)
val Activity._help: ImageView get() = findViewById(R.id._help)
val Activity._profile: ImageView get() = findViewById(R.id._profile)
/**
 * This layout's section roots are the four *_house LinearLayouts: dashboard_house, customer_house,
 * loan_house and topup_house.
 */
val Activity.dashboard_house: LinearLayout get() = findViewById(R.id.dashboard_house)
val Activity.search_customer: TextInputEditText get() = findViewById(R.id.search_customer)
/**
 * do_search shares its name with properties in the search result and transaction history packages,
 * and the import decides which extension a call site uses.
 */
val Activity.do_search: ImageView get() = findViewById(R.id.do_search)
/**
 * These four are plain TextViews, so any figure shown in them must be set as already formatted
 * text.
 */
val Activity.total_loan_booked: TextView get() = findViewById(R.id.total_loan_booked)
val Activity.overdue_value: TextView get() = findViewById(R.id.overdue_value)
val Activity.loans_today: TextView get() = findViewById(R.id.loans_today)
val Activity.active_loans: TextView get() = findViewById(R.id.active_loans)
/**
 * A LineChart, the chart family that MyMarkerView's MarkerView base belongs to. The pie below is a
 * separate PieChart.
 */
val Activity.chart: LineChart get() = findViewById(R.id.chart)
val Activity.pie_chart: PieChart get() = findViewById(R.id.pie_chart)
/**
 * This list and the two below are RecyclerViews, which show no rows until they have an adapter and
 * a layout manager.
 */
val Activity.customers_loan_overdue_list: RecyclerView get() = findViewById(R.id.customers_loan_overdue_list)
val Activity.customer_house: LinearLayout get() = findViewById(R.id.customer_house)
val Activity.search_customer_by_name_id: TextInputEditText get() = findViewById(R.id.search_customer_by_name_id)
val Activity.do_search_by_name_id: ImageView get() = findViewById(R.id.do_search_by_name_id)
/**
 * customers_found and no_customers_found are separate panels, each with its own add button,
 * add_new_customer_in_list_button and add_new_customer_button.
 */
val Activity.customers_found: LinearLayout get() = findViewById(R.id.customers_found)
val Activity.add_new_customer_in_list_button: MaterialButton get() = findViewById(R.id.add_new_customer_in_list_button)
val Activity.customers_list: RecyclerView get() = findViewById(R.id.customers_list)
val Activity.no_customers_found: LinearLayout get() = findViewById(R.id.no_customers_found)
val Activity.add_new_customer_button: MaterialButton get() = findViewById(R.id.add_new_customer_button)
/**
 * The loan section has the same pairing: loan_list_house with add_new_loan_in_list, and
 * no_loans_found with add_new_loan_button.
 */
val Activity.loan_house: LinearLayout get() = findViewById(R.id.loan_house)
val Activity.search_customer_by_name: TextInputEditText get() = findViewById(R.id.search_customer_by_name)
val Activity.do_search_by_name: ImageView get() = findViewById(R.id.do_search_by_name)
val Activity.loan_list_house: LinearLayout get() = findViewById(R.id.loan_list_house)
val Activity.add_new_loan_in_list: MaterialButton get() = findViewById(R.id.add_new_loan_in_list)
val Activity.customers_loan_list: RecyclerView get() = findViewById(R.id.customers_loan_list)
val Activity.no_loans_found: LinearLayout get() = findViewById(R.id.no_loans_found)
val Activity.add_new_loan_button: MaterialButton get() = findViewById(R.id.add_new_loan_button)
val Activity.topup_house: LinearLayout get() = findViewById(R.id.topup_house)
val Activity.wallet_balance: TextView get() = findViewById(R.id.wallet_balance)
val Activity.transaction_history_click: LinearLayout get() = findViewById(R.id.transaction_history_click)
val Activity.payment_channel_house: LinearLayout get() = findViewById(R.id.payment_channel_house)
/**
 * The three *_pay_clicked views are LinearLayouts rather than buttons, so any click handling sits
 * on the whole row.
 */
val Activity.mpesa_pay_clicked: LinearLayout get() = findViewById(R.id.mpesa_pay_clicked)
val Activity.equitel_pay_clicked: LinearLayout get() = findViewById(R.id.equitel_pay_clicked)
val Activity.airetel_pay_clicked: LinearLayout get() = findViewById(R.id.airetel_pay_clicked)
val Activity.payment_number_house: LinearLayout get() = findViewById(R.id.payment_number_house)
/**
 * username_phone_number_ is the TextInputLayout, while username_phone_number, without the
 * underscore, is the TextInputEditText that holds the text.
 */
val Activity.username_phone_number_: TextInputLayout get() = findViewById(R.id.username_phone_number_)
val Activity.username_phone_number: TextInputEditText get() = findViewById(R.id.username_phone_number)
val Activity.amount_to_top_up: TextInputEditText get() = findViewById(R.id.amount_to_top_up)
val Activity.pay_now_button: MaterialButton get() = findViewById(R.id.pay_now_button)
val Activity.back_to_channel: MaterialButton get() = findViewById(R.id.back_to_channel)
/**
 * Each of the four tabs has a click LinearLayout plus an active and an in_active ImageView, so a
 * tab is made of three views.
 */
val Activity.dashboard_click: LinearLayout get() = findViewById(R.id.dashboard_click)
val Activity.dashboard_active: ImageView get() = findViewById(R.id.dashboard_active)
val Activity.dashboard_in_active: ImageView get() = findViewById(R.id.dashboard_in_active)
val Activity.customer_click: LinearLayout get() = findViewById(R.id.customer_click)
val Activity.customer_active: ImageView get() = findViewById(R.id.customer_active)
val Activity.customer_in_active: ImageView get() = findViewById(R.id.customer_in_active)
val Activity.loan_click: LinearLayout get() = findViewById(R.id.loan_click)
val Activity.loan_active: ImageView get() = findViewById(R.id.loan_active)
val Activity.loan_in_active: ImageView get() = findViewById(R.id.loan_in_active)
val Activity.top_up_click: LinearLayout get() = findViewById(R.id.top_up_click)
val Activity.top_up_active: ImageView get() = findViewById(R.id.top_up_active)
val Activity.top_up_in_active: ImageView get() = findViewById(R.id.top_up_in_active)
