package com.callebex.sdk.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callebex.sdk.core.convert.CsmConverter;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

/**
 * Follows the BLE events of one CalleBex action, such as UNLOCK_DOORS or DISABLE_ENGINE, and reports
 * its result. Events of other operations are forwarded to onOtherEvent. For lock and unlock, a
 * confirmation event is awaited for 2 seconds after the first accepted event.
 */
abstract class BleActionCallback extends TimerManager {
    private final boolean requiresVehicle;
    private final OtaOperation operation;

    private EventValue pendingEvent;
    private EventValue confirmationEvent;

    private VehicleSynthesis vehicleSynthesis;

    /**
     * Constructor for argument-less BleCallback
     */
    public BleActionCallback() {
        super("SdkBleActionCallback");
        this.operation = OtaOperation.UNKNOWN;
        this.requiresVehicle = false;
    }

    /**
     * Default BleCallback constructor
     *
     * @param requiresVehicle indicates if a vehicle data reception is requested
     * @param action          targeted CalleBex action
     * @param actionTimeOutMs action timeout duration
     */
    public BleActionCallback(boolean requiresVehicle, VehicleAction action, int actionTimeOutMs) {
        super("SdkBleActionCallback");
        this.requiresVehicle = requiresVehicle;

        // Set awaited operation
        switch (action) {
            case LOCK_DOORS:
                this.operation = OtaOperation.LOCK_DOORS;
                break;
            case UNLOCK_DOORS:
            case UNLOCK_DOORS_NO_AUTH_START:
                this.operation = OtaOperation.UNLOCK_DOORS;
                break;
            case DISABLE_ENGINE:
                this.operation = OtaOperation.DISABLE_ENGINE;
                break;
            case ENABLE_ENGINE:
                this.operation = OtaOperation.ENABLE_ENGINE;
                break;
            case UNNAMED_ACTION_ONE:
                this.operation = OtaOperation.UNNAMED_ACTION_ONE;
                break;
            case UNNAMED_ACTION_TWO:
                this.operation = OtaOperation.UNNAMED_ACTION_TWO;
                break;
            case UNNAMED_ACTION_THREE:
                this.operation = OtaOperation.UNNAMED_ACTION_THREE;
                break;
            case UNNAMED_ACTION_FOUR:
                this.operation = OtaOperation.UNNAMED_ACTION_FOUR;
                break;
            case UNNAMED_ACTION_FIVE:
                this.operation = OtaOperation.UNNAMED_ACTION_FIVE;
                break;
            case UNNAMED_ACTION_SIX:
                this.operation = OtaOperation.UNNAMED_ACTION_SIX;
                break;
            default:
                this.operation = OtaOperation.UNKNOWN;
        }

        // Timer 0 bounds the whole action; it is stopped once the first matching event arrives,
        // and ActionTimeoutTask reports TIME_OUT_ACTION if it fires first.
        OtaLogger.log(Log.DEBUG, "SdkBleActionCallback", "callback listening for action: " + this.operation);

        // Start action timeout timer
        this.startTimer(0, actionTimeOutMs); // Id 0
    }

    /**
     * Receives events whose operation differs from the awaited one; DISABLE_ENGINE still treats
     * ENABLE_ENGINE events as its own.
     */
    public abstract void onOtherEvent(EventValue event);

    /**
     * The boolean is the hasPendingEvents value, which is true while more events are still
     * awaited.
     */
    public abstract void onActionPerformed(VehicleSynthesis data, boolean hasOtherEvents);

    public abstract void onActionError(BleError error, boolean hasOtherEvents);

    public abstract void onEventsPending(boolean hasOtherEvents);

    public abstract void onActionPerformed(boolean performed, boolean hasOtherEvents);

    /**
     * All timers are cancelled before reporting, so neither timeout can report again after this
     * error.
     */
    public void onError(BleError error) {
        // Stop all timers on error
        super.stopAllTimers();
        onActionError(error, false);
    }

    /**
     * Handles vehicle data
     *
     * @param data from the Synthesis have been decoded
     */
    public void onSynthesis(VehicleSynthesis data) {
        // Order does not matter: notification fires when both the synthesis and the first event
        // are present, whichever comes last.
        this.vehicleSynthesis = data;
        notifyIfReady();
    }

    /**
     * Handles any event
     *
     * @param event received and parsed from CSM
     */
    public void onEventReceived(EventValue event) {
        if (event == null) {
            return;
        }

        // If not the targeted operation, nor an ENABLE_ENGINE event answering DISABLE_ENGINE
        if (operation != CsmConverter.toOtaOperation(event.getEventByte()) && (operation != OtaOperation.DISABLE_ENGINE || CsmConverter.toOtaOperation(event.getEventByte()) != OtaOperation.ENABLE_ENGINE)) {
            // Other operation response received
            onOtherEvent(event);
        } else {
            if (pendingEvent == null) {
                // Operation already done: handled as an OK event
                if (event.getEventByte().getStatusExtended() == EventByte.StatusExtended.OPERATION_DONE) {
                    this.stopTimer(0); // stops action timer

                    pendingEvent = new EventValue(new EventByte(event.getEventByte().getOperationExtended(), EventByte.StatusExtended.OK), event.getActionId());
                    if (vehicleSynthesis != null) {
                        applyVehicleState();
                        onActionPerformed(vehicleSynthesis, hasPendingEvents());
                    }
                    onEventsPending(hasPendingEvents());
                }
            }

            // Still null only when the OPERATION_DONE branch above did not run; otherwise that
            // rewritten event is the pending one and this event falls to the else branch.
            if (pendingEvent == null) { // no previous event received
                this.stopTimer(0);
                pendingEvent = event;
                notifyIfReady();
                // An error is reported even after notifyIfReady may already have sent
                // onActionPerformed for the same event.
                if (!isStateSuccessful(pendingEvent)) {
                    onActionError(CsmConverter.toBleError(CsmConverter.toOtaState(pendingEvent.getEventByte())), hasPendingEvents());
                    return;
                }

                // Starts new timer to wait for the vehicle confirmation event
                onEventsPending(hasPendingEvents());
                // Only lock and unlock wait for a COMPLETED confirmation; timer 1 expiring reports
                // onActionPerformed(false, false).
                if (operation == OtaOperation.UNLOCK_DOORS || operation == OtaOperation.LOCK_DOORS) {
                    startTimer(1, 2000);
                }
            } else { // Checks for the confirmation event
                // Only the first COMPLETED event after the pending one counts; any later matching
                // event is logged as a duplicate.
                if (confirmationEvent == null && CsmConverter.toOtaState(event.getEventByte()) == OtaState.COMPLETED) {
                    this.stopTimer(1);
                    confirmationEvent = event;
                    onActionPerformed(true, hasPendingEvents());
                } else { // Event already handled
                    OtaLogger.log(Log.WARN, "SdkBleActionCallback", "duplicated EventByte: " + event.getEventByte().toString());
                }
            }
        }
    }

    /**
     * Checks if the action result is ready (all go) to apply a notification
     */
    private void notifyIfReady() {
        // Checks receipt of two required info to send onActionPerformed() callback (couple pendingEvent/VehicleSynthesis not null)
        if (vehicleSynthesis != null && pendingEvent != null) {
            applyVehicleState();
            onActionPerformed(vehicleSynthesis, hasPendingEvents());
        }
    }

    /**
     * Stores vehicle state information into the synthesis
     */
    private void applyVehicleState() {
        // Copies the pending event's action id, doors state, operation and state into the shared
        // synthesis object, which is then passed to onActionPerformed.
        if (pendingEvent != null && vehicleSynthesis != null) {
            vehicleSynthesis.setActionId(pendingEvent.getActionId());
            vehicleSynthesis.setDoorsState(CsmConverter.toDoorsState(CsmConverter.toSynthesis(vehicleSynthesis), pendingEvent.getEventByte()));
            vehicleSynthesis.setOperationCode(CsmConverter.toOtaOperation(pendingEvent.getEventByte()));
            vehicleSynthesis.setOperationState(CsmConverter.toOtaState(pendingEvent.getEventByte()));
        }
    }

    /**
     * Checks if BLE vehicle status sent be the vehicle corresponds to an OK or an acceptable transitive state
     *
     * @param event received via BLE from the vehicle
     * @return status successful value
     */
    private boolean isStateSuccessful(EventValue event) {
        // REVOKED is accepted as success only for ENABLE_ENGINE events; every other operation
        // needs OK.
        return CsmConverter.toOtaState(event.getEventByte()) == OtaState.OK || (CsmConverter.toOtaOperation(event.getEventByte()) == OtaOperation.ENABLE_ENGINE && CsmConverter.toOtaState(event.getEventByte()) == OtaState.REVOKED);
    }

    /**
     * Checks whether further events are still awaited for the action.
     *
     * @return true while no event was handled, while required vehicle data is missing, or while a
     * lock/unlock confirmation is awaited; false otherwise.
     */
    private boolean hasPendingEvents() {
        if (pendingEvent == null) {
            return true;
        }

        // Checks if lock is requiring vehicle data update
        if (requiresVehicle && vehicleSynthesis == null) {
            return true;
        }

        // Lock/unlock accepted and confirmation not yet received
        return (pendingEvent.getEventByte().getStatusExtended() == EventByte.StatusExtended.OK
                || pendingEvent.getEventByte().getStatusExtended() == EventByte.StatusExtended.GRACE_PERIOD)
                && (pendingEvent.getEventByte().getOperationExtended() == EventByte.OperationExtended.LOCK || pendingEvent.getEventByte().getOperationExtended() == EventByte.OperationExtended.UNLOCK)
                && confirmationEvent == null;
    }

    /**
     * Timers fire on a java.util.Timer thread; the result is posted to the main looper so
     * callbacks run on the UI thread.
     */
    @Override
    public void onTimeOutReached(int id) {
        new Handler(Looper.getMainLooper()).post(new ActionTimeoutTask(this, id));
    }
}
