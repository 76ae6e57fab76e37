/*
 * Singleton that sends request frames built by FirmwareSource over one SocketClient and arms a
 * 20-second timeout for each request. A request method first checks that the client exists and is
 * connected. If it is not, the method reports 401 through the active ListenerRouter handler;
 * otherwise it schedules the timeout and sends. A timeout that stopTimer does not cancel first
 * reports 407 and clears SdkState's disconnectRequested. connect starts the socket thread once;
 * disconnect stops the timer, closes the client and drops it, so the next connect creates a new
 * thread.
 */
package com.dralelix.xee.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

enum ProtocolSender
{
                                                                       INSTANCE;
  /**
   * Replaced in stopTimer, because a cancelled Timer cannot schedule again.
   */
  private Timer                      timer             = new Timer ();
  /**
   * Null after disconnect until connect creates a new client.
   */
  private SocketClient               socketClient      = new SocketClient ();

  /**
   * Each call adds another task to the same timer without cancelling earlier ones; only stopTimer
   * removes them, all at once.
   */
  private void scheduleTimeout ()
  {
    synchronized (this)
    {
      this.timer.schedule (new TimerTask ()
      {
        public final void run ()
        {
          ListenerRouter.activeHandler.reportError(407);
          SdkState.INSTANCE.disconnectRequested = false;
        }
      }, 20000L);

      Log.d("MMMMM", "Timer scheduled");
    }
  }

  /**
   * cancel drops every pending timeout; the new Timer lets later scheduleTimeout calls work, since
   * scheduling on a cancelled Timer throws IllegalStateException.
   */
  final void stopTimer ()
  {
    synchronized (this)
    {
      if (this.timer != null)
      {
        this.timer.cancel ();
        this.timer.purge ();
        this.timer = new Timer ();

        Log.d("MMMMM", "Timer stopped");
      }
    }
  }

  /**
   * A Thread can be started only once, so start runs only while the client is NEW; a running or
   * finished client is left as is until disconnect sets it to null.
   */
  public final void connect()
  {
    synchronized (this)
    {
      if (this.socketClient == null)
      {
        this.socketClient = new SocketClient ();
      }
      if (this.socketClient.getState () == Thread.State.NEW) {
        this.socketClient.start ();
      }
    }
  }

  /**
   * Closing the client ends its read loop; nulling it makes every request method report 401 until
   * connect runs again.
   */
  public final void disconnect()
  {
    synchronized (this)
    {
      stopTimer ();
      if (this.socketClient != null)
      {
        this.socketClient.disconnect ();
      }
      this.socketClient = null;
    }
  }

  /**
   * The boolean from send is ignored; SocketClient reports a write failure itself with 402.
   */
  private void sendBytes (byte[] data)
  {
    if (this.socketClient != null)
    {
      this.socketClient.send (data);
    }
  }

  /**
   * Every request follows one pattern: if not connected, or the link was dropped by disconnect,
   * report 401 and schedule no timeout; otherwise arm the timeout, then send.
   */
  public final void openDataSession ()
  {
    Log.d("MMMMM", "Communicator -> openRelabSession()");
    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);
      return;
    }
    scheduleTimeout ();
    sendBytes (FirmwareSource.buildSessionRequest ());
  }

  public final void stopReceiving ()
  {
    Log.d("MMMMM", "Communicator -> closeRelabSession()");
    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);

      return;
    }
    scheduleTimeout ();
    sendBytes (FirmwareSource.buildSessionCloseRequest ());
  }

  public final void sendFirmware(FirmwareSource cmd)
  {
    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);
      return;
    }
    scheduleTimeout ();
    // The command is serialized first and then wrapped in a payload frame.
    byte[] buffer = cmd.toByteArray ();
    sendBytes(FirmwareSource.buildPayloadFrame (buffer));
  }

  public final void sendSettings (ArrayList<CanSignal> canSignals, ArrayList<ObdParameter> obdPids)
  {
    Log.d("MMMMM", "Communicator -> sendSettings() - Asking "
        + canSignals.size() + "canSignals and " + obdPids.size() + " obdPids: "
         );


    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);
      return;
    }
    scheduleTimeout ();
    sendBytes(FirmwareSource.buildConfigMessage(canSignals, obdPids));
  }

  /**
   * The CAN messages of the selected signals go with the parameters and the requests in one
   * settings message.
   */
  public final void sendParameters (ArrayList<ObdParameter> pars, ArrayList<ObdParameter> reqs)
  {
    // The messages are taken from both line maps of the shared CanConfig. pars is changed in
    // place: reqs are appended to the caller's list before it is sent.
    ArrayList<CanSignal> canSignals = new ArrayList<> (SdkState.INSTANCE.canConfig.canLine1Signals.values ());
    canSignals.addAll (SdkState.INSTANCE.canConfig.canLine2Signals.values ());
    pars.addAll (reqs);
    sendSettings (canSignals, pars);
  }

  /**
   * Ends a firmware update that found no image: no link was opened, so the state is reset and
   * normal mode comes back at once.
   */
  final void finishFirmwareCheck ()
  {
    SdkState.resetData ();
    ListenerRouter.switchToConnected ();
  }

  public final void requestFirmwareCheck ()
  {
    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);
      return;
    }
    scheduleTimeout ();
    sendBytes(FirmwareSource.buildFirmwareCheckRequest());
  }

  public final void continueHandshake ()
  {
    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);
      return;
    }
    scheduleTimeout ();
    sendBytes(FirmwareSource.buildConfigRequest());
  }

  public final void startConnection ()
  {
    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);
      return;
    }
    scheduleTimeout ();
    sendBytes(FirmwareSource.buildIdentityRequest());
  }

  public final void sendNextPacket ()
  {
    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);
      return;
    }
    scheduleTimeout();

    // status equal to blockCount sends the tail block, and a lower status uses
    // blocks[status - 1], so status must be at least 1. A higher status sends nothing, yet the
    // timeout is still armed.
    int blockNumber = FirmwareUpdater.INSTANCE.status;
    // With blockCount 5, status 1 to 4 sends blocks[0] to blocks[3] and status 5 sends tailBlock.
    if ( blockNumber == FirmwareUpdater.INSTANCE.image.blockCount)
    {
      sendBytes(FirmwareSource.buildDataBlock(blockNumber, FirmwareUpdater.INSTANCE.image.tailBlock));
		}
    else
    {
      if ( blockNumber < FirmwareUpdater.INSTANCE.image.blockCount)
      {
        sendBytes(FirmwareSource.buildDataBlock(blockNumber, FirmwareUpdater.INSTANCE.image.blocks[(blockNumber - 1)]));
      }
    }
  }

  public final void requestFirmwareVersion ()
  {
	  // getFirmwareVersion calls this with no link, when the last one has been dropped.
	  if (this.socketClient == null || !this.socketClient.connected)
	  {
      ListenerRouter.activeHandler.reportError(401);
      return;
	  }
    scheduleTimeout ();
    sendBytes(FirmwareSource.buildReadRequest());
  }
	

  /**
   * Sends the frame built by buildStatusRequest.
   */
  public final void requestReset ()
  {
    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);
      return;
    }
    scheduleTimeout ();
    sendBytes(FirmwareSource.buildStatusRequest());
  }

  /**
   * Sends the frame built by buildResetRequest.
   */
  public final void requestBoardRestart ()
  {
    if (this.socketClient == null || !this.socketClient.connected)
    {
      ListenerRouter.activeHandler.reportError(401);
      return;
    }
    scheduleTimeout ();
    sendBytes(FirmwareSource.buildResetRequest());
  }
}
