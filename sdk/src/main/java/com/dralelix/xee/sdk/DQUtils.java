package com.dralelix.xee.sdk;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * This class contains general callbacks and parameters.
 *
 */
public class DQUtils {

    //region CAN CONFIGURATION PARAMETER
    /**
     * When true, car data is received automatically after the connection.
     * When false, {@link DQUnitManager#startReceivingCarData()} needs to be called.
     * This flag is by default true.
     */
    public static boolean automaticallyReceiveDataAfterConnection = true;
    //endregion
    //region APP CONFIGURATION PARAMETER
    /**
     * When true, callbacks will be performed by posting the calls to the main app thread.
     * Otherwise it is up to the developer to switch to the appropriate thread.
     * This flag is by default false.
     */
    public static boolean performCallbacksInTheUiThread = false;
    //endregion

    //region DESCRIPTION ERROR
    public static final SparseArray<String> dralelixErrorDescriptions = new SparseArray<String>();
    static {
        // Codes absent from this table, such as 403, make get() return null. 404 and 405 share the
        // same text.
        dralelixErrorDescriptions.put(401, "Not connected to DQDriver");
        dralelixErrorDescriptions.put(402, "I/O Error");
        dralelixErrorDescriptions.put(404, "Error while retreiving signals database");
        dralelixErrorDescriptions.put(405, "Error while retreiving signals database");
        dralelixErrorDescriptions.put(406, "Vehicle not recognized");
        dralelixErrorDescriptions.put(407, "DraleLix unit not responding");
        dralelixErrorDescriptions.put(409, "Error while checking DraleLix Unit Serial (connection issues)");
        dralelixErrorDescriptions.put(410, "Error while checking BD Serial (result parsing issues)");
        dralelixErrorDescriptions.put(411, "Error while checking BD Serial (permission denied)");
        dralelixErrorDescriptions.put(412, "Error while trying to set the DraleLix Unit");
        dralelixErrorDescriptions.put(413, "Error while trying to authenticate with the DraleLix Unit");
        dralelixErrorDescriptions.put(414, "Error while trying to communicate with the DraleLix Unit");
        dralelixErrorDescriptions.put(417, "Error while downloading fw (fw binary is null)");
        dralelixErrorDescriptions.put(418, "Error while starting fw update");
        dralelixErrorDescriptions.put(419, "Error while sending fw upd checksum");
        dralelixErrorDescriptions.put(421, "Firmware Update Not Succeded");
        dralelixErrorDescriptions.put(426, "No Database available or car not recognized");
        dralelixErrorDescriptions.put(427, "Error while analyzing the db");
        dralelixErrorDescriptions.put(428, "Error: no internet connection available");
        dralelixErrorDescriptions.put(429, "Error while contacting DraleLix server");
    }
    //endregion

    //region PUBLIC METHODS
    /**
     * Set the socket port to listen to DraleLix Driver
     *
     * @param port Socket port of DraleLix Driver
     */
    public static void setDraleLixDriverPort(int port) {
        // Stored as given; no range check is made on the port.
        ProtocolConfig.port = port;
    }

    /**
     * Set the socket IP to listen to DraleLix Driver
     *
     * @param host Socket host (IP) of DraleLix Driver
     */
    public static void setDraleLixDriverHost(String host) {
        // "localhost" in any letter case is stored as a null host. Any other value is kept
        // verbatim, and a null argument throws NullPointerException.
        if (host.equalsIgnoreCase("localhost"))
            ProtocolConfig.host = null;
        else
            ProtocolConfig.host = host;
    }

    /**
     * The actual version of the API
     *
     * @return The actual version of the API
     */
    public static String getVersion() {
        return "1.9.9";
    }

    /**
     * Obtain the DraleLix unit's serial after the connection.
     *
     * @return The unit's serial.
     */
    public static String getDraleLixUnitSerial() {
        // Returns null until the unit is ready.
        if (SdkState.INSTANCE.canConfig.ready)
            return SdkState.INSTANCE.canConfig.serial;
        else
            return null;
    }

    /**
     * Force a specific configuration (ignore network attempts)
     *
     * @return True if configuration is properly set.
     */
    public static boolean loadConfiguration(ArrayList<DQSignal> signals) {
        // Accepted only while idle, so the configuration cannot change during a session. Once
        // configLoaded is set, loadDatabase() uses these signals instead of the bundled or server
        // database.
        if (SdkState.INSTANCE.canConfig.idle) {
            SdkState.INSTANCE.configSignals = signals;
            SdkState.INSTANCE.configLoaded = true;
            return true;
        }
        return false;
    }

    /**
     * Selects one of the supported environments
     *
     * @param environment Env to be set
     */
    public static void setEnvironment(DraleLixEnvs environment) {
        EnvironmentConfig.setEnvironment(environment);
    }

    /**
     * Set the current application context
     *
     * @param appContext Android ApplicationContext
     */
    public static void setApplicationContext(Context appContext) {
        // Later replaced whenever an Activity is registered through addListener.
        SdkState.INSTANCE.appContext = appContext;
    }

    /**
     * Get the actual DraleLix environment
     *
     * @return Current DraleLix environment
     */
    public static DraleLixEnvs getEnvironment() {
        // Names are matched case-insensitively, and an unrecognised name returns null instead of
        // throwing.
        if (EnvironmentConfig.envName.equalsIgnoreCase("prod"))
            return DraleLixEnvs.prod;
        else if (EnvironmentConfig.envName.equalsIgnoreCase("test"))
            return DraleLixEnvs.test;
        else if (EnvironmentConfig.envName.equalsIgnoreCase("stage"))
            return DraleLixEnvs.stage;
        else
            return null;
    }
    //endregion

    public enum DraleLixEnvs {prod, stage, test}
}
