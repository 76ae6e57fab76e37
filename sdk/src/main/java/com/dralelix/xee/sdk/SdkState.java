/*
 * Holds the SDK's shared mutable state in one enum instance, loads the signal database into it and
 * narrows the CAN configuration to the chosen signals. loadDatabase fills canConfig from a forced
 * configuration, a bundled encrypted resource or the server, and reports error 426 to listeners
 * when no content arrives. applyDesiredSignals must run after it, because it reads the signalsById
 * map that loadDatabase rebuilds.
 */
package com.dralelix.xee.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

enum SdkState {
	INSTANCE;
	CanConfig canConfig = new CanConfig();
	ArrayList<Long> desiredSignals = new ArrayList<Long>();
	ArrayList<Long> availableSignals = new ArrayList<Long>();
	boolean useLocalDb = false;
	boolean disconnectRequested = false;
	boolean configLoaded = false;
	boolean desiredChanged = false;
	boolean serialRequested = false;
	boolean firmwareRequested = false;
	ArrayList<DQSignal> configSignals = new ArrayList<DQSignal>();
	long timeOffset = 0;

	Context appContext = null;

	HandlerThread callbackThread = new HandlerThread("callbacksThread");

	private SdkState()
	{
		// Started in the constructor so that its Looper exists before loadDatabase posts error
		// callbacks to it.
		callbackThread.start();
	}

	final void loadDatabase() {
		// A fresh map is set before any branch, so a failed load leaves it empty rather than
		// holding records from the previous database.
		INSTANCE.canConfig.signalsById = new HashMap<>();

		// A configuration forced through DQUtils.loadConfiguration takes precedence over both the
		// local resource and the network.
		if (configLoaded) {
            FirmwareSource.loadSignals(configSignals);
			return;
		}

		String content;
		if (INSTANCE.useLocalDb) {
			InputStream xmlFile = SdkState.class.getResourceAsStream("can_db.db");
			ByteArrayInputStream bis = null;

			if (null != xmlFile) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
                AesCipher.decryptStream(xmlFile, bos);
				bis = new ByteArrayInputStream(bos.toByteArray());

			}
			content = FirmwareSource.decodeDatabase(FirmwareSource
					.readStream(bis));
		} else {
            content = ServerClient.INSTANCE.fetchUnitInfo();
		}
		// Null content means no database arrived; each listener gets error 426 posted through a
		// Handler on the main looper or on callbackThread, chosen by
		// performCallbacksInTheUiThread, while holding the listeners lock keeps addListener and
		// removeListener out during the loop.
		if (content != null) {
			CanConfigLoader.loadCanConfig(content);
		} else {
			synchronized (DQUnitManager.INSTANCE.listeners) {

				for (final DQListenerInterface listener : DQUnitManager.INSTANCE.listeners) {
					Runnable callback = new Runnable() {
						@Override
						public void run() {
							listener.onError(426,
									DQUtils.dralelixErrorDescriptions.get(426));
						}
					};

					if (DQUtils.performCallbacksInTheUiThread)
						// Get a handler that can be used to post to the main
						// thread
						new Handler(Looper.getMainLooper()).post(callback);

					else
						new Handler(INSTANCE.callbackThread.getLooper()).post(callback);
				}
			}

		}

	}

	static void applyDesiredSignals() {
		INSTANCE.canConfig.reset();

		ArrayList<Long> desiredSignals = INSTANCE.desiredSignals;
		ArrayList<Long> availableSignals = INSTANCE.availableSignals;
		ArrayList<Long> matches = new ArrayList<Long>();
		// Example: available [1, 2, 3] and desired [3, 1, 9] give matches [1, 3], in the order of
		// availableSignals; 9 is dropped because it is not available.
		for (Long id : availableSignals) {
			if (desiredSignals.contains(id)) {
				matches.add(id);
			}
		}
		for (Long id : matches) {
			PendingRecord pr = INSTANCE.canConfig.signalsById.get(id);
			// Ids with no record in signalsById, or whose record has no signals, are skipped
			// without any error.
			if (pr != null && pr.signals != null)
				INSTANCE.canConfig.addDefinition(pr);
		}
	}

	/**
	 * Replaces the whole configuration object, so any reference taken to the old canConfig keeps
	 * pointing at the old object.
	 */
	static void resetData() {
		INSTANCE.canConfig = new CanConfig();
	}

}
