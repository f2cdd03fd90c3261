/*
 * A single no-argument callback; ChatsPagerAdapter calls it on its pages when tab 0 is selected.
 */
package com.dortazo.app.callbacks;

/**
 * Told that the data behind a screen changed, so it should refresh.
 */
public interface CompletionListener {
    void onComplete();
}
