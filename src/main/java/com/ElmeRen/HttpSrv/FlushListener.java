/*
 * Calls WarDeployer.flushAll(true) when its action fires, then appends done to this GUI's log
 * area.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FlushListener implements ActionListener {
	private final startGUI gui;

	FlushListener(startGUI gui) {
		this.gui = gui;
	}
	public void actionPerformed(ActionEvent e) {
		WarDeployer.flushAll(true);
		startGUI.getLogArea(gui).append("done\n");
	}
}
