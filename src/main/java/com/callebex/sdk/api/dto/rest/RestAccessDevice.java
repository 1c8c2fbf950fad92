/*
 * Public id and extId pair; id is a primitive long, so an absent id reads as 0.
 */
package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;

public class RestAccessDevice {

    @Expose
    public long id;

    @Expose
    public String extId;
}
