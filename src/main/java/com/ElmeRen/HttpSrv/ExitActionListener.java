/*
 * Action handler that passes shutdown of the stored GUI to startGUI.shutdownGui.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitActionListener implements ActionListener {

    ExitActionListener(startGUI gui) {
        this.gui = gui;
    }

    public void actionPerformed(ActionEvent e) {
        startGUI.shutdownGui(gui);
    }

    private final startGUI gui;
}
