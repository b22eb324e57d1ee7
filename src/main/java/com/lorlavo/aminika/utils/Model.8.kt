package com.lorlavo.aminika.utils

// Nested data classes for credit and identity check responses and for notification consent.
object Model {

    /**
     * Every property is non-null with no default, so each value must be supplied on construction.
     */
    data class IdentityCheck (
        val notification_category:String,
        val content: IdentityCheckContent,
    )

    data class IdentityCheckContent (
        val identity_type_id:String,
        val service_id:String,
        val identity_number:String,
        val name:String,
        val consented: Boolean,
        val result: IdentityCheckResult
    )

    /**
     * name_similarity_score is also a String, so no numeric check happens here.
     */
    data class IdentityCheckResult (
        val surname_name:String,
        val first_name:String,
        val last_name:String,
        val other_name:String,
        val name_similarity_score:String,
        val gender:String,
        val citizenship:String,
    )

    data class CreditWoth (
        val notification_category:String,
        val content: CreditWothContent,
    )

    data class CreditWothContent (
        val identity_type_id:String,
        val service_id:String,
        val identity_number:String,
        val name:String,
        val consented: Boolean,
        val result: CreditWothContentResult
    )

    /**
     * metro_score is a String, so nothing here checks that it is numeric or in any range; callers
     * must parse it.
     */
    data class CreditWothContentResult (
        val metro_score:String,
        val client_name:String,
        val reference_number:String
    )


    data class NotificationConcent (
        val notification_category:String,
        val content: NotificationConcentContent,
    )
}
