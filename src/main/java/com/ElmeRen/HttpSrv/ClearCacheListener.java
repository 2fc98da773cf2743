/*
 * Action handler that calls installMappingTask on the class loader named by the GUI selection,
 * then logs "Cache cleared"; any exception is swallowed, so a failure logs nothing.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearCacheListener implements ActionListener{
    ClearCacheListener(startGUI gui) {
        this.gui = gui;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            jzHttpSrv.getLoader(startGUI.getSelectedName(gui)).getClassLoader().installMappingTask();
            startGUI.getLogArea(gui).append("Cache cleared\n");
        }catch(Exception ex){
        }
    }

    private final startGUI gui;
}
