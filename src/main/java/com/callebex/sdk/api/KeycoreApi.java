/*
 * Sends the SDK's server requests through the Retrofit service and delivers results to ApiCallback
 * on the main thread. Each public request method first fails with HTTP_NO_NETWORK when no network
 * is up. While the shared static timeOffset is still 0, the method runs syncTime with an auth
 * callback that calls the same method again afterwards. Otherwise it enqueues the call with a
 * handler for that request. Handlers answer through notifySuccess and notifyError, and notifyError
 * may resend the request through a RetryCallback instead of reporting it.
 */
package com.callebex.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.api.dto.request.SdkSendSynthesisRequest;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.KeycoreService;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;

import java.util.List;

public final class KeycoreApi extends AbstractApi {

    /**
     * Handler on the main looper. Every success and error dispatcher is posted here, so the
     * dispatchers run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public KeycoreApi(Context context, Url baseUrl) {
        super(context, baseUrl, 10L, 20L);

        // This check runs after super, so AbstractApi is already set up when a wrong context is
        // rejected. A null context, or any context that is not a KeycoreService, throws
        // IllegalArgumentException.
        if (context == null || !(context instanceof KeycoreService)) {
            throw new IllegalArgumentException("Trying to access internal method from OTA keys SDK, please use CalleBexService class as central point");
        }
    }

    /**
     * Asks the server for its time. SyncTimeHandler stores the offset and reports true or false to
     * resultCallback. This method does no network check of its own.
     */
    public void syncTime(ResultCallback resultCallback) {
        getApiService().getServerTime().enqueue(new SyncTimeHandler(KeycoreApi.this, resultCallback));
    }

    /**
     * Fetches an RTC time string for a module. It uses the same network and sync gate as the other
     * requests, with DeviceBindCallback as the callback for the sync result.
     */
    public void getRtcTime(final Long moduleId, final String modulePublicKey, final ApiCallback<String> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        // A zero offset counts as not yet synced. The offset is static, so one successful sync
        // covers every instance; for example, an offset of 500 goes straight to the enqueue
        // branch.
        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new DeviceBindCallback(this, apiCallback, moduleId, modulePublicKey));
        } else {
            // The false flag is given to RtcTimeResponseHandler; its meaning is defined there.
            getApiService().getRtcTime(moduleId, modulePublicKey).enqueue(new RtcTimeResponseHandler(this, false, apiCallback, moduleId, modulePublicKey));
        }
    }

    /**
     * Creates a key. CreateKeyAuthCallback handles the result of the sync, and
     * CreateKeyResponseHandler handles the response; both receive the body and the callback.
     */
    public void createKey(final SdkKeyRequest body, final ApiCallback<RestKey> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new CreateKeyAuthCallback(this, apiCallback, body));
        } else {
            getApiService().createKey(body).enqueue(new CreateKeyResponseHandler(this, apiCallback, body));
        }
    }

    /**
     * Enables a key. On ERROR_INVALID_AUTH_TIME_DELAY, EnableKeyRetry calls this method again with
     * the same body and callback, which repeats both checks.
     */
    public void enableKey(final SdkKeyRequest body, final ApiCallback<RestKey> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new EnableKeyAuthCallback(this, apiCallback, body));
        } else {
            getApiService().enableKey(body).enqueue(new EnableKeyHandler(this, apiCallback, body));
        }
    }

    /**
     * Updates a key. Its sync path and retry path both come back here with the same body and
     * callback.
     */
    public void updateKey(final SdkKeyRequest body, final ApiCallback<RestKey> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new UpdateKeyAuthCallback(this, apiCallback, body));
        } else {
            getApiService().updateKey(body).enqueue(new UpdateKeyHandler(this, apiCallback, body));
        }
    }

    /**
     * Restitutes a key through POST key/restitute, which answers with an SdkEndKeyResponse that
     * RestituteKeyHandler turns into a RestKey.
     */
    public void restituteKey(final SdkKeyRequest body, final ApiCallback<RestKey> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new RestituteKeyAuthCallback(this, apiCallback, body));
        } else {
            getApiService().restituteKey(body).enqueue(new RestituteKeyHandler(this, apiCallback, body));
        }
    }

    public void getKey(final SdkKeyRequest body, final ApiCallback<RestKey> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new GetKeyAuthCallback(this, apiCallback, body));
        } else {
            // Only the body's otaId and extId are sent, as the query parameters id and extId. The
            // whole body stays in the handler so that a retry can call getKey again.
            getApiService().getKey(body.getOtaId(), body.getExtId()).enqueue(new GetKeyHandler(this, apiCallback, body));
        }
    }

    /**
     * Lists keys without a request body. The auth callback, handler and retry each carry only the
     * callback.
     */
    public void getKeys(final ApiCallback<List<RestKey>> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new GetKeysAuthCallback(this, apiCallback));
        } else {
            getApiService().listKeys().enqueue(new GetKeysHandler(this, apiCallback));
        }
    }

    public void getVehicles(final SdkVehicleRequest vehicleRequest, final ApiCallback<List<RestVehicle>> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new GetVehiclesAuthCallback(this, apiCallback, vehicleRequest));
        } else {
            // The page and size of the request become the query parameters of GET vehicle/list.
            // The request object is kept so that a retry asks for the same page.
            getApiService().listVehicles(vehicleRequest.getPage(), vehicleRequest.getSize()).enqueue(new GetVehiclesHandler(this, apiCallback, vehicleRequest));
        }
    }

    public void sendSynthesis(final SdkSendSynthesisRequest synthesisRequest, final ApiCallback<Void> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new SendSynthesisAuthCallback(this, apiCallback, synthesisRequest));
        } else {
            // Sends a synthesis. SendSynthesisAuthCallback resumes this method after a successful
            // sync, and SynthesisCallback receives the response.
            getApiService().sendSynthesis(synthesisRequest).enqueue(new SynthesisCallback(this, apiCallback, synthesisRequest));
        }
    }

    public void reportLog(final SdkLogRequest logRequest, final ApiCallback<Void> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new LogRequestCallback(this, apiCallback, logRequest));
        } else {
            // Posts the log report to report/log. LogRequestCallback handles the sync result and
            // LogCallback handles the response.
            getApiService().reportLog(logRequest).enqueue(new LogCallback(this, apiCallback, logRequest));
        }
    }

    public void authenticate(final SdkSessionRequest authenticateRequest, final ApiCallback<Void> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new SessionCallback(this, apiCallback, authenticateRequest));
        } else {
            // The literal "accessDevice" fills the {user-type} path segment, so the request goes
            // to authenticate/accessDevice.
            getApiService().authenticate(authenticateRequest, "accessDevice").enqueue(new AuthenticateResponseHandler(KeycoreApi.this, apiCallback, authenticateRequest));
        }
    }

    public void generateToken(final SdkKeyRequest body, final ApiCallback<RestKey> apiCallback) {
        if (!isNetworkAvailable()) {
            notifyError(apiCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }

        if (timeOffset == 0) {
            // wait for sync before proceeding
            syncTime(new GenerateTokenAuthCallback(this, apiCallback, body));
        } else {
            // Only the callback is passed to GetTokensResponseHandler; the body is not.
            getApiService().generateToken(body).enqueue(new GetTokensResponseHandler(this, apiCallback));
        }
    }

    /**
     * Reads the active network from ConnectivityManager. A network that is still connecting counts
     * as available, and having no active network counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        // simple check for connectivity
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    <T> void notifySuccess(ApiCallback<T> apiCallback, T result) {
        // A null callback drops the result silently, and nothing is posted.
        if (apiCallback == null) {
            return;
        }

        // Posting defers delivery to the main looper even when the caller is already on the main
        // thread, so the callback runs after the current work finishes.
        mainHandler.post(new ResultDispatcher(this, apiCallback, result));
    }

    /**
     * Chooses between retrying and reporting. It retries only when the retry is non-null and the
     * code is ERROR_INVALID_AUTH_TIME_DELAY. Auth callbacks pass null, so a failed sync is
     * reported whenever a callback is given.
     */
    final void notifyError(ApiCallback apiCallback, HttpStatus code, ApiCode apiCode, RetryCallback retryCallback) {
        // Invalid auth time delay: retry the request instead of reporting the error
        if (retryCallback != null && apiCode != null && ApiCode.ERROR_INVALID_AUTH_TIME_DELAY == apiCode) {
            OtaLogger.log(Log.WARN, KeycoreApi.class.getSimpleName(), "Invalid auth time delay raised, retry !");
            // The retry runs on the calling thread and calls the whole public method again,
            // including its network and offset checks. Each new time-delay error leads to another
            // retry.
            retryCallback.retry();
            return;
        }

        // The retry check comes before this null check, so a request is retried even when there is
        // no callback to report to.
        if (apiCallback == null) {
            return;
        }

        mainHandler.post(new ErrorDispatcher(KeycoreApi.this, apiCallback, code, apiCode));
    }

    /**
     * Resends one specific request. Each *Retry class implements it by reading the request and
     * callback stored in its handler.
     */
    interface RetryCallback {
        void retry();
    }

    /**
     * Result of a time sync. It gives true with a null status and code on success, or false with
     * the failing status and code.
     */
    public interface ResultCallback {
        void onResult(boolean authenticated, HttpStatus code, ApiCode apiCode);
    }
}
