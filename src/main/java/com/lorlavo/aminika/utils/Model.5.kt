package com.lorlavo.aminika.utils

import com.google.gson.annotations.SerializedName

object Model{


    data class GetCustomerLoanDatatransaction_infos(val id: String, val client_transaction_id: String, val transaction_date: String, val transaction_date_due: String, val currency_id: String, val loan_amount: String, val current_balance: String, val overdue_balance: String, val overdue_date: String, val status_id: String, val status_date: String, val days_in_arrears: String, val instalments_amount: String, val instalments_in_arrears: String, val next_instalment_amount: String, val next_instalment_date: String, val payment_frequency: Model.GetCustomerLoanDatatransaction_infospayment_frequency, val status: Model.GetCustomerDataTransactionsTransaction_infosSatus )

    data class GetCustomerLoanDatatransaction_infospayment_frequency(var id: String, var name: String, var  code: String )

    class DeleteCustomer(@SerializedName("api_code") val api_code: Int, @SerializedName("api_code_description") val api_code_description : String )

    class DeleteCustomerLoan(@SerializedName("api_code") val api_code: Int, @SerializedName("api_code_description") val api_code_description : String )

    /**
     * Typed as Any, so Gson parses data into generic maps, lists and numbers; callers must convert
     * it themselves.
     */
    class ServiceRequest( @SerializedName("api_code") val api_code: Int, @SerializedName("api_code_description") val api_code_description: String, @SerializedName("data") val data: Any )

    /**
     * Property names double as JSON keys, as in the loan classes above.
     */
    data class GetStats(val api_code: Int, val data: Model.GetStatsdata )

}
