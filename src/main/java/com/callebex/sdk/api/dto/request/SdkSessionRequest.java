package com.callebex.sdk.api.dto.request;

import com.google.gson.annotations.Expose;
import com.callebex.sdk.service.object.request.OtaSessionRequest;

/**
 * SDK session request having the API Key and the OtaDevice token.
 */
public class SdkSessionRequest {

    /**
     * The API Key.
     */
    @Expose
    private String apiKey;

    /**
     * The OtaDevice token.
     */
    @Expose
    private String deviceToken;

    /**
     * The smartphone push notification registration token .
     */
    @Expose
    private String pushDeviceId;

    /**
     * The application ID.
     */
    @Expose
    private String appId;

    /**
     * The device unique ID.
     */
    @Expose
    private String deviceUuid;

    /**
     * The OTA user extId.
     */
    @Expose
    private String userExtId;

    /**
     * The OTA user technical Id.
     */
    @Expose
    private Long userId;

    /**
     * The OTA user API token.
     */
    @Expose
    private String tokenApi;

    /**
     * The OTA user RSA public key.
     */
    @Expose
    private String deviceRsaPublicKey;

    /**
     * The locale.
     */
    @Expose
    private String locale;

    /**
     * The secret response.
     */
    @Expose
    private String secretResponse;

    /**
     * The secret key.
     */
    @Expose
    private String secretKey;

    /**
     * Constructor setting the API key, the OtaDevice token and the secret key.
     *
     * @param sdkSessionRequest
     *            the session request Object.
     */
    public SdkSessionRequest(OtaSessionRequest sdkSessionRequest) {

        // A null request leaves every field null. Only the API key, device token and secret key
        // are copied from it.
        if (sdkSessionRequest == null) {
            return;
        }
        // The other fields, such as the user ids, token, RSA key and secret response, are not set
        // anywhere in this class. They stay null unless reflection or serialization fills them.
        apiKey = sdkSessionRequest.getApiKey();
        deviceToken = sdkSessionRequest.getDeviceToken();
        secretKey = sdkSessionRequest.getSecretKey();
    }

    /**
     * Sets the locale.
     * 
     * @param locale
     *            The locale.
     */
    public void setLocale(String locale) {
        // Sent as is, so a null locale leaves the field null.
        this.locale = locale;
    }

    /**
     * Sets the smartphone push notification registration token.
     * 
     * @param pushDeviceId
     *            The smartphone push notification registration token.
     */
    public void setPushDeviceId(String pushDeviceId) {
        this.pushDeviceId = pushDeviceId;
    }

}
