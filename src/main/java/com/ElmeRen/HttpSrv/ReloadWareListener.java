/*
 * Reloads the WAR files of the web workspace currently selected in the GUI. It reports success in
 * the log area and sends any exception to the server error log.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadWareListener implements ActionListener {
	private final startGUI gui;

	ReloadWareListener(startGUI gui) {
		this.gui = gui;
	}
	public void actionPerformed(ActionEvent e) {
		try {
			jzHttpSrv.getLoader(startGUI.getSelectedName(gui)).reloadWars();
			startGUI.getLogArea(gui).append("Wars Reloaded\n");
		} catch (Exception e2) {
			ServerLogger.logError("error reload ware", e2);
		}
	}
}
