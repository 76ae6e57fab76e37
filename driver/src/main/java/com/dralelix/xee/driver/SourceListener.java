/*
 * Callbacks through which a source reports connection, disconnection and numeric error codes.
 */
package com.dralelix.xee.driver;

interface SourceListener {
    void onSourceConnection();
    void onSourceDisconnection();
    void onSourceError(int error);
}
