/*
 * Checkbox handler that sets jzHttpSrv.logHttpMessages from the new selection state; LogFile reads
 * that flag before writing the http file, and other state changes are ignored.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class HttpLogFileToggleListener implements ItemListener{

    HttpLogFileToggleListener(startGUI gui) {
        this.gui = gui;
    }

    public void itemStateChanged(ItemEvent e) {
        // toggles the log flag jzHttpSrv.logHttpMessages
        int j = e.getStateChange();
        if (j == ItemEvent.SELECTED) {
            jzHttpSrv.logHttpMessages=true;
        } else if (j == ItemEvent.DESELECTED) {
            jzHttpSrv.logHttpMessages=false;
        }
    }

    private final startGUI gui;
}
