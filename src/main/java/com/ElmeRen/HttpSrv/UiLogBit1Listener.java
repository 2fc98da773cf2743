package com.ElmeRen.HttpSrv;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class UiLogBit1Listener implements ItemListener {

    UiLogBit1Listener(startGUI gui) {
        this.gui = gui;
    }

    public void itemStateChanged(ItemEvent e) {
        int j = e.getStateChange();
        if (j == ItemEvent.SELECTED) {
            // Bit 1 of uiLogCTL. LogFile echoes to the UI when its flags share a set bit;
            // clearing leaves other bits alone.
            Controler.uiLogCTL |= Controler.LOGHTTP;
        } else if (j == ItemEvent.DESELECTED) {
            Controler.uiLogCTL &= ~Controler.LOGHTTP;
        }
    }
    private final startGUI gui;

}
