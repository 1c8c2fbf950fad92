package com.callebex.sdk.service;

import com.callebex.sdk.database.Key;

import java.util.List;

/**
 * Merges the server key list into storage and stops Bluetooth if the key in use was removed.
 */
class GetKeysPersistTask implements Runnable
{
    final GetKeysApiCallback parent;
    final List restKeys;

    GetKeysPersistTask(GetKeysApiCallback parent, List restKeys)
    {
        this.parent = parent;
        this.restKeys = restKeys;
    }

    @Override
    public void run()
    {
        // update the sdk internal keys list from the server fetched keys, and get the updated list in return
        List<Key> keys = this.parent.service.apiKeyService.getKeys(this.restKeys);

        // Looked up by OTA id alone, with a null external id.
        if (this.parent.service.mUsedKey != null)
        {
            // find if the activated key still exists
            Key key = this.parent.service.keyService.getKey(this.parent.service.mUsedKey.getOtaId(), null);

            // The key in use no longer exists after the merge, so its Bluetooth session is ended.
            if (key == null)
            {
                this.parent.service.killBluetooth();
            }
        }

        // Posts the merged list, not the raw server list.
        if (this.parent.callback != null)
        {
            // dispatch the updated keys list to the SDK user's callback
            this.parent.service.mainThread.post(new GetKeysDispatchTask(this, keys));
        }
    }
}
