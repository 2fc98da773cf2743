/*
 * Action handler that hides the server UI through jzHttpSrv.hideUi.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HideUiListener implements ActionListener {

    HideUiListener(startGUI gui) {
        this.gui = gui;
    }

    public void actionPerformed(ActionEvent e) {
        jzHttpSrv.hideUi();
    }
    private final startGUI gui;
}
