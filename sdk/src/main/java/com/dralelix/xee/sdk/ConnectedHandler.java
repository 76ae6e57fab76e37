package com.dralelix.xee.sdk;

/**
 * Events of a link to the unit, as the protocol raises them; ListenerRouter.activeHandler is the
 * handler of the current mode.
 */
interface ConnectedHandler {
    void handleConnectionStart();

    void handleConnectionEstablished();

    void handleDisconnect();

    void acknowledgeOpenSession();

    void acknowledgeCloseSession();

    void rejectSetting();

    void reportBusy();

    void reportNotSupported();

    void rejectOpenSession();

    void rejectCloseSession();

    void handleDataReceived();

    void reportDtcCodes();

    void reportDtcNumber();

    void handleSerialNumber();

    void reportAccelerometer(DQAccelerometerData data);

    void handleFirmwareVersion();

    void stopDataStream();

    void reportError(int error);

    void sendPendingRequest();

    void reportGps(DQGpsData data);

    void handleReset();
}
