/*
 * Connects the Belsaro SDK to React Native: JavaScript calls start, close and updateToken, and
 * this module, registered as the SDK's listener, turns each callback into a device event. Token
 * refresh is a two-step handshake: onTokenExpired stores the SDK's handler and emits an event,
 * then updateToken takes that handler and invokes it once on the main thread. Payloads pass
 * through writableMapOf, which converts nested Maps and Arrays recursively via mapToJsonMap and
 * mapToJsonArray and throws on types it does not handle.
 */
package com.reactlibrary

import android.os.Handler
import android.os.Looper
import com.belsaro.Belsaro
import com.belsaro.BelsaroConfig
import com.belsaro.BelsaroErrorType
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * The link SDK for JavaScript: start configures and opens the flow from the current activity, close ends it,
 * updateToken answers the SDK's pending onTokenExpired. Every listener callback reaches JavaScript as a device
 * event of the callback's name (onAccountCreated, onUIEvent, onClose, ...), its arguments as a map.
 */
class ARBelsaroSdkModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), Belsaro.BelsaroResultListener {

  /**
   * React methods are not called on the main thread by default, so close and updateToken post
   * their work to the main looper through this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /** The SDK's token action while it waits for JavaScript's new token; used on the main thread only. */
  private var tokenHandler: ((userToken: String) -> Unit)? = null

  /**
   * JavaScript looks this module up in NativeModules by this name.
   */
  override fun getName() = "ARBelsaroSdk"

  /**
   * options: pluginKey, and optionally apiHost, userToken and serviceHost (see BelsaroConfig.serviceHost).
   */
  @ReactMethod
  fun start(options: ReadableMap) {
    // A missing or non-String pluginKey makes the as String cast throw; the optional keys are cast
    // to String? and may be null.
    val values = options.toHashMap()
    val config = BelsaroConfig.Builder()
      .loginWith(values["pluginKey"] as String, values["apiHost"] as String?, values["userToken"] as String?)
      .setCallbackListener(this)
      .build()
    config.serviceHost = values["serviceHost"] as String?
    Belsaro.instance.init(config)
    // currentActivity!! throws if no activity is attached, and by then init has already run.
    Belsaro.instance.startSDK(currentActivity!!)
  }

  @ReactMethod
  fun close() {
    mainHandler.post { Belsaro.instance.close() }
  }

  @ReactMethod
  fun updateToken(userToken: String) {
    mainHandler.post {
      val handler = tokenHandler
      // Cleared before invoking, so each stored handler receives at most one token; a second
      // updateToken without a new onTokenExpired does nothing.
      tokenHandler = null
      handler?.invoke(userToken)
    }
  }

  override fun onAccountCreated(accountId: String, userId: String, linkItemId: String) =
    sendAccountEvent("onAccountCreated", accountId, userId, linkItemId)

  override fun onAccountConnected(accountId: String, userId: String, linkItemId: String) =
    sendAccountEvent("onAccountConnected", accountId, userId, linkItemId)

  override fun onAccountError(accountId: String, userId: String, linkItemId: String) =
    sendAccountEvent("onAccountError", accountId, userId, linkItemId)

  override fun onAccountUpdated(accountId: String, userId: String, linkItemId: String) =
    sendAccountEvent("onAccountUpdated", accountId, userId, linkItemId)

  override fun onAccountRemoved(accountId: String, userId: String, linkItemId: String) =
    sendAccountEvent("onAccountRemoved", accountId, userId, linkItemId)

  override fun onPayDistributionSuccess(accountId: String, userId: String, linkItemId: String) =
    sendAccountEvent("onPayDistributionSuccess", accountId, userId, linkItemId)

  override fun onPayDistributionError(accountId: String, userId: String, linkItemId: String) =
    sendAccountEvent("onPayDistributionError", accountId, userId, linkItemId)

  /**
   * Only the latest handler is kept: if the token expires twice before JavaScript answers, the
   * first handler is replaced and never called.
   */
  override fun onTokenExpired(handler: (userToken: String) -> Unit) {
    tokenHandler = handler
    sendEvent("onTokenExpired", emptyMap())
  }

  /**
   * properties may hold nested values; a Long or List among them makes writableMapOf throw
   * IllegalArgumentException.
   */
  override fun onUIEvent(name: String, properties: Map<String, Any>) =
    sendEvent("onUIEvent", mapOf("name" to name, "properties" to properties))

  override fun onClose() = sendEvent("onClose", emptyMap())

  override fun onUserCreated(userToken: String, userId: String) =
    sendEvent("onUserCreated", mapOf("userToken" to userToken, "userId" to userId))

  override fun onError(error: BelsaroErrorType) = sendEvent("onError", mapOf("error" to error.name))

  private fun sendAccountEvent(name: String, accountId: String, userId: String, linkItemId: String) =
    sendEvent(name, mapOf("accountId" to accountId, "userId" to userId, "linkItemId" to linkItemId))

  private fun sendEvent(name: String, values: Map<String, Any?>) {
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(name, writableMapOf(values))
  }
}

/**
 * Dispatches on each value's type. Nested Map and Array values are first filtered by mapToJsonMap
 * or mapToJsonArray and then converted recursively. Example: mapOf("a" to 1, "b" to mapOf("c" to
 * null)) gives {a: 1, b: {}}, because the nested null entry is dropped.
 */
fun writableMapOf(values: Map<String, Any?>): WritableMap {
  val writableMap = Arguments.createMap()
  values.forEach { (key, value) ->
    when(value) {
      // Top-level nulls are kept as JSON null; only nulls nested inside maps or arrays are
      // removed.
      null       -> writableMap.putNull(key)
      is Boolean -> writableMap.putBoolean(key, value)
      is Double  -> writableMap.putDouble(key, value)
      is Int     -> writableMap.putInt(key, value)
      is String  -> writableMap.putString(key, value)
      is Map<*, *> -> writableMap.putMap(key, writableMapOf(mapToJsonMap(value)))
      is Array<*> -> writableMap.putArray(key, writableArrayOf(mapToJsonArray(value)))
      else -> throw IllegalArgumentException("Unsupported value type ${value.javaClass.name} for key [$key]")
    }
  }

  return writableMap
}

/**
 * Uses the same type dispatch as writableMapOf and keeps list order; nulls in the top-level list
 * become pushNull.
 */
fun writableArrayOf(values: List<Any?>): WritableArray {
  val writableArray = Arguments.createArray()

  values.forEach { value ->
    when (value) {
      null       -> writableArray.pushNull()
      is Boolean -> writableArray.pushBoolean(value)
      is Double  -> writableArray.pushDouble(value)
      is Int     -> writableArray.pushInt(value)
      is String  -> writableArray.pushString(value)
      is Map<*, *> -> writableArray.pushMap(writableMapOf(mapToJsonMap(value)))
      is Array<*> -> writableArray.pushArray(writableArrayOf(mapToJsonArray(value)))
      else -> throw IllegalArgumentException("Unsupported type ${value.javaClass.name}")
    }
  }

  return writableArray
}

/**
 * Keeps only entries with a String key and a non-null value; for example, {1: "x", "a": null, "b":
 * 2} becomes {"b": 2}, which is what the unchecked cast relies on.
 */
fun mapToJsonMap(value: Map<*, *>): Map<String, Any> {
  @Suppress("UNCHECKED_CAST")
  return value.mapNotNull { (key, entryValue) ->
      if (key !is String || entryValue == null) {
        null
      } else {
        Pair(key, entryValue)
      }
    }.toMap() as Map<String, Any>
}

/**
 * Drops null elements, so arrayOf(1, null, "x") becomes [1, "x"] and later indices shift down by
 * one.
 */
fun mapToJsonArray(values: Array<*>): List<Any> {
  @Suppress("UNCHECKED_CAST")
  return values.mapNotNull { entryValue ->
    entryValue
  }.toList() as List<Any>
}
