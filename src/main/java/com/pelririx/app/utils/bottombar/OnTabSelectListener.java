package com.pelririx.app.utils.bottombar;

/**
 * Told the id of the selected tab: once when registered (for the current tab) and on every tap
 * that changes the selection.
 */
public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
