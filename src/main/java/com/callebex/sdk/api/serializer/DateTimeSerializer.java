/*
 * Gson adapter for Joda DateTime in both directions: serialize prints second-precision UTC text,
 * and deserialize accepts either a JSON number read as epoch milliseconds or ISO-8601 text. Both
 * directions pin the zone to UTC, so the returned DateTime is in UTC whatever offset the text
 * carried.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.lang.reflect.Type;

/**
 * Writes a DateTime as ISO-8601 UTC ("yyyy-MM-dd'T'HH:mm:ss'Z'"); reads ISO-8601 text or epoch
 * milliseconds.
 */
public class DateTimeSerializer implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    /**
     * dateTimeNoMillis drops milliseconds, so a time 1500 ms past a second prints as that second
     * plus 1 and reads back 500 ms earlier.
     */
    private static final DateTimeFormatter FORMAT = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(FORMAT.print(src));
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Only primitives are accepted; an object or array makes getAsJsonPrimitive throw before
        // any parsing.
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isNumber()) {
            // A number is taken as epoch milliseconds, e.g. 1000 gives one second past the epoch
            // in UTC.
            return new DateTime(value.getAsLong(), DateTimeZone.UTC);
        }
        try {
            // This parser is more lenient than FORMAT: it also takes fractional seconds and other
            // offsets, and the result is converted to UTC.
            return ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(value.getAsString());
        } catch (IllegalArgumentException e) {
            // Wrapping means callers see bad text only as Gson's JsonParseException.
            throw new JsonParseException(e);
        }
    }
}
