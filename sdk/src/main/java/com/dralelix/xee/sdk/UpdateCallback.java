/*
 * One-method callback, notifyUpdate, taking no arguments and returning nothing.
 */
package com.dralelix.xee.sdk;

interface UpdateCallback {
    void notifyUpdate();
}
