package com.dralelix.xee.sdk;

import android.os.Handler;
import android.os.Looper;

enum FirmwareUpdater {
    INSTANCE;

    FirmwareImage image = null;

    int status = 1;


    final void reset() {

        ListenerRouter.switchToIdle();

        ProtocolSender.INSTANCE.reset();

        status = 1;

    }

    final void runUpdate() {

        if (fetchFirmware()) {

            ProtocolSender.INSTANCE.startFirmwareUpdate();

        }

    }

    private boolean fetchFirmware() {

        String fileName = FirmwareSource.locate();

        byte[] buffer;

        if (fileName != null) {

            if ((buffer = FirmwareSource.load(fileName)) != null) {

                try {
                    this.image = new FirmwareImage(buffer);
                } catch (IllegalArgumentException e) {
                    ListenerRouter.connectedHandler.reportError(417);
                    return false;
                }
                return true;

            } else {

                ListenerRouter.connectedHandler.reportError(417);

                return false;

            }

        } else {

            synchronized (DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface listener : DQUnitManager.INSTANCE.listeners) {
                    Runnable currentRunnable = new Runnable() {
                        public void run() {
                            listener.onFirmwareUpdateNotNeeded();
                        }
                    };

                    if (DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(currentRunnable);
                    else
                        new Handler(SdkCore.INSTANCE.callbackThread.getLooper()).post(currentRunnable);
                }
            }

            ProtocolSender.INSTANCE.finishFirmwareCheck();

            return false;

        }

    }

}
