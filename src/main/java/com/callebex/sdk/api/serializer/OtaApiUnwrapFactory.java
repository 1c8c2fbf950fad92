/*
 * Puts an "ota-api"-unwrapping adapter in front of the normal adapter for each type Gson requests.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public class OtaApiUnwrapFactory
        implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

        // getDelegateAdapter skips this factory, so the wrapper decodes with the adapter Gson
        // would otherwise choose rather than with itself.
        final TypeAdapter delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter elementAdapter = gson.getAdapter(JsonElement.class);
        return new OtaApiUnwrapAdapter(this, delegate, elementAdapter).nullSafe();
    }
}
