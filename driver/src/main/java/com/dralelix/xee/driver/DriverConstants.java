/*
 * Holds the driver's shared settings: the localhost port the SDK server socket binds to
 * (setCommunicationPort overwrites it), a debug flag, and the integer error codes that DQDriver
 * maps to readable text.
 */
package com.dralelix.xee.driver;

final class DriverConstants 
{
    /**
     * Default localhost port for the communication between the sdk and the driver
     * */
    public static int port = 53550;
    static boolean sdkDebugMode = false;
    static int errorNotConnected = 301;
    static int errorConnection = 501;
    static int errorIo = 502;
    static int errorNotResponding = 503;
    static int errorSelectDevice = 504;
    static int errorAlreadyEnabled = 505;
    static int errorSendToSdk = 506;
    static int errorReceiveFromSdk = 507;
    static int errorConnectSdk = 508;
    static int errorTraceNotLoaded = 509;
    static int errorServerSocket = 510;
}
