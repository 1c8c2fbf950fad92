package com.callebex.sdk.core.convert;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.GpsPosition;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

public class CsmConverter {

    ///////////// SYNTHESIS /////////////
    public static DoorsState toDoorsState(Synthesis crossSynthesis, EventByte crossEventByte){
        // Takes the door state from the last event when that event is a successful lock or unlock,
        // and otherwise from the synthesis lock flag. With no event but a synthesis, the flag
        // alone decides: locked gives LOCKED, anything else gives ALL_UNLOCKED.
        if (crossEventByte == null && crossSynthesis != null){
            return crossSynthesis.isDoorsLocked() ? DoorsState.LOCKED : DoorsState.ALL_UNLOCKED;
        }

        // Reached only when the event and the synthesis are both null.
        if (crossEventByte == null){
            return DoorsState.UNKNOWN;
        }

        // Throws IllegalArgumentException when neither operation field is set, so a malformed
        // event aborts the method instead of falling back to the synthesis.
        OtaOperation lastOperation = CsmConverter.toOtaOperation(crossEventByte);

        // Cas non ambigu : Served && LOCK || UNLOCK

        if (CsmConverter.toOtaState(crossEventByte) == OtaState.OK){
            // Example: an UNLOCK event with status OK returns ALL_UNLOCKED even if the synthesis
            // still says locked, while an ENGINE_STARTED event with status OK falls through to the
            // synthesis.
            switch (lastOperation){
                case LOCK_DOORS : return DoorsState.LOCKED;
                case UNLOCK_DOORS : return DoorsState.ALL_UNLOCKED;
                default : break;
            }
        }

        // Cas ambigu : autre opération réussi, ou échec d'une opération de (UN)LOCK
        // On retourne l'état des portes en fonction de la dernière synthèse reçue
        if (crossSynthesis == null){
            // A failed or non-door event with no synthesis to fall back on gives UNKNOWN.
            return DoorsState.UNKNOWN;
        }
        return (crossSynthesis.isDoorsLocked() ? DoorsState.LOCKED : DoorsState.ALL_UNLOCKED);
    }

    /**
     * Returns null for null input; otherwise the record carries only the raw synthesis and leaves
     * its GPS fields unset.
     */
    public static VehicleSynthesis toVehicleSynthesis(Synthesis crossSynthesis){
        VehicleSynthesis res = new VehicleSynthesis();
        if (crossSynthesis == null) {
            return null;
        }
        res.setRawSynthesis(crossSynthesis.getRawSynthesis());
        return res;
    }

    /**
     * Never returns null. Either argument may be null, and each one present fills its own fields,
     * so passing both as null yields an empty record.
     */
    public static VehicleSynthesis toVehicleSynthesisWithGps(Synthesis crossSynthesis, GpsPosition crossGpsPosition){
        VehicleSynthesis res = new VehicleSynthesis();

        if (crossSynthesis != null) {
            res.setRawSynthesis(crossSynthesis.getRawSynthesis());
        }

        if (crossGpsPosition != null){
            // The capture date is dereferenced without a check, so a non-null position must carry
            // one.
            res.setGpsCaptureDate(crossGpsPosition.getCaptureDate().toDate());
            res.setGpsLongitude(crossGpsPosition.getLongitude());
            res.setGpsLatitude(crossGpsPosition.getLatitude());
        }

        return res;
    }

    /**
     * Returns null both for a null record and for a record with no raw synthesis, so getSynthesis
     * is only called when raw data is stored.
     */
    public static Synthesis toSynthesis(VehicleSynthesis localSynthesis){
        if (localSynthesis == null || localSynthesis.getRawSynthesis() == null){
            return null;
        }
        return localSynthesis.getSynthesis();
    }

    ///////////// EVENT BYTE /////////////
    public static OtaEvent toOtaEvent(EventByte crossEventByte) {
        // Null input gives null. Otherwise the operation is decoded before the state, and either
        // step throws IllegalArgumentException for an event that has neither its plain nor its
        // extended field set.
        OtaEvent res = new OtaEvent();

        if (crossEventByte == null){
            return null;
        }
        res.setOtaOperation(CsmConverter.toOtaOperation(crossEventByte));
        res.setOtaState(CsmConverter.toOtaState(crossEventByte));

        return res;
    }

    /**
     * Expects a non-null event. The plain status wins whenever it is present; the extended status
     * is read only when the plain one is null.
     */
    public static OtaState toOtaState(EventByte crossEventByte){
        if (crossEventByte.getStatus() != null){
            switch (crossEventByte.getStatus()){
                case OK : return OtaState.OK;
                case INVALID_KEY : return OtaState.INVALID;
                case REVOKED_KEY : return OtaState.REVOKED;
                case NOT_AVAILABLE : return OtaState.UNAVAILABLE;
                case OPERATION_DONE : return OtaState.COMPLETED;
                case DEVICE_OUT_OFF_RANGE: return OtaState.OUT_OF_RANGE;
                // Unmapped plain statuses are logged at level 3 with the event text and reported
                // as UNKNOWN rather than thrown.
                default:
                    OtaLogger.log(3, "CsmConverter", "EventByte not handled : " + crossEventByte.toString());
                    return OtaState.UNKNOWN;
            }
        }
        else if (crossEventByte.getStatusExtended() != null){
            switch (crossEventByte.getStatusExtended()){
                case OK : return OtaState.OK;
                // NO_STATUS maps to UNKNOWN without the log entry that the default branch writes,
                // and NO_KEY and INVALID_KEY both collapse to INVALID.
                case NO_STATUS : return OtaState.UNKNOWN;
                case NO_KEY : return OtaState.INVALID;
                case INVALID_KEY : return OtaState.INVALID;
                case REVOKED: return OtaState.REVOKED;
                case NOT_AVAILABLE : return OtaState.UNAVAILABLE;
                case OPERATION_DONE : return OtaState.COMPLETED;
                case OUT_OF_RANGE : return OtaState.OUT_OF_RANGE;
                case TOO_EARLY : return OtaState.TOO_EARLY;
                case TOO_LATE: return OtaState.TOO_LATE;
                // BAD_COUNTER is reported as INVALIDATED_TOKEN.
                case BAD_COUNTER: return OtaState.INVALIDATED_TOKEN;
                case INCORRECT_MILEAGE: return OtaState.INCORRECT_MILEAGE;
                case NO_TIME_SET: return OtaState.NO_TIME_SET;
                case BAD_VIN: return OtaState.BAD_VIN;
                case GRACE_PERIOD: return OtaState.GRACE_PERIOD;
                case INTERNAL_ERROR: return OtaState.INTERNAL_ERROR;
                case TOKENS_NOT_MATCHING: return OtaState.TOKENS_NOT_MATCHING;
                default:
                    OtaLogger.log(3, "CsmConverter", "EventByte not handled : " + crossEventByte.toString());
                    return OtaState.UNKNOWN;
            }
        }
        // Reached only when both status fields are null.
        throw new IllegalArgumentException("EventByte not correctly formatted");
    }

    /**
     * Uses the same order as toOtaState: the plain operation first, and the extended one only when
     * the plain one is null. The six unnamed actions can only come from the extended set.
     */
    public static OtaOperation toOtaOperation(EventByte crossEventByte){
        if (crossEventByte.getOperation() != null){
            switch (crossEventByte.getOperation()){
                case LOCK : return OtaOperation.LOCK_DOORS;
                case UNLOCK : return OtaOperation.UNLOCK_DOORS;
                case ENGINE_READY : return OtaOperation.ENABLE_ENGINE;
                case ENGINE_STARTED : return OtaOperation.ENGINE_START;
                case ENGINE_STOPED : return OtaOperation.ENGINE_STOP;
                // Unmapped operations return UNKNOWN silently, with no log entry.
                default:
                    return OtaOperation.UNKNOWN;
            }
        }
        else if (crossEventByte.getOperationExtended() != null){
            switch (crossEventByte.getOperationExtended()){
                case LOCK : return OtaOperation.LOCK_DOORS;
                case UNLOCK : return OtaOperation.UNLOCK_DOORS;
                case ENGINE_READY : return OtaOperation.ENABLE_ENGINE;
                case ENGINE_STARTED : return OtaOperation.ENGINE_START;
                case ENGINE_STOPED : return OtaOperation.ENGINE_STOP;
                case UNNAMED_ACTION_ONE : return OtaOperation.UNNAMED_ACTION_ONE;
                case UNNAMED_ACTION_TWO : return OtaOperation.UNNAMED_ACTION_TWO;
                case UNNAMED_ACTION_THREE : return OtaOperation.UNNAMED_ACTION_THREE;
                case UNNAMED_ACTION_FOUR : return OtaOperation.UNNAMED_ACTION_FOUR;
                case UNNAMED_ACTION_FIVE : return OtaOperation.UNNAMED_ACTION_FIVE;
                case UNNAMED_ACTION_SIX : return OtaOperation.UNNAMED_ACTION_SIX;
                default:
                    return OtaOperation.UNKNOWN;
            }
        }
        // Reached only when both operation fields are null.
        throw new IllegalArgumentException("EventByte not correctly formatted");
    }

    /**
     * Maps a decoded state to the error code reported for an action; a null state makes the switch
     * throw NullPointerException.
     */
    public static BleError toBleError(OtaState crossState) {
        switch (crossState) {
            // OK and COMPLETED are not failures, so they map to UNKNOWN, the same code as UNKNOWN
            // itself.
            case OK:
                return BleError.UNKNOWN;
            case INVALID:
                return BleError.KEY_INVALID;
            case COMPLETED:
                return BleError.UNKNOWN;
            // NOT_COMPLETED is the only state that becomes a timeout error.
            case NOT_COMPLETED:
                return BleError.TIME_OUT_ACTION;
            case UNAVAILABLE:
                return BleError.UNAVAILABLE_FEATURE;
            case REVOKED:
                return BleError.KEY_DEPRECATED;
            case INVALIDATED_TOKEN:
                return BleError.KEY_INVALIDATED;
            case OUT_OF_RANGE:
                return BleError.OUT_OF_RANGE;
            case TOO_EARLY:
                return BleError.KEY_TOO_EARLY;
            case TOO_LATE:
                return BleError.KEY_TOO_LATE;
            case INCORRECT_MILEAGE:
                return BleError.KEY_INCORRECT_MILEAGE;
            case NO_TIME_SET:
                return BleError.NO_TIME_SET;
            case GRACE_PERIOD:
                return BleError.GRACE_PERIOD;
            case BAD_VIN:
                return BleError.BAD_VIN;
            case INTERNAL_ERROR:
                return BleError.INTERNAL_ERROR;
            case TOKENS_NOT_MATCHING:
                return BleError.TOKENS_NOT_MATCHING;
            case UNKNOWN:
                return BleError.UNKNOWN;
        }
        // Reached only for OtaState constants that have no case above; they are logged at level 3
        // and reported as UNKNOWN.
        OtaLogger.log(3, "CsmConverter", "getBleError not handled : " + crossState.toString());
        return BleError.UNKNOWN;
    }

}
