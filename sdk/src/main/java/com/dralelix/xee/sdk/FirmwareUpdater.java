/*
 * Singleton that starts a firmware update. runUpdate loads the newest firmware file through
 * FirmwareSource and wraps it in a FirmwareImage. Only if both succeed does it ask ProtocolSender
 * to connect. A missing or invalid file is reported as error 417 through the active handler. When
 * no file exists at all, listeners are told no update is needed and the sender's firmware check is
 * closed.
 */
package com.dralelix.xee.sdk;

import android.os.Handler;
import android.os.Looper;

enum FirmwareUpdater {
    INSTANCE;

    FirmwareImage image = null;

    /** The image file's bytes, cut into blocks again once the unit's version is known. */
    byte[] buffer = null;

    int status = 1;


    /**
     * image and buffer are left in place; the next runUpdate overwrites them.
     */
    final void reset() {

        ListenerRouter.switchToIdle();

        ProtocolSender.INSTANCE.stopTimer();

        status = 1;

    }

    /**
     * Ends the update once the unit has checked the image: the board restarts on it without
     * answering, so the link is closed and normal mode comes back.
     */
    final void finish() {

        ProtocolSender.INSTANCE.requestBoardRestart();

        ProtocolSender.INSTANCE.disconnect();

        ListenerRouter.switchToConnected();

    }

    final void runUpdate() {

        if (fetchFirmware()) {

            ProtocolSender.INSTANCE.connect();

        }

    }

    private boolean fetchFirmware() {

        // null means no file, which counts as no update needed rather than as an error.
        String fileName = FirmwareSource.latestFirmwarePath();

        if (fileName != null) {

            if ((buffer = FirmwareSource.load(fileName)) != null) {

                try {
                    this.image = new FirmwareImage(buffer);
                } catch (IllegalArgumentException e) {
                    // A file that is too short or has a bad length gets the same 417 as a failed
                    // load, though buffer already holds its bytes.
                    ListenerRouter.activeHandler.reportError(417);
                    return false;
                }
                return true;

            } else {

                ListenerRouter.activeHandler.reportError(417);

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
                        new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(currentRunnable);
                }
            }

            // Runs right after posting, so listeners may get onFirmwareUpdateNotNeeded after the
            // check has been closed.
            ProtocolSender.INSTANCE.finishFirmwareCheck();

            return false;

        }

    }

}
