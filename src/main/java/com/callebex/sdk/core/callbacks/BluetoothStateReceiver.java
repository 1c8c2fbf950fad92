/*
 * Receives adapter state broadcasts and reports only the transition into STATE_OFF to the listener
 * given at construction.
 */
package com.callebex.sdk.core.callbacks;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the listener when the Bluetooth adapter has been switched off.
 */
public class BluetoothStateReceiver extends BroadcastReceiver
{
    private final BluetoothOffListener mListener;

    public BluetoothStateReceiver(BluetoothOffListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // STATE_TURNING_OFF, STATE_ON and other states are ignored, and a missing EXTRA_STATE
        // defaults to ERROR, which never equals STATE_OFF.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
            mListener.onBluetoothOff();
        }
    }
}
