/*
 * Gson type token that captures List<RestKey>, so a JSON array can be read into that generic list
 * type.
 */
package com.callebex.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.callebex.sdk.api.dto.rest.RestKey;

import java.util.List;

class KeyListTypeToken extends TypeToken<List<RestKey>> {

    final AbstractApi api;

    KeyListTypeToken(AbstractApi api) {
        this.api = api;
    }
}
