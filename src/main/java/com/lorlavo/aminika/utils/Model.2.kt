package com.lorlavo.aminika.utils

// Nested data holders for customer data and their transaction details.
class Model {

    /**
     * Data class equality covers every property, including the nested transactions list, so two
     * customers are equal only when all their transactions are equal too.
     */
    data class GetCustomerData (
        val id: String,
        val verification_score: String,
        val identity_verified: Boolean,
        val number: String,
        val identity_type_id: String,
        val first_name: String,
        val last_name: String,
        val other_name: String,
        val name: String,
        val business_name: String,
        val entity_type: String,
        val row_comment: String,
        val phone_number: String,
        val image: String,
        val transactions: List<GetCustomerDataTransactions>
    )

    /**
     * Property names stay snake_case, so renaming one changes the key that name-based serializers
     * read or write.
     */
    data class GetCustomerDataTransactions (
        val transaction_number: String,
        val transaction_type: String,
        val collection_status: String,
        val transaction_infos: List<GetCustomerDataTransactionsTransaction_infos> )

}
