package com.callebex.sdk.service.ble.enumerator;

/**
 * Enumeration which defines all errors notified by the BLE Module.
 */
public enum BleError {


  /**
   * Constants may be compared by name or ordinal elsewhere, so append new ones rather than
   * reordering or renaming existing ones.
   */
  BLE_NOT_AVAILABLE,

  /**
   * Error returned when you try to connect to a device which cannot be found with this api
   */
  DEVICE_NOT_FOUND,

  /**
   * Error returned when you try to do an action whilst with the BluetoothAdapter being turned off
   */
  BLUETOOTH_OFF,

  /**
   * The SDK is not connected with a device
   */
  NOT_CONNECTED,

  /**
   * There was a time out during the connection.
   */
  TIME_OUT_CONNECTION,

  /**
   * There was a time out during the action.
   */
  TIME_OUT_ACTION,

  /**
   * There was a time out during the vehicle data query.
   */
  TIME_OUT_VEHICLE_DATA,

  /**
   * Thrown when you try to start an operation when one is already in progress.
   */
  OPERATION_IN_PROGRESS,

  UNAVAILABLE_FEATURE,
  ALREADY_CONNECTED,

  /**
   * The KEY_ constants describe why a key was refused, as opposed to the connection and timeout
   * errors above.
   */
  KEY_INVALID,

  BAD_VIN,

  KEY_INCORRECT_MILEAGE,

  KEY_TOO_EARLY,

  KEY_TOO_LATE,

  KEY_DEPRECATED,

  KEY_INVALIDATED,

  NO_TIME_SET,

  OUT_OF_RANGE,

  GRACE_PERIOD,

  INTERNAL_ERROR,
  TOKENS_NOT_MATCHING,

  CONNECTION_ERROR,
  /**
   * An action was aborted.
   */
  OPERATION_ABORTED,
  /**
   * UNKNOWN stays last as the catch-all for any error that matches no other constant.
   */
  TOKENS_EMPTY, UNKNOWN
}
