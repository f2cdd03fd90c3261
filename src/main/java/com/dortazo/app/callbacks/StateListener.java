/*
 * MainActivity implements this and registers with NetworkStateReceiver; true means connected.
 */
package com.dortazo.app.callbacks;

public interface StateListener {
    void onStateChanged(boolean connected);
}
