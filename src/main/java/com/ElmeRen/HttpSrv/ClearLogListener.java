/*
 * Empties the text area that startGUI returns as this GUI's log, discarding everything logged so
 * far.
 */
package com.ElmeRen.HttpSrv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearLogListener implements ActionListener {
	private final startGUI gui;

	ClearLogListener(startGUI gui) {
		this.gui = gui;
	}
	public void actionPerformed(ActionEvent e) {
		startGUI.getLogArea(gui).setText("");
	}
}
