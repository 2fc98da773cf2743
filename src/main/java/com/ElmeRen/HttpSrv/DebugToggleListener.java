/*
 * Flips ServerLogger's debug mode, relabels the clicked Button and saves the static properties; a
 * failed save only prints a stack trace.
 */
package com.ElmeRen.HttpSrv;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DebugToggleListener implements ActionListener {

    DebugToggleListener(startGUI gui) {
        this.gui = gui;
    }

    public void actionPerformed(ActionEvent e) {
        // The label names what the next click will do, e.g. "Debug Off" while debug is on.
        if(ServerLogger.isDebugMode()) {
                ((Button)e.getSource()).setLabel("Debug On");
                ServerLogger.setDebugMode(false);
        }else{
                ServerLogger.setDebugMode(true);
                ((Button)e.getSource()).setLabel("Debug Off");
        }
        try {
            jzHttpSrv.saveStaticProperties();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    private final startGUI gui;
}
