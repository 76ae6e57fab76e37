package com.dralelix.xee.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class handles all communication and data management
 * with the OBD unit. It also provides callback events through the
 * DQListenerInterface interface
 *
 */
public enum DQUnitManager {
    /**
     * A single enum constant, so every caller in the process shares one manager and its listener
     * list.
     */
    INSTANCE;
    /**
     * Registered callback handlers will be held here.
     */
    List<DQListenerInterface> listeners = new ArrayList<DQListenerInterface>();
    /**
     * Contains the last available data for each signal.
     */
    private HashMap<Long, DQData> lastAvailable = new HashMap<>();
    /**
     * Contains the last updated data for each signal.
     */
    private ConcurrentHashMap<Long, DQData> lastUpdated = new ConcurrentHashMap<>();

    /**
     * Add a generic event handler to listen DraleLix's events.
     *
     * @param dralelixEventListener The event handler to be added
     */
    public final void addListener(DQListenerInterface dralelixEventListener) {
        // Listeners are compared by identity, not by equals(), so registering the same object
        // twice keeps a single entry.
        boolean alreadyThere = false;
        synchronized (listeners) {
            for (DQListenerInterface dqli : listeners) {
                if (dqli == dralelixEventListener)
                    alreadyThere = true;
            }
            if (!alreadyThere)
                listeners.add(dralelixEventListener);
            // This runs on every call, even for an already registered listener, so the latest
            // Activity added replaces any context set through DQUtils.setApplicationContext.
            if (Activity.class.isAssignableFrom(dralelixEventListener.getClass()))
                SdkState.INSTANCE.appContext = ((Activity) dralelixEventListener).getApplicationContext();
        }
    }

    /**
     * Remove a generic event handler to listen DraleLix's events.
     *
     * @param dralelixEventListener The event handler to be removed
     */
    public final void removeListener(DQListenerInterface dralelixEventListener) {
        boolean isThere = false;
        synchronized (listeners) {
            for (DQListenerInterface dqli : listeners) {
                if (dqli == dralelixEventListener)
                    isThere = true;
            }
            // An unregistered listener is ignored rather than reported.
            if (isThere)
                listeners.remove(dralelixEventListener);
        }
    }

    /**
     * Starts connecting the DraleLix Unit through the DraleLix Driver.
     *
     * @return The boolean value will indicate whether the connection process has just started or not.
     */
    public final boolean connect() {
        // The idle flag is tested and cleared under this lock, so only one start succeeds; later
        // calls return false until idle is set again. Both request flags are cleared so the
        // session counts as a plain data connection.
        synchronized (this) {
            if (!SdkState.INSTANCE.canConfig.idle) return false;
            SdkState.INSTANCE.desiredChanged = false;
            SdkState.INSTANCE.disconnectRequested = false;
            SdkState.INSTANCE.canConfig.idle = false;
            ListenerRouter.switchToConnected();
            SdkState.INSTANCE.serialRequested = false;
            SdkState.INSTANCE.firmwareRequested = false;
            ProtocolSender.INSTANCE.connect();
            return true;
        }
    }

    /**
     * Starts connecting the DraleLix Unit through the DraleLix Driver in order to retrieve its serial number.
     *
     * @return The boolean value will indicate whether the connection process has just started or not.
     */
    public final boolean getSerialNumber() {
        // Same start sequence as connect(), but marked as a serial-number session; desiredChanged
        // is left untouched here.
        synchronized (this) {
            if (!SdkState.INSTANCE.canConfig.idle) return false;
            SdkState.INSTANCE.disconnectRequested = false;
            SdkState.INSTANCE.canConfig.idle = false;
            ListenerRouter.switchToConnected();
            SdkState.INSTANCE.serialRequested = true;
            SdkState.INSTANCE.firmwareRequested = false;
            ProtocolSender.INSTANCE.connect();
            return true;
        }
    }

    /**
     * Starts connecting the DraleLix Unit through the DraleLix Driver in order to retrieve its firmware version.
     *
     * @return The boolean value will indicate whether the connection process has just started or not.
     */
    public final boolean checkFirmwareVersion() {
        // Only firmwareRequested is set; serialRequested keeps whatever value it already had.
        synchronized (this) {
            if (!SdkState.INSTANCE.canConfig.idle) return false;
            SdkState.INSTANCE.disconnectRequested = false;
            SdkState.INSTANCE.canConfig.idle = false;
            ListenerRouter.switchToConnected();
            SdkState.INSTANCE.firmwareRequested = true;
            ProtocolSender.INSTANCE.connect();
            return true;
        }
    }

    /**
     * Starts the firmware update of the DraleLix Unit.
     *
     * @return The boolean value will indicate whether the update process has just started or not.
     */
    public final boolean updateFirmware() {
        // Claims the idle flag before resetting FirmwareUpdater; returns false while another
        // operation holds it.
        synchronized (this) {
            if (!SdkState.INSTANCE.canConfig.idle) return false;
            SdkState.INSTANCE.canConfig.idle = false;
        }
        FirmwareUpdater.INSTANCE.reset();
        FirmwareUpdater.INSTANCE.runUpdate();
        return true;
    }

    /**
     * Claims idle and asks the sender for the version directly, without calling
     * ProtocolSender.connect().
     */
    public final boolean getFirmwareVersion() {
        synchronized (this) {
            if (!SdkState.INSTANCE.canConfig.idle) return false;
            SdkState.INSTANCE.canConfig.idle = false;
        }
        ProtocolSender.INSTANCE.requestFirmwareVersion();
        return true;
    }

    /**
     * Reloads the signal database and selects all available signals again.
     *
     * @return The boolean value will indicate whether the refresh is possible. If the system is not connected, refresh never happens
     */
    final boolean refreshSignals() {
        // The database must be reloaded before applyDesiredSignals(), which looks records up in
        // canConfig.signalsById.
        if (SdkState.INSTANCE.canConfig.ready) {
            SdkState.INSTANCE.loadDatabase();

            // A copy, so later changes to availableSignals do not change the selection.
            SdkState.INSTANCE.desiredSignals = new ArrayList<>(SdkState.INSTANCE.availableSignals);

            SdkState.applyDesiredSignals();

            // null adds no one-off request; only the configured parameters and standing requests
            // are sent.
            dispatchRequest(null);
            return true;
        } else return false;
    }

    /**
     * Select the desired signals to communicate with Can Bus.
     *
     * @param dataToSet Desired signals.
     * @return The boolean value will indicate whether the selection was successful.
     */
    public final synchronized boolean setDesiredSignals(DQData... dataToSet) {
        // desiredChanged is set even when the selection is then rejected by checkSignals.
        Log.d("MMMMM", "setDesiredSignals");

        if (SdkState.INSTANCE.canConfig.ready) {
            SdkState.INSTANCE.desiredChanged = true;
            SdkState.INSTANCE.loadDatabase();
            ArrayList<Long> desiredSignals = new ArrayList<>();

            //get signals id list
            for (DQData data : dataToSet) {
                // Names are matched against every record, so one name can add several IDs and an
                // unknown name adds none.
                for (PendingRecord pr : SdkState.INSTANCE.canConfig.signalsById.values())
                    if (pr.name.equals(data.signalName))
                        desiredSignals.add(pr.id);
            }

            // On rejection the previous desiredSignals stay in place.
            if (!FirmwareSource.checkSignals(desiredSignals))
                return false;
            else {
                SdkState.INSTANCE.desiredSignals = desiredSignals;

                SdkState.applyDesiredSignals();

                dispatchRequest(null);
                return true;
            }
        } else return false;
    }

    /**
     * Select the desired signals to communicate with Can Bus.
     *
     * @param signalIDs Desired signals.
     * @return The boolean value will indicate whether the selection was successful.
     */
    public final synchronized boolean setDesiredSignals(Long... signalIDs) {
        // IDs are taken as given, duplicates included; checkSignals is the only validation.
        Log.d("MMMMM", "setDesiredSignals (" + signalIDs.length + ")");
        if (SdkState.INSTANCE.canConfig.ready) {
            SdkState.INSTANCE.desiredChanged = true;
            SdkState.INSTANCE.loadDatabase();

            ArrayList<Long> desiredSignals = new ArrayList<>();

            //save signals id list
            for (Long id : signalIDs) {
                desiredSignals.add(id);
            }

            if (!FirmwareSource.checkSignals(desiredSignals)) return false;


            SdkState.INSTANCE.desiredSignals = desiredSignals;

            SdkState.applyDesiredSignals();

            dispatchRequest(null);

            return true;
        } else return false;
    }

    /**
     * Every call resends the full set: CAN and OBD parameters plus standing OBD requests, with the
     * optional one-off request appended last. The lists are copies of the map values, so later map
     * changes do not affect what was passed to the sender.
     */
    private static void dispatchRequest(ObdParameter request) {
        ArrayList<ObdParameter> pars = new ArrayList<>(SdkState.INSTANCE.canConfig.canParameters.values());
        pars.addAll(SdkState.INSTANCE.canConfig.pidsByName.values());
        ArrayList<ObdParameter> reqs = new ArrayList<>(SdkState.INSTANCE.canConfig.obdRequests.values());
        if (request != null)
            reqs.add(request);
        ProtocolSender.INSTANCE.sendParameters(pars, reqs);
    }

    /**
     * Asks the unit to send the DTC codes.
     *
     * @return The boolean value will indicate whether the request was successful.
     */
    public final boolean askDtcCodes() {
        if (SdkState.INSTANCE.canConfig.ready) {
            // The request rides on top of the current parameter set, so selected signals keep
            // being sent alongside it.
            ObdParameter request = new ObdParameter(3, 3, "", "0", "10000", "", "");
            request.marker = -1;
            dispatchRequest(request);
            return true;
        } else return false;
    }

    /**
     * Asks the unit to send the number of DTC codes.
     *
     * @return The boolean value will indicate whether the request was successful.
     */
    public final boolean askDtcNumber() {
        if (SdkState.INSTANCE.canConfig.ready) {
            ObdParameter request = new ObdParameter(1, 1, "", "0", "10000", "", "");
            request.marker = -1;
            dispatchRequest(request);
            return true;
        } else return false;
    }

    /**
     * Stops the communication with the unit.
     */
    public final void disconnect() {
        // Acts only when connected or when a serial or firmware session is pending; otherwise the
        // call does nothing.
        synchronized (this) {
            if (SdkState.INSTANCE.canConfig.connected || SdkState.INSTANCE.serialRequested || SdkState.INSTANCE.firmwareRequested) {
                SdkState.INSTANCE.disconnectRequested = true;
                // While car data is flowing, only reception is stopped here instead of calling
                // ProtocolSender.disconnect(); disconnectRequested stays set in both cases.
                if (SdkState.INSTANCE.canConfig.receivingData) stopReceivingCarData();
                else if (ProtocolSender.INSTANCE != null) ProtocolSender.INSTANCE.disconnect();
            }
        }
    }

    /**
     * Instructs the unit to send car data.
     *
     * @return True if the command has been executed.
     */
    public final boolean startReceivingCarData() {
        Log.d("MMMMM", "startReceivingCarData called");
        // A call while already receiving, or while not connected, sends nothing and returns false.
        if (SdkState.INSTANCE.canConfig.connected && !SdkState.INSTANCE.canConfig.receivingData) {
            ProtocolSender.INSTANCE.openDataSession();
            return true;
        }
        return false;
    }

    /**
     * Instructs the unit to stop sending car data.
     *
     * @return True if the command has been executed.
     */
    public final boolean stopReceivingCarData() {
        Log.d("MMMMM", "stopReceivingCarData called");
        if (SdkState.INSTANCE.canConfig.connected && SdkState.INSTANCE.canConfig.receivingData) {
            ProtocolSender.INSTANCE.stopReceiving();
            return true;
        }
        return false;
    }

    /**
     * Gets the last available data for each signal.
     *
     * @return Map of signal IDs with the last available data.
     */
    public final synchronized HashMap<Long, DQData> getLastAvailable() {
        // Returns a copy, so callers can iterate it without holding the lock.
        synchronized (lastAvailable) {
            return new HashMap<Long, DQData>(lastAvailable);
        }
    }

    /**
     * Clears the map in place, so its lock stays the same object; copies already handed out are
     * unaffected.
     */
    static void clearLastAvailable() {
        synchronized (INSTANCE.lastAvailable) {
            INSTANCE.lastAvailable.clear();
        }
    }

    static void putLastAvailable(Long id, DQData data) {
        synchronized (INSTANCE.lastAvailable) {
            INSTANCE.lastAvailable.put(id, data);
        }
    }

    /**
     * Gets the last updated data for each signal.
     *
     * @return Map of signal IDs with the last updated data.
     */
    public final synchronized HashMap<Long, DQData> getLastUpdated() {
        // Returns a plain HashMap copy of the concurrent map.
        synchronized (lastUpdated) {
            return new HashMap<Long, DQData>(lastUpdated);
        }
    }

    static void clearLastUpdated() {
        synchronized (INSTANCE.lastUpdated) {
            INSTANCE.lastUpdated.clear();
        }
    }

    static void putLastUpdated(Long id, DQData data) {
        synchronized (INSTANCE.lastUpdated) {
            INSTANCE.lastUpdated.put(id, data);
        }
    }
}
