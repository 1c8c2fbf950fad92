/*
 * Declares the Retrofit endpoints the SDK calls. Every endpoint except the server time wraps its
 * payload in SdkCommonResponse. POST endpoints send the request objects as the body, and GET
 * endpoints send their parameters as query strings.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.api.dto.request.SdkSendSynthesisRequest;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.response.SdkAuthenticateResponse;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkCreateKeyResponse;
import com.callebex.sdk.api.dto.response.SdkEnableKeyResponse;
import com.callebex.sdk.api.dto.response.SdkEndKeyResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeyResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeysResponse;
import com.callebex.sdk.api.dto.response.SdkGetTokensResponse;
import com.callebex.sdk.api.dto.response.SdkGetVehiclesResponse;
import com.callebex.sdk.api.dto.response.SdkRtcTimeResponse;
import com.callebex.sdk.api.dto.response.SdkUpdateKeyResponse;
import com.callebex.sdk.api.dto.response.SdkLogResponse;
import com.callebex.sdk.api.dto.response.SdkSendSynthesisResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface RestService {

    /**
     * Returns the raw server time as a Long, with no SdkCommonResponse envelope. SyncTimeHandler
     * subtracts the device time from it to get timeOffset.
     */
    @GET("authenticate/time")
    Call<Long> getServerTime();

    /**
     * KeycoreApi.getVehicles takes page and size from SdkVehicleRequest.
     */
    @GET("vehicle/list")
    Call<SdkCommonResponse<SdkGetVehiclesResponse>> listVehicles(@Query("page") int page, @Query("size") int size);

    @POST("key/create")
    Call<SdkCommonResponse<SdkCreateKeyResponse>> createKey(@Body SdkKeyRequest body);

    @POST("report/log")
    Call<SdkCommonResponse<SdkLogResponse>> reportLog(@Body SdkLogRequest body);

    @POST("synthesis")
    Call<SdkCommonResponse<SdkSendSynthesisResponse>> sendSynthesis(@Body SdkSendSynthesisRequest body);

    /**
     * Retrofit fills {user-type} from the path argument; KeycoreApi.authenticate passes
     * "accessDevice".
     */
    @POST("authenticate/{user-type}")
    Call<SdkCommonResponse<SdkAuthenticateResponse>> authenticate(@Body SdkSessionRequest body, @Path("user-type") String path);

    /**
     * KeycoreApi.getRtcTime sends its moduleId as vehicleId and its modulePublicKey as
     * moduleRandom.
     */
    @GET("time")
    Call<SdkCommonResponse<SdkRtcTimeResponse>> getRtcTime(@Query("vehicleId") Long moduleId, @Query("moduleRandom") String moduleRandom);

    @GET("keys")
    Call<SdkCommonResponse<SdkGetKeysResponse>> listKeys();

    @POST("key/restitute")
    Call<SdkCommonResponse<SdkEndKeyResponse>> restituteKey(@Body SdkKeyRequest body);

    /**
     * KeycoreApi.getKey fills both parameters from SdkKeyRequest.getOtaId and getExtId.
     */
    @GET("key")
    Call<SdkCommonResponse<SdkGetKeyResponse>> getKey(@Query("id") Long otaId, @Query("extId") String extId);

    @POST("key/enable")
    Call<SdkCommonResponse<SdkEnableKeyResponse>> enableKey(@Body SdkKeyRequest body);

    @POST("key/update")
    Call<SdkCommonResponse<SdkUpdateKeyResponse>> updateKey(@Body SdkKeyRequest body);

    /**
     * Generates a token from a key request. The response is typed as SdkGetTokensResponse, unlike
     * the key endpoints.
     */
    @POST("key/generateToken")
    Call<SdkCommonResponse<SdkGetTokensResponse>> generateToken(@Body SdkKeyRequest body);
}
