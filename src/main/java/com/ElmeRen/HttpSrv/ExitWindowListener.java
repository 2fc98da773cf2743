/*
 * Closing the window runs the same startGUI.shutdownGui path as the exit action, for the stored
 * GUI.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitWindowListener extends WindowAdapter {

    ExitWindowListener(startGUI gui) {
        this.gui = gui;
    }

    public void windowClosing(WindowEvent e) {
        startGUI.shutdownGui(gui);
    }
    private final startGUI gui;
}
