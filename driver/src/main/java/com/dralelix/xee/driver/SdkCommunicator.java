package com.dralelix.xee.driver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages the communication between the driver and the SDK:
 * 
 * The Driver launches a server socket that accepts the 
 * apps SDK's instances that request to be connected. 
 * Packets from the active source are forwarded to all connected SDK instances,
 * packets from the SDK instances are passed to the active source.
 *
 */
final class SdkCommunicator extends Thread implements SdkClientCallback
{ 
    ConcurrentHashMap<Integer, SdkClientConnection> clients;
	private SdkListener listener; 
    ServerSocket serverSocket = null;
	Boolean stopped = false;	
	private int nextClientId = 0;
	
	public SdkCommunicator(SdkListener listener) 
    {
        clients = new ConcurrentHashMap<Integer, SdkClientConnection>();
		
		this.listener = listener;
        try {            
			serverSocket = new ServerSocket(DriverConstants.port, 50, InetAddress.getByName(null));	
            DQDriver.INSTANCE.sdkInstancesConnected = 0;						
        } catch (IOException e) {
            e.printStackTrace();
            listener.onSdkError(DriverConstants.errorServerSocket);
        }
	}	


    /**
     * The driver on start, launches a server socket and listen 
     * to the connections to the sdk. The SdkListener is triggered 
     * when a connection is established (e.g, a new app) 
     */
	@Override
	public final void run() 
	{       
        if(serverSocket == null) 
		{
            listener.onSdkError(DriverConstants.errorServerSocket);
            return;
        }		
		
        listener.onSdkSocketReady();         
        
    	while(!stopped)
		{    		    		    			
    		try 
			{    			
			 	Socket socket = serverSocket.accept();
			 	SdkClientConnection c = new SdkClientConnection(this, nextClientId++, socket);
			 	
			 	synchronized (this.clients)
			 	{
			 		clients.put(c.clientId, c);
			 	}
				
			 	c.start();	
            } 
            catch (SocketException e) 
            {
            	// closed by the driver: no client to count off, a new communicator may count already
            	if (stopped) break;
            	//client disconnected
                if (e.getMessage().equalsIgnoreCase("recvfrom failed: ECONNRESET (Connection reset by peer)") || 
                	e.getMessage().equalsIgnoreCase("socket closed")) 
                	listener.onSdkDisconnection(nextClientId); 
                else
                { 
                	listener.onSdkError(DriverConstants.errorConnectSdk);                	                			
                }                    	                		                
            } 
    		catch (Exception e) 
    		{
                listener.onSdkError(DriverConstants.errorConnectSdk);				            
            }		
		}		    	    	    	
	}

	/**
	 * This method is called by the driver to forward packets from the source 
	 * to all the connected sdk's instances
	 * @param buf a byte array with the packet to forward
	 */
	final boolean sendToAll(byte[] buf)
	{		
		if(DQDriver.INSTANCE.sdkInstancesConnected <= 0)
			return false;
		
		boolean send = true;
		
		synchronized(this.clients)
		{
			for(SdkClientConnection clientConnection : clients.values()) 
			{
				send = clientConnection.sendToSdk(buf) && send;
			}
		}
		
		return send;
	}

	private void closeClient(int clientId)
    {
		SdkClientConnection client;
		
		synchronized (this.clients)
		{
			client = clients.get(clientId);
		}
		
        if (client != null) 
        {
            client.stopped = true;
            this.clients.remove(client.clientId);
            try {
                client.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }            
        }

        if (this.clients.size() == 0) this.listener.onNoSdkConnected();
    }

    final void closeAll()
    {
    	Collection<SdkClientConnection> values;
    	
    	synchronized (this.clients) 
    	{
    		values = this.clients.values();
		}
    	
    	if(values == null) return;
    	
        for(SdkClientConnection c : values) 
			closeClient(c.clientId);
		
        try {
            if(serverSocket !=null && !serverSocket.isClosed())
            	serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
	
    /*
     ********************************************************************
     * 							$CallBacks
     ********************************************************************
     */
    @Override
	public final void onClientError(int clientId, int error)
	{
		closeClient(clientId);
        listener.onSdkError(error);
	}
    
    @Override
	public final void onClientConnected(int clientId) 
	{
		listener.onSdkConnectionEstablished(clientId);
	}    

	@Override
	public final void onClientDisconnected(int clientId) 
	{
		closeClient(clientId);
		listener.onSdkDisconnection(clientId);
	}	
}
