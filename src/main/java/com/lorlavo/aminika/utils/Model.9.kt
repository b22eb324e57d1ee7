package com.lorlavo.aminika.utils

/**
 * Only a grouping: the classes below are nested, not inner, so they are built as
 * Model.WalletBalance(...) without a Model instance.
 */
class Model{




data class WalletBalance(
    val api_code: Int,
    val api_code_description: String,
    val data: WalletBalanceData)

/**
 * The balance is a String, unlike the Int amounts in InsuficientFundsData, so it must be parsed
 * before any arithmetic.
 */
data class WalletBalanceData(val balance: String)

data class Transactions(val  api_code: Int,val data: List<TransactionsData>)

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
data class NotificationConcentResult(val message: String)

data class InsuficientFunds(val api_code: Int, val api_code_description: String,
                            val data: InsuficientFundsData)
data class InsuficientFundsData(val deficit: Int,
                                val fee: Int,
                                val wallet_balance: Int)

}
