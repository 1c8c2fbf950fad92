/*
 * Paging request that can only be built through GetVehiclesBuilder, since its constructor is
 * private. The builder computes validity once in create and stores it, so isValid on the request
 * never rechecks page and size. An invalid request is still built; the flag only reports it.
 */
package com.callebex.sdk.service.object.request;

/**
 * Paging request for the vehicle list.
 */
public class OtaVehicleRequest {

  private int page;
  private int size;
  private boolean isValid;

  private OtaVehicleRequest(int page, int size, boolean isValid) {
    this.page = page;
    this.size = size;
    this.isValid = isValid;
  }


  /**
   * Builds a request for one page of vehicles.
   */
  public static class GetVehiclesBuilder implements RequestValidator {

    private int _page;
    private int _size;

    /**
     * @param page index of the page, from 0
     * @param size number of vehicles per page
     */
    public GetVehiclesBuilder(int page, int size) {
      _page = page;
      _size = size;
    }


    public OtaVehicleRequest create() {
      return new OtaVehicleRequest(_page, _size, isValid());
    }


    @Override
    public boolean isValid() {
      // Page 0 with size 20 is valid; page -1 or size 0 is not.
      return _page >= 0 && _size > 0;
    }
  }


  public boolean isValid() {
    return isValid;
  }

  public int getPage() {
    return page;
  }

  public int getSize() {
    return size;
  }
}
