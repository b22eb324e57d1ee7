package com.lorlavo.aminika.utils

// The nested data classes below describe a customer loan record and its client.
object Model{

    /**
     * Equality compares every field, including the nested client and transaction_infos element by
     * element.
     */
    data class GetCustomerLoanData(val id:String, val client: GetCustomerLoanDataClient, val transaction_number: String, val transaction_type: String, val transaction_description: String, val collection_status:String, val transaction_infos: List<GetCustomerLoanDatatransaction_infos>)
    /**
     * Every field is a non-null String, including id and identity_type_id.
     */
    data class GetCustomerLoanDataClient(val id:String, val first_name:String, val last_name:String, val other_name:String, val number:String, val business_name:String, val identity_type_id:String)

}
