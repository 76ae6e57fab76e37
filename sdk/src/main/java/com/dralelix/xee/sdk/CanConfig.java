/*
 * Holds the state of one device link and the CAN messages and OBD parameters chosen for it,
 * keeping each set within a fixed size. The constructor sets defaults, then overwrites frameCount,
 * baudRate and protocol with -1 and serial with "", and calls reset, which creates the definitions
 * list and fresh maps. addDefinition copies the three maps, merges in one definition's CAN
 * messages and PIDs, and puts the copies back if a limit is hit, so a rejected definition leaves
 * no partial entries. The nested classes are plain holders.
 */
package com.dralelix.xee.sdk;

import java.util.ArrayList;
import java.util.HashMap;

final class CanConfig
{


  int protocol;
  int baudRate;
  int frameCount;
  int pidCount;
  int errorCount;
  int flags;
  String serial;
  int timeout;
  int[] versions;
  byte[] deviceId;
  boolean idle;

  boolean connected;
  boolean paused;
  boolean ready;
  boolean receivingData;



  ArrayList<PendingRecord> definitions;
  HashMap<Long, CanSignal> canLine1Signals;
  HashMap<Long, CanSignal> canLine2Signals;
  HashMap<String, ObdParameter> pidsByName;

  HashMap<Long, PendingRecord> signalsById;
  SignalSettings signalSettings;
  ResponseBuffer responseBuffer;

  HashMap<Long, ObdParameter> canParameters = new HashMap<Long, ObdParameter> ();
  HashMap<String, ObdParameter> obdRequests = new HashMap<String, ObdParameter> ();
  boolean disconnectRequested = false;
  boolean sessionClosed = false;
  int firmwareMajor = 0;
  int firmwareMinor = 0;
  int firmwarePatch = 0;


  /**
   * Later assignments win, so frameCount, baudRate and protocol end at -1 and serial at "". The
   * three maps made here are replaced by reset, which also creates definitions, otherwise left
   * null.
   */
  public CanConfig ()
  {
    this.protocol = 0;
    this.baudRate = 0;
    this.frameCount = 0;
    this.pidCount = 0;
    this.errorCount = 0;
    this.flags = 0;
    this.serial = "no_serial";
    this.timeout = 0;
    this.versions = new int[] { 0 };
    this.deviceId = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    this.idle = true;

    this.connected = false;
    this.paused = false;
    this.ready = false;
    this.receivingData = false;


    this.canLine1Signals = new HashMap<Long, CanSignal> ();
    this.canLine2Signals = new HashMap<Long, CanSignal> ();
    this.pidsByName = new HashMap<String, ObdParameter> ();

    this.signalsById = new HashMap<Long, PendingRecord>();
    this.signalSettings = new SignalSettings ();
    this.responseBuffer = new ResponseBuffer ();


    this.frameCount = -1;
    this.baudRate  = -1;
    this.protocol  = -1;
    this.serial = "";
    
    reset ();
  }

/**
 * Clears the accepted definitions and the merged CAN and PID maps by replacing them with new
 * objects; signalsById, canParameters, obdRequests and all other fields keep their contents.
 */
final void reset ()
  {



    this.definitions = new ArrayList<PendingRecord> ();
    this.canLine1Signals = new HashMap<Long, CanSignal> ();
    this.canLine2Signals = new HashMap<Long, CanSignal> ();
    this.pidsByName = new HashMap<String, ObdParameter> ();
  }

/**
 * Returns true and stores the definition only if every CAN message and PID in it fits. The size is
 * checked before the lookup, so a full map refuses even an id it already holds: with 14 line-1
 * entries, a definition whose only signal reuses a stored id is still rejected.
 */
final boolean addDefinition (PendingRecord newDefinition)
{
    boolean added = true;
    SignalBinding bindings = newDefinition.signals;
    // A definition that does not fit leaves the maps as they were.
    HashMap<Long, CanSignal> line1Before = new HashMap<Long, CanSignal> (this.canLine1Signals);
    HashMap<Long, CanSignal> line2Before = new HashMap<Long, CanSignal> (this.canLine2Signals);
    HashMap<String, ObdParameter> pidsBefore = new HashMap<String, ObdParameter> (this.pidsByName);

      // CAN line 1 holds at most 14 messages, CAN line 2 at most 15
      for (CanSignal can : bindings.canSignals.values())
      {
        // Messages are keyed by msgId, so signals sharing a message take one slot and the first
        // one stored for that id stays. Signals on a line other than 1 or 2 are skipped.
        final Long id = can.msgId;
        if (can.canLine == 1)
        {
          if (this.canLine1Signals.size() >= 14)
          {
            added = false;
            break;
          }
          if (!this.canLine1Signals.containsKey(id)) {
              this.canLine1Signals.put(id, can);
          }
        }
        else
        {
          if (can.canLine == 2)
          {
            if (this.canLine2Signals.size() >= 15)
            {
              added = false;
              break;
            }
            if (!this.canLine2Signals.containsKey(id))
            {
              this.canLine2Signals.put(id, can);
            }
          }
        }
      }

    // PIDs are checked only when all CAN messages fit; they are keyed by formatPidMode of pid and
    // mode, with at most 10 entries.
    if (added)
    {
      for (ObdParameter obd : bindings.obdPids.values())
      {
        String key = FirmwareSource.formatPidMode(obd.pid, obd.mode);

        if (this.pidsByName.size() >= 10) {
            added = false;
            break;
        }
        if (!this.pidsByName.containsKey(key))
        this.pidsByName.put(key, obd);
      }

    }
    if (added)
    {
        this.definitions.add(newDefinition);
    }
    else
    {
      // Putting the copies back also drops the CAN messages added before the PID limit was
      // reached.
      this.canLine1Signals = line1Before;
      this.canLine2Signals = line2Before;
      this.pidsByName = pidsBefore;
    }

    return added;
  }


  /**
   * Starts empty: zero length and count, an empty value array and no lines.
   */
  static final class ResponseBuffer
  {
    int length;
    int[] values;
    int count;
    ArrayList<String> lines;

    ResponseBuffer ()
    {
      this.length = 0;
      this.values = new int[0];
      this.count = 0;
      this.lines = new ArrayList<String> ();
    }
  }

  static final class CanLine
  {
    int id;
  }

  static final class SignalSettings
  {
    SignalSettings ()
    {
    }
  }
}
