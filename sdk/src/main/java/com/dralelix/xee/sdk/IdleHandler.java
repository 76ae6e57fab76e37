package com.dralelix.xee.sdk;

/**
 * Events of a firmware update, as the unit answers the update's messages.
 */
interface IdleHandler {
    void startUpdate();

    void reportUpdateTimeout();

    void reportUpdateRejected();

    void handleUpdateData();

    void reportUpdateProgress();

    void handleUpdateCompleted();
}
