/*
 * Declares the lender endpoints as a Retrofit interface. Api.create() turns them into a working
 * client that parses every reply body with Gson into the Model class named in its Call type. Each
 * method takes its Authorization value from the caller, so a screen builds the header before each
 * call. The helpers at the end turn a call failure, or a token endpoint's error body, into a
 * centred long toast. They also build the Basic credentials the two token calls send.
 */
package com.lorlavo.aminika.utils

import android.content.Context
import android.util.Base64
import android.view.Gravity
import android.widget.Toast
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*
import java.net.ConnectException
import java.net.UnknownHostException

// The lender API, as the screens call it. Paths are relative to BASE_URL.
interface Api {

    /**
     * Form-encoded, so username, password and grant_type travel as key=value pairs in the body;
     * the caller picks the grant_type value.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun loginApi(@Header("Authorization") auth: String, @Field("username") username: String, @Field("password") password: String, @Field("grant_type") grantType: String): Call<Model.Login>

    /**
     * Same form encoding as loginApi but with only a grant_type field, so no user is named in the
     * request.
     */
    @FormUrlEncoded
    @POST("oauth/client-token")
    fun clientCredentialApi(@Header("Authorization") auth: String, @Field("grant_type") grantType: String): Call<Model.ClientCredential>

    /**
     * A PUT with no body; the username goes into the path, where Retrofit percent-encodes it.
     */
    @PUT("api/v1/users/{username}/password/reset")
    fun forgotPassword(@Header("Authorization") auth: String, @Path("username") username: String): Call<Model.ForgotPassword>

    @POST("api/v1/phones/verification")
    fun createPhoneAccount(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.CreatePhone>

    @POST("api/v1/phones/verification/activate")
    fun activatePhoneAccount(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.ActivatePhone>

    @POST("api/v1/users")
    fun createSignupAccount(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.CreateSignup>

    @PUT("api/v1/users/password")
    fun changePassword(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.ChangePassword>

    @PUT("api/v1/users/firebase-token")
    fun updateFirebaseToken(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.updateFirebaseToken>

    /**
     * Same path as updateBusinessAccount: POST creates and PUT updates, and both parse into
     * Model.CreateBusiness. userId is an Int here but a String in the user paths further down.
     */
    @POST("api/v1/users/{userId}/business")
    fun createBusinessAccount(@Header("Authorization") auth: String, @Body body: RequestBody, @Path("userId") userId: Int): Call<Model.CreateBusiness>

    @PUT("api/v1/users/{userId}/business")
    fun updateBusinessAccount(@Header("Authorization") auth: String, @Body body: RequestBody, @Path("userId") userId: Int): Call<Model.CreateBusiness>

    /**
     * All nine configs lookups share the Model.GetCommonConfigs reply shape, whose data entries
     * each carry a name and an id.
     */
    @GET("api/v1/configs/business-types")
    fun getBusinessTypes(@Header("Authorization") auth: String): Call<Model.GetCommonConfigs>

    @GET("api/v1/configs/identity-types")
    fun getIdentityTypes(@Header("Authorization") auth: String): Call<Model.GetCommonConfigs>

    @GET("api/v1/configs/lines-of-business")
    fun getLineOfBusiness(@Header("Authorization") auth: String): Call<Model.GetCommonConfigs>

    @GET("api/v1/configs/countries")
    fun getCountry(@Header("Authorization") auth: String): Call<Model.GetCommonConfigs>

    @GET("api/v1/configs/counties")
    fun getCounty(@Header("Authorization") auth: String): Call<Model.GetCommonConfigs>

    /**
     * UpdateLoanSaveClickListener parses the same shape from the "loan_status" session value to
     * turn a spinner name into a status id such as "2" or "3".
     */
    @GET("api/v1/configs/loan-statuses")
    fun getLoanStatus(@Header("Authorization") auth: String): Call<Model.GetCommonConfigs>

    @GET("api/v1/configs/loan-types")
    fun getLoanTypes(@Header("Authorization") auth: String): Call<Model.GetCommonConfigs>

    @GET("api/v1/configs/payment-frequencies")
    fun getLoanPaymentFrequency(@Header("Authorization") auth: String): Call<Model.GetCommonConfigs>

    @GET("api/v1/configs/currencies")
    fun getCurrency(@Header("Authorization") auth: String): Call<Model.GetCommonConfigs>

    /**
     * page and size are sent as query values on every call, and an empty search string is still
     * sent, as "search=".
     */
    @GET("api/v1/users/{userId}/clients")
    fun getCustomerList(@Header("Authorization") auth: String, @Path("userId") userId: String, @Query("search") search: String, @Query("page") page: Int, @Query("size") size: Int): Call<Model.GetCustomer>

    @GET("api/v1/users/{userId}/clients/search")
    fun getCustomerListSearch(@Header("Authorization") auth: String, @Path("userId") userId: String, @Query("name") name: String, @Query("page") page: Int, @Query("size") size: Int): Call<Model.GetCustomer>

    /**
     * The identity number goes into the path rather than the query, so it is percent-encoded as a
     * path segment.
     */
    @GET("api/v1/users/{userId}/clients/identity/{number}")
    fun getCustomer(@Header("Authorization") auth: String, @Path("userId") userId: String, @Path("number") number: String): Call<Model.GetCustomer>

    @GET("api/v1/clients/{clientId}/photos")
    fun getCustomerPic(@Header("Authorization") auth: String, @Path("clientId") clientId: String): Call<Model.GetCustomerPic>

    @POST("api/v1/clients")
    fun addCustomer(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.AddCustomer>

    @PUT("api/v1/clients/{clientId}")
    fun updateCustomer(@Header("Authorization") auth: String, @Body body: RequestBody, @Path("clientId") clientId: Int): Call<Model.AddCustomer>

    @POST("api/v1/clients/photos")
    fun addCustomerImage(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.AddCustomerPic>

    /**
     * Deletion is addressed by the Int client id alone; no body is sent.
     */
    @DELETE("api/v1/clients/{clientId}")
    fun deleteCustomer(@Header("Authorization") auth: String, @Path("clientId") clientId: Int): Call<Model.DeleteCustomer>

    @POST("api/v1/clients/phones")
    fun addCustomerPhoneNumber(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.AddCustomerPhoneNumber>

    /**
     * status_id and name filter the loan list; the overdue variant below takes sort in place of
     * name.
     */
    @GET("api/v1/users/{userId}/loans")
    fun getCustomerLoanList(@Header("Authorization") auth: String, @Path("userId") userId: String, @Query("status_id") statusId: String, @Query("name") name: String, @Query("page") page: Int, @Query("size") size: Int): Call<Model.GetCustomerLoan>

    @GET("api/v1/users/{userId}/loans/overdue")
    fun getCustomerLoanListOverDue(@Header("Authorization") auth: String, @Path("userId") userId: String, @Query("status_id") statusId: String, @Query("sort") sort: String, @Query("page") page: Int, @Query("size") size: Int): Call<Model.GetCustomerLoan>

    @POST("api/v1/clients/{clientId}/loans")
    fun addCustomerLoan(@Header("Authorization") auth: String, @Body body: RequestBody, @Path("clientId") clientId: Int): Call<Model.AddCustomerLoan>

    /**
     * A PUT on the loan itself, while the repayment call below POSTs to its repayments path. Both
     * parse into Model.AddCustomerLoan, as does sendToCollection.
     */
    @PUT("api/v1/loans/{transactionNumber}")
    fun updateCustomersLoan(@Header("Authorization") auth: String, @Body body: RequestBody, @Path("transactionNumber") transactionNumber: String): Call<Model.AddCustomerLoan>

    // Records a repayment.
    @POST("api/v1/loans/{transactionNumber}/repayments")
    fun updateCustomerLoan(@Header("Authorization") auth: String, @Body body: RequestBody, @Path("transactionNumber") transactionNumber: String): Call<Model.AddCustomerLoan>

    /**
     * A bodiless PUT on the transaction's collection path.
     */
    @PUT("api/v1/loans/{transactionNumber}/collection")
    fun sendToCollection(@Header("Authorization") auth: String, @Path("transactionNumber") transactionNumber: String): Call<Model.AddCustomerLoan>

    @DELETE("api/v1/loans/{transactionNumber}")
    fun deleteCustomerLoan(@Header("Authorization") auth: String, @Path("transactionNumber") transactionNumber: String): Call<Model.DeleteCustomerLoan>

    @GET("api/v1/users/{userId}/stats")
    fun getStats(@Header("Authorization") auth: String, @Path("userId") userId: String): Call<Model.GetStats>

    @GET("api/v1/users/{userId}/wallet")
    fun getWalletBalalnce(@Header("Authorization") auth: String, @Path("userId") userId: String): Call<Model.WalletBalance>

    @POST("api/v1/wallet/topup")
    fun payment(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.TopupAmount>

    /**
     * status_ids is a single string, so any list must already be joined by the caller.
     */
    @GET("api/v1/users/{userId}/transactions")
    fun getTransactionList(@Header("Authorization") auth: String, @Path("userId") userId: String, @Query("client_id") clientId: String, @Query("identity_number") identityNumber: String, @Query("service_id") serviceId: String, @Query("status_ids") statusIds: String, @Query("page") page: Int, @Query("size") size: Int): Call<Model.Transactions>

    @POST("api/v1/services/requests")
    fun serviceRequest(@Header("Authorization") auth: String, @Body body: RequestBody): Call<Model.ServiceRequest>

    /**
     * create() keeps no cache. Each call builds a new Retrofit and proxy from the BASE_URL value
     * at that moment, so a changed BASE_URL reaches only clients created afterwards.
     */
    companion object {
        // The one setting for where the lender API lives. The default is the stand-in lender
        // server on this machine; a run points it elsewhere before the first call.
        var BASE_URL = "http://127.0.0.1:8080/"

        // OAuth client of this app, sent as Basic on the two token calls (genGrantTypeBase64).
        const val CLIENT_ID = "aminika-mobile"
        const val CLIENT_SECRET = "aminika-mobile-secret"

        fun create(): Api {
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            // Retrofit returns a proxy implementing Api, whose methods build Calls from the
            // annotations above.
            return retrofit.create(Api::class.java)
        }
    }
}

// Shown from every Retrofit onFailure: no connection, or anything else that failed the call.
fun uncodedErrors(t: Throwable, context: Context) {
    // Only these two exception types give the connection message; a SocketTimeoutException, for
    // example, gets the generic one.
    val message = if (t is UnknownHostException || t is ConnectException) "Ensure your connected to internet and try again!" else "Error occurred! try again later."
    val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}

// The token endpoint's error text (Model.LoginError), shown as it comes.
fun errorResponseLogin(errors: Model.LoginError, code: Int, context: Context) {
    // The long toast text is error_description alone, centred the same way as in uncodedErrors.
    val toast = Toast.makeText(context, errors.error_description, Toast.LENGTH_LONG)
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}

// The Basic credentials of the two token calls.
fun genGrantTypeBase64(): String {
    // Joins id and secret with ":" as Basic credentials expect. NO_WRAP leaves out any line break
    // or trailing newline, which a header value cannot hold.
    return Base64.encodeToString("${Api.CLIENT_ID}:${Api.CLIENT_SECRET}".toByteArray(), Base64.NO_WRAP)
}
