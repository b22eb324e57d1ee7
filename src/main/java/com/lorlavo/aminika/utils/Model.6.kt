package com.lorlavo.aminika.utils

// This file holds part of the Model class: nested data holders for statistics,
// Firebase message payloads and notification lists.
// Used here, declared elsewhere in the class:
//   class NotificationList
class Model {

    /**
     * All amounts and counts are Strings, so they must be parsed before arithmetic or sorting,
     * since "9" sorts after "10".
     */
    data class GetStatsdata(
        val loan_book_value:String,
        val overdue_loans_value:String,
        val today_loans_value:String,
        val weekly_loans_value:String,
        val monthly_loans_value:String,
        val active_loans_count:String,
        val performing_loans_count:String,
        val non_performing_loans_count:String,
        val monthly_stats:List<GetStatsdataMonthly>
    )
    /**
     * Both month bounds are kept as unparsed strings.
     */
    data class GetStatsdataMonthly(
        val loans_count:String,
        val monthly_loans_value:String,
        val performing_loans_count:String,
        val non_performing_loans_count:String,
        val month_starting_on:String,
        val month_ending_on:String
    )

    data class FirebaseReceived(val notification_category:String,val content:FirebaseReceiveContent)
    /**
     * result is typed Any, so callers must check its runtime type before using it.
     */
    data class FirebaseReceiveContent(
        val result:Any,
        val identity_type_id:String,
        val service_id:String,
        val identity_number:String,
        val consented:Boolean
    )
    data class Notification(
        val data: List<NotificationList>,

    )


}
