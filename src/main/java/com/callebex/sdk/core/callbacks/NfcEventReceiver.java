/*
 * Turns each broadcast into one VehicleSynthesis record per stored NFC event and hands each record
 * to an NfcActionListener. The intent itself is not read; the events and the shared synthesis come
 * from the NfcStorage given at construction. The key attached to every record is looked up once
 * when the receiver is built, and setUsedKey can replace it before later broadcasts.
 */
package com.callebex.sdk.core.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callebex.sdk.core.convert.CsmConverter;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.service.KeyService;
import com.callebex.sdk.nfc.NfcStorage;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

public class NfcEventReceiver extends BroadcastReceiver
{
    /**
     * May be null when no used key is found; records then go out with no vehicle or key set.
     */
    private Key mUsedKey;

    private final NfcActionListener mListener;

    private final NfcStorage mNfcSession;

    public NfcEventReceiver(NfcStorage nfcService, NfcActionListener listener)
    {
        mNfcSession = nfcService;
        mListener = listener;

        KeyService keyService = new KeyService();

        mUsedKey = keyService.findUsedKey();
    }

    public void setUsedKey(Key usedKey)
    {
        mUsedKey = usedKey;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // All events of one broadcast share this single synthesis snapshot; an empty event list
        // means the listener is not called at all.
        List<EventValue> eventValues = mNfcSession.getEventValues();
        Synthesis synthesis = mNfcSession.getSynthesis();

        for (EventValue value : eventValues)
        {
            // One synthesis object per event, so each is saved as its own row.
            VehicleSynthesis synthesisDatabase = CsmConverter.toVehicleSynthesis(synthesis);
            // When the converter yields null, the listener is still called below, with a null
            // record.
            if (synthesisDatabase != null)
            {
                // Door state and the operation fields come from this event's byte, not from the
                // shared synthesis alone.
                synthesisDatabase.setDoorsState(CsmConverter.toDoorsState(synthesis, value.getEventByte()));
                synthesisDatabase.setOperationCode(CsmConverter.toOtaOperation(value.getEventByte()));
                synthesisDatabase.setOperationState(CsmConverter.toOtaState(value.getEventByte()));
                synthesisDatabase.setSyncState(SyncState.NEW);
                synthesisDatabase.setRawSynthesis(synthesis.getRawSynthesis());
                synthesisDatabase.setActionId(value.getActionId());

                if(mUsedKey != null)
                {
                    synthesisDatabase.setVehicle(mUsedKey.getVehicle());
                    synthesisDatabase.setKey(mUsedKey);
                }
            }
            mListener.onNfcAction(value, synthesisDatabase);

        }
    }
}
