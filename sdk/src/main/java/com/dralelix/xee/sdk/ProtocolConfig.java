/*
 * Static settings shared by the SDK; SocketClient opens its socket with host and port.
 */
package com.dralelix.xee.sdk;

final class ProtocolConfig
{
  static int port = 53550;
  static  String  host = null;
  static int timeoutMs = 200;
  static int blockSize = 200;
}
