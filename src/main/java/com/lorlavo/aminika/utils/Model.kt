/*
 * Declares the Gson-mapped shapes of the JSON bodies the app parses: login tokens, status-only
 * envelopes, customer and loan listings, dashboard statistics, wallet and transaction records, and
 * push-notification payloads. Gson binds each JSON key to the property with the same name, so the
 * snake_case property names are the wire format. Renaming one means it is no longer filled, unless
 * a @SerializedName keeps the old key. Larger responses wrap a data field that leads into the next
 * nested class, so a reader walks from the envelope down through data, transactions and
 * transaction_infos. No class here holds logic or shared state.
 */
package com.lorlavo.aminika.utils

import com.google.gson.annotations.SerializedName

// Response models returned by the API.
object Model {
    /**
     * Gson ignores any other keys in the login body, and if access_token is absent the property is
     * left null at runtime even though its Kotlin type is non-null.
     */
    data class Login(
        val access_token: String
    )

    /**
     * Because unknown keys are ignored, the same body parses as either Login or LoginError without
     * error, so telling success from failure depends on which field comes back non-null.
     */
    data class LoginError(
        val error_description: String
    )

    /**
     * These two keys are the status envelope that most plain classes below repeat under their own
     * type names.
     */
    data class GeneralError(
        val api_code: Int,
        val api_code_description: String
    )

    /**
     * Same shape as Login but a distinct type, so the two cannot be passed for each other.
     */
    data class ClientCredential(
        val access_token: String
    )

    class CreatePhone (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String
    )

    class CreateBusiness (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String
    )

    class AddCustomerPic (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String
    )

    /**
     * Unlike the status-only envelopes, this one carries data: data.id is the new record's id as a
     * String, while data.user.id is an Int, so the two ids cannot be compared directly.
     */
    class AddCustomer (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String,
        @SerializedName("data") val data: AddCustomerData
    )

    class AddCustomerData (
        @SerializedName("id") val id: String,
        @SerializedName("user") val user: AddCustomerDataUser
    )

    class AddCustomerDataUser (
        @SerializedName("id") val id: Int
    )

    /**
     * The payload sits under data, and the status keys sit beside it at the top level.
     */
    class TopupAmount (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String,
        @SerializedName("data") val data: TopupAmountData
    )

    /**
     * All five values are Strings, amount included, so an amount such as "250.00" has to be parsed
     * before any arithmetic.
     */
    class TopupAmountData(
        val channel_name: String,
        val paybill: String,
        val account: String,
        val amount: String,
        val text: String
    )

    class AddCustomerLoan (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String
    )

    class AddCustomerPhoneNumber (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String
    )

    class CreateSignup (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String
    )

    class ActivatePhone (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String
    )

    class ForgotPassword (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String
    )

    class ChangePassword (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String
    )

    /**
     * Carries api_code but no api_code_description, unlike the status envelopes.
     */
    data class GetCommonConfigs (
        val api_code: Int,
        val data: List<GetGetCommonConfigsData>
    )

    /**
     * Each entry exposes both an id and a code, so lookups can key on either.
     */
    data class GetGetCommonConfigsData (
        val id: String,
        val name: String,
        val code: String
    )

    data class GetCustomerPic (
        val api_code: Int,
        val data: List<GetCustomerPicData>
    )

    /**
     * photo is kept as whatever string the server sends, with no decoding at this level.
     */
    data class GetCustomerPicData(
        val id: String,
        val photo: String
    )

    /**
     * data is always a list, even when only one customer is expected.
     */
    data class GetCustomer (
        val api_code: Int,
        val data: List<GetCustomerData>
    )

    // Nested data holders for customer data and their transaction details.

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
     * transaction_infos is a list, so one transaction can carry several info records.
     */
    data class GetCustomerDataTransactions (
        val transaction_number: String,
        val transaction_type: String,
        val collection_status: String,
        val transaction_infos: List<GetCustomerDataTransactionsTransaction_infos> )


    // Nested data classes for customer transaction and loan records.

    data class GetCustomerLoan(
        val api_code: Int,
        val data: List<GetCustomerLoanData>
    )

    /**
     * Has the same field names as GetCustomerLoanDatatransaction_infos, in a different order. Gson
     * matches by name, so the order does not matter, yet the two stay separate types. Money,
     * counts and dates are all Strings: days_in_arrears "12" must be parsed before it can be
     * compared with a number.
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
     * Both transaction-info classes use this status lookup, so one status can be handled the same
     * way in customer and loan views.
     */
    data class GetCustomerDataTransactionsTransaction_infosSatus(
        val id: String,
        val code: String,
        val name: String
    )

    // The nested data classes below describe a customer loan record and its client.

    data class GetCustomerLoanData(val id:String, val client: GetCustomerLoanDataClient, val transaction_number: String, val transaction_type: String, val transaction_description: String, val collection_status:String, val transaction_infos: List<GetCustomerLoanDatatransaction_infos>)
    /**
     * This client copy has no phone_number, unlike TransactionsDataClient.
     */
    data class GetCustomerLoanDataClient(val id:String, val first_name:String, val last_name:String, val other_name:String, val number:String, val business_name:String, val identity_type_id:String)




    /**
     * Reuses the payment-frequency and status classes of the customer-side info, so those nested
     * values are interchangeable between the two listings.
     */
    data class GetCustomerLoanDatatransaction_infos(val id: String, val client_transaction_id: String, val transaction_date: String, val transaction_date_due: String, val currency_id: String, val loan_amount: String, val current_balance: String, val overdue_balance: String, val overdue_date: String, val status_id: String, val status_date: String, val days_in_arrears: String, val instalments_amount: String, val instalments_in_arrears: String, val next_instalment_amount: String, val next_instalment_date: String, val payment_frequency: Model.GetCustomerLoanDatatransaction_infospayment_frequency, val status: Model.GetCustomerDataTransactionsTransaction_infosSatus )

    /**
     * This is the only class here with var properties, so a parsed frequency can be changed in
     * place. Its data-class equals compares id, name and code.
     */
    data class GetCustomerLoanDatatransaction_infospayment_frequency(var id: String, var name: String, var  code: String )

    class DeleteCustomer(@SerializedName("api_code") val api_code: Int, @SerializedName("api_code_description") val api_code_description : String )

    class DeleteCustomerLoan(@SerializedName("api_code") val api_code: Int, @SerializedName("api_code_description") val api_code_description : String )

    /**
     * data is typed Any, so Gson builds a generic tree: a JSON object becomes a map, an array
     * becomes a list, and a number becomes a Double, so 5 arrives as 5.0. Callers must cast.
     */
    class ServiceRequest( @SerializedName("api_code") val api_code: Int, @SerializedName("api_code_description") val api_code_description: String, @SerializedName("data") val data: Any )

    /**
     * Unlike the listing responses, data here is a single object, not a list.
     */
    data class GetStats(val api_code: Int, val data: Model.GetStatsdata )


    /**
     * Counts such as active_loans_count are Strings, like the money values, and need parsing
     * before totals are summed.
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
     * Each monthly entry is bounded by month_starting_on and month_ending_on as strings, with no
     * date type applied.
     */
    data class GetStatsdataMonthly(
        val loans_count:String,
        val monthly_loans_value:String,
        val performing_loans_count:String,
        val non_performing_loans_count:String,
        val month_starting_on:String,
        val month_ending_on:String
    )

    /**
     * result in the content is Any, so its shape is decided only at runtime by the generic Gson
     * tree.
     */
    data class FirebaseReceived(val notification_category:String,val content:FirebaseReceiveContent)
    data class FirebaseReceiveContent(
        val result:Any,
        val identity_type_id:String,
        val service_id:String,
        val identity_number:String,
        val consented:Boolean
    )
    /**
     * The trailing comma after data is allowed Kotlin syntax and adds no field.
     */
    data class Notification(
        val data: List<NotificationList>,

    )




    /**
     * Every field is a String, including date and status, so sorting by date compares text unless
     * it is parsed first.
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

    /**
     * The consent, delinquency, identity and creditworthiness wrappers share notification_category
     * and a content block that differs mainly in the type of result.
     */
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
     * ppi_score and average_late_days are the nullable fields here, so Kotlin forces null checks
     * on them but not on reference_number.
     */
    data class ConsentContentResult(
        val ppi_score: String?,
        val average_late_days: String?,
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
     * client_name lives inside result here, whereas ConsentContent holds it beside result.
     */
    data class DelinquencyContentContentResult(
        val default_status: String,
        val reference_number: String,
        val client_name: String

    )


    // Nested data classes for credit and identity check responses and for notification consent.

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
     * name_similarity_score is a String, so comparing it against a threshold needs parsing.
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
     * metro_score is nullable, so a credit check can come back with a reference number but no
     * score.
     */
    data class CreditWothContentResult (
        val metro_score:String?,
        val client_name:String,
        val reference_number:String
    )


    /**
     * Its content type, NotificationConcentContent, is declared further down in the same object.
     */
    data class NotificationConcent (
        val notification_category:String,
        val content: NotificationConcentContent,
    )





/**
 * This class is still nested inside Model despite the indentation; the object's closing brace
 * comes after updateFirebaseToken, so it is referenced as Model.WalletBalance. balance arrives as
 * a String.
 */
data class WalletBalance(
    val api_code: Int,
    val api_code_description: String,
    val data: WalletBalanceData)

data class WalletBalanceData(val balance: String)

/**
 * Has no api_code_description, so only the numeric code reports the status.
 */
data class Transactions(val  api_code: Int,val data: List<TransactionsData>)

/**
 * response gathers the result fields of every check type into one TransactionsDataResponse. On any
 * record, only the keys that service returned are filled; the rest stay null at runtime despite
 * their non-null types.
 */
data class TransactionsData(val reference_number: String,
                            val created_at: String,
                            val client_name: String,
                            val client: TransactionsDataClient,
                            val service: TransactionsDataService,
                            val status: TransactionsDataStatus,
                            val response: TransactionsDataResponse

)

data class NotificationConcentContent(val identity_type_id: String,
                                      val service_id: String,
                                      val identity_number: String,
                                      val name: String,
                                      val consented: Boolean,
                                      val result: NotificationConcentResult)
/**
 * The only result field is a free-text message.
 */
data class NotificationConcentResult(val message: String)

/**
 * Unlike most amounts here, these are Ints, so Gson rejects a decimal value such as 12.5 with a
 * parse error instead of reading it.
 */
data class InsuficientFunds(val api_code: Int, val api_code_description: String,
                            val data: InsuficientFundsData)
/**
 * wallet_balance is an Int here, while WalletBalanceData.balance is a String, so mixing the two
 * values needs a conversion.
 */
data class InsuficientFundsData(val deficit: Int,
                                val fee: Int,
                                val wallet_balance: Int)


    // Holds nested data classes for transaction data and a Firebase token update payload.

    data class TransactionsDataClient(val id: String, val number: String, val identity_type_id: String, val first_name: String, val last_name: String, val other_name: String, val name: String, val business_name: String, val phone_number: String)
    /**
     * fee is a String, unlike the Int fee in InsuficientFundsData.
     */
    data class TransactionsDataService(val id: String, val fee: String, val code: String, val name: String)
    data class TransactionsDataStatus(val id: String, val name: String)

    // Set up data for Retrieve Data Transaction Response
    data class TransactionsDataResponse(val first_name: String, val last_name: String, val other_name: String, val surname_name: String, val gender: String, val citizenship: String, val name_similarity_score: String, val default_status: String, val client_name: String, val client: TransactionsDataResponseClient, val metro_score: String, val ppi_score: String, val average_late_days: String)
    /**
     * Only name is kept from the nested client object inside a transaction's response.
     */
    data class TransactionsDataResponseClient(val name: String)

    // Set up data for update instance id
    class updateFirebaseToken(@SerializedName("api_code") val api_code: Int, @SerializedName("api_code_description") val api_code_description: String, @SerializedName("data") val data: Any)

}
