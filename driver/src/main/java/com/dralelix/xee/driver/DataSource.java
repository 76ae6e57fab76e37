/*
 * Contract for a connectable packet source; all implementations share one listener constant.
 */
package com.dralelix.xee.driver;

interface DataSource {
    SourceListener listener = DQDriver.INSTANCE;
    boolean connect();
    boolean disconnect();
    void send(byte[] packet);
}
