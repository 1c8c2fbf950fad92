/*
 * Posted to the service's main thread by EndKeyPersistTask once the ended key is stored; converts
 * that Key with OtaDataMapper and passes it to onEndKey.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.database.Key;

class EndKeyDispatchTask implements Runnable
{
    final EndKeyPersistTask parent;
    final Key key;

    EndKeyDispatchTask(EndKeyPersistTask parent, Key key)
    {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public void run()
    {
        this.parent.apiCallback.endKeyTask.callback.onEndKey(OtaDataMapper.toOtaKey(this.key));
    }
}
