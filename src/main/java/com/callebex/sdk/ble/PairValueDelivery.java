/*
 * Runs on manager.mainHandler, where PairValueCallback posts it, and passes the two decoded values
 * to the LocationListener's onLocationUpdate. When the listener is null, nothing is delivered.
 */
package com.callebex.sdk.ble;

/**
 * Delivery pair value task to another thread
 */
class PairValueDelivery implements Runnable {

    final PairValueCallback outer;
    final float first;
    final float second;

    PairValueDelivery(PairValueCallback outer, float first, float second) {
        this.outer = outer;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        if (outer.callback != null) {
            outer.callback.onLocationUpdate(first, second);
        }
    }

}
