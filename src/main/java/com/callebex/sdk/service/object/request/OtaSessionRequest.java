/*
 * Carries a device session request whose device token, sender id and validity flag are set only
 * through AccessDeviceBuilder, since the constructor is private. create() records isValid() at
 * build time, so changing the builder afterwards does not alter a request already created.
 */
package com.callebex.sdk.service.object.request;

public class OtaSessionRequest {

  private String deviceRsaPublicKey;
  private String secretResponse;
  private String tokenApi;
  private String deviceUuid;
  private String secretKey;
  private String userExtId;
  private String apiKey;
  private String appId;
  private Long userId;
  private String locale;

  private String deviceToken;
  private String gcmSenderId;
  /**
   * Fixed once at creation. A request without a device token is still created, with this flag
   * false, so callers must check isValid() before using it.
   */
  private boolean isValid;


  private OtaSessionRequest(String deviceToken, String gcmSenderId, boolean isValid) {
    this.deviceToken = deviceToken;
    this.gcmSenderId = gcmSenderId;
    this.isValid = isValid;
  }


  /**
   * Builds a session request for a device token.
   */
  public static class AccessDeviceBuilder implements RequestValidator{

    private String _gcmSenderId;
    private String _deviceToken;

    public AccessDeviceBuilder(String deviceToken) {
      _deviceToken = deviceToken;
    }

    public AccessDeviceBuilder setGcmSenderId(String gcmSenderId) {
      _gcmSenderId = gcmSenderId;
      return this;
    }


    public OtaSessionRequest create() {
      return new OtaSessionRequest(_deviceToken, _gcmSenderId, isValid());
    }


    @Override
    public boolean isValid() {
      // Only the device token is required; leaving the sender id null still counts as valid.
      return _deviceToken != null;
    }
  }


  public boolean isValid() {
    return isValid;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getSecretKey(){
    return secretKey;
  }

  public String getDeviceToken() {
    return deviceToken;
  }

  public String getGcmSenderId() {
    return gcmSenderId;
  }
}
