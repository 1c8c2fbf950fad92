/*
 * Posted to the main thread by GetKeysPersistTask; converts the updated key list with
 * OtaDataMapper and hands it to onGetKeys.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaDataMapper;

import java.util.List;

class GetKeysDispatchTask implements Runnable
{
    final GetKeysPersistTask parent;
    final List keys;

    GetKeysDispatchTask(GetKeysPersistTask parent, List keys)
    {
        this.parent = parent;
        this.keys = keys;
    }

    @Override
    public void run()
    {
        this.parent.parent.callback.onGetKeys(OtaDataMapper.toOtaKeyList(this.keys));
    }
}
