/*
 * Error listener with two extra signals: a readiness notice and an RtcTime value.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.csm.RtcTime;

public interface RtcTimeListener extends ErrorListener {
	void onReady();
	void onRtcTime(RtcTime rtcTime);
}
