/*
 * Declares the account, search and pay-distribution endpoints, each relative to the base URL and
 * each sending Belsaro-Features. Retrofit omits any header or query whose value is null, so a null
 * Authorization sends the request without that header. Kotlin evaluates default arguments when the
 * method is called, so the features header and default limits are fixed when the Call is created,
 * not when it runs. Java callers get no defaults.
 */
package com.belsaro.api.services

import com.belsaro.api.analytics.MfaRequest
import com.belsaro.api.analytics.MfaToken
import com.belsaro.api.analytics.PayDistributionConfig
import com.belsaro.api.analytics.PayDistributionRequest
import com.belsaro.api.analytics.UserRequest
import com.belsaro.api.model.Account
import com.belsaro.api.model.AccountList
import com.belsaro.api.model.ItemSearchResponse

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface LinkService {

    /**
     * Creates an account from a UserRequest. The static JSON headers are sent alongside the
     * Authorization and features headers.
     */
    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @POST("link/v1/accounts")
    fun postAccount(@Header("Authorization") authorization: String?, @Body request: UserRequest?,
                    @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()): Call<Account>

    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    /**
     * Takes the account id first and Authorization second. postMfa and the other id-based calls
     * use the reverse order, so positional callers must match each signature.
     */
    @PUT("link/v1/accounts/{accId}")
    fun putAccount(
        @Path("accId") accId: String,
        @Header("Authorization") authorization: String?, @Body request: UserRequest?,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<Account>

    /**
     * limit defaults to 15, but passing null drops the parameter entirely. The later parameters
     * have no defaults, so Kotlin callers keep the default limit only by naming those arguments. s
     * is a non-null Int and is always sent. Example: pdSupport=true and search=null give
     * supports_pd=true and no q parameter.
     */
    @GET("link/v1/search/link-items")
    fun getSearchLinkItemsList(
        @Query("id_in") linkItems: String?, @Query("id.not_in") idNotIn: String?,
        @Query("kind.not_in") kindNotIn: String?,
        @Query("limit") limit: Int? = 15, @Query("grouping") grouping: String?,
        @Query("q") search: String?, @Query("supports_pd") pdSupport: Boolean?,
        @Query("supports_pd_config") pdConfig: String?,
        @Query("kind") kind: String?,
        @Query("s") obfuscation: Int,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<ItemSearchResponse>

    /**
     * Same endpoint, without limit or grouping. include_hidden and s are non-null, so both are
     * always sent.
     */
    @GET("link/v1/search/link-items")
    fun getLinkItemsFromAccountsList(
        @Query("id_in") linkItems: String?, @Query("supports_pd") pdSupport: Boolean?,
        @Query("supports_pd_config") pdConfig: String?,
        @Query("s") obfuscation: Int,
        @Query("include_hidden") includeHidden: Boolean,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<ItemSearchResponse>

    /**
     * Same endpoint, with limit defaulting to 1 and no s parameter.
     */
    @GET("link/v1/search/link-items")
    fun checkPDSupport(
        @Query("id_in") linkItems: String?, @Query("limit") limit: Int? = 1,
        @Query("supports_pd") pdSupport: Boolean?,
        @Query("supports_pd_config") pdConfig: String?,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<ItemSearchResponse>

    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @POST("link/v1/accounts/{id}/submit_mfa")
    fun postMfa(
        @Header("Authorization") authorization: String?,
        @Path("id") id: String, @Body request: MfaRequest?,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<Account>

    /**
     * postPd sends a PayDistributionRequest to submit_pd, while postUpdatePd sends a
     * PayDistributionConfig to update_pd. Both expect the updated Account back.
     */
    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @POST("link/v1/accounts/{id}/submit_pd")
    fun postPd(
        @Header("Authorization") authorization: String?,
        @Path("id") id: String,
        @Body request: PayDistributionRequest?,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<Account>

    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @POST("link/v1/accounts/{id}/update_pd")
    fun postUpdatePd(
        @Header("Authorization") authorization: String?,
        @Path("id") id: String,
        @Body request: PayDistributionConfig?,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<Account>

    /**
     * limit is a non-null Int defaulting to 10000, so it is always sent. user is dropped when
     * null.
     */
    @GET("link/v1/accounts")
    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    fun getAccounts(
        @Header("Authorization") authorization: String?, @Query("limit") limit: Int = 10000,
        @Query("user") user: String?,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<AccountList>

    /**
     * getAccount and deleteAccount set no static Content-Type or Accept header.
     */
    @GET("link/v1/accounts/{id}")
    fun getAccount(
        @Header("Authorization") authorization: String?,
        @Path("id") accountId: String,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<Account>

    /**
     * Returns the raw ResponseBody rather than a converted model.
     */
    @DELETE("link/v1/accounts/{id}")
    fun deleteAccount(
        @Header("Authorization") authorization: String?,
        @Path("id") accountId: String,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<ResponseBody>

    /**
     * Targets user-actions rather than accounts, yet submits an MfaToken and expects an Account
     * back.
     */
    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @POST("link/v1/user-actions/{id}/submit")
    fun postUserAction(
        @Header("Authorization") authorization: String?,
        @Path("id") id: String, @Body request: MfaToken?,
        @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()
    ): Call<Account>
}
