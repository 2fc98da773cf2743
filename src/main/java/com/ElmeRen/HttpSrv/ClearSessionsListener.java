/*
 * Action handler that invalidates every session of the web app whose loader is named by the GUI
 * selection, then logs "Sessions cleared"; any exception is swallowed without logging.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearSessionsListener implements ActionListener{
    ClearSessionsListener(startGUI gui) {
        this.gui = gui;
    }

    public void actionPerformed(ActionEvent e) {
            try {
                 jzHttpSrv.getLoader(startGUI.getSelectedName(gui)).getWebApp().invalidateAllSessions();
            startGUI.getLogArea(gui).append("Sessions cleared\n");
            }catch(Exception ex){

            }

    }
    private final startGUI gui;
}
