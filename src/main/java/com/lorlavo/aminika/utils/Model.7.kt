package com.lorlavo.aminika.utils

/**
 * Holds nested data classes only, referenced as Model.Consent and so on.
 */
class Model {

    /**
     * Every field is non-null, date included.
     */
    data class NotificationList(
        val title: String,
        val status: String,
        val type: String,
        val service: String,
        val body: String,
        val date: String,
        val id: String
    )

    data class Consent(
        val notification_category: String,
        val content: ConsentContent
    )

    data class ConsentContent(
        val identity_type_id: String,
        val service_id: String,
        val identity_number: String,
        val name: String,
        val client_name: String,
        val consented: Boolean,
        val result: ConsentContentResult
    )

    /**
     * Score and late days are strings, so arithmetic needs an explicit parse.
     */
    data class ConsentContentResult(
        val ppi_score: String,
        val average_late_days: String,
        val reference_number: String
    )

    data class Delinquency(
        val notification_category: String,
        val content: DelinquencyContent
    )

    data class DelinquencyContent(
        val identity_type_id: String,
        val service_id: String,
        val identity_number: String,
        val name: String,
        val consented: Boolean,
        val result: DelinquencyContentContentResult
    )

    /**
     * Unlike consent, client_name sits here in the result, not in the content.
     */
    data class DelinquencyContentContentResult(
        val default_status: String,
        val reference_number: String,
        val client_name: String

    )

}
