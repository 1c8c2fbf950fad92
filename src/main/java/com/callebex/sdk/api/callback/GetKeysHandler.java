/*
 * Delivers the key list from a get-keys response and never passes null. A missing response is
 * replaced by an empty one, and a missing list by a new ArrayList, so onKeys gets an empty list in
 * both cases.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkGetKeysResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.error.ApiException;

import java.util.ArrayList;
import java.util.List;

public abstract class GetKeysHandler<E> extends ResponseHandler<SdkGetKeysResponse, E>
{
    protected GetKeysHandler()
    {

    }

    @Override
    public void onSuccess(SdkGetKeysResponse result) throws ApiException
    {
        SdkGetKeysResponse resp = result;
        if (resp == null)
        {
            resp = new SdkGetKeysResponse();
        }
        if (resp.getKeys() == null)
        {
            // This stores the empty list on the received response object itself, not only on a
            // local copy.
            resp.setKeys(new ArrayList<>());
        }
        this.onKeys(resp.getKeys());
    }

    public abstract void onKeys(List<RestKey> keys);
}
