package com.dralelix.xee.driver;

/**
 * Trigger handlers for the SdkCommunicator events
 *
 */
interface SdkListener
{
    void onSdkError(int error);
    void onSdkSocketReady();
    void onSdkConnectionEstablished(int clientId);
	void onSdkDisconnection(int clientId);
    void onNoSdkConnected();
}
