/*
 * Thread that owns one TCP socket to ProtocolConfig.host and port, splits incoming bytes into
 * messages and passes each decrypted message to FirmwareSource.handleIncoming. connected becomes
 * true after the streams open, and ProtocolSender checks it before sending. send encrypts and
 * writes one message. disconnect closes the socket, which makes a blocked read in run throw. run
 * then reports an error by exception type unless SdkState.disconnectRequested is set.
 */
package com.dralelix.xee.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

final class SocketClient extends Thread
{
	  private Socket socket;

	  private InputStream input;

	  private OutputStream output;

	  /**
	   * True only after the streams are open, until the end of stream or disconnect.
	   */
	  boolean connected;

	  public SocketClient ()
	  {
	    this.socket = null;
	    this.input = null;
	    this.output = null;

	    this.connected = false;
	  }

	  /**
	   * The socket is opened on this thread, so a failure to connect ends up in the exception
	   * handlers below.
	   */
	  public final void run ()
	  {
	    int bytes = 0;
	    int pending = 0;
	    byte[] buffer;
	    byte[] returnedbuffer;
	    try
	    {
	      this.socket = new Socket (ProtocolConfig.host, ProtocolConfig.port);

	      this.input =  this.socket.getInputStream ();
	      this.output = this.socket.getOutputStream ();

	      this.connected = true;

	      ListenerRouter.activeHandler.handleConnectionStart ();

	      // Fixed capacity; pending counts the bytes kept from earlier reads that do not yet form
	      // a whole message.
	      buffer = new byte[ProtocolUtils.maxBytesPerBltMsg];

	      while (bytes != -1)
	      {
	        if (this.input == null)
	        {
	          return;
	        }
	        // Only whole messages are copied out and decrypted, one at a time: a read can hold
	        // several of them, or part of one, and each was encrypted on its own.
	        bytes = this.input.read (buffer, pending, buffer.length - pending);

	        if (bytes != -1)
	        {
	          pending += bytes;
	          int size;
	          // Example: with pending 30 and a 20-byte message at the front, 20 bytes are copied
	          // out, the other 10 move to the front, and pending becomes 10. The loop ends when
	          // messageSize is not positive, keeping the partial bytes for the next read.
	          while (this.input != null && (size = FirmwareSource.messageSize (buffer, pending)) > 0)
	          {
	            byte[] tempbuffer = new byte[size];
	            for (int i = 0; i < size; i++)
	            {
	              tempbuffer[i] = buffer[i];
	            }
	            pending -= size;
	            System.arraycopy (buffer, size, buffer, 0, pending);
	            returnedbuffer = AesCipher.decryptSecondary (tempbuffer);
	            FirmwareSource.handleIncoming (returnedbuffer);
	          }
	        }
	      }
	      // End of stream: closes the socket, reports 401, then handleDisconnect; connected is
	      // cleared last.
	      if (this.socket != null) this.socket.close ();
	      this.socket = null;

	      ListenerRouter.activeHandler.reportError(401);
	      ListenerRouter.activeHandler.handleDisconnect ();
	      this.connected = false;
	    }
	    catch (SocketException e)
	    {
	      // A message of "socket closed", ignoring case, reports 401 and handleDisconnect; other
	      // socket errors report only 402. Neither is reported when a disconnect was requested.
	      if (e.getMessage ().equalsIgnoreCase("socket closed"))
	      {
	        if (!SdkState.INSTANCE.disconnectRequested)
	        {
	        	ListenerRouter.activeHandler.reportError(401);
	        	ListenerRouter.activeHandler.handleDisconnect ();
	        }
	      }
	      else
	      {
	        if (!SdkState.INSTANCE.disconnectRequested)
	        {
	        	ListenerRouter.activeHandler.reportError(402);
	        }
	      }
	    }
	    catch (IOException e)
	    {
	      if (!SdkState.INSTANCE.disconnectRequested)
	      {
	    	  ListenerRouter.activeHandler.reportError(402);
	      }
	    }
	  }

	  /**
	   * Returns false when the output stream is not open yet or msg is null; a write failure
	   * reports 402 and also returns false.
	   */
	  final boolean send (byte[] msg)
	  {
	    boolean result = false;
	    try
	    {
	      if ((this.output != null) && (msg != null))
	      {
	        byte[] buffer = AesCipher.encryptSecondary (msg);

	        this.output.write(buffer);
	        result = true;
	      }
	    }
	    catch (IOException e)
	    {
	    	 ListenerRouter.activeHandler.reportError(402);
	      e.printStackTrace();
	    }
	    return result;
	  }

	  /**
	   * Closing the socket makes the read in run throw a SocketException. handleDisconnect is
	   * called here, and run may call it again when disconnectRequested is false.
	   */
	  final void disconnect()
	  {
	    try
	    {
	      if (this.socket != null) {
	        this.socket.close();

	        this.socket = null;
	      }
	      this.input = null;
	      this.output = null;

	      this.connected = false;

	      ListenerRouter.activeHandler.handleDisconnect ();
	    }
	    catch (IOException e)
	    {
	      e.printStackTrace();
	    }
	  }
	}
