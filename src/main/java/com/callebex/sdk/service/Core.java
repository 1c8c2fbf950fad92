package com.callebex.sdk.service;

import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.callback.UseKeyCallback;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.List;

/**
 * Core session, key and vehicle-data operations exposed by the service.
 */
public interface Core {
    /**
     * Used to configure the server environment.
     *
     * @param prodUrl the server environment to use
     */
    void configureEnvironment(Url prodUrl);

    /**
     * This value configures the network timeouts, the time to wait until the server responds,
     * otherwise an error is triggered.
     *
     * @param connectionTimeout the time to wait for the connection to succeed (in ms)
     * @param readTimeout       the time to wait for the server to respond (in ms)
     * @return <i>true</i> is changes were saved successfully
     */
    boolean configureNetworkTimeouts(int connectionTimeout, int readTimeout);

    /**
     * Returns the app id used to open an API session.
     *
     * @return the app id
     */
    String getAppId();

    /**
     * Opens an API session for the given request.
     *
     * @param request  the session request object
     * @param callback the API callback in response of the operation.
     */
    void openSession(OtaSessionRequest request, AuthenticateCallback callback);

    /**
     * Closes the current user session.
     */
    void closeSession();

    /**
     * Returns the Access Device token, or null if none was previously configured. It is possible to
     * configure an access device using the {@link #debugSetAccessDevice(String, String)} method.
     *
     * @return the AccessDevice token
     */
    String getAccessDeviceToken();

    /**
     * Returns the AccessDevice token, and request a new one to backend if the current one is not
     * valid anymore or if the refresh parameter is set to <i>true</i>.
     *
     * @param refresh <i>true</i> if you wish to invalidate the previously obtained token, false
     *                otherwise
     * @return the token, or null if the operation was not successful
     */
    String getAccessDeviceToken(boolean refresh);

    /**
     * Returns the list of measures history for the given key.
     *
     * @param key the key to obtain data from
     * @return the vehicle data history
     */
    List<OtaVehicleData> getVehicleDataHistory(OtaKey key);

    /**
     * Asynchronously request for the vehicle data associated to the provided key.
     *
     * @param key    the key to associated to the vehicle to obtain data from
     * @param loader the callback to obtain results from the history
     */
    void getVehicleDataHistory(OtaKey key, DataLoader<List<OtaVehicleData>> loader);

    /**
     * Returns OtaLastVehicleData object containing last vehicle data history.
     *
     * @param key the key to obtain the vehicle data from
     * @return the last vehicle data
     */
    OtaLastVehicleData getLastVehicleData(OtaKey key);

    /**
     * Set AccessDevice (ADID) directly, in debug mode, with debug authentication token (eg: ADT_12345)
     *
     * @param fakeAccessDeviceId    the access device id to fake
     * @param fakeAuthenticationToken the access device token to fake
     */
    void debugSetAccessDevice(String fakeAccessDeviceId, String fakeAuthenticationToken);

    /**
     * Returns the last vehicle data from the last operated vehicle.
     *
     * @return the last vehicle data
     */
    OtaVehicleData getLastVehicleData();

    /**
     * Returns the key that is currently in use.
     *
     * @return the last used key if any, otherwise <i>null</i>
     */
    OtaKey getUsedKey();

    /**
     * Asynchronously gets the list of local key and returns the results through the given callback
     * interface.
     *
     * @param loader the callback interface to obtain the key list
     */
    void getLocalKeys(DataLoader<List<OtaKey>> loader);

    /**
     * Returns the local keys list.
     *
     * @return the local keys list
     */
    List<OtaKey> getLocalKeys();

    /**
     * Return the key object of the given key id from local key list.
     *
     * @param keyId  key unique identifier
     * @param keyVin key vehicle vin number
     * @return the key
     */
    OtaKey getOtaKey(Long keyId, String keyVin);

    /**
     * Returns a boolean value indicating if the user is authenticated or not.
     * <p>
     * To obtain an active session see {@link #openSession(OtaSessionRequest, AuthenticateCallback)}
     *
     * @return a boolean value indicating if the user is authenticated or not
     */
    boolean isAuthenticated();

    /**
     * Returns the number of token remaining to virtual Key
     *
     * @return number of token remaining for this key
     */
    int getRemainingTokenAmount(OtaKey key);

    /**
     * Tries to use the given {@link OtaKey} by switching to it; results are reported through
     * the {@link UseKeyCallback}.
     *
     * @param otaKey   the target key to switch to
     * @param callback the callback interface to obtain results
     */
    void useKey(OtaKey otaKey, UseKeyCallback callback);

    /**
     * This method is meant to switch from a Key to another.
     *
     * @param otaKey   the target key to switch to
     * @param callback the callback interface to obtain results
     */
    void switchToKey(OtaKey otaKey, SwitchToKeyCallback callback);
}
