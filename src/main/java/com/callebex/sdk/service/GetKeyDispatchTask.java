/*
 * Posted to the main thread by GetKeyPersistTask; reaches the user's callback through that task's
 * parent and hands it the stored key in public form.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.database.Key;

class GetKeyDispatchTask implements Runnable
{
    final GetKeyPersistTask parent;
    final Key key;

    GetKeyDispatchTask(GetKeyPersistTask parent, Key key)
    {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public void run()
    {
        this.parent.parent.callback.onGetKey(OtaDataMapper.toOtaKey(this.key));
    }
}
