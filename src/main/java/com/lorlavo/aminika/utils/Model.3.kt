package com.lorlavo.aminika.utils

// Nested data classes for customer transaction and loan records.
class Model {

    /**
     * A numeric api_code travels alongside the loan list, which may be empty.
     */
    data class GetCustomerLoan(
        val api_code: Int,
        val data: List<GetCustomerLoanData>
    )

    /**
     * Amounts, dates and counts are all held as strings, so callers must parse them before
     * comparing or doing arithmetic.
     */
    data class GetCustomerDataTransactionsTransaction_infos(
        val id: String,
        val client_transaction_id: String,
        val transaction_date: String,
        val transaction_date_due: String,
        val currency_id: String,
        val loan_amount: String,
        val current_balance: String,
        val overdue_balance: String,
        val overdue_date: String,
        val status_id: String,
        val days_in_arrears: String,
        val instalments_amount: String,
        val status_date: String,
        val instalments_in_arrears: String,
        val next_instalment_amount: String,
        val next_instalment_date: String,

        val payment_frequency : GetCustomerLoanDatatransaction_infospayment_frequency ,
        val status : GetCustomerDataTransactionsTransaction_infosSatus,

        )

    /**
     * Status gives both a code and a display name.
     */
    data class GetCustomerDataTransactionsTransaction_infosSatus(
        val id: String,
        val code: String,
        val name: String
    )
}
