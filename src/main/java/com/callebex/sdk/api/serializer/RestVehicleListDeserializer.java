/*
 * Normalises a vehicles payload into a list of RestVehicle, whether it arrives as an array or as
 * one object.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.callebex.sdk.api.dto.rest.RestVehicle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RestVehicleListDeserializer
        implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json
            , Type typeOfT
            , JsonDeserializationContext context)
            throws JsonParseException {

        return parseList(json, typeOfT, context);
    }

    public List<RestVehicle> parseList(JsonElement json, Type typeOfObject, JsonDeserializationContext context) {

        List<RestVehicle> vehicles = new ArrayList<>();
        // Array elements are decoded one by one through the context, in order; an empty array
        // returns an empty list rather than null.
        if (json.isJsonArray()) {

            JsonArray array = json.getAsJsonArray();
            for (JsonElement nextElement : array) {

                vehicles.add(context.<RestVehicle>deserialize(nextElement, RestVehicle.class));
            }
        } else if (json.isJsonObject()) {

            // A lone object becomes a one-element list.
            vehicles.add(context.<RestVehicle>deserialize(json, RestVehicle.class));
        } else {

            // Any other shape, such as a primitive or JSON null, fails with a RuntimeException
            // whose message shows the element's class.
            throw new RuntimeException("Unexpected JSON type: " + json.getClass());
        }
        return vehicles;
    }
}
