package com.ElmeRen.HttpSrv;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class UiLogBit2Listener implements ItemListener {

   UiLogBit2Listener(startGUI gui) {
        this.gui = gui;
    }

    public void itemStateChanged(ItemEvent e) {
        int j = e.getStateChange();
        if (j == ItemEvent.SELECTED) {
            // Bit 2 of uiLogCTL. LogFile echoes to the UI when its flags share a set bit;
            // clearing leaves other bits alone.
            Controler.uiLogCTL |= Controler.LOGSLT;
        } else if (j == ItemEvent.DESELECTED) {
            Controler.uiLogCTL &= ~Controler.LOGSLT;
        }
    }
    private final startGUI gui;
}
