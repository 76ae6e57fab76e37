package com.dralelix.xee.driver;

/**
 * Trigger handlers for the SdkClientConnection events
 *
 */
interface SdkClientCallback 
{
	void onClientError(int clientId, int error);
	void onClientConnected(int clientId);	
	void onClientDisconnected(int clientId);	
}
