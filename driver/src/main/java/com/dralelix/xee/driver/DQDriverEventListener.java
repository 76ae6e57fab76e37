package com.dralelix.xee.driver;

/**
 * The DQDriverEventListener handles any driver event.
 * 
 * All functions are guaranteed to be called by the driver on arbitrary threads.
 * This means that if you access user interface functionality, you need to make the code run on the main thread yourself.
 * 
 */
public interface DQDriverEventListener 
{
	/**
	 * Called on arbitrary thread when the driver is ready and then a
	 * socket opened to communicate with the connected apps.
	 */
    void onDriverReady();
    /**
     * Notifies that an error occurred that stopped the driver. 
     * The attached source is not running anymore.
     * @param errorCode Code of the error that can be translated to a correct text using something like driver.dqdriverErrorDescriptions.get(errorCode)
     */
	void onDriverDown(int errorCode);
}
