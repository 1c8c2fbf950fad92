package com.callebex.sdk.database.service;

import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.dao.LogActionDao;
import com.callebex.sdk.service.object.SyncState;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class LogActionService {

    private final LogActionDao logActionDao = new LogActionDao();

    /**
     * Update the synchronization state of the given list
     *
     * @param list           :      List
     * @param newState :                New state
     */
    public void changeLogSyncState(List<LogAction> list, SyncState newState){
        // States are changed in memory first and then written together in one updateAll call.
        for(LogAction log : list){
            log.setSyncState(newState);
        }

        logActionDao.updateAll(list);
    }

    /**
     * Delete all logs whose synchronization is in progress
     */
    public void deleteAllSynchronized(){
        logActionDao.deleteByState(SyncState.SYNC_IN_PROGRESS);
    }

    /**
     * Create a new log action instance and save it into database
     *
     * @param inputParams :             Entry parameters
     * @param keyId:                 Key ID
     * @param sender :                  Sender of the log
     * @param notes          :      Notes
     * @param method:                 Method of the log
     * @param result :                  Result of the log
     * @param success :                 True if action success, false otherwise
     */
    public void createNewLog(String inputParams, Long keyId, String sender, String notes, String method, String result, Boolean success) {

        // New logs start as NEW and are stamped with the current time.
        LogAction newLog = new LogAction();
        newLog.setSyncState(SyncState.NEW);
        newLog.setDate(DateTime.now().toDate());
        newLog.setInputParams(inputParams);
        newLog.setKeyId(keyId);
        newLog.setSender(sender);
        newLog.setNotes(notes);
        newLog.setMethod(method);
        newLog.setResult(result);
        newLog.setSuccess(success);

        logActionDao.insert(newLog);
    }

    /**
     * Get all logs actions according to the given state
     *
     * @param state :                           Synchronization state
     * @return DB LogAction list
     */
    public List<LogAction> getAllByState(SyncState state) {
        return logActionDao.findAllByState(state);
    }

    /**
     * Get all logs actions
     *
     * @return DB LogAction list
     */
    public List<LogAction> getAll() {
        return logActionDao.findAll();
    }

    /**
     * Return all pending log actions
     *
     * @return All log actions, null if a synchronization is in progress
     */
    public List<LogAction> getPendingLog() {

        List<LogAction> pending = getAll();
        List<LogAction> list = new ArrayList<>();

        for (LogAction log : pending) {

            if (log.getSyncState() == SyncState.SYNC_IN_PROGRESS) {
                return null;
            }

            list.add(log);
        }

        return list;
    }

}
