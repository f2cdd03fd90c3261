/*
 * ChatsPagerAdapter passes the selected tab index to pages implementing this whenever a tab other
 * than 0 is selected.
 */
package com.dortazo.app.callbacks;

public interface KeyInterceptor {
    void handleKey(int selectedTab);
}
