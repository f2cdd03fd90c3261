/*
 * Implemented by fragments that want key presses passed on by their host activity.
 */
package com.dortazo.app.fragments;

import android.view.KeyEvent;

/**
 * Key events forwarded by the host activity to the shown fragment. Returning false means the
 * fragment handled the key itself.
 */
public interface ScreenCallbacks {
    boolean onKey(int keyCode, KeyEvent event);
}
