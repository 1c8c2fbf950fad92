/*
 * Request body that wraps a list of log actions, which Gson writes under the Java name "actions".
 */
package com.callebex.sdk.api.dto.request;

import com.google.gson.annotations.Expose;
import com.callebex.sdk.api.dto.rest.RestSdkLogAction;

import java.util.List;

public class SdkLogRequest {

    @Expose
    private List<RestSdkLogAction> actions;

    public void setActions(List<RestSdkLogAction> actions) {
        this.actions = actions;
    }
}
