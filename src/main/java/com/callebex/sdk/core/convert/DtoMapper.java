/*
 * Copies stored vehicle syntheses and SDK log entries into their REST DTOs, one object at a time
 * or over a list. A synthesis gets the raw operation and state names plus two derived strings: a
 * category (DOORS or ENGINE) and a result (CLOSE, OPEN, START or STOP) computed by the private
 * helpers from the operation code and state. Null single inputs give blank DTOs, while null or
 * empty lists give null.
 */
package com.callebex.sdk.core.convert;

import com.callebex.sdk.api.dto.rest.RestSdkLogAction;
import com.callebex.sdk.api.dto.rest.RestSynthesis;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Dto mapper
 * Database objects to REST DTO objects
 */
public class DtoMapper {

    /**
     * Converts VehicleSynthesis database object to RestSynthesis DTO object
     *
     * @param synthesis database object
     * @return DTO object
     */
    public static RestSynthesis toRestSynthesis(VehicleSynthesis synthesis) {

        // A null input gives a blank DTO rather than null, so list conversion never adds null
        // entries.
        if (synthesis == null) {
            return new RestSynthesis();
        }

        RestSynthesis restSynthesis = new RestSynthesis();

        restSynthesis.setEventRollingId(synthesis.getActionId());
        restSynthesis.setGpsCaptureDate(new DateTime(synthesis.getGpsCaptureDate()));
        restSynthesis.setGpsLatitude(synthesis.getGpsLatitude());
        restSynthesis.setGpsLongitude(synthesis.getGpsLongitude());
        restSynthesis.setGpsAccuracy(synthesis.getGpsAccuracy());
        restSynthesis.setIsBleCaptured(synthesis.isBleCaptured());

        // operation and state names
        restSynthesis.setAction((synthesis.getOperationCode() != null ? synthesis.getOperationCode() : OtaOperation.UNKNOWN).toString());
        // A missing operation or state still yields a name, UNKNOWN, whereas the derived fields
        // below stay null.
        restSynthesis.setResult((synthesis.getOperationState() != null ? synthesis.getOperationState() : OtaState.UNKNOWN).toString());

        // operation category and result
        restSynthesis.setOperationCode(operationCategory(synthesis.getOperationCode()));
        restSynthesis.setOperationState(operationResult(synthesis.getOperationCode(), synthesis.getOperationState()));

        // raw synthesis
        restSynthesis.setRawSynthesis(synthesis.getRawSynthesis());

        return restSynthesis;
    }

    /**
     * Converts list of VehicleSynthesis to RestSynthesis
     *
     * @param syntheses list of VehicleSynthesis
     * @return list of RestSynthesis
     */
    public static List<RestSynthesis> toRestSynthesisList(List<VehicleSynthesis> syntheses) {

        // Null and empty lists both return null, not an empty list, so callers must null-check the
        // result.
        if (syntheses == null || syntheses.isEmpty()) {
            return null;
        }

        List<RestSynthesis> restSyntheses = new ArrayList<>();
        for (VehicleSynthesis synthesis : syntheses) {

            // Each element, null ones included, is converted in order, so the output has as many
            // entries as the input.
            restSyntheses.add(toRestSynthesis(synthesis));
        }
        return restSyntheses;
    }

    /**
     * Converts log database objects to REST DTO objects
     *
     * @param logs list of logs
     * @return list of dtos
     */
    public static List<RestSdkLogAction> toRestLogActionList(List<LogAction> logs) {

        if (logs == null || logs.isEmpty()) {
            return null;
        }

        List<RestSdkLogAction> restLogs = new ArrayList<>();
        for (LogAction log : logs) {

            restLogs.add(toRestLogAction(log));
        }
        return restLogs;
    }

    /**
     * Converts log database object to REST DTO object
     *
     * @param log Log
     * @return DTO object
     */
    public static RestSdkLogAction toRestLogAction(LogAction log) {

        // Same blank-DTO rule as toRestSynthesis for a null log.
        if (log == null) {
            return new RestSdkLogAction();
        }

        RestSdkLogAction restLog = new RestSdkLogAction();
        restLog.setDatetime(new DateTime(log.getDate()));
        restLog.setInputParams(log.getInputParams());
        restLog.setMethod(log.getMethod());
        restLog.setResult(log.getResult());
        // A null success flag is reported as false.
        restLog.setSuccess(log.getSuccess() == null ? false : log.getSuccess());
        restLog.setKeyId(log.getKeyId());
        restLog.setSender(log.getSender());
        restLog.setNotes(log.getNotes());
        restLog.setLogId(log.getId());
        return restLog;
    }

    /**
     * Only the four door and engine operations have a category; any other operation, and null,
     * give null.
     */
    private static String operationCategory(OtaOperation operationCode) {

        if (operationCode == null) {
            return null;
        }

        switch (operationCode) {

            case LOCK_DOORS:
            case UNLOCK_DOORS:
                return "DOORS";
            case ENGINE_START:
            case ENGINE_STOP:
                return "ENGINE";
            default:
                return null;
        }
    }

    /**
     * Both code and state are needed; for example LOCK_DOORS with GRACE_PERIOD gives CLOSE, but
     * ENGINE_START with GRACE_PERIOD gives null because engine results require OK.
     */
    private static String operationResult(OtaOperation operationCode, OtaState operationState) {

        if (operationCode == null || operationState == null) {
            return null;
        }

        switch (operationCode) {

            case LOCK_DOORS:

                // Door operations count as done in either the OK or the GRACE_PERIOD state.
                if ((operationState == OtaState.OK || operationState == OtaState.GRACE_PERIOD)) {
                    return "CLOSE";
                }
                return null;
            case UNLOCK_DOORS:

                if ((operationState == OtaState.OK || operationState == OtaState.GRACE_PERIOD)) {
                    return "OPEN";
                }
                return null;
            case ENGINE_START:

                if (operationState == OtaState.OK) {
                    return "START";
                }
                return null;
            case ENGINE_STOP:

                if (operationState == OtaState.OK) {
                    return "STOP";
                }
                return null;
            default:
                return null;
        }
    }
}
