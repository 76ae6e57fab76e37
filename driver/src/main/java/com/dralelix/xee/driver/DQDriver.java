package com.dralelix.xee.driver;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class represents the main actor in the driver. It configures
 * and manages the drivers, manages the broadcast of data to sdk clients 
 * and transmits the packets from the sdk to the driver  
 *
 */
public enum DQDriver implements SdkListener, SourceListener
{
    INSTANCE;    

	private HashMap<DQSourceType, DataSource> availableSources; 
    DataSource activeDriver;
	SdkCommunicator commManager;	
    private DQDriverEventListener eventListener;    
    boolean receivingSocketReady = false;
    boolean connectedToSdk = false;
    int sdkInstancesConnected = 0;     
    
    public SparseArray<String> dqdriverErrorDescriptions = new SparseArray<String>();
	
    DQDriver()
    {
        availableSources = new HashMap<DQSourceType, DataSource>();      
    	dqdriverErrorDescriptions.put(DriverConstants.errorNotConnected , "Vehlink Unit not connected");
    	dqdriverErrorDescriptions.put(DriverConstants.errorIo, "I/O Error");
    	dqdriverErrorDescriptions.put(DriverConstants.errorConnection, "Connection Error");
    	dqdriverErrorDescriptions.put(DriverConstants.errorNotResponding, "Vehlink unit not responding");
    	dqdriverErrorDescriptions.put(DriverConstants.errorSelectDevice, "You need to select a Bluetooth device");
    	dqdriverErrorDescriptions.put(DriverConstants.errorAlreadyEnabled, "Trying to enable an already enabled source");
    	dqdriverErrorDescriptions.put(DriverConstants.errorSendToSdk, "Error while sending data to Sdk");
    	dqdriverErrorDescriptions.put(DriverConstants.errorReceiveFromSdk, "Error while receiving data from Sdk");
    	dqdriverErrorDescriptions.put(DriverConstants.errorConnectSdk, "Error while connecting to the Sdk");
    	    	
    	availableSources.put(DQSourceType.BLUETOOTH_2_1, BluetoothSource.INSTANCE);
    	availableSources.put(DQSourceType.SIMULATOR_CAN_TRACE, TraceReplayDriver.INSTANCE);
    }
    
    /**
     * Set the localhost port to be used for communication with the SDK.
     * @param port
     */
    public final void setCommunicationPort(int port)
    {
    	DriverConstants.port = port;
    }
	
    /**
     * Get the driver version
     * @return Returns the driver version as a String
     */
    public final String getVersion()
    {
    	return "0.6.4";
    }
	
    /**
     * Set an event listener that will receive notifications about important driver events.
     * @param eventListener The code to execute on driver events, will be called on **arbitrary threads**
     */
    public final void setEventListener(DQDriverEventListener eventListener)
    {
    	this.eventListener = eventListener;
    }
        
	/**
	 * Enable an available Source and disable the rest, 
     * use this methods if you know or detect that the source
     * is connected. 
	 * @param k Source to enable
	 * @return (true -> ok; false -> couldnt enable source)
	 */
    public final boolean enableSource(DQSourceType k)
    {
    	synchronized (this)
    	{
	    	for(DQSourceType key : availableSources.keySet())
	    	{
	    		if(key != k)
	    		{
	    			availableSources.get(key).disconnect();
	    		}
	    	}
	    	activeDriver = availableSources.get(k);
	    		    	
	    	try 
	    	{
				Thread.sleep(300);
			} 
	    	catch (InterruptedException e) 
	    	{
	    		Thread.currentThread().interrupt();
	    	}
	
	    	if(activeDriver.connect() == false) 
	    	{
	    		return false;
	    	}
	    		    	    	
	    	return true;
    	}
    }
	
    /**
     * Disable a connected source
     * @param k Source to disable 
     */    
    public final void disableSource(DQSourceType k)
    {	
    	synchronized (this) 
    	{
			availableSources.get(k).disconnect();
	    	clearCommunicatorThread();
		}
    }
	
    /**
     * Before connecting to a real device (hardware), use this method to specify which
     * device exactly to connect to.
     * @param device Bluetooth device to connect to.
     */
    public final void setBtDevice(BluetoothDevice device)
    {
    	BluetoothSource.INSTANCE.setDevice(device);
    }
    
    final void sendDataToSdk(final byte[] buf)
    {   
    	// read once: a disconnect on another thread may clear it after the check
    	SdkCommunicator comm = commManager;
    	if(connectedToSdk && comm != null)
    	{    
    		comm.sendToAll(buf);
    	}
    }
    
    final void clearCommunicatorThread()
    {
    	synchronized (this)
		{
	    	if(commManager != null)
	    	{
	    		commManager.stopped = true;
	    		commManager.closeAll();
	    		
	    		if(commManager.serverSocket != null)
		    		try {
		    			commManager.serverSocket.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
	    		
	    		commManager = null;
	    	}
		}
    }
    
    /*
     ********************************************************************
     * 							$CallBacks
     ********************************************************************
     */
    
    @Override
	public final void onNoSdkConnected() {
	}

	@Override
	public final void onSourceConnection() {
    	synchronized (this)
		{
			if(commManager == null)
				commManager = new SdkCommunicator(this);
					
			if(commManager.getState() == Thread.State.NEW)
				commManager.start();
			else if(commManager.serverSocket != null)
				onSdkSocketReady();
		}
	}

    @Override
	public final void onSourceDisconnection() {
		clearCommunicatorThread();
		activeDriver.disconnect();
		eventListener.onDriverDown(DriverConstants.errorNotConnected);
	}
	
	@Override
	public final void onSourceError(int error) {
		activeDriver.disconnect();
		clearCommunicatorThread();
		eventListener.onDriverDown(error);
	}

    @Override
	public final void onSdkSocketReady() {
    	this.receivingSocketReady = true;
    	this.connectedToSdk = false;
		eventListener.onDriverReady();
	}

	@Override
	public final void onSdkConnectionEstablished(int clientId) {
		this.connectedToSdk = true;
		sdkInstancesConnected++;
	}

	@Override
	public final void onSdkDisconnection(int clientId) {
		synchronized(this)
		{
			if (commManager == null) {
				connectedToSdk = false;
				sdkInstancesConnected--;
				return;
			}
			
			if(commManager.clients.size() == 0)
				connectedToSdk = false;
			sdkInstancesConnected--;
		}
	}

	@Override
	public final void onSdkError(int error) {
	}
}
