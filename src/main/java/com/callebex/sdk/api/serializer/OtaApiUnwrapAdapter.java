/*
 * Reads a value by parsing it into a JSON tree, replacing an object by its "ota-api" member when
 * that member is itself an object, and decoding the result with the delegate; writing is passed to
 * the delegate unchanged.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Handle automatically unwrapping for nested elements
 * Eg. "ota-api" wrapper
 */
class OtaApiUnwrapAdapter
        extends TypeAdapter {

    final OtaApiUnwrapFactory factory;
    final TypeAdapter delegate;
    final TypeAdapter elementAdapter;

    OtaApiUnwrapAdapter(OtaApiUnwrapFactory factory, TypeAdapter delegate, TypeAdapter elementAdapter) {
        this.factory = factory;
        this.delegate = delegate;
        this.elementAdapter = elementAdapter;
    }

    @Override
    public void write(JsonWriter jsonWriter, Object o)
            throws IOException {

        delegate.write(jsonWriter, o);
    }

    @Override
    public Object read(JsonReader jsonReader)
            throws IOException {

        // The whole value is buffered as a tree first, because the wrapper must be inspected
        // before the delegate gets the chosen subtree.
        JsonElement jsonElement = (JsonElement) elementAdapter.read(jsonReader);
        if (jsonElement.isJsonObject()) {

            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // A missing key, or an "ota-api" array or primitive, leaves the outer object as the
            // value decoded.
            if (jsonObject.has("ota-api") && jsonObject.get("ota-api").isJsonObject()) {
                jsonElement = jsonObject.get("ota-api");
            }
        }
        return delegate.fromJsonTree(jsonElement);
    }
}
