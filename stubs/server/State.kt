// Stand-in lender server for this app (it replaces the real lender API, which can't be had here):
// its in-memory state and seed lists. Tests may read and seed these objects directly
// (synchronized(server.state) while the server runs).
package lenderstub

import java.math.BigDecimal

/** A reference-list entry ({id, name, code}), also the status and frequency of a loan record. */
data class Ref(val id: String, val name: String, val code: String)

class Service(val id: String, val name: String, val code: String, val fee: Int)

/** An account; business holds the 18 keys of the business-profile call, null before it. */
class User(
    val id: Int, var username: String, var password: String, var phone_number: String,
    var user_number: String = "AMN%06d".format(id), var email_address: String = "",
    var reset_password: Boolean = false, var is_enabled: Boolean = true, var is_locked: Boolean = false,
    var password_attempts: Int = 0, var firebase_token: String = "",
    var business: Map<String, String>? = null, var wallet: BigDecimal = BigDecimal.ZERO
)

/** A bearer token: userId null for a client-credentials token; expires in epoch milliseconds. */
class Token(val userId: Int?, val expires: Long)

class PhoneCode(val code: String, var verified: Boolean = false)

class Photo(val id: String, val photo: String)

/** A customer of user userId; photos newest first. */
class Customer(
    val id: Int, val userId: Int, var identity_type_id: String, var number: String,
    var first_name: String = "", var last_name: String = "", var other_name: String = "", var name: String = "",
    var business_name: String = "", var entity_type: String = "", var phone_number: String = "",
    var contact_person: String = "", val contact_phones: MutableList<String> = mutableListOf(),
    var identity_verified: Boolean = false, var verification_score: String = "",
    val photos: MutableList<Photo> = mutableListOf()
)

/** One state of a loan (sent as a transaction_infos entry). */
data class Infos(
    val id: String, val client_transaction_id: String, val transaction_date: String, val transaction_date_due: String,
    val currency_id: String, val loan_amount: String, val current_balance: String, val overdue_balance: String,
    val overdue_date: String, val status_id: String, val status_date: String, val days_in_arrears: String,
    val instalments_amount: String, val instalments_in_arrears: String, val next_instalment_amount: String,
    val next_instalment_date: String, val payment_frequency: Ref, val status: Ref
)

/** A loan of user userId to customer clientId; infos newest first, [0] is the current state. */
class Loan(
    val id: Int, val userId: Int, var clientId: Int, var transaction_number: String, var transaction_type: String = "",
    var transaction_description: String = "", var collection_status: String = "", var loan_duration: String = "",
    val infos: MutableList<Infos> = mutableListOf()
)

/** A paid service request; client is the snapshot sent back, response null unless status 9. */
class ServiceTxn(
    val userId: Int, val reference_number: String, val created_at: String, val client_name: String,
    val client: Map<String, String>, val serviceId: String, var statusId: String, var response: Map<String, Any?>?
)

/** A payload that would have gone out by FCM to user userId: notification_category and content. */
class Push(val userId: Int, val data: Map<String, String>)

class LenderState {
    var seq = 0
    fun nextId() = ++seq

    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, Token>()
    val phoneCodes = mutableMapOf<String, PhoneCode>()
    val customers = mutableListOf<Customer>()
    val loans = mutableListOf<Loan>()
    val transactions = mutableListOf<ServiceTxn>()
    val outbox = mutableListOf<Push>()
    /** user id -> the customer last viewed, created, edited or given a photo (adding a contact phone names no customer). */
    val lastClient = mutableMapOf<Int, Int>()

    val businessTypes = listOf(
        Ref("1", "Limited Company", "B01"), Ref("2", "Partnership", "B02"), Ref("3", "Sole Proprietor", "B03"),
        Ref("4", "Society / Group", "B04"), Ref("5", "Non-profit", "B05"))
    val identityTypes = listOf(
        Ref("2", "National ID", "NID"), Ref("3", "Passport", "PPT"), Ref("4", "Service ID", "SVC"),
        Ref("5", "Alien ID", "ALN"), Ref("6", "Company Registration", "CRN"), Ref("17", "Business Registration", "BRN"))
    val linesOfBusiness = listOf(Ref("1", "Retail", "RTL"), Ref("2", "Agriculture", "AGR"), Ref("3", "Transport", "TRN"))
    val countries = listOf(Ref("240", "Kenya", "KE"), Ref("231", "Uganda", "UG"))
    val counties = listOf(Ref("47", "Nairobi", "047"), Ref("1", "Mombasa", "001"), Ref("42", "Kisumu", "042"))
    val loanStatuses = listOf(
        Ref("1", "Active", "T01"), Ref("2", "Overdue", "T02"), Ref("3", "Paid", "T03"), Ref("4", "Written off", "T04"))
    val loanTypes = listOf(Ref("1", "Business loan", "LT1"), Ref("2", "Personal loan", "LT2"), Ref("3", "Asset finance", "LT3"))
    val frequencies = listOf(Ref("1", "Daily", "D"), Ref("2", "Weekly", "W"), Ref("3", "Monthly", "M"))
    val currencies = listOf(Ref("72", "Kenya Shilling", "KES"), Ref("150", "US Dollar", "USD"))
    val services = listOf(
        Service("1", "Identity Check", "IDC", 50), Service("2", "Delinquency", "DLQ", 100),
        Service("3", "Credit Worthiness", "CWS", 150), Service("4", "Payment Behaviour", "PBH", 100))
    val txnStatuses = listOf("Waiting payment", "Processing", "Awaiting consent", "Consent failed", "Consent given",
        "Failed", "Processing result", "Failed (no record)", "Success", "Consent declined")
        .mapIndexed { i, name -> Ref("${i + 1}", name, "") }
    /** Paybill per top-up channel (AIRTEL shows it as "Business Name"). */
    val paybills = mapOf("AIRTEL" to "AMINIKA", "EQUITEL" to "247247")
}
