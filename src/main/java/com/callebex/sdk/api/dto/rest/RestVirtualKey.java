/*
 * Bluetooth connection and token data for one virtual key as sent by the API. Gson fills the seven
 * fields by the given JSON names, and the getters return them unchanged. The strings are kept as
 * received, with no parsing or checking here.
 */
package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RestVirtualKey {

    @Expose
    @SerializedName("bluetoothName")
    private String bluetoothName;

    @Expose
    @SerializedName("bluetoothMacAddress")
    private String bluetoothMacAddress;

    @Expose
    @SerializedName("random")
    private String random;

    @Expose
    @SerializedName("t2")
    private String t2;

    @Expose
    @SerializedName("tokenPart1")
    private String tokenPart1;

    @Expose
    @SerializedName("tokenPart2")
    private String tokenPart2;

    /**
     * Boxed, so a virtual key without "index" yields null, and unboxing it would throw.
     */
    @Expose
    @SerializedName("index")
    private Integer index;

    public String getTokenPart1() {
        return tokenPart1;
    }

    public String getTokenPart2() {
        return tokenPart2;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public String getRandom() {
        return random;
    }

    public String getT2() {
        return t2;
    }

    public Integer getIndex() {
        return index;
    }
}
