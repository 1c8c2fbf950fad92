/*
 * Gson type token that captures List<RestVehicle>, so a JSON array can be read into that generic
 * list type.
 */
package com.callebex.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.callebex.sdk.api.dto.rest.RestVehicle;

import java.util.List;

class VehicleListTypeToken extends TypeToken<List<RestVehicle>> {

    final AbstractApi api;

    VehicleListTypeToken(AbstractApi api) {
        this.api = api;
    }
}
