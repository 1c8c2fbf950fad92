package com.callebex.sdk.service.object.request;

import org.joda.time.DateTime;

public class OtaKeyRequest {

  private DateTime endDate;
  private String vehicleExtId;
  private DateTime beginDate;
  private String extId;
  private Long otaId;
  private Boolean enableNow;
  private String security;
  private Long vehicleId;
  private boolean isValid;
  private Integer tokenNbr;
  private Boolean singleShotSecurity;


  /**
   * Every builder funnels through this one constructor, passing null for the fields its request
   * type does not use.
   */
  private OtaKeyRequest(DateTime endDate, String vehicleExtId, DateTime beginDate, Long otaId,
                        String extId, Boolean enableNow, String security, Long vehicleId,
                        Integer tokenNbr, boolean isValid, Boolean singleShotSecurity) {
    this.endDate = endDate;
    this.vehicleExtId = vehicleExtId;
    this.beginDate = beginDate;
    this.extId = extId;
    this.otaId = otaId;
    this.enableNow = enableNow;
    this.security = security;
    this.vehicleId = vehicleId;
    this.isValid = isValid;
    this.tokenNbr = tokenNbr;
    this.singleShotSecurity = singleShotSecurity;
  }


  /**
   * Builds a request to create a new key for a vehicle.
   */
  public static class CreateKeyBuilder implements RequestValidator {

    private DateTime _beginDate;
    private Boolean _enableNow;
    private String _extId;
    private String _security;
    private Boolean _singleShotToken;
    private Integer _tokenNbr;
    private String _vehicleExtId;
    private Long _vehicleId;
    private DateTime _endDate;

    public CreateKeyBuilder(DateTime endDate) {
      _endDate = endDate;
    }


    /**
     * Your core api unique id for this vehicle
     *
     * @return builder
     */
    public CreateKeyBuilder setVehicleId(Long vehicleId) {
      _vehicleId = vehicleId;
      return this;
    }


    /**
     * Your ext id for this vehicle
     */
    public CreateKeyBuilder setVehicleExtId(String vehicleExtId) {
      _vehicleExtId = vehicleExtId;
      return this;
    }


    /**
     * Sets the token number and marks the security as single shot.
     *
     * @return builder
     */
    public CreateKeyBuilder setTokenNumber(Integer tokenNumber) {
      // Setting a token number always turns on single-shot security; there is no way to set the
      // count without it.
      _tokenNbr = tokenNumber;
      _singleShotToken = true;
      return this;
    }


    /**
     * @return builder
     */
    public CreateKeyBuilder setBeginDate(DateTime beginDate) {
      _beginDate = beginDate;
      return this;
    }


    /**
     * With this builder you will define your own id for this key
     *
     * @return builder
     */
    public CreateKeyBuilder setExtId(String extId) {
      _extId = extId;
      return this;
    }


    /**
     * You can enable your key straight away
     *
     * @return builder
     */
    public CreateKeyBuilder setEnableNow(boolean enableNow) {
      _enableNow = enableNow;
      return this;
    }


    /**
     * Sets the security for this key
     *
     * @return builder
     */
    public CreateKeyBuilder setSecurity(String security) {
      _security = security;
      return this;
    }


    /**
     * Creating does not throw when the request is incomplete; the validity result is stored and
     * callers must check isValid() on the request.
     */
    public OtaKeyRequest create() {
      // A create request never carries an otaId, since the key does not exist yet.
      return new OtaKeyRequest(_endDate, _vehicleExtId, _beginDate, null, _extId, _enableNow,
              _security, _vehicleId, _tokenNbr, isValid(), _singleShotToken);
    }


    @Override
    public boolean isValid() {
      // Either vehicle identifier is enough, but the end date is mandatory; the begin date may be
      // left null.
      return (_vehicleExtId != null || _vehicleId != null) && _endDate != null;
    }
  }


  /**
   * Builds a request to update an existing key.
   */
  public static class UpdateKeyBuilder implements RequestValidator {

    private Long _otaId;
    private DateTime _beginDate;
    private DateTime _endDate;
    private Boolean _enableNow;
    private String _security;
    private Integer _tokenNbr;


    /**
     * All three constructor arguments are required by isValid(), so passing null for any of them
     * yields an invalid request.
     */
    public UpdateKeyBuilder(Long otaId, DateTime beginDate, DateTime endDate) {
      _otaId = otaId;
      _beginDate = beginDate;
      _endDate = endDate;
    }


    /**
     * You can enable/disable your key straight away
     *
     * @return builder
     */
    public UpdateKeyBuilder setEnableNow(Boolean enableNow) {
      _enableNow = enableNow;
      return this;
    }


    /**
     * Sets the security for this key
     *
     * @return builder
     */
    public UpdateKeyBuilder setSecurity(String security) {
      _security = security;
      return this;
    }


    /**
     * Sets the token number for this key
     *
     * @return builder
     */
    public UpdateKeyBuilder setTokenNumber(Integer tokenNumber) {
      _tokenNbr = tokenNumber;
      return this;
    }


    public OtaKeyRequest create() {
      // Vehicle identifiers, the ext id and the single-shot flag are always null, so an update
      // cannot change them.
      return new OtaKeyRequest(_endDate, null, _beginDate, _otaId, null, _enableNow,
              _security, null, _tokenNbr, isValid(), null);
    }


    @Override
    public boolean isValid() {
      // Both dates are required here, whereas creation requires only the end date.
      return _otaId != null && _endDate != null && _beginDate != null;
    }
  }


  /**
   * Builds a request to generate virtual keys for a key.
   */
  public static class GenerateVirtualKeys implements RequestValidator {

    private Long _otaId;
    private Integer _tokenNbr;
    private String _extId;


    /**
     * @param tokenNber number of tokens to create
     */
    public GenerateVirtualKeys(Long otaId, int tokenNber) {
      _otaId = otaId;
      _tokenNbr = tokenNber;
    }

    /**
     * @return builder
     */
    public GenerateVirtualKeys setExtId(String extId) {
      _extId = extId;
      return this;
    }


    public OtaKeyRequest create() {
      return new OtaKeyRequest(null, null, null, _otaId, _extId, null,
              null, null, _tokenNbr, isValid(), null);
    }


    @Override
    public boolean isValid() {
      // Zero or a negative count makes the request invalid; for example, 3 is valid and 0 is not.
      return (_otaId != null && _tokenNbr > 0);
    }
  }


  /**
   * Enable a key.
   * The security can be modified
   */
  public static class EnableKeyBuilder implements RequestValidator {

    private Long _otaId;
    private String _security;
    private Integer _tokenNbr;


    public EnableKeyBuilder(Long otaId) {
      _otaId = otaId;
    }


    /**
     * Sets the security for this key
     *
     * @return builder
     */
    public EnableKeyBuilder setSecurity(String security) {
      _security = security;
      return this;
    }


    /**
     * Sets the token number for this key
     *
     * @return builder
     */
    public EnableKeyBuilder setTokenNumber(Integer tokenNumber) {
      _tokenNbr = tokenNumber;
      return this;
    }


    public OtaKeyRequest create() {
      return new OtaKeyRequest(null, null, null, _otaId, null, null,
              _security, null, _tokenNbr, isValid(), null);
    }


    @Override
    public boolean isValid() {
      // Only the key id is checked; security and token number may stay null.
      return _otaId != null;
    }
  }


  /**
   * Builds a request to get a key by its ota id or ext id.
   */
  public static class GetKeyBuilder implements RequestValidator {

    private String _extId;
    private Long _otaId;


    public GetKeyBuilder() {
    }


    /**
     * otaKey ID
     * @return builder
     */
    public GetKeyBuilder setOtaId(Long otaId) {
      _otaId = otaId;
      return this;
    }


    /**
     * Key ExtId
     * @return builder
     */
    public GetKeyBuilder setExtId(String extId) {
      _extId = extId;
      return this;
    }


    public OtaKeyRequest create() {
      return new OtaKeyRequest(null, null, null, _otaId, _extId, null,
              null, null, null, isValid(), null);
    }


    @Override
    public boolean isValid() {
      // At least one identifier is needed; if both are set, both are passed on in the request.
      return _extId != null || _otaId != null;
    }
  }


  /**
   * Builds a request to end a key.
   */
  public static class EndKeyBuilder implements RequestValidator {

    private Long _otaId;


    public EndKeyBuilder(Long otaId) {
      _otaId = otaId;
    }


    public OtaKeyRequest create() {
      return new OtaKeyRequest(null, null, null, _otaId, null, null,
              null, null, null, isValid(), null);
    }


    @Override
    public boolean isValid() {
      return _otaId != null;
    }
  }


  /**
   * Returns null, not false, for any request not built by CreateKeyBuilder with a token number.
   */
  public Boolean isSingleShotSecurity() {
    return singleShotSecurity;
  }

  public boolean isValid() {
    return isValid;
  }

  public Long getVehicleId() {
    return vehicleId;
  }

  public DateTime getEndDate() {
    return endDate;
  }

  public String getVehicleExtId() {
    return vehicleExtId;
  }

  public DateTime getBeginDate() {
    return beginDate;
  }

  public String getExtId() {
    return extId;
  }

  public Long getOtaId() {
    return otaId;
  }

  /**
   * May be null when the builder never set it, so unboxing without a check can throw.
   */
  public Boolean isEnableNow() {
    return enableNow;
  }

  public String getSecurity() {
    return security;
  }

  public Integer getTokenNbr() {
    return tokenNbr;
  }
}
