/*
 * Dispatches device and server events to one of two singleton handlers: one for a running firmware
 * update and one for normal operation. Both switch methods point the router's activeHandler and
 * ServerClient's eventHandler at the same instance. Handlers act through ProtocolSender,
 * FirmwareUpdater and ServerClient, and they share state held in SdkState, its canConfig, and
 * DQUnitManager's signal maps. Listener methods are never called directly. Each call is posted as
 * a Runnable, either to the main looper or to SdkState's callback thread, depending on
 * DQUtils.performCallbacksInTheUiThread.
 */
package com.dralelix.xee.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Switches the active event handler between firmware-update mode and normal mode
 */
final class ListenerRouter {
    /**
     * Holds the handler for ordinary events and starts as the normal-operation instance. Its type,
     * ConnectedHandler, is implemented by both enums, so either switch method below can store its
     * instance here.
     */
    static ConnectedHandler activeHandler = ConnectedEventHandler.INSTANCE;
    /**
     * Typed IdleHandler, which the update enum implements and the normal enum does not. Neither
     * switch method below changes it.
     */
    static IdleHandler updateHandler = IdleEventHandler.INSTANCE;

    /**
     * Enters update mode. Both assignments are needed because the router field and ServerClient's
     * eventHandler are separate references. Setting only one of them would leave the two pointing
     * at different handlers.
     */
    static void switchToIdle() {
        activeHandler = IdleEventHandler.INSTANCE;
        ServerClient.INSTANCE.eventHandler = IdleEventHandler.INSTANCE;
    }

    /**
     * Returns to normal mode by pointing the same two references back at the normal-operation
     * instance, in the same order as switchToIdle.
     */
    static void switchToConnected() {
        activeHandler = ConnectedEventHandler.INSTANCE;
        ServerClient.INSTANCE.eventHandler = ConnectedEventHandler.INSTANCE;
    }

    /**
     * Enum that handles the events while a firmware update is running
     */
    enum IdleEventHandler implements IdleHandler, ConnectedHandler, UpdateCallback {

        /**
         * The enum's only value, so every reference the router hands out for update mode is this
         * same object.
         */
        INSTANCE;

        @Override
        public void handleConnectionStart() {
            // Listeners learn that the firmware update has started before startConnection below is
            // called. Because the callbacks are only posted, they may run after the connection has
            // already begun.
            synchronized(DQUnitManager.INSTANCE.listeners) {
                // One Runnable is posted per listener. The listener collection's lock is held only
                // while posting, and each listener method later runs on the looper thread without
                // that lock.
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    // The flag is read once per listener inside the loop, so the thread choice is
                    // made listener by listener rather than once per event.
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onFirmwareUpdateStarted();
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onFirmwareUpdateStarted();
                            }
                        });
                }
            }
            // Starts the connection only after every start notification has been queued.
            ProtocolSender.INSTANCE.startConnection();
        }

        @Override
        public void handleDisconnect() {
            // During an update, a disconnect clears SdkState and both signal maps first and then
            // tells listeners. Unlike the normal handler, there is no firmware-check or
            // serial-request branching here.
            SdkState.resetData();
            DQUnitManager.clearLastAvailable();
            DQUnitManager.clearLastUpdated();
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    // Posts onDisconnection to every listener, using the same per-listener thread
                    // choice as the other events.
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onDisconnection();
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onDisconnection();
                            }
                        });
                }
            }
        }

        /**
         * In update mode, data, connection-established, session, setting, busy, not-supported,
         * pending-request, DTC and reset events do nothing. Listeners hear only of update start,
         * progress, completion, errors, disconnection, and accelerometer and GPS readings.
         */
        @Override
        public void handleDataReceived() {
            // ignore
        }

        @Override
        public void handleConnectionEstablished() {
            // ignore
        }

        @Override
        public void stopDataStream() {
            // Ending the data stream in update mode finishes the firmware updater, where the
            // normal handler refreshes signals instead.
            FirmwareUpdater.INSTANCE.finish();
        }

        @Override
        public void acknowledgeOpenSession() {
            // ignore
        }

        @Override
        public void acknowledgeCloseSession() {
            // ignore
        }

        @Override
        public void rejectSetting() {
            // ignore
        }

        @Override
        public void reportBusy() {
            // ignore
        }

        @Override
        public void reportNotSupported() {
            // ignore
        }

        @Override
        public void rejectOpenSession() {
            // ignore
        }

        @Override
        public void rejectCloseSession() {
            // ignore
        }

        @Override
        public void sendPendingRequest() {
            // ignore
        }

        @Override
        public void reportError(final int updateError) {
            // The update error path always disconnects, whatever the code, while the normal
            // handler keeps the link for one code. The disconnect and resets finish before any
            // listener's onError is posted.
            ProtocolSender.INSTANCE.disconnect();
            SdkState.resetData();
            DQUnitManager.clearLastAvailable();
            DQUnitManager.clearLastUpdated();
            // Set after resetData, so the reset cannot overwrite it.
            SdkState.INSTANCE.canConfig.sessionClosed = true;
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The description is looked up in dralelixErrorDescriptions when
                                // the Runnable runs, keyed by the same code passed as the first
                                // argument.
                                dqli.onError(updateError, DQUtils.dralelixErrorDescriptions.get(updateError));
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onError(updateError, DQUtils.dralelixErrorDescriptions.get(updateError));
                            }
                        });
                }
            }
        }

        @Override
        public void reportDtcCodes() {
            // ignore
        }

        @Override
        public void reportDtcNumber() {
            // ignore
        }

        @Override
        public void handleSerialNumber() {
            // In update mode, a serial reply leads only to the server connection check; the serial
            // is not posted to listeners.
            ServerClient.INSTANCE.checkConnection();
        }

        @Override
        public void handleReset() {
            // ignore
        }

        @Override
        public void handleFirmwareVersion() {
            // The firmware version reply is the cue to start streaming the image, cut into blocks
            // for the unit's firmware now that its version is known.
            FirmwareUpdater.INSTANCE.image = new FirmwareImage(FirmwareUpdater.INSTANCE.buffer);
            // sendFirmware receives a FirmwareSource wrapping the image stored just above, so
            // FirmwareUpdater.image must be set before this line. The normal handler's
            // sendPendingRequest reuses this same stored image.
            ProtocolSender.INSTANCE.sendFirmware(new FirmwareSource(FirmwareUpdater.INSTANCE.image));
        }

        @Override
        public void notifyUpdate() {
            // An update notice in this mode asks the unit for its firmware version. The
            // firmware-version event, handled above, is what builds the image and starts sending
            // it.
            ProtocolSender.INSTANCE.requestFirmwareVersion();
        }

        @Override
        public void startUpdate() {
            // Starting an update only opens the device connection here; no firmware is sent yet.
            ProtocolSender.INSTANCE.connect();
        }

        @Override
        public void reportUpdateTimeout() {
            // Timeout and rejection each map to a fixed code and go through reportError above, so
            // both also disconnect and reset state.
            reportError(418);
        }

        @Override
        public void reportUpdateRejected() {
            reportError(419);
        }

        @Override
        public void handleUpdateData() {
            // Each update-data event sends exactly one more packet, so the transfer advances one
            // packet per event rather than in a loop.
            ProtocolSender.INSTANCE.sendNextPacket();
        }

        @Override
        public void reportUpdateProgress() {
            // Computes (status - 1) * 100 / blockCount. With status 11 and 40 blocks this gives 10
            // * 100 / 40 = 25. Because the multiply comes before the divide, a small numerator is
            // scaled up before it is divided.
            final double progress = (FirmwareUpdater.INSTANCE.status - 1) * 100 / FirmwareUpdater.INSTANCE.image.blockCount;
            synchronized(DQUnitManager.INSTANCE.listeners) {
                // Every listener receives the same progress value, captured once above before the
                // loop.
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onFirmwareUpdateIncrease(progress);
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onFirmwareUpdateIncrease(progress);
                            }
                        });
                }
            }
            // The next packet goes out after the progress callbacks are posted, so a progress
            // event also drives the transfer forward.
            ProtocolSender.INSTANCE.sendNextPacket();
        }

        @Override
        public void handleUpdateCompleted() {
            // Completion only notifies listeners; this method does not switch the router back to
            // normal mode.
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onFirmwareUpdateCompleted();
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onFirmwareUpdateCompleted();
                            }
                        });
                }
            }
        }

        @Override
        public void reportAccelerometer(final DQAccelerometerData data) {
            // Accelerometer data is forwarded even in update mode, and with no null check, unlike
            // GPS below.
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onNewAccelerometerData(data);
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onNewAccelerometerData(data);
                            }
                        });
                }
            }
        }

        @Override
        public void reportGps(final DQGpsData data) {
            // A null GPS reading is dropped before any listener is touched.
            if (data == null) return;
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onNewGpsData(data);
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onNewGpsData(data);
                            }
                        });
                }
            }
        }

    }

    /**
     * Enum that handles the events in normal operation
     */
    enum ConnectedEventHandler implements ConnectedHandler, UpdateCallback {

        /**
         * The only value of the normal-operation handler.
         */
        INSTANCE;

        @Override
        public void handleConnectionStart() {
            // Sets canConfig.disconnectRequested before connecting; handleDisconnect sets it back
            // to false.
            SdkState.INSTANCE.canConfig.disconnectRequested = true;
            ProtocolSender.INSTANCE.startConnection();
        }

        @Override
        public void handleConnectionEstablished() {
            // When desiredChanged is set, a newly established connection is reported as an
            // accepted setting rather than as a successful connection. Each listener gets exactly
            // one of the two callbacks.
            if (SdkState.INSTANCE.desiredChanged) {
                synchronized(DQUnitManager.INSTANCE.listeners) {
                    for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                        if (DQUtils.performCallbacksInTheUiThread)
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dqli.onSettingAck();
                                }
                            });
                        else
                            new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dqli.onSettingAck();
                                }
                            });
                    }
                }
            }
            else {
                synchronized(DQUnitManager.INSTANCE.listeners) {
                    for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                        if (DQUtils.performCallbacksInTheUiThread)
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dqli.onConnectionSuccessful();
                                }
                            });
                        else
                            new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dqli.onConnectionSuccessful();
                                }
                            });
                    }
                }
            }
            // Opens the data session automatically only when DQUtils asks for it and
            // canConfig.receivingData is false.
            if (DQUtils.automaticallyReceiveDataAfterConnection &&
                    !SdkState.INSTANCE.canConfig.receivingData)
                ProtocolSender.INSTANCE.openDataSession();
        }

        @Override
        public void handleDisconnect() {
            // Both flags are set before the listener work. The firmware check below reads
            // canConfig's firmware fields before resetData runs at the end of this method.
            SdkState.INSTANCE.canConfig.disconnectRequested = false;
            SdkState.INSTANCE.canConfig.sessionClosed = true;
            // When a firmware check was asked for, the disconnect is answered with an
            // update-needed or update-not-needed callback instead of onDisconnection.
            if (SdkState.INSTANCE.firmwareRequested) {
                // A null path leaves version null, which leads to the not-needed branch.
                String path = FirmwareSource.latestFirmwarePath();
                String version = null;
                if (path != null) {
                    // the file name carries the version as major.minor.patch
                    String[] split = path.split("\\/");
                    // Splits the path's last segment on dots. For a name such as 2.4.1.bin the
                    // parts are 2, 4, 1 and bin, giving major 2, minor 4 and patch 1. A name with
                    // fewer than three parts, or with non-numeric first parts, throws here.
                    split = split[split.length - 1].split("\\.");
                    int major = Integer.parseInt(split[0]);
                    int minor = Integer.parseInt(split[1]);
                    int patch = Integer.parseInt(split[2]);
                    // isNewer receives only the file's major and minor and the unit's major and
                    // minor. The patch number plays no part in the decision; it appears only in
                    // the version string sent to listeners.
                    if (FirmwareSource.isNewer(major, minor,
                            SdkState.INSTANCE.canConfig.firmwareMajor,
                            SdkState.INSTANCE.canConfig.firmwareMinor))
                        version = major + "." + minor + "." + patch;
                }
                // A final copy is required because the Runnables capture it, and version itself is
                // assigned more than once above.
                final String v = version;
                if (version != null) {
                    synchronized(DQUnitManager.INSTANCE.listeners) {
                        for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                            if (DQUtils.performCallbacksInTheUiThread)
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Listeners receive the file's full version string, patch
                                        // included, such as 2.4.1.
                                        dqli.onFirmwareUpdateNeeded(v);
                                    }
                                });
                            else
                                new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dqli.onFirmwareUpdateNeeded(v);
                                    }
                                });
                        }
                    }
                } else {
                    // Reached when no path was found or the file is not newer by major and minor
                    // than the unit's firmware.
                    synchronized(DQUnitManager.INSTANCE.listeners) {
                        for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                            if (DQUtils.performCallbacksInTheUiThread)
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dqli.onFirmwareUpdateNotNeeded();
                                    }
                                });
                            else
                                new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dqli.onFirmwareUpdateNotNeeded();
                                    }
                                });
                        }
                    }
                }
            }
            else if (!SdkState.INSTANCE.serialRequested)
                synchronized (DQUnitManager.INSTANCE.listeners) {
                    // With neither a firmware nor a serial request pending, this is a plain
                    // disconnect and listeners get onDisconnection. While serialRequested is set,
                    // no disconnection callback is posted at all.
                    for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                        if (DQUtils.performCallbacksInTheUiThread)
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (dqli != null) dqli.onDisconnection();
                                }
                            });
                        else
                            new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (dqli != null) dqli.onDisconnection();
                                }
                            });
                    }
                }
            // The reset and both map clears run last on every path, after all callbacks have been
            // posted.
            SdkState.resetData();
            DQUnitManager.clearLastAvailable();
            DQUnitManager.clearLastUpdated();
        }

        @Override
        public void acknowledgeOpenSession() {
            // Only notifies listeners of the open acknowledgement; nothing in canConfig is changed
            // here.
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onOpenDataSessionAck();
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onOpenDataSessionAck();
                            }
                        });
                }
            }
        }

        @Override
        public void acknowledgeCloseSession() {
            // If SdkState's disconnectRequested is set, the unit is disconnected before the close
            // acknowledgement is posted to listeners.
            if (SdkState.INSTANCE.disconnectRequested)
                DQUnitManager.INSTANCE.disconnect();
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onCloseDataSessionAck();
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onCloseDataSessionAck();
                            }
                        });
                }
            }
        }

        @Override
        public void rejectSetting() {
            // reportError runs first, so listeners get onError before onSettingNack. This code is
            // not the one reportError spares, so the connection is also dropped and data reset
            // before the nack is posted.
            reportError(412);
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onSettingNack();
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onSettingNack();
                            }
                        });
                }
            }
        }

        @Override
        public void reportBusy() {
            // Busy uses a code other than the spared one, so reportError also drops the
            // connection.
            reportError(413);
        }

        @Override
        public void reportNotSupported() {
            // Not-supported and both session rejections share the one code that reportError
            // handles without disconnecting, so the link stays up after these errors.
            reportError(414);
        }

        @Override
        public void rejectOpenSession() {
            // Listeners get onError and then onOpenDataSessionNack, and the connection is kept.
            reportError(414);
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onOpenDataSessionNack();
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onOpenDataSessionNack();
                            }
                        });
                }
            }
        }

        @Override
        public void rejectCloseSession() {
            // Same code and ordering as the open-session rejection, followed by the close nack.
            reportError(414);
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onCloseDataSessionNack();
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onCloseDataSessionNack();
                            }
                        });
                }
            }
        }

        @Override
        public void handleDataReceived() {
            final ArrayList<DQData> dataList = new ArrayList<>();
            // Only lastUpdated is cleared before the pass. lastAvailable entries are overwritten
            // signal by signal and otherwise kept.
            DQUnitManager.clearLastUpdated();
            for (PendingRecord p : SdkState.INSTANCE.canConfig.signalsById.values()) {
                // updateValues decides whether this signal gets a record in this pass. Signals for
                // which it returns false are left out of both maps this time.
                if (p.signals.updateValues()) {
                    DQData data = new DQData();
                    long now = System.currentTimeMillis();

                    data.signalName = p.name;
                    data.signalId = p.id;
                    data.categoryId = p.categoryId;
                    data.categoryName = p.categoryName;
                    // valid is always true here, since only signals whose values updated get a
                    // record.
                    data.valid = true;
                    // The timestamp is the local clock plus SdkState.timeOffset. With a clock of
                    // 1000000 ms and an offset of -250, the stored time is 999750.
                    data.timestamp = now + SdkState.INSTANCE.timeOffset;

                    // The unit and display properties are copied from the signal's fields as they
                    // stand after updateValues ran.
                    data.unit = p.unit;
                    data.value = p.signals.value;
                    data.blinking = p.signals.blinking;
                    data.signed = p.signals.signed;
                    data.absolute = p.signals.absolute;
                    data.inverted = p.signals.inverted;
                    data.min = p.signals.min;
                    data.max = p.signals.max;

                    // Both maps are keyed by signalId, so a later record with the same id in one
                    // pass replaces an earlier one.
                    DQUnitManager.putLastAvailable(data.signalId, data);
                    DQUnitManager.putLastUpdated(data.signalId, data);

                    dataList.add(data);
                }
            }
            // Listeners are called only when lastUpdated holds at least one entry after this pass.
            if (DQUnitManager.INSTANCE.getLastUpdated().size() > 0)
                synchronized(DQUnitManager.INSTANCE.listeners) {
                    for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                        // A copy taken now, as a later batch or a disconnect changes the map
                        // before the Runnable runs.
                        final HashMap<Long, DQData> lastUpdated = DQUnitManager.INSTANCE.getLastUpdated();
                        if (DQUtils.performCallbacksInTheUiThread)
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dqli.onNewData(lastUpdated);
                                }
                            });
                        else
                            new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dqli.onNewData(lastUpdated);
                                }
                            });
                    }
                }
        }

        @Override
        public void reportDtcCodes() {
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The codes are read from canConfig when the Runnable runs,
                                // not when the event arrives.
                                dqli.onDtcCodesAvailable(SdkState.INSTANCE.canConfig.responseBuffer.lines);
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onDtcCodesAvailable(SdkState.INSTANCE.canConfig.responseBuffer.lines);
                            }
                        });
                }
            }
        }

        @Override
        public void reportDtcNumber() {
            // As with the codes, the count is read inside each Runnable, so it reflects the buffer
            // at the moment each callback runs.
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onDtcNumberAvailable(SdkState.INSTANCE.canConfig.responseBuffer.count);
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onDtcNumberAvailable(SdkState.INSTANCE.canConfig.responseBuffer.count);
                            }
                        });
                }
            }
        }

        @Override
        public void handleSerialNumber() {
            // When a firmware check is pending, the serial reply simply moves on to asking for the
            // firmware version, and listeners are not told the serial.
            if (SdkState.INSTANCE.firmwareRequested) {
                ProtocolSender.INSTANCE.requestFirmwareVersion();
                return;
            }
            // Taken before the callbacks are posted, as a disconnect below may reset it first.
            final String serial = SdkState.INSTANCE.canConfig.serial;
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onSerialNumberObtained(serial);
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onSerialNumberObtained(serial);
                            }
                        });
                }
            }
            // For a serial-only request, the unit is disconnected once the serial is posted, and
            // the server check below is skipped. handleDisconnect posts no onDisconnection while
            // serialRequested is set.
            if (SdkState.INSTANCE.serialRequested) {
                DQUnitManager.INSTANCE.disconnect();
                return;
            }
            // useLocalDb is true only when the serial equals this fixed literal. The server
            // connection check then follows in every case that reaches this line.
            SdkState.INSTANCE.useLocalDb = SdkState.INSTANCE.canConfig.serial.equals("2153696d756c61746f725f63616e");
            ServerClient.INSTANCE.checkConnection();
        }

        @Override
        public void reportAccelerometer(final DQAccelerometerData data) {
            // There is no null check here, so a null reading is passed to listeners as it is.
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onNewAccelerometerData(data);
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onNewAccelerometerData(data);
                            }
                        });
                }
            }
        }

        @Override
        public void handleFirmwareVersion() {
            // Joins the three parts with dots, so 3, 1 and 7 become 3.1.7. The string is built
            // before any disconnect below.
            final String firmwareVersion = SdkState.INSTANCE.canConfig.firmwareMajor + "." +
                    SdkState.INSTANCE.canConfig.firmwareMinor + "." + SdkState.INSTANCE.canConfig.firmwarePatch;
            if (SdkState.INSTANCE.firmwareRequested) {
                // A pending firmware check disconnects right after the version is read.
                // handleDisconnect then compares the unit's major and minor with the newest
                // firmware file's.
                DQUnitManager.INSTANCE.disconnect();
            }
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onFirmwareVersionObtained(firmwareVersion);
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onFirmwareVersionObtained(firmwareVersion);
                            }
                        });
                }
            }
        }

        @Override
        public void notifyUpdate() {
            // In normal mode, an update notice releases the server client and resumes the
            // handshake.
            ServerClient.INSTANCE.release();
            ProtocolSender.INSTANCE.continueHandshake();
        }

        @Override
        public void stopDataStream() {
            // Stopping the data stream in normal mode refreshes the signal set through
            // DQUnitManager.
            DQUnitManager.INSTANCE.refreshSignals();
        }

        @Override
        public void reportError(final int error) {
            // Every listener gets onError first, whatever the code.
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onError(error, DQUtils.dralelixErrorDescriptions.get(error));
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onError(error, DQUtils.dralelixErrorDescriptions.get(error));
                            }
                        });
                }
            }
            // 414 is the only code that keeps the connection. Any other code disconnects, resets
            // SdkState and marks the session closed. For example, reportBusy's 413 drops the link
            // while reportNotSupported's 414 does not.
            if (error != 414) {
                ProtocolSender.INSTANCE.disconnect();
                SdkState.resetData();
                SdkState.INSTANCE.canConfig.sessionClosed = true;
            }
        }

        @Override
        public void sendPendingRequest() {
            // Streams the image held by FirmwareUpdater, the same way the update handler does on a
            // version reply.
            ProtocolSender.INSTANCE.sendFirmware(new FirmwareSource(FirmwareUpdater.INSTANCE.image));
        }

        @Override
        public void reportGps(final DQGpsData data) {
            // Null GPS data is ignored, as it is in update mode.
            if (data == null) return;
            synchronized(DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface dqli : DQUnitManager.INSTANCE.listeners) {
                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onNewGpsData(data);
                            }
                        });
                    else
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dqli.onNewGpsData(data);
                            }
                        });
                }
            }
        }

        @Override
        public void handleReset() {
            // After a reset, the firmware version is requested and then the handshake is resumed,
            // in that order.
            ProtocolSender.INSTANCE.requestFirmwareVersion();
            ProtocolSender.INSTANCE.continueHandshake();
        }

    }

}
