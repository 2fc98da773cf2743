/*
 * Checkbox handler that sets jzHttpSrv.logErrorMessages from the new selection state; LogFile
 * reads that flag before writing the error file, and other state changes are ignored.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ErrorLogFileToggleListener implements ItemListener{

    ErrorLogFileToggleListener(startGUI gui) {
        this.gui = gui;
    }

    public void itemStateChanged(ItemEvent e) {
        // toggles the log flag jzHttpSrv.logErrorMessages
        int j = e.getStateChange();
        if (j == ItemEvent.SELECTED) {
            jzHttpSrv.logErrorMessages=true;
        } else if (j == ItemEvent.DESELECTED) {
            jzHttpSrv.logErrorMessages=false;
        }
    }
    private final startGUI gui;
}
