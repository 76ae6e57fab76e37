/*
 * Serves one local SDK client on its own thread. run reads chunks from the socket, decrypts each
 * with the G key and hands the result to the driver's active source. sendToSdk goes the other way:
 * SdkCommunicator calls it for each client, and it encrypts a packet with the G key and writes it
 * to the same socket. Outcomes go to the callback: connected once the streams are open,
 * disconnected on a reset or broken pipe, and an error otherwise.
 */
package com.dralelix.xee.driver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class manages each app's instance communication with the driver
 */
final class SdkClientConnection extends Thread
{
	private SdkClientCallback callback;
	int clientId;
	Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	Boolean stopped = false;
	
	public SdkClientConnection(SdkClientCallback callback, int clientId, Socket socket) 
	{
		this.callback = callback;
		this.clientId = clientId;
		this.socket = socket;		
	}

	@Override
	public final void run() 
	{
		try 
		{
			if (socket == null)
				this.callback.onClientError(this.clientId, DriverConstants.errorConnectSdk);

			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			
			callback.onClientConnected(this.clientId);

			byte[] encryptedData = new byte[ProtocolUtils.maxBytesPerBltMsg];
			int encryptedLength = 0;

			while (!stopped) 
			{				
				// Blocks until data arrives; each chunk returned by one read is decrypted as a
				// whole packet on its own.
				encryptedLength = inputStream.read(encryptedData);

				if (encryptedLength != -1)
				{										
					byte[] temp = new byte[encryptedLength];

					for (int i = 0; i < encryptedLength; i++)
						temp[i] = encryptedData[i];		
							
					DQDriver.INSTANCE.activeDriver.send(PacketCodec.decryptWithGKey(temp));							
				}
				else 
				{
					stopped = true;
					callback.onClientError(this.clientId, DriverConstants.errorReceiveFromSdk);
					socket = null;
					return;
				}
			}
		} catch (SocketException e) {

			if (e.getMessage().equalsIgnoreCase("recvfrom failed: ECONNRESET (Connection reset by peer)")
					|| e.getMessage().equalsIgnoreCase("sendto failed: EPIPE (Broken pipe)")) 
				callback.onClientDisconnected(clientId);
			else		             
				callback.onClientError(clientId, DriverConstants.errorReceiveFromSdk);
		
		} catch (Exception e) {
			callback.onClientError(this.clientId, DriverConstants.errorSendToSdk);
		}
	}

	final boolean sendToSdk(byte[] buf)
	{
		try 
		{
			// Returns false without writing until the driver has marked an SDK connection, which
			// happens after onClientConnected.
			if ((outputStream == null) || DQDriver.INSTANCE.connectedToSdk == false)
				return false;
			
			outputStream.write(PacketCodec.encryptWithGKey(buf));

		} catch (SocketException e) {			           
			if (e.getMessage().equalsIgnoreCase("recvfrom failed: ECONNRESET (Connection reset by peer)"))
				callback.onClientDisconnected(this.clientId);
			else {	                	            
				callback.onClientError(this.clientId, DriverConstants.errorReceiveFromSdk);
			}

			return false;

		} catch (Exception e) {
			callback.onClientError(this.clientId, DriverConstants.errorSendToSdk);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
