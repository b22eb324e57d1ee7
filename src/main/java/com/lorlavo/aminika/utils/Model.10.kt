package com.lorlavo.aminika.utils

import com.google.gson.annotations.SerializedName

// Holds nested data classes for transaction data and a Firebase token update payload.
data class Model(
    var success: Boolean?,
    var message: String?,
    @SerializedName("data") val data: Any
) {

    data class TransactionsDataClient(val id: String, val number: String, val identity_type_id: String, val first_name: String, val last_name: String, val other_name: String, val name: String, val business_name: String, val phone_number: String)
    /**
     * fee is held as a String, so it must be parsed before any arithmetic.
     */
    data class TransactionsDataService(val id: String, val fee: String, val code: String, val name: String)
    data class TransactionsDataStatus(val id: String, val name: String)

    // Set up data for Retrieve Data Transaction Response
    data class TransactionsDataResponse(val first_name: String, val last_name: String, val other_name: String, val surname_name: String, val gender: String, val citizenship: String, val name_similarity_score: String, val default_status: String, val client_name: String, val client: TransactionsDataResponseClient, val metro_score: String, val ppi_score: String, val average_late_days: String)
    /**
     * Only name is mapped, so any other keys in the nested client object are dropped when parsed.
     */
    data class TransactionsDataResponseClient(val name: String)

    // Set up data for update instance id
    class updateFirebaseToken(@SerializedName("api_code") val api_code: Int, @SerializedName("api_code_description") val api_code_description: String, @SerializedName("data") val data: Any)

}
