package com.lorlavo.aminika.utils

import com.google.gson.annotations.SerializedName

// Response models returned by the API.
object Model {
    data class Login(
        val access_token: String
    )

    data class LoginError(
        val error_description: String
    )

    data class GeneralError(
        val api_code: Int,
        val api_code_description: String
    )

    data class ClientCredential(
        val access_token: String
    )

    /**
     * Gson fills these fields by reflection, so a key missing from the response leaves the field
     * null even though its type is non-null.
     */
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
     * The customer id is a String, while the nested user id is parsed as an Int.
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

    class TopupAmount (
        @SerializedName("api_code") val api_code: Int,
        @SerializedName("api_code_description") val api_code_description: String,
        @SerializedName("data") val data: TopupAmountData
    )

    /**
     * Property names must match the JSON keys. The amount is kept as the String it arrives as.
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
     * Unlike the response classes above, these data classes compare by value and carry no
     * api_code_description.
     */
    data class GetCommonConfigs (
        val api_code: Int,
        val data: List<GetGetCommonConfigsData>
    )

    data class GetGetCommonConfigsData (
        val id: String,
        val name: String,
        val code: String
    )

    data class GetCustomerPic (
        val api_code: Int,
        val data: List<GetCustomerPicData>
    )

    data class GetCustomerPicData(
        val id: String,
        val photo: String
    )

    data class GetCustomer (
        val api_code: Int,
        val data: List<GetCustomerData>
    )

}
