/*
 * Wraps two Retrofit services over one shared OkHttp client and turns each backend call into an
 * asynchronous request whose outcome reaches caller-supplied lambdas. Every public method enqueues
 * a call, and its response passes through checkResult. On success, checkResult hands the body to
 * onSuccess. On an expired token, it stores a retry closure and signals the host. Any other
 * failure goes to onError. The shared state is authResponse, set by getToken or
 * updateTokenWithUserToken, which supplies the bearer header and user id that the account methods
 * read, so one of those two must have run before any account call. The base URL is read once from
 * Belsaro config when the single instance is built.
 */
package com.belsaro.api

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.belsaro.Belsaro
import com.belsaro.BelsaroErrorType
import com.belsaro.api.analytics.ActionRequest
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.analytics.MfaRequest
import com.belsaro.api.analytics.MfaToken
import com.belsaro.api.analytics.PayDistributionConfig
import com.belsaro.api.analytics.PayDistributionRequest
import com.belsaro.api.analytics.UserRequest
import com.belsaro.api.model.Account
import com.belsaro.api.model.AccountList
import com.belsaro.api.model.AuthResponse
import com.belsaro.api.model.ClientConfig
import com.belsaro.api.model.ConfigResponse
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.api.services.AppService
import com.belsaro.api.services.LinkService
import com.belsaro.auth.ResponseChecker
import com.belsaro.auth.TokenExpiredException
import com.belsaro.fragments.ListFragment
import com.belsaro.helpers.Event
import com.belsaro.helpers.TokenDecoder
import com.belsaro.helpers.TrackEvents
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/*
    Api is singleton
 */
internal class Api {
    /**
     * Built on the configured host exactly as given, plus a trailing slash; serves the token,
     * client and customization calls.
     */
    private val appService: AppService
    /**
     * Built on the same host with every "/v1" removed; serves the item search, pay distribution
     * and account calls.
     */
    private val linkService: LinkService
    /**
     * Created on first access of the companion, and the init block reads Belsaro.instance.config,
     * so config must be set before then. The apiHost is fixed from that point.
     */
    companion object {
        /**
         * Exposes the instance as a static field, so Java callers read it without a getter.
         */
        @JvmField
        var instance = Api()
    }

    /**
     * Assigned in getPlugin whenever a response body carries a non-null client, even if the
     * response then fails ResponseChecker.
     */
    private lateinit var clientId: String
    /**
     * Replaced by every getToken response that has a body and by updateTokenWithUserToken. The
     * account methods read it directly, so they throw UninitializedPropertyAccessException if
     * neither has run yet.
     */
    private lateinit var authResponse: AuthResponse

    /**
     * Checks initialization first, so callers get null instead of an exception before any token
     * exists.
     */
    val userId: String?
        get() {
            return if (this::authResponse.isInitialized) {
                authResponse.result.user
            } else {
                null
            }
        }

    /**
     * Set through value by checkResult on an expired token; LiveData allows that only on the main
     * thread, which is where Retrofit on Android delivers enqueue callbacks.
     */
    val showTokenExpireError = MutableLiveData<Event<Boolean>>()

    /** The call that met an expired token, made again once the host hands in a new one. */
    private var retryAfterRefresh: (() -> Unit)? = null

    // clear old token and set new one
    @Throws(Exception::class)
    fun updateTokenWithUserToken(userToken: String) {
        // A payload that is not JSON or lacks user_id throws here or on the next two lines, before
        // authResponse changes, so the previous token stays in place.
        val data = TokenDecoder.decodePayload(userToken)
        val gsonData = GsonBuilder().create().fromJson(data, JsonObject::class.java)
        val userId = gsonData.get("user_id").asString
        // The new token replaces the whole authResponse, so later bearerHeader calls use it.
        authResponse = AuthResponse(AuthResponse.Token(userToken, userId))
        // Replays the call that met the expired token only after authResponse is replaced, so it
        // picks up the new bearer header. The slot holds one call: if two calls expire, only the
        // later one is retried. Clearing the slot afterwards makes the replay happen once; a new
        // expiry sets it again from the later async callback.
        retryAfterRefresh?.invoke()
        retryAfterRefresh = null
    }

    fun getToken(
        request: ActionRequest,
        onSuccess: (AuthResponse) -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        val apiCallback = object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>?) {


                // Stores the body before checkResult, so a response that carries a body but then
                // fails the check still replaces authResponse.
                val body = response?.body()
                if (body != null) {
                    authResponse = body
                }
                // Token-expired retries call getToken again with the same arguments. A success
                // without a body runs the empty lambda, so onSuccess is not called.
                checkResult(response, { resp ->
                    val resultBody = resp.result.token to resp.result.user
                    // Only when both token and user are present; otherwise nothing is reported,
                    // neither onSuccess nor onError.
                    if (resultBody.first != null && resultBody.second != null) {
                        // With no segment configured, the event is skipped but the rest still
                        // runs.
                        Belsaro.instance.segment?.trackEvent(
                            TrackEvents.USER_CREATED, EventProperties(userId = resultBody.second!!))
                        // The config token and the listener are updated before onSuccess, so the
                        // callback already sees the new userToken.
                        Belsaro.instance.config.userToken = resultBody.first
                        Belsaro.instance.config.onBelsaroResultListener.onUserCreated(
                            resultBody.first!!, resultBody.second!!)
                        onSuccess(resp)
                    }
                }, {}, { getToken(request, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                // Unlike the other methods, transport failures here also go to the host listener
                // through handleError before onError.
                handleError(t, onError)
            }
        }
        appService.getToken(request).enqueue(apiCallback)
    }

    fun getPlugin(
        pluginKey: String,
        onSuccess: (ClientConfig) -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        val apiCallback = object : Callback<ClientConfig> {
            override fun onResponse(call: Call<ClientConfig>, response: Response<ClientConfig>?) {
                // Assigned before the check, so a failing response with a client in its body still
                // sets clientId.
                response?.body()?.client?.let {
                    clientId = it
                }
                // A null response reaches no callback at all.
                if (response != null) {
                    checkResult(response, onSuccess, {}, { getPlugin(pluginKey, onSuccess, onError) }, onError)
                }
            }

            override fun onFailure(call: Call<ClientConfig>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        appService.getClient(pluginKey).enqueue(apiCallback)
    }

    fun getSdkCustomization(
        configKey: String,
        onSuccess: (ConfigResponse) -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        val apiCallback = object : Callback<ConfigResponse> {
            override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>?) {
                if (response != null) {
                    checkResult(response, onSuccess, {}, { getSdkCustomization(configKey, onSuccess, onError) }, onError)
                }
            }

            override fun onFailure(call: Call<ConfigResponse>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        appService.getCustomization(configKey).enqueue(apiCallback)
    }

    fun getLinkItemsList(linkItem: Array<String>?,
                         limit: Int = 15,
                         accountId: String?,
                         term: String?,
                         tab: ListFragment.TabType?,
                         offset: Int,
                         onSuccess: (ItemSearchResponse) -> Unit,
                         onError: ((Throwable) -> Unit)? = null
    ) {
        val apiCallback = object : Callback<ItemSearchResponse> {
            override fun onResponse(call: Call<ItemSearchResponse>, response: Response<ItemSearchResponse>) {

                // Each retry closure captures the original arguments, including offset, so a
                // replay after a token refresh fetches the same page.
                checkResult(response, onSuccess, {}, {
                    getLinkItemsList(linkItem, limit, accountId, term, tab, offset, onSuccess, onError)
                }, onError)
            }

            override fun onFailure(call: Call<ItemSearchResponse>, t: Throwable) {
                onError?.invoke(t)
            }
        }

        // Blank or whitespace-only search terms are sent as null rather than as a blank string.
        var query: String? = term
        if (query.isNullOrBlank()) query = null

        var items: String? = null
        // Items are sent only when some are given and no account is selected; for example,
        // ["a","b"] with a null accountId gives "a,b", but with accountId "x" gives null.
        if (!linkItem.isNullOrEmpty() && accountId.isNullOrBlank()) {
            items = linkItem.joinToString(",")
        }

        // Only ever true or null, never false, so the flag is sent only when the config enables
        // it.
        var pdItemsOnly: Boolean? = null
        if (Belsaro.instance.config.payDistributionItemsOnly) {
            pdItemsOnly = true
        }

        // The pay distribution config travels only together with the items-only flag.
        var payDistributionConfig: String? = null
        if (pdItemsOnly == true) {
            payDistributionConfig = Belsaro.instance.config.payDistributionConfig
        }

        // An empty list joins to "", which is turned into null; ["x","y"] becomes "x,y".
        var excludedCategories: String? = Belsaro.instance.config.excludeCategories.joinToString(",")
        if (excludedCategories?.isEmpty() == true) {
            excludedCategories = null
        }

        var excludeLinkItems: String? = Belsaro.instance.config.excludeLinkItems.joinToString(",")
        if (excludeLinkItems?.isEmpty() == true) {
            excludeLinkItems = null
        }

        // A null tab sends a null tab string.
        linkService.getSearchLinkItemsList(items, excludeLinkItems, excludedCategories, limit,
            accountId, query, pdItemsOnly, payDistributionConfig, tab?.string, offset).enqueue(apiCallback)
    }

    fun getLinkItemPdSupport(linkItem: String, count: Int = 1, onSuccess: (ItemSearchResponse) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        val apiCallback = object : Callback<ItemSearchResponse> {
            override fun onResponse(call: Call<ItemSearchResponse>, response: Response<ItemSearchResponse>) {

                checkResult(response, onSuccess, {}, { getLinkItemPdSupport(linkItem, count, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<ItemSearchResponse>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        // Joining a one-element array yields linkItem unchanged, for example "abc" gives "abc".
        linkService.checkPDSupport(arrayOf(linkItem).joinToString(","), count, true,
            Belsaro.instance.config.payDistributionConfig).enqueue(apiCallback)
    }

    fun validatePdConfig(onSuccess: (ItemSearchResponse) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        val apiCallback = object : Callback<ItemSearchResponse> {
            override fun onResponse(call: Call<ItemSearchResponse>, response: Response<ItemSearchResponse>) {

                checkResult(response, onSuccess, {}, { validatePdConfig(onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<ItemSearchResponse>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        // Uses the same endpoint as getLinkItemPdSupport but with no item and a count of 1, so
        // only the configured pay distribution config is sent.
        linkService.checkPDSupport(null, 1, true, Belsaro.instance.config.payDistributionConfig).enqueue(apiCallback)
    }

    fun getLinkItemsFromAccountList(linkItems: List<String>, limit: Int, onSuccess: (ItemSearchResponse) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        val apiCallback = object : Callback<ItemSearchResponse> {
            override fun onResponse(call: Call<ItemSearchResponse>, response: Response<ItemSearchResponse>) {

                checkResult(response, onSuccess, {}, { getLinkItemsFromAccountList(linkItems, limit, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<ItemSearchResponse>, t: Throwable) {
                onError?.invoke(t)
            }
        }

        // Same flag and config rule as in getLinkItemsList: the flag is true or null, and the
        // config is sent only with true.
        var payDistributionItemsOnly: Boolean? = null
        if (Belsaro.instance.config.payDistributionItemsOnly) {
            payDistributionItemsOnly = true
        }

        var payDistributionConfig: String? = null
        if (payDistributionItemsOnly == true) {
            payDistributionConfig = Belsaro.instance.config.payDistributionConfig
        }

        linkService.getLinkItemsFromAccountsList(linkItems.joinToString(","), payDistributionItemsOnly,
            payDistributionConfig, limit, true).enqueue(apiCallback)
    }

    fun getAccounts(onSuccess: (AccountList) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        // With no bearer header, the method returns without a request, and neither onSuccess nor
        // onError is called; every account method below follows this rule.
        val bearerHeader = authResponse.result.bearerHeader() ?: return
        val apiCallback = object : Callback<AccountList> {
            override fun onResponse(call: Call<AccountList>, response: Response<AccountList>) {
                checkResult(response, onSuccess, {}, { getAccounts(onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<AccountList>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        // A null user id is sent as an empty string.
        linkService.getAccounts(bearerHeader, 10000, authResponse.result.user ?: "").enqueue(
            apiCallback
        )
    }

    fun getAccount(accountId: String, onSuccess: (Account) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        val bearerHeader = authResponse.result.bearerHeader() ?: return
        val apiCallback = object : Callback<Account> {
            override fun onResponse(call: Call<Account>, response: Response<Account>) {
                checkResult(response, onSuccess, {}, { getAccount(accountId, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<Account>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        linkService.getAccount(bearerHeader, accountId).enqueue(apiCallback)
    }

    fun postAccount(
        request: UserRequest,
        onSuccess: (Account) -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        val bearerHeader = authResponse.result.bearerHeader() ?: return
        val apiCallback = object : Callback<Account> {
            override fun onResponse(call: Call<Account>, response: Response<Account>) {
                checkResult(response, onSuccess, {}, { postAccount(request, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<Account>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        linkService.postAccount(bearerHeader, request).enqueue(apiCallback)
    }

    fun putAccount(
        accountId: String,
        request: UserRequest,
        onSuccess: (Account) -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        val bearerHeader = authResponse.result.bearerHeader() ?: return
        val apiCallback = object : Callback<Account> {
            override fun onResponse(call: Call<Account>, response: Response<Account>) {
                checkResult(response, onSuccess, {}, { putAccount(accountId, request, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<Account>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        linkService.putAccount(accountId, bearerHeader, request).enqueue(apiCallback)
    }

    fun deleteAccount(
        accountId: String,
        onSuccess: () -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        // The body type is raw ResponseBody, since the result is not parsed.
        val bearerHeader = authResponse.result.bearerHeader() ?: return
        val apiCallback = object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The result body is not needed, so any success, with or without a body, goes to
                // onSuccess.
                checkResult(response, { onSuccess() }, onSuccess, { deleteAccount(accountId, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        linkService.deleteAccount(bearerHeader, accountId).enqueue(apiCallback)
    }

    fun postMfa(
        accountId: String,
        request: MfaRequest,
        onSuccess: (Account) -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        val bearerHeader = authResponse.result.bearerHeader() ?: return
        val apiCallback = object : Callback<Account> {
            override fun onResponse(call: Call<Account>, response: Response<Account>) {
                checkResult(response, onSuccess, {}, { postMfa(accountId, request, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<Account>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        linkService.postMfa(bearerHeader, accountId, request).enqueue(apiCallback)
    }

    fun postUserAction(
        userActionId: String,
        request: MfaToken,
        onSuccess: (Account) -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        val bearerHeader = authResponse.result.bearerHeader() ?: return
        val apiCallback = object : Callback<Account> {
            override fun onResponse(call: Call<Account>, response: Response<Account>) {
                checkResult(response, onSuccess, {}, { postUserAction(userActionId, request, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<Account>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        linkService.postUserAction(bearerHeader, userActionId, request).enqueue(apiCallback)
    }

    fun postPd(
        accountId: String,
        request: PayDistributionRequest,
        onSuccess: (Account) -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        val bearerHeader = authResponse.result.bearerHeader() ?: return
        val apiCallback = object : Callback<Account> {
            override fun onResponse(call: Call<Account>, response: Response<Account>) {
                checkResult(response, onSuccess, {}, { postPd(accountId, request, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<Account>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        linkService.postPd(bearerHeader, accountId, request).enqueue(apiCallback)
    }

    fun postUpdatePd(
        accountId: String,
        request: PayDistributionConfig,
        onSuccess: (Account) -> Unit,
        onError: ((Throwable) -> Unit)? = null
    ) {
        val bearerHeader = authResponse.result.bearerHeader() ?: return
        val apiCallback = object : Callback<Account> {
            override fun onResponse(call: Call<Account>, response: Response<Account>) {
                checkResult(response, onSuccess, {}, { postUpdatePd(accountId, request, onSuccess, onError) }, onError)
            }

            override fun onFailure(call: Call<Account>, t: Throwable) {
                onError?.invoke(t)
            }
        }
        linkService.postUpdatePd(bearerHeader, accountId, request).enqueue(apiCallback)
    }

    /**
     * A response that passes ResponseChecker goes to onSuccess when it has a body and to
     * onSuccessEmptyBody otherwise. A token-expired failure is reported to the host listener and
     * the LiveData, and onError is not called; the call runs again once a new token is set. Any
     * other failure goes to onError.
     */
    private fun <T> checkResult(response: Response<T>?, onSuccess: (T) -> Unit, onSuccessEmptyBody: () -> Unit, onRefreshToken: () -> Unit, onError: ((Throwable) -> Unit)? = null) {
        try {
            ResponseChecker.checkResponse(response)
            // let returns onSuccess's Unit, which is non-null, so the run block executes only for
            // a null response or a null body.
            response?.body()?.let(onSuccess) ?: run {
                onSuccessEmptyBody()
            }
        } catch (exception: Exception) {
            Log.e("Api", "throw exception: $exception")
            if (exception is TokenExpiredException) {
                // Overwrites any retry stored earlier; it runs in updateTokenWithUserToken.
                retryAfterRefresh = onRefreshToken
                Belsaro.instance.config.onBelsaroResultListener.onError(
                    BelsaroErrorType.EXPIRED_TOKEN
                )
                showTokenExpireError.value = Event(true)
            } else {
                onError?.invoke(exception)
            }
        }
    }

    /**
     * Maps an UnknownHostException to NO_CONNECTION and every other throwable to SERVER_ERROR,
     * then still passes the original throwable to onError.
     */
    private fun handleError(t: Throwable, onError: ((Throwable) -> Unit)?) {
        if (t is UnknownHostException) {
            Belsaro.instance.config.onBelsaroResultListener.onError(
                BelsaroErrorType.NO_CONNECTION
            )
        } else {
            Belsaro.instance.config.onBelsaroResultListener.onError(
                BelsaroErrorType.SERVER_ERROR
            )
        }
        onError?.invoke(t)
    }

    /**
     * Runs once, when the companion creates the instance, so the config host must already be set.
     */
    init {
        val builder = OkHttpClient.Builder()
        // Read, write and connect timeouts are each 120 seconds.
        builder.readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .connectTimeout(120, TimeUnit.SECONDS)
        val interceptor = HttpLoggingInterceptor()
        // request lines only, so tokens in headers and bodies stay out of the log
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        // Both services share this client, its timeouts and its logging.
        builder.addInterceptor(interceptor)
        val client = builder.build()

        val hostEndWithSlash = Belsaro.instance.config.apiHost.endsWith("/")
        val baseWithSlash = if (hostEndWithSlash) {
            Belsaro.instance.config.apiHost
        } else {
            "${Belsaro.instance.config.apiHost}/"
        }

        appService = Retrofit.Builder()
            .baseUrl(baseWithSlash)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build().create(AppService::class.java)

        val replacementUrl = baseWithSlash.replace("/v1", "")
        linkService = Retrofit.Builder()
                .baseUrl(replacementUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build().create(LinkService::class.java)
    }
}
