/*
 * Paging parameters for a vehicle request; both are primitive ints, so an unset page or size is
 * sent as 0 rather than left out.
 */
package com.callebex.sdk.api.dto.request;

import com.google.gson.annotations.Expose;

public class SdkVehicleRequest {

    @Expose
    private int page;

    @Expose
    private int size;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
