package com.reactlibrary

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Supported values are null, Boolean, Double, Int, String, Map and Array; any other type,
 * including Long, Float or List, throws IllegalArgumentException.
 */
fun writableMapOf(values: Map<String, Any?>): WritableMap {
  val writableMap = Arguments.createMap()
  values.forEach { (key, value) ->
    when(value) {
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
 * Arrays use the same type rules as writableMapOf; an element of any other type throws without
 * naming its position.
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
 * Example: mapOf("a" to 1, 2 to "b", "c" to null) becomes mapOf("a" to 1).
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
 * Null elements are removed, so an Array of size 3 holding one null yields a list of size 2 and
 * shifts later indices.
 */
fun mapToJsonArray(values: Array<*>): List<Any> {
  @Suppress("UNCHECKED_CAST")
  return values.mapNotNull { entryValue ->
    entryValue
  }.toList() as List<Any>
}
